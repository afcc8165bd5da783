/*
 * Contract for persisting one block of already formatted log text.
 */
package com.wellebex.hllog.save;

/**
 * 将日志写入磁盘
 */
public interface DiskLogStrategy {

    void saveLog(String log);
}
