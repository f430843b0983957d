/*
 * Holds the stats server's calls. Tracking aims a request at the scheme, host and port parsed from
 * the config's host string, names the call "tracking", and decodes replies into a fresh
 * TrackingRes.
 */
package com.velvidex.lib.insight.function;

import android.net.Uri;

import com.lanlatec.lib.http.function.ZTEasyFunction;
import com.velvidex.lib.insight.global.InsightConfig;

import stat_pb.nano.StatCommon;

/**
 * The stats server's calls.
 */
public final class StatAPIFunction {
    private StatAPIFunction() {
    }

    /** Sends a batch of events to the stats server that the config names. */
    public abstract static class Tracking extends ZTEasyFunction<StatCommon.TrackingReq, StatCommon.TrackingRes> {
        private final Uri mServer;

        public Tracking(StatCommon.TrackingReq req, InsightConfig config) {
            super(req);
            // The host string is parsed once here, so changes made to the config after
            // construction do not reach this request.
            mServer = Uri.parse(config.getsHost());
        }

        @Override
        public String getFunctionName() {
            return "tracking";
        }

        @Override
        protected String getScheme() {
            return mServer.getScheme();
        }

        @Override
        protected Object getHost() {
            return mServer.getHost();
        }

        @Override
        protected int getPort() {
            int port = mServer.getPort();
            return port > 0 ? port : super.getPort();
        }

        @Override
        protected StatCommon.TrackingRes getResProxy() {
            return new StatCommon.TrackingRes();
        }
    }
}
