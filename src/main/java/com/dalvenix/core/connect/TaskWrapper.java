package com.dalvenix.core.connect;

import com.dalvenix.core.data.exception.DataException;

/**
 * Holds a task that a link sends: its request, its parameters and what to do with the answer.
 */
public class TaskWrapper {
    public interface Task {
        byte[] getRequestData() throws Exception;

        /** The task's link parameters (a MarsParams for the long link). */
        Object getHttpParams();

        void onSuccess(byte[] response);

        void onFail(DataException error);
    }

    private final Task mTask;

    public TaskWrapper(Task task) {
        mTask = task;
    }

    public Task get() {
        return mTask;
    }
}
