package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.com.brivotia.mobile.android.result.Result;

import com.example.htprfund.R;

import java.net.BindException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/** Starts the backend stand-in and the SDK as the app configures it; waits for listeners. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** IMSSdk.initialization with the app's GM settings, with the given secret; its result. */
    public static Result initialize(String appSecret) throws Exception {
        startBackend();
        Context context = RuntimeEnvironment.getApplication();
        // Uses the app's own resource values for the URL, CA root and app id, so only the secret
        // varies.
        return await(listener -> IMSSdk.initialization(context, context.getString(R.string.GM_URL_CERTMANAGER),
                context.getString(R.string.GM_CA_ROOT), context.getString(R.string.GM_APPID), appSecret, listener));
    }

    /** Starts the stand-in, waiting while another test run on this machine holds its port. */
    private static void startBackend() throws Exception {
        // Retries once a second for up to 300000 ms (5 minutes). A BindException after the
        // deadline is rethrown. Any other exception ends the start at once.
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(1000)) {
            try {
                BackendServer.start();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    public static Result initialize() throws Exception {
        return initialize(RuntimeEnvironment.getApplication().getString(R.string.GM_APPSECRET));
    }

    /** Runs the call and the main looper until its listener answers (on the main thread). */
    public static Result await(Consumer<Result.ResultListener> call) throws InterruptedException {
        AtomicReference<Result> answer = new AtomicReference<>();
        // The listener fails the test if it runs off the main thread.
        call.accept(result -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answer.set(result);
        });
        // Polls for up to 20 s. The sleep lets network threads work; idle then runs what they
        // posted to the main looper. A null result also counts as no answer.
        for (long end = System.currentTimeMillis() + 20000; answer.get() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", answer.get());
        return answer.get();
    }
}
