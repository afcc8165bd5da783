package cn.com.brivotia.mobile.android;

/** The text of the last error that an SDK action recorded (see IMSAction.setLatestResult). */
public class IMSError {

    /**
     * volatile, so a failure recorded on one thread is seen by others; "" until the first failure.
     */
    static volatile String lastError = "";

    @Override
    public String toString() {
        return lastError;
    }
}
