// Stand-in for the GM-TLS library's ProvX509KeyManagerExternal (no registry serves it): a key manager
// whose certificate comes from an ExternalCredentialedProvider and whose private key holds no key
// material: the TLS engine's SM3withSM2 signing and SM2 decryption with it go through the provider's
// signHash and decrypt. Used in pairs: isEnc false for the signing credential, true for encryption.
package cn.com.prironex.jsse.provider;

import cn.com.prironex.tls.crypto.impl.external.ExternalCredentialedProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.CertificateFactory;

import cn.com.prironex.jce.provider.ISecBouncyCastleProvider;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class ProvX509KeyManagerExternal extends X509ExtendedKeyManager {

    private final String alias;
    private final X509Certificate[] chain;
    private final ExternalKey key;

    public ProvX509KeyManagerExternal(ExternalCredentialedProvider provider, boolean isEnc) throws GeneralSecurityException {
        Provider registered = Security.getProvider(ExternalKeyProvider.NAME);
        if (registered == null || registered.getClass() != ExternalKeyProvider.class) {
            // one from another class loader (another Robolectric sandbox) would not know this ExternalKey
            Security.removeProvider(ExternalKeyProvider.NAME);
            Security.insertProviderAt(new ExternalKeyProvider(), 1);
        }
        alias = isEnc ? "enc" : "sign";
        String cert = isEnc ? provider.getEncCert() : provider.getSignCert();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509", new ISecBouncyCastleProvider())
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert)));
        chain = new X509Certificate[]{certificate};
        key = new ExternalKey(provider, certificate.getPublicKey());
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[]{alias};
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return alias;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        return alias;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String name) {
        return alias.equals(name) ? chain.clone() : null;
    }

    @Override
    public PrivateKey getPrivateKey(String name) {
        return alias.equals(name) ? key : null;
    }

    /** An SM2 private key that exists only behind the provider's callbacks. */
    public static final class ExternalKey implements PrivateKey {
        final transient ExternalCredentialedProvider provider;
        final PublicKey publicKey;

        ExternalKey(ExternalCredentialedProvider provider, PublicKey publicKey) {
            this.provider = provider;
            this.publicKey = publicKey;
        }

        @Override
        public String getAlgorithm() {
            // the GM engine signs its CertificateVerify only with keys named EC
            return "EC";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** Serves SM3withSM2 signing and SM2 decryption for ExternalKey only; other keys go to the next provider. */
    public static final class ExternalKeyProvider extends Provider {
        static final String NAME = "ISECBC-EXTERNAL";

        public ExternalKeyProvider() {
            super(NAME, "1.0", "SM2 operations with external keys");
            java.util.Map<String, String> attributes = Collections.singletonMap("SupportedKeyClasses", ExternalKey.class.getName());
            putService(new Service(this, "Signature", "SM3withSM2", ExternalSignature.class.getName(),
                    Arrays.asList("SM3WithSM2", "1.2.156.10197.1.501", "OID.1.2.156.10197.1.501"), attributes));
            putService(new Service(this, "Cipher", "SM2", ExternalCipher.class.getName(), null, attributes));
        }
    }

    public static final class ExternalSignature extends SignatureSpi {
        private ExternalKey key;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("external keys only sign");
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof ExternalKey)) {
                throw new InvalidKeyException("not an external key");
            }
            key = (ExternalKey) privateKey;
            data.reset();
        }

        @Override
        protected void engineUpdate(byte b) {
            data.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            byte[] signature = key.provider.signHash(data.toByteArray());
            data.reset();
            if (signature == null) {
                throw new SignatureException("the external provider did not sign");
            }
            return signature;
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("external keys only sign");
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params) {
            // the SM2 signer ID is the provider's own
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            return null;
        }
    }

    public static final class ExternalCipher extends CipherSpi {
        private ExternalKey key;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        @Override
        protected void engineInit(int opmode, Key k, SecureRandom random) throws InvalidKeyException {
            // UNWRAP_MODE passes this check. There is no engineUnwrap override, though, so
            // Cipher.unwrap reaches CipherSpi's default, which throws
            // UnsupportedOperationException.
            if (!(k instanceof ExternalKey) || opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
                throw new InvalidKeyException("external keys only decrypt");
            }
            key = (ExternalKey) k;
            data.reset();
        }

        @Override
        protected void engineInit(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, k, random);
        }

        @Override
        protected void engineInit(int opmode, Key k, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, k, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int off, int len) {
            data.write(input, off, len);
            return new byte[0];
        }

        @Override
        protected int engineUpdate(byte[] input, int off, int len, byte[] output, int outOff) {
            data.write(input, off, len);
            return 0;
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int off, int len) {
            if (input != null) {
                data.write(input, off, len);
            }
            byte[] plain = key.provider.decrypt(data.toByteArray());
            data.reset();
            return plain;
        }

        @Override
        protected int engineDoFinal(byte[] input, int off, int len, byte[] output, int outOff) {
            byte[] plain = engineDoFinal(input, off, len);
            // An output array too short for the plaintext gives ArrayIndexOutOfBoundsException
            // from arraycopy here, whereas JCE ciphers throw ShortBufferException.
            System.arraycopy(plain, 0, output, outOff, plain.length);
            return plain.length;
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return inputLen;
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }
    }
}
