package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * The genuine-copy check: the SHA-1 fingerprint of the app's signing certificate
 * ("AA:BB:..."), compared with the one the app was released with.
 */
public class SignCheck {
    private final Context context;
    private final String realCer;

    public SignCheck(Context context, String realCer) {
        this.context = context;
        this.realCer = realCer;
    }

    /** True only when the app is signed with the certificate whose fingerprint is realCer. */
    public boolean check() {
        String cer = getCertificateSHA1Fingerprint();
        // A null on either side fails. realCer is trimmed and case is ignored, so "aa:bb" matches
        // "AA:BB".
        return cer != null && realCer != null && cer.equalsIgnoreCase(realCer.trim());
    }

    private String getCertificateSHA1Fingerprint() {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            // Only the first certificate is compared.
            Signature signature = info.signatures[0];
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                // Two upper-case hex digits per byte, joined by ':'. The 20 SHA-1 bytes give 59
                // characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure makes check() return false.
            return null;
        }
    }
}
