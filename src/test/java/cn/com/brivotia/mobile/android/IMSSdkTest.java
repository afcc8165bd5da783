package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;

import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IMSSdk's authentication of the app and the network layer's blocking path and answer check. */
@RunWith(RobolectricTestRunner.class)
public class IMSSdkTest {

    @Test
    public void initializationIsRefusedWithAWrongSecret() throws Exception {
        assertEquals("RS0002", initialize("not-the-secret").getResultID());
    }

    @Test
    public void blockingPostsReachTheHostAndAnswersAreChecked() throws Exception {
        initialize();
        // GM_CA_ROOT is set: the host is https over GM-TLS
        assertEquals("https://127.0.0.1:18322", IMSSdk.networkInterface.getExactHost());
        Map<String, String> params = new HashMap<>();
        params.put("username", "nobody");
        Result sync = IMSSdk.networkInterface.httpPostSync("/ims/cert/status", params);
        assertEquals("000000", sync.getResultID());
        assertEquals("RS0003", IMSSdk.networkInterface.decodeData(sync.getResultDesc()).getString("resultcode"));
        JSONObject wrapped = IMSSdk.networkInterface.httpPost("/ims/cert/status", params);
        assertEquals("RS0003", NetworkInterface.handleHMacDecodeAuth(wrapped).getString("resultcode"));
        wrapped.put("data", wrapped.getString("data").substring(4));
        assertEquals("IE1008", NetworkInterface.handleHMacDecodeAuth(wrapped).getString("resultcode"));
    }
}
