/*
 * Reports an upload's outcome: a file path, or an error code and message.
 */
package com.wellebex.hllog.upload;

public interface LogServiceCallback {
    void onSuccess(String filePath);
    void onError(int errorCode, String errorMsg);
}
