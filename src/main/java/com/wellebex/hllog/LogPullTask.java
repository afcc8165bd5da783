package com.wellebex.hllog;


/**
 * A plain holder: nothing checks that begin, end and taskId agree.
 */
public class LogPullTask {
    public long begin;
    public long end;
    public long taskId;

    public long getEndTime() {
        return end;
    }

    public long getStartTime() {
        return begin;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setEndTime(long end) {
        this.end = end;
    }

    public void setStartTime(long begin) {
        this.begin = begin;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
