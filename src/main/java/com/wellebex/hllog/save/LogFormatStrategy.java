/*
 * Contract that turns a priority, tag, message and optional throwable into one log string.
 */
package com.wellebex.hllog.save;

/**
 * 格式化日志
 */
public interface LogFormatStrategy {
    
    String log(int priority, String tag, String message, Throwable throwable);
}
