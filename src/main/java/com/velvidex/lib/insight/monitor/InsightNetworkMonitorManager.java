/*
 * Process-wide holder for one optional network-result listener. callOnSuccess and callOnFail
 * forward the task type and name to that listener, or drop them when none is set.
 */
package com.velvidex.lib.insight.monitor;

public class InsightNetworkMonitorManager {

    public  interface NetWorkMonitor{
      void onSuccess(int taskType,String taskName);
      void onFail(int taskType,String taskName);
    }

    NetWorkMonitor mNetWorkMonitor;

    private InsightNetworkMonitorManager() {
    }

    public static InsightNetworkMonitorManager getInstance() {
        return Holder.instance;
    }

    public NetWorkMonitor getNetWorkMonitor() {
        return mNetWorkMonitor;
    }

    public void setNetWorkMonitor(NetWorkMonitor mNetWorkMonitor) {
        this.mNetWorkMonitor = mNetWorkMonitor;
    }

    public void callOnSuccess(int taskType,String taskName){
        if(mNetWorkMonitor!=null){
            mNetWorkMonitor.onSuccess(taskType,taskName);
        }
    }

    public void callOnFail(int taskType,String taskName){
        if(mNetWorkMonitor!=null){
            mNetWorkMonitor.onFail(taskType,taskName);
        }
    }

    /**
     * The holder class is initialized only when getInstance first touches it, which gives lazy
     * creation without explicit locking.
     */
    private static class Holder {
        private final static InsightNetworkMonitorManager instance =
                new InsightNetworkMonitorManager();
    }
}
