package cn.com.brivotia.mobile.android.result;

/**
 * The answer of an SDK call: a result code ("000000" is success) and a description (the answer's
 * data on success, the reason otherwise).
 */
public class Result {

    private final String resultID;
    private final String resultDesc;

    public Result(String resultID) {
        // The description is the empty string.
        this(resultID, "");
    }

    public Result(String resultID, String resultDesc) {
        this.resultID = resultID;
        this.resultDesc = resultDesc;
    }

    public Result(String resultID, Throwable throwable) {
        // The description is the throwable's toString, or "null" when it is null.
        this(resultID, String.valueOf(throwable));
    }

    public String getResultID() {
        return resultID;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    @Override
    public String toString() {
        // Example: "000000:ok".
        return resultID + ":" + resultDesc;
    }

    /** Receives the answer of an asynchronous SDK call, on the main thread. */
    public interface ResultListener {
        void handleResult(Result result);
    }
}
