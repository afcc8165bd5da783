package cn.com.brivotia.mobile.android.managers;

/** The GM certificate manager of the SDK (its members come with the certificate issue). */
public class CertManager {
}
