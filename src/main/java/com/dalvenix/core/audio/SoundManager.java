/*
 * Plays short sounds through one singleton SoundPool with up to 13 streams, keyed by raw resource
 * name or file path. The first request for a key only loads the sample. onLoadComplete then plays
 * it and records the stream id, and later requests play the cached sample at once. An LruCache of
 * six entries maps keys to sample ids, and it unloads a sample and forgets its streams when an
 * entry leaves, whether by eviction or by stopSound. Stream ids are kept per sample id, so
 * stopping by path can stop every stream recorded for that sample.
 */
package com.dalvenix.core.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.app.BaseApp;
import com.dalvenix.core.log.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 短声音播放
 *
 */

public class SoundManager implements SoundPool.OnLoadCompleteListener{

    private SoundPool mSoundPool;
    private static final int MAX_STREAMS = 13;//最多只支持同时播放 13 个音乐
    private static final int SRC_QUALITY = 5;//音频文件质量，只对压缩音频有效
    private static final int MAX_SOUND_CACHE = 6;
    //缓存加载后的音频
    private LruCache<String, Integer> mSoundCache;
    //缓存正在播放的音频流id
    private SparseArray<List<Integer>> mSoundId2StreamIds = new SparseArray<List<Integer>>();

    public static SoundManager instance() {
        return Holder.Instance;
    }

    private static class Holder {
        private static final SoundManager Instance = new SoundManager();
    }

    private SoundManager() {
        mSoundPool = buildSoundPool();
        mSoundPool.setOnLoadCompleteListener(this);
        // sizeOf returns 1, so MAX_SOUND_CACHE counts entries: putting a seventh key evicts the
        // least recently used one and unloads its sample.
        mSoundCache = new LruCache<String, Integer>(MAX_SOUND_CACHE) {
            @Override
            protected int sizeOf(String key, Integer value) {
                return 1;
            }

            @Override
            protected void entryRemoved(boolean evicted, String k, Integer v, Integer newV) {
                L.debug(this, "evicted:%b k-v:%s-%d,new:%d",evicted, k, v, newV);
                // Runs on eviction, explicit remove and replacement alike, so every sample leaving
                // the cache is unloaded and its stream list dropped.
                mSoundPool.unload(v);
                mSoundId2StreamIds.remove(v);
            }
        };
    }

    /**
     * 播放raw里的音频
     */
    public void playSound(int resId) {
        String path = getRawFilePath(resId);
        Integer soundId = mSoundCache.get(path);
        if (soundId == null) {
            try {
                // load is asynchronous, so the first request's playback happens in onLoadComplete.
                soundId = mSoundPool.load(BaseApp.getContext(), resId, 1);
                mSoundCache.put(path, soundId);
            } catch (Exception e) {
                CoreUtils.crashIfDebug(e, "Exception:load sound");
            }
        } else {
            // Plays the cached sample once, at full volume on both sides and at normal rate; the
            // stream id is not kept.
            mSoundPool.play(soundId, 1, 1, 0, 0, 1);
        }
        L.debug(this, "playSound %s,%d",path, soundId);
    }

    /**
     * 播放指定路径音频，返回 streamId
     */
    public int playSound(String path) {
        // Returns 0 when path is empty or the sample is still loading; SoundPool.play also returns
        // 0 when it fails.
        int streamId = 0;
        if(TextUtils.isEmpty(path)){
            return streamId;
        }
        Integer soundId = mSoundCache.get(path);
        if (soundId == null) {
            try {
                soundId = mSoundPool.load(path, 1);
                mSoundCache.put(path, soundId);
            } catch (Exception e) {
                CoreUtils.crashIfDebug(e, "Exception:load sound");
            }
        } else {
            //已经load过的，直接播放
            streamId = mSoundPool.play(soundId, 1, 1, 0, 0, 1);
            cacheStreamId(soundId, streamId);
        }
        L.debug(this, "playSound %s,%d:%d",path, soundId, streamId);
        return streamId;
    }

    /**
     * Stops every recorded stream of the path's sample, then removes the cache entry, which
     * unloads the sample, so the next play reloads it.
     */
    public void stopSound(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        L.debug(this, "stopSound %s",path);
        Integer soundId = mSoundCache.get(path);
        if (soundId != null) {
            List<Integer> streamIds = mSoundId2StreamIds.get(soundId);
            if (streamIds != null) {
                for (Integer streamId : streamIds) {
                    L.debug(this, "stop stream:%d",streamId);
                    mSoundPool.stop(streamId);
                }
            }
            mSoundCache.remove(path);
        }
    }

    /**
     * 立刻停止播放指定音频流
     */
    public void stopSound(int streamId) {
        // Acts on SoundPool directly; the id stays in its list until the sample leaves the cache.
        mSoundPool.stop(streamId);
    }

    /**
     * 音频加载完成
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        // Status 0 means the load succeeded; for any other status nothing is played.
        if (status == 0) {
            int streamId = soundPool.play(soundId, 1, 1, 0, 0, 1);
            L.debug(this, "onLoadComplete %d:%d",soundId, streamId);
            cacheStreamId(soundId, streamId);
        }
    }

    /**
     * 记录正在播放的音频流 id
     */
    private void cacheStreamId(int soundId, int streamId) {
        // Lists grow with each play and are dropped only when their sample leaves the cache.
        List<Integer> list = mSoundId2StreamIds.get(soundId);
        list = list == null ? new ArrayList<Integer>() : list;
        list.add(streamId);
        mSoundId2StreamIds.put(soundId, list);
    }

    private SoundPool buildSoundPool() {
        L.debug(this, "buildSoundPool");
        SoundPool.Builder poolBuilder = new SoundPool.Builder();
        poolBuilder.setMaxStreams(MAX_STREAMS);
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        // The legacy music stream type makes these sounds follow the media volume.
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        poolBuilder.setAudioAttributes(attrBuilder.build());
        return poolBuilder.build();
    }

    /**
     * 获取 raw 资源的路径标识
     */
    private String getRawFilePath(int resId) {
        return String.format("raw://%s", BaseApp.getContext().getResources().getResourceName(resId));
    }
}
