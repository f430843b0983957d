/*
 * Checks the heartbeat manager against a recording IInsightApi on Robolectric's main looper, which
 * runs both the manager's timed beats through WorkDelayHandler and the activity lifecycle. The
 * test advances the looper by exact durations to count beats. It then moves an activity to the
 * background and back to see a scheduled job appear and vanish, then stops the heartbeat and
 * checks that no later beat comes. A second manager with no period and one with a null config
 * share the same api and handler.
 */
package com.velvidex.lib.insight;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.solratia.velvovia.MainActivity;
import com.velvidex.lib.insight.api.IInsightApi;
import com.velvidex.lib.insight.global.InsightConfig;
import com.velvidex.lib.insight.stat.InsightHeartBeatManager;
import com.velvidex.lib.insight.workaroud.WorkDelayHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InsightHeartBeatManagerTest {
    @Test
    public void beatsOnItsPeriodAndKeepsAJobWhileInTheBackground() {
        // Collects the params of each commit, in order.
        List<Map<String, Object>> beats = new ArrayList<>();
        IInsightApi api = new IInsightApi() {
            @Override
            public void init(InsightConfig config) {
            }

            @Override
            public void appendBusiPubParams(Map commonPublicParams) {
            }

            @Override
            public void enableTaskWork() {
            }

            @Override
            public void commit(String eventId, Map<String, Object> params) {
                // Every commit made here must be the app heartbeat event.
                assertEquals("cl_sys_appHeartbeat", eventId);
                beats.add(params);
            }

            @Override
            public void apply(String eventId, Map<String, Object> extraData) {
            }
        };
        WorkDelayHandler handler = new WorkDelayHandler(Looper.getMainLooper());
        InsightConfig config = new InsightConfig().setApplication(RuntimeEnvironment.getApplication())
            .setAppHeartBeatDuration(60_000);
        InsightHeartBeatManager manager = new InsightHeartBeatManager(config, api, handler);
        handler.enableWork();
        manager.startHeartBeat();
        // The first beat comes without waiting; duration "60" is the 60_000 ms period given in
        // seconds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, beats.size());
        assertEquals("60", beats.get(0).get("duration"));
        assertEquals("0", beats.get(0).get("active_type"));

        // At 59 s no second beat yet; one more second makes 2, a full period after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, beats.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, beats.size());
        // Both beats carry the same session_id.
        assertEquals(beats.get(0).get("session_id"), beats.get(1).get("session_id"));

        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // setup() takes the activity to resumed; pause().stop() puts the app in the background,
        // which must leave job 110 pending, and start() must cancel it.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.pause().stop();
        assertNotNull(jobs.getPendingJob(110));
        activity.start();
        assertNull(jobs.getPendingJob(110));

        manager.stopHeartBeat();
        // Five minutes, five periods, pass after stopHeartBeat without a third beat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(2, beats.size());

        // A zero period beats once per start; a manager without config ignores start and stop.
        new InsightHeartBeatManager(new InsightConfig().setApplication(RuntimeEnvironment.getApplication()), api, handler)
            .startHeartBeat();
        // Runs single tasks instead of idling, and only one more beat may come from them.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(3, beats.size());
        // With a null config, start and stop must return without throwing.
        InsightHeartBeatManager disabled = new InsightHeartBeatManager(null, api, handler);
        disabled.startHeartBeat();
        disabled.stopHeartBeat();
    }
}
