package com.velvidex.lib.insight.api;

import com.velvidex.lib.insight.global.InsightConfig;

import java.util.Map;

/**
 * The stats API: commit sends an event at once, apply adds it to the next batch.
 */
public interface IInsightApi {
    void init(InsightConfig config);

    void appendBusiPubParams(Map commonPublicParams);

    void enableTaskWork();

    void commit(String eventId, Map<String, Object> params);

    void apply(String eventId, Map<String, Object> extraData);
}
