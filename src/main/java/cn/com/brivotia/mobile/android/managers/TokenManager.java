package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.Constants;
import cn.com.brivotia.mobile.android.algorithm.SM3;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 令牌: one-time passwords from the OTP seed that the host gave this device when it registered
 * (IMSOSLoginAction, key "&lt;user&gt;_COLLABORATIVE_OTP_SEED"), after the user's PIN is verified.
 * "GUOMI" is the SM3 OTP: S = SM3(seed || T || challenge) with T = ts / period as 8 bytes; the sum
 * of S's eight 32-bit words, modulo 10^digits. Listeners answer on the main thread.
 */
public class TokenManager {

    private final CertManager certManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TokenManager(Context context) {
        certManager = new CertManager(context);
    }

    /**
     * Checks the PIN first, and a failed check's result goes to the listener unchanged. Period
     * must not be 0, since ts / period would throw. Example: digits 6 gives an OTP between 000000
     * and 999999.
     */
    public void getOTP(String userName, String pin, String algorithm, long ts, String challenge, int digits, int period,
            final Result.ResultListener listener) {
        Result result = certManager.verifyPINSync(userName, pin);
        if (TextUtils.equals(Constants.LOCAL_ERROR_CODE_000000, result.getResultID())) {
            // The key is the one registration stores the seed under, e.g.
            // "alice_COLLABORATIVE_OTP_SEED".
            byte[] seed = new InfosecOTP().readSeed(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"));
            // A missing seed is reported before an unsupported algorithm, and both give IE1013.
            if (seed == null || !"GUOMI".equals(algorithm)) {
                result = new Result(Constants.LOCAL_ERROR_CODE_IE1013, seed == null ? "令牌种子不存在" : "不支持的令牌算法");
            } else {
                // A null challenge counts as empty, so the input is then only seed || T.
                byte[] challengeBytes = challenge == null ? new byte[0] : challenge.getBytes(StandardCharsets.UTF_8);
                ByteBuffer input = ByteBuffer.allocate(seed.length + 8 + challengeBytes.length);
                // ByteBuffer writes big-endian, so T is the 8-byte big-endian counter. For
                // example, ts 90 with period 30 gives T = 3.
                input.put(seed).putLong(ts / period).put(challengeBytes);
                ByteBuffer digest = ByteBuffer.wrap(new SM3().digest(input.array()));
                long sum = 0;
                // Each 32-bit word is read big-endian and added as unsigned, so the long sum of
                // eight words cannot overflow.
                while (digest.hasRemaining()) {
                    sum += digest.getInt() & 0xffffffffL;
                }
                // Only the low 32 bits of the sum count. Example: with digits 6, a value of 4321
                // is formatted as "004321".
                long otp = (sum & 0xffffffffL) % (long) Math.pow(10, digits);
                result = new Result(Constants.LOCAL_ERROR_CODE_000000, String.format("%0" + digits + "d", otp));
            }
        }
        final Result answer = result;
        // The listener is always called on the main thread, on failure as well as success.
        mainHandler.post(() -> listener.handleResult(answer));
    }
}
