package cn.com.brivotia.mobile.android;

/** The SDK's local result codes; the host's own codes (e.g. RS0003) come in its answers. */
public final class Constants {
    /**
     * Success. checkResponseData passes the host's resultcode through unchanged, so callers
     * compare the host's success answers with this value as well.
     */
    public static final String LOCAL_ERROR_CODE_000000 = "000000";
    /** The certificate of the user is not on the device. */
    public static final String LOCAL_ERROR_CODE_IE1005 = "IE1005";
    /** The host's answer is missing, malformed or fails its check. */
    public static final String LOCAL_ERROR_CODE_IE1008 = "IE1008";
    /** The request did not reach the host or got no valid HTTP answer. */
    public static final String LOCAL_ERROR_CODE_IE1009 = "IE1009";
    /** Wrong PIN; the description is the number of tries left. */
    public static final String LOCAL_ERROR_CODE_IE1010 = "IE1010";
    /** A parameter is empty or invalid. */
    public static final String LOCAL_ERROR_CODE_IE1013 = "IE1013";
    /** The certificate status could not be fetched from the host. */
    public static final String LOCAL_ERROR_CODE_IE1023 = "IE1023";
    /** The PIN is locked after too many wrong tries. */
    public static final String LOCAL_ERROR_CODE_IE1045 = "IE1045";

    /**
     * Only constants; never instantiated.
     */
    private Constants() {
    }
}
