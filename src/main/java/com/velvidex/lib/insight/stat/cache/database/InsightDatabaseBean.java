package com.velvidex.lib.insight.stat.cache.database;

/**
 * One row of the event cache: an event as JSON and when it was made.
 */
public class InsightDatabaseBean {
    private long mId;
    private String mContent;
    private long mCreateTime;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    @Override
    public String toString() {
        return "InsightDatabaseBean{id=" + mId + ", createTime=" + mCreateTime + ", content=" + mContent + "}";
    }
}
