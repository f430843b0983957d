/*
 * Plays short audio by path through a lazily created singleton that reuses at most three
 * MediaPlayer objects. playInMediaPlayer first stops any player already on the path. It then takes
 * a player from getMediaPlayer, which uses the idle queue first and otherwise creates one while
 * fewer than MAX_SIZE exist. It prepares that player synchronously and records it in two mirrored
 * maps. Completion, stop by path and stop-all put players back in the idle queue, while errors and
 * failed plays release them and lower the created count. The two maps are always changed together
 * under mPlayingMapLock.
 */
package com.dalvenix.core.audio;

import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.app.BaseApp;
import com.dalvenix.core.log.L;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 短音乐播放管理，内部创建 MediaPlayer 对象，不断的创建，改变内部状态，占用系统内存。
 * 统一管理，复用其中3个 MediaPlayer 对象。
 */
public class MediaPlayerManager {

    public static final String TAG = "MediaPlayerManager";

    private static final int MAX_SIZE = 3;
    //已创建的 MediaPlayer 数量
    private int mMediaPlayerSize = 0;
    /**
     * Idle players ready for reuse; with capacity MAX_SIZE, an offer on a full queue is dropped.
     */
    private Queue<MediaPlayer> mMediaPlayerQueue = new ArrayBlockingQueue<MediaPlayer>(MAX_SIZE);
    /**
     * Path-to-player and player-to-path indexes, so stopping by path and callbacks that receive
     * only the player can both clear the pair.
     */
    private Map<String, MediaPlayer> mPlayingPathMap = new ConcurrentHashMap<String, MediaPlayer>();
    private Map<MediaPlayer, String> mPlayingMPMap = new ConcurrentHashMap<MediaPlayer, String>();
    private Object mPlayingMapLock = new Object();

    /**
     * JVM class initialisation creates outInstance once, on first access, without explicit
     * locking.
     */
    private static class singleInstanceHolder {
        private static MediaPlayerManager outInstance = new MediaPlayerManager();

        private static void init() {
        }
    }

    private MediaPlayerManager() {
    }

    public static MediaPlayerManager getInstance() {
        singleInstanceHolder.init();
        return singleInstanceHolder.outInstance;
    }

    public void playInMediaPlayer(String path) {
        playInMediaPlayer(path, false);
    }

    /**
     * Synchronized, so stopping, taking a player and starting it run as one step for concurrent
     * callers; prepare() blocks until the source is ready.
     */
    public synchronized void playInMediaPlayer(String path, boolean loop) {
        MediaPlayer mp = null;
        try {
            if (!isOpenMusic()) {
                return;
            }
            // A player still playing this path is stopped first, so the path keeps one player
            // that stopping by path reaches.
            stopMediaPlayer(path);
            mp = getMediaPlayer();
            L.debug(this, "playInMediaPlayer %s,loop %b,mp %s", path, loop, mp);
            // Null only when no idle player was queued and MAX_SIZE players already exist, so the
            // sound is skipped.
            if (mp == null) {
                return;
            }
            // reset() returns a reused player to the idle state, where setDataSource is allowed.
            mp.reset();
            mp.setDataSource(BaseApp.getContext(), Uri.parse(path));
            mp.prepare();
            mp.setLooping(loop);
            mp.start();
            // Recorded only after start succeeds, so a failed play leaves no map entry.
            addPlayingMap(path, mp);
        } catch (Exception e) {
            // A player that could not play this path is released, so it does not count forever.
            if (mp != null) {
                releaseMediaPlayer(mp);
            }
            CoreUtils.crashIfDebug(e, "playInMediaPlayer error");
        }
    }

    /**
     * Polls the idle queue, and if it is empty or the polled player is playing, creates a player
     * while fewer than MAX_SIZE exist. Example: with three created and none queued it returns
     * null. If a polled player is playing and the limit is reached, that same player is returned.
     */
    private synchronized MediaPlayer getMediaPlayer() {
        MediaPlayer mp = mMediaPlayerQueue.poll();
        if (mp == null || mp.isPlaying()) {
            if(mMediaPlayerSize < MAX_SIZE) {
                mp = new MediaPlayer();
                L.info(this, "new MediaPlayer:%s,size:%d", mp, mMediaPlayerQueue.size());
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // A looping player is skipped here and stays mapped until stopMediaPlayer
                        // or stopAllMediaPlayer.
                        if (mp != null && !mp.isLooping()) {
                            L.debug(this, "onCompletion %s,size:%d", mp, mMediaPlayerQueue.size());
                            removePlayingMap(mp);
                            offerMediaPlayer(mp);
                        }
                    }
                });
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (mp != null) {
                            L.debug(this, "onError %s,what:%d,extra:%d", mp, what, extra);
                            removePlayingMap(mp);
                            releaseMediaPlayer(mp);
                        }
                        return false;
                    }
                });
                // Counts created players, not idle ones; releaseMediaPlayer lowers it and
                // release() sets it back to zero.
                mMediaPlayerSize ++;
            }
        }
        return mp;
    }

    /**
     * Stops and resets the player mapped to path, queues it for reuse and drops both map entries;
     * an empty or unmapped path does nothing.
     */
    public synchronized void stopMediaPlayer(String path) {
        if(TextUtils.isEmpty(path))
            return;
        try {
            L.debug(this, "stopMediaPlayer %s",path);
            MediaPlayer mp;
            synchronized (mPlayingMapLock){
                mp = mPlayingPathMap.get(path);
            }
            if (mp != null) {
                L.debug(this,"real stop");
                mp.stop();
                mp.reset();
                offerMediaPlayer(mp);
                removePlayingMap(path);
            }
        } catch (Exception e) {
            CoreUtils.crashIfDebug(e, "playInMediaPlayer error");
        }
    }

    /**
     * Holds only mPlayingMapLock, not the instance monitor, while stopping and queueing each
     * mapped player and then clearing both maps.
     */
    public void stopAllMediaPlayer() {
        L.debug(this, "stopAllMediaPlayer");
        synchronized (mPlayingMapLock) {
            for (Map.Entry<MediaPlayer, String> entry: mPlayingMPMap.entrySet()) {
                MediaPlayer player = entry.getKey();
                player.stop();
                offerMediaPlayer(player);
            }
            removeAllPlayingMap();
        }
    }

    private void addPlayingMap(String path, MediaPlayer mp) {
        L.debug(this, "addCache %s:%s size:%d-%d", path, mp, mPlayingMPMap.size(), mPlayingPathMap.size());
        synchronized (mPlayingMapLock) {
            mPlayingPathMap.put(path, mp);
            mPlayingMPMap.put(mp, path);
        }
    }

    /**
     * Uses the path entry to find and remove the mirrored player entry.
     */
    private void removePlayingMap(String path) {
        synchronized (mPlayingMapLock) {
            MediaPlayer mp = mPlayingPathMap.get(path);
            if (mp != null) {
                L.debug(this, "removeCache %s,size:%d-%d", mp, mPlayingMPMap.size(), mPlayingPathMap.size());
                mPlayingMPMap.remove(mp);
            }
            mPlayingPathMap.remove(path);
        }
    }

    /**
     * Starts from the player instead of the path; the completion and error listeners call it.
     */
    private void removePlayingMap(MediaPlayer mp) {
        synchronized (mPlayingMapLock) {
            String path = mPlayingMPMap.get(mp);
            if (path != null) {
                L.debug(this, "removeCache %s,size:%d-%d", mp, mPlayingMPMap.size(), mPlayingPathMap.size());
                mPlayingPathMap.remove(path);
            }
            mPlayingMPMap.remove(mp);
        }
    }

    /**
     * Releases every queued player and every mapped player, clears both maps and the queue, and
     * zeroes the count, so later plays build fresh players.
     */
    public synchronized  void release(){
        L.info(this, "release size:%d-%d", mMediaPlayerQueue.size(), mPlayingMPMap.size());
        try {
            while (mMediaPlayerQueue.size() > 0) {
                MediaPlayer mp = mMediaPlayerQueue.poll();
                releaseMediaPlayer(mp);
            }
            //干掉可能存在正在播放的资源
            L.debug(this, "remove PlayingMPMap");
            for (Map.Entry<MediaPlayer, String> entry : mPlayingMPMap.entrySet()) {
                MediaPlayer player = entry.getKey();
                releaseMediaPlayer(player);
            }
            removeAllPlayingMap();
            mMediaPlayerQueue.clear();
            mMediaPlayerSize = 0;
        } catch (Exception e) {
            CoreUtils.crashIfDebug(e, "release exception");
        }
    }

    private void removeAllPlayingMap(){
        mPlayingMPMap.clear();
        mPlayingPathMap.clear();
    }

    /**
     * Lowering the count lets getMediaPlayer build a replacement.
     */
    private void releaseMediaPlayer(MediaPlayer mp){
        L.debug(this, "release %s", mp);
        mp.release();
        mMediaPlayerSize --;
    }

    /**
     * The identity check keeps one player from taking two queue slots.
     */
    private synchronized void offerMediaPlayer(MediaPlayer mp) {
        if(!hasMediaPlayer(mp)){
            L.debug(this, "offerMediaPlayer %s",mp);
            mMediaPlayerQueue.offer(mp);
        }
    }

    private synchronized boolean hasMediaPlayer(MediaPlayer mp) {
        for(MediaPlayer media : mMediaPlayerQueue){
            if(media == mp){
                return true;
            }
        }
        return false;
    }

    /**
     * Always true, so the guard in playInMediaPlayer never skips playback.
     */
    public boolean isOpenMusic(){
        return true;
    }
}
