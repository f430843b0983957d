package com.dalvenix.core.data.transporter.param;

/**
 * Where and how a task goes over the long or short link.
 */
public interface MarsParams {
    String getUrl();

    String getCGIPath();

    int getCmdId();

    boolean realShortLinkSupport();

    boolean realLongLinkSupport();

    int getMaxRetryTimes();

    int getTimeout();

    boolean needAuthed();
}
