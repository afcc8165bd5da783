package com.wellebex.hllog;


/**
 * A plain holder: nothing checks that begin, end and total agree.
 */
public class LogPullTask {
    public long begin;
    public long end;
    public long total;

    public long getEnd() {
        return end;
    }

    public long getBegin() {
        return begin;
    }

    public long getTotal() {
        return total;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
