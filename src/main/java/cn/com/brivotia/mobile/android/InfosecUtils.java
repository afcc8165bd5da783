package cn.com.brivotia.mobile.android;

/** The SDK's native helpers. */
public class InfosecUtils {

    /** A key of len bytes derived from the plain bytes. */
    public static native byte[] deriveKeyFromPlainNative(byte[] plain, int len);
}
