/*
 * Resolves the app's install channel name and keeps two views of it: the first channel ever
 * recorded and the channel of the package now installed. Both public getters read a stored value
 * from Config and compare it with what getChannelName finds in the package. Each getter caches its
 * answer in a static field, so later calls skip storage and package lookups. setDefaultChannelName
 * only takes effect if it is called before a getter first resolves.
 */
package com.dalvenix.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.leon.channel.helper.ChannelReaderUtil;
import com.dalvenix.core.log.L;

public class ChannelUtils {
    //渠道ID Key
    private final static String METADATA_KEY_CHANNEL = "InstallChannel";
    //默认channel
    private static final String DEFAULT_CHANNEL = "official";
    private final static String TAG = "ChannelUtil";
    private final static String KEY_LAST_CHANNEL = "KEY_LAST_CHANNEL";
    private final static String KEY_CURRENT_CHANNEL = "KEY_CURRENT_CHANNEL";
    /**
     * Empty means not yet resolved; once set, getChannel returns it without touching Config.
     */
    private static String sChannelName = "";
    private static String sCurrentChannelName = "";
    /**
     * Fallback used only when neither the manifest meta-data nor ChannelReaderUtil yields a
     * channel.
     */
    private static String sDefaultChanelName = "";

    /**
     * 设置默认渠道
     *
     * @param channelName
     */
    public static void setDefaultChannelName(String channelName){
        sDefaultChanelName = channelName;
    }
    public static String getChannel(Context context) {
        if (!TextUtils.isEmpty(sChannelName)) {
            return sChannelName;
        }

        String prfChannelId = Config.getInstance(context).getString(KEY_LAST_CHANNEL, "");
        String fileChannelId = getChannelName(context);

        L.info(TAG, "getChannel: prfChannelId = %s, fileChannelId = %s", prfChannelId, fileChannelId);

        // The stored value always wins, and the package channel is written only when nothing is
        // stored, so the first channel sticks: stored "a" with package "b" still returns "a".
        if (TextUtils.isEmpty(prfChannelId)) {
            sChannelName = fileChannelId;
            Config.getInstance(context).setString(KEY_LAST_CHANNEL, sChannelName);
        } else {
            sChannelName = prfChannelId;
        }

        return sChannelName;
    }

    /**
     * 获取渠道
     * @param context
     * @return
     */
    private static String getChannelName(Context context){
        // Lookup order is manifest meta-data first, then ChannelReaderUtil, then a default, so the
        // result is never empty.
        String channelName = ResourceUtils.getMetaValue(context, METADATA_KEY_CHANNEL, "");
        if(TextUtils.isEmpty(channelName)){
            channelName = ChannelReaderUtil.getChannel(context);
        }
        // With both lookups empty and no default set, the result is "official".
        if(TextUtils.isEmpty(channelName)){
            if(TextUtils.isEmpty(sDefaultChanelName)){
                return DEFAULT_CHANNEL;
            }else{
                return sDefaultChanelName;
            }
        }
        return channelName;
    }

    public static String getCurrentChannel(Context context) {


        if (!TextUtils.isEmpty(sCurrentChannelName)) {
            return sCurrentChannelName;
        }

        String prfChannelId = Config.getInstance(context).getString(KEY_CURRENT_CHANNEL, "");
        String fileChannelId = getChannelName(context);

        L.info(TAG, "getCurrentChannel: prfChannelId = %s, fileChannelId = %s", prfChannelId, fileChannelId);

        if (TextUtils.isEmpty(prfChannelId)) {
            sCurrentChannelName = fileChannelId;
            Config.getInstance(context).setString(KEY_CURRENT_CHANNEL, sCurrentChannelName);
        } else {
            // Unlike getChannel, a mismatch replaces the stored value: stored "a" with package "b"
            // returns "b" and saves "b".
            if (prfChannelId.equals(fileChannelId)) {
                sCurrentChannelName = prfChannelId;
            } else {
                sCurrentChannelName = fileChannelId;
                Config.getInstance(context).setString(KEY_CURRENT_CHANNEL, sCurrentChannelName);
            }

        }

        return sCurrentChannelName;
    }

}
