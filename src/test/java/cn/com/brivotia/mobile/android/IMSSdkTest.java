/*
 * Checks IMSSdk's start-up and its network interface under Robolectric. One test shows a wrong app
 * secret is refused; one checks the host, the blocking httpPostSync, the wrapped httpPost and that
 * handleHMacDecodeAuth rejects altered data; one fires twelve async posts at once and checks that
 * each callback gets the answer for its own path and form.
 */
package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IMSSdk's authentication of the app and the network layer's blocking path and answer check. */
@RunWith(RobolectricTestRunner.class)
public class IMSSdkTest {

    @Test
    public void initializationIsRefusedWithAWrongSecret() throws Exception {
        // The one-argument initialize passes the given secret; RS0002 is the expected code for a
        // mismatch, while the no-argument form is expected to give 000000.
        assertEquals("RS0002", initialize("not-the-secret").getResultID());
    }

    @Test
    public void blockingPostsReachTheHostAndAnswersAreChecked() throws Exception {
        initialize();
        // GM_CA_ROOT is set: the host is https over GM-TLS
        assertEquals("https://127.0.0.1:18322", IMSSdk.networkInterface.getExactHost());
        Map<String, String> params = new HashMap<>();
        params.put("username", "nobody");
        // The sync call's description holds the still-encoded answer, so decodeData is needed to
        // read resultcode; RS0003 is the expected code for user nobody.
        Result sync = IMSSdk.networkInterface.httpPostSync("/ims/cert/status", params);
        assertEquals("000000", sync.getResultID());
        assertEquals("RS0003", IMSSdk.networkInterface.decodeData(sync.getResultDesc()).getString("resultcode"));
        JSONObject wrapped = IMSSdk.networkInterface.httpPost("/ims/cert/status", params);
        assertEquals("RS0003", NetworkInterface.handleHMacDecodeAuth(wrapped).getString("resultcode"));
        // Cutting four characters off data makes handleHMacDecodeAuth report IE1008 instead of the
        // decoded code.
        wrapped.put("data", wrapped.getString("data").substring(4));
        assertEquals("IE1008", NetworkInterface.handleHMacDecodeAuth(wrapped).getString("resultcode"));
    }

    @Test
    public void postsQueuedTogetherEachGetTheirOwnAnswer() throws Exception {
        initialize();
        Map<Integer, JSONObject> answers = new ConcurrentHashMap<>();
        for (int i = 0; i < 12; i++) {
            // n is an effectively final copy of i, so each callback stores its answer under its
            // own index.
            int n = i;
            IMSSdk.networkInterface.httpPost("/echo/" + n, Collections.singletonMap("n", "" + n), new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(JSONObject object) {
                    answers.put(n, object);
                }

                @Override
                public void onFailed(String errorMsg) {
                    // Failures are stored as error objects, so the wait loop still ends and the
                    // assertions show the error text.
                    answers.put(n, new JSONObject(Collections.singletonMap("error", errorMsg)));
                }
            });
        }
        // Waits up to 20 seconds, idling the main looper every 5 ms so callbacks posted to it run;
        // the loop stops early once all 12 answers are in.
        for (long end = System.currentTimeMillis() + 20000; answers.size() < 12 && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int n = 0; n < 12; n++) {
            // The echo answer carries the path and form back; the message argument prints the
            // whole answer when a callback got another request's reply.
            assertEquals(String.valueOf(answers.get(n)), "/echo/" + n, answers.get(n).optString("path"));
            assertEquals("" + n, answers.get(n).getJSONObject("form").getString("n"));
        }
    }
}
