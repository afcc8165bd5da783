package cn.com.brivotia.mobile.tls;

/** GM: GM-TLS; GJ: standard TLS; GMThenGJ, GJThenGM: both, tried in that order. */
public enum SSL_PROTOCOL {
    /**
     * InfosecHttpsURLConnection always uses GM.
     */
    GM, GJ, GMThenGJ, GJThenGM
}
