package cn.com.prironex;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

public class TestUtils {

    /** A fresh SM2 key pair (Bouncy Castle EC keys on sm2p256v1). */
    public static KeyPair generateGMKeyPair() throws Exception {
        // The "ISECBC" provider must already be registered, or getInstance throws
        // NoSuchProviderException.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "ISECBC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }
}
