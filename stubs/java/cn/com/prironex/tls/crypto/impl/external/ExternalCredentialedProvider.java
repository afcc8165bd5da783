// Stand-in for the GM-TLS library's ExternalCredentialedProvider (no registry serves it): a client
// credential whose private keys stay outside, behind these callbacks. ProvX509KeyManagerExternal
// hands them to the TLS engine.
package cn.com.prironex.tls.crypto.impl.external;

import java.util.List;

public abstract class ExternalCredentialedProvider {

    /** The signing certificate, Base64 DER. */
    public abstract String getSignCert();

    /** The encryption certificate, Base64 DER. */
    public abstract String getEncCert();

    /** Decrypts with the encryption key (SM2). */
    public abstract byte[] decrypt(byte[] cipher);

    /** Signs with the signing key; the TLS engine passes the data that SM3withSM2 signs. */
    public abstract byte[] signHash(byte[] hash);

    /** SM2 key exchange with the encryption key: [pre-master secret, ephemeral public point]. */
    public abstract List<byte[]> generateKeyExchange(byte[] remoteSignECPubKeyPoint, byte[] remoteEncECPubKeyPoint,
            byte[] seed, byte[] remoteExchangeId, byte[] localExchangeId, int length);
}
