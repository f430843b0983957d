package com.dalvenix.core.connect;

import com.dalvenix.core.connect.mars.remote.MarsStnCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A link that sends tasks to the server and tells its watchers of its state.
 */
public abstract class ITransmitProxy {
    /** Told when the link's state changes. */
    public interface StatusWatcher {
        void onStatus(int status);

        void onLongLinkStatus(int status);

        void onConnected(boolean connected);
    }

    protected final List<StatusWatcher> mWatchers = new CopyOnWriteArrayList<>();

    public abstract boolean isConnected();

    public abstract int getStatus();

    public abstract int getLongStatus();

    public abstract void send(TaskWrapper taskWrapper);

    public abstract void cancel(TaskWrapper taskWrapper);

    public abstract void setStnCallback(MarsStnCallback marsStnCallback);

    /** Whether the link's service is running; if not, starts it and answers false. */
    public abstract boolean checkAndStartService();
}
