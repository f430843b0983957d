/*
 * Exercises the MediaPlayerManager and SoundManager singletons under Robolectric's media shadows.
 * These shadows only play sources that were registered up front, either with media info or with an
 * exception. Internal state, such as the path-to-player map and the SoundPool, is reached through
 * reflection so the tests can watch the exact player objects the managers hold. The managers are
 * shared singletons, so the media player tests release the manager when they finish.
 */
package com.dalvenix.core.audio;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    /**
     * Looks only at fields declared on the object's own class; a field inherited from a superclass
     * is not found and getDeclaredField throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void mediaPlayerManagerPlaysAndStopsByPath() throws Exception {
        String path = "file:///sdcard/ring.mp3";
        // Without registered media info the shadow player cannot prepare this source; the info
        // gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayerManager manager = MediaPlayerManager.getInstance();

        manager.playInMediaPlayer(path, true);
        Map<?, ?> playing = (Map<?, ?>) field(manager, "mPlayingPathMap");
        MediaPlayer player = (MediaPlayer) playing.get(path);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        manager.stopMediaPlayer(path);
        assertFalse(player.isPlaying());
        assertTrue(playing.isEmpty());

        // After the stop, playing the path again puts the very same player instance back in the
        // map.
        manager.playInMediaPlayer(path);
        assertEquals(player, playing.get(path));
        manager.release();
        assertTrue(playing.isEmpty());
    }

    @Test
    public void mediaPlayerManagerKeepsOnePlayerAPathAndFreesOneThatFails() throws Exception {
        String path = "file:///sdcard/loop.mp3";
        String broken = "file:///sdcard/broken.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(broken)),
            new IOException("unreadable"));
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        Map<?, ?> playing = (Map<?, ?>) field(manager, "mPlayingPathMap");

        manager.playInMediaPlayer(path, true);
        MediaPlayer first = (MediaPlayer) playing.get(path);
        // A second play of a path that is already playing must not leave a second player behind,
        // since one stop afterwards stops the first player.
        manager.playInMediaPlayer(path, true);
        manager.stopMediaPlayer(path);
        assertFalse(first.isPlaying());

        // The shadow throws the registered IOException for the broken source on every attempt; the
        // healthy path must still play after four such failures.
        for (int i = 0; i < 4; i++) {
            try {
                manager.playInMediaPlayer(broken);
            } catch (RuntimeException reportedInTests) {
                // crashIfDebug throws in the test environment
            }
        }
        manager.playInMediaPlayer(path);
        assertTrue(((MediaPlayer) playing.get(path)).isPlaying());
        manager.release();
    }

    @Test
    public void soundManagerLoadsThenPlaysAndStopsAPath() throws Exception {
        SoundManager manager = SoundManager.instance();
        ShadowSoundPool pool = shadowOf((SoundPool) field(manager, "mSoundPool"));
        String path = "/sdcard/click.ogg";

        // The first play of a path that has not loaded returns 0; playback happens once the pool
        // reports the load as complete.
        assertEquals(0, manager.playSound(path));
        pool.notifyPathLoaded(path, true);
        assertTrue(pool.wasPathPlayed(path));

        // Clearing the record means the next wasPathPlayed reflects only the second play.
        pool.clearPlayed();
        // Once the path is loaded, a play returns a nonzero value straight away.
        assertNotEquals(0, manager.playSound(path));
        assertTrue(pool.wasPathPlayed(path));
        manager.stopSound(path);
        // An empty path returns 0.
        assertEquals(0, manager.playSound(""));
    }
}
