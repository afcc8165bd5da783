package com.wellebex.hllog;


/**
 * A plain holder: nothing checks that begin, end and total agree.
 */
public class LogPullTask {
    public long begin;
    public long end;
    public long total;

    public long getEndTime() {
        return end;
    }

    public long getStartTime() {
        return begin;
    }

    public long getTaskId() {
        return total;
    }

    public void setEndTime(long end) {
        this.end = end;
    }

    public void setStartTime(long begin) {
        this.begin = begin;
    }

    public void setTaskId(long total) {
        this.total = total;
    }
}
