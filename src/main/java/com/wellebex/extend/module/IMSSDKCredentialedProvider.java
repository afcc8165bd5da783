/*
 * Supplies the TLS stack with a user's certificate and signatures from the local certificate SDK,
 * for the two-way cipher client built in CustomHttpAdapter. The constructor throws
 * IllegalArgumentException when the user has no certificate, so the failure comes before any
 * connection is tried. getSignCert and getEncCert return the same stored certificate, and signHash
 * signs synchronously with the stored PIN.
 */
package com.wellebex.extend.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.prironex.tls.crypto.impl.external.ExternalCredentialedProvider;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.List;

public class IMSSDKCredentialedProvider extends ExternalCredentialedProvider {

    private CertManager certManager;
    private SignManager signManager;
    private String userName;
    private String PIN;
    public IMSSDKCredentialedProvider(Context context,String userName, String PIN){
        this.userName = userName;
        this.PIN = PIN;
        certManager = new CertManager(context);
        if (!certManager.isCertExist(userName)) {
            throw new IllegalArgumentException();
        }
        signManager = new SignManager(context);
    }
    @Override
    public String getSignCert() {
        return certManager.getCert(userName);
    }

    @Override
    public String getEncCert() {
        return certManager.getCert(userName);
    }

    @Override
    public byte[] decrypt(byte[] cipher) {
        return new byte[0];
    }

    @Override
    public List<byte[]> generateKeyExchange(byte[] remoteSignECPubKeyPoint, byte[] remoteEncECPubKeyPoint, byte[] seed, byte[] remoteExchangeId, byte[] localExchangeId, int length) {
        return null;
    }

    @Override
    public byte[] signHash(byte[] hash) {
        // Mode 0 is passed as is; a 000000 result carries the Base64 signature in its description,
        // which is decoded with NO_WRAP, and any other result yields null.
        Result r = signManager.signSync(userName, PIN, hash, 0);
        if (TextUtils.equals("000000", r.getResultID())) {
            String signValue = r.getResultDesc();
            byte[] sign = Base64.decode(signValue, Base64.NO_WRAP);
            return sign;
        } else {
            return null;
        }
    }
}
