// Stand-in for the GM-TLS library's JSSE provider "BCJSSE" (no registry serves one with GM-TLS): it
// hands the work to openEuler's GM JSSE (BGMJSSEProvider, with BGMJCEProvider for the SM algorithms).
// SSLContexts: GMTLSv1.1 (GM-TLS), MIXTLS (GM-TLS or standard TLS), TLSv1 and TLSv1.1 (standard TLS);
// TrustManagerFactory and KeyManagerFactory PKIX. Its sockets name GM-TLS and its suites as the code
// does (GMTLSv1.1, TLS_ECC_WITH_SM4_SM3, TLS_ECDHE_WITH_SM4_SM3); see GMSSLSocketFactory.
package cn.com.prironex.jsse.provider;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public class BouncyCastleJsseProvider extends Provider {

    /**
     * openEuler's GM JSSE. Its SM algorithms (and SM2 curves) are found only with BGMJCEProvider ahead of
     * the JDK's providers; the JSSE provider goes last, as its JKS fails to load an empty store.
     */
    static final Provider ENGINE;

    static {
        if (Security.getProvider("BGMJCEProvider") == null) {
            Security.insertProviderAt(new org.openeuler.BGMJCEProvider(), 1);
        }
        if (Security.getProvider("BGMJSSEProvider") == null) {
            Security.addProvider(new org.openeuler.BGMJSSEProvider());
        }
        ENGINE = Security.getProvider("BGMJSSEProvider");
    }

    /**
     * The cryptoProviderName argument is ignored here; the SM and other algorithms come from
     * BGMJCEProvider, which the static block puts first in the JVM-wide provider list. Bouncy
     * Castle's JSSE provider, by contrast, uses the string given to its constructor to choose the
     * JCA provider for its crypto.
     */
    public BouncyCastleJsseProvider(String cryptoProviderName) {
        super("BCJSSE", "1.0", "GM-TLS and TLS through openEuler's GM JSSE");
        // These six are the only services here. An SSLContext named TLS, TLSv1.2 or Default, which
        // Bouncy Castle's JSSE provider registers, is not found under this provider.
        putService(new ContextService(this, "GMTLSv1.1", true, false));
        putService(new ContextService(this, "MIXTLS", true, true));
        putService(new ContextService(this, "TLSv1", false, true));
        putService(new ContextService(this, "TLSv1.1", false, true));
        putService(new EngineService(this, "TrustManagerFactory", "PKIX", "PKIX"));
        putService(new EngineService(this, "KeyManagerFactory", "PKIX", "NewSunX509"));
    }

    /** A service of the engine under another name. */
    private static final class EngineService extends Service {
        private final String engineAlgorithm;

        EngineService(Provider provider, String type, String algorithm, String engineAlgorithm) {
            super(provider, type, algorithm, Object.class.getName(), null, null);
            this.engineAlgorithm = engineAlgorithm;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return ENGINE.getService(getType(), engineAlgorithm).newInstance(constructorParameter);
        }
    }

    private static final class ContextService extends Service {
        private final boolean gm;
        private final boolean standard;

        ContextService(Provider provider, String algorithm, boolean gm, boolean standard) {
            super(provider, "SSLContext", algorithm, ContextSpi.class.getName(), null, null);
            this.gm = gm;
            this.standard = standard;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            // Every context built here is the engine's whole TLS or GMTLS context. So TLSv1 and
            // TLSv1.1 enable every standard protocol the engine enables, not only that version.
            // The JDK's and Bouncy Castle's contexts of those names are capped at that version.
            return new ContextSpi(SSLContext.getInstance(gm ? "GMTLS" : "TLS", ENGINE), gm, standard);
        }
    }

    /** The engine's context; sockets enable GM-TLS, standard TLS or both. */
    static final class ContextSpi extends SSLContextSpi {
        private final SSLContext context;
        private final boolean gm;
        private final boolean standard;

        ContextSpi(SSLContext context, boolean gm, boolean standard) {
            this.context = context;
            this.gm = gm;
            this.standard = standard;
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            context.init(km == null || km.length < 2 ? km : new KeyManager[]{new JoinedKeyManager(km)}, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new GMSSLSocketFactory(context.getSocketFactory(), gm, standard);
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return context.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return context.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return context.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return context.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return context.getClientSessionContext();
        }
    }

    /** The key managers in a pair (sign, enc) as the one key manager that the engine asks. */
    static final class JoinedKeyManager extends X509ExtendedKeyManager {
        private final List<X509KeyManager> managers = new ArrayList<>();

        JoinedKeyManager(KeyManager[] keyManagers) {
            for (KeyManager keyManager : keyManagers) {
                if (keyManager instanceof X509KeyManager) {
                    managers.add((X509KeyManager) keyManager);
                }
            }
        }

        private String[] aliases(boolean client, String keyType, Principal[] issuers) {
            List<String> all = new ArrayList<>();
            for (X509KeyManager manager : managers) {
                String[] aliases = client ? manager.getClientAliases(keyType, issuers) : manager.getServerAliases(keyType, issuers);
                if (aliases != null) {
                    all.addAll(java.util.Arrays.asList(aliases));
                }
            }
            return all.isEmpty() ? null : all.toArray(new String[0]);
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return aliases(true, keyType, issuers);
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return aliases(false, keyType, issuers);
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, java.net.Socket socket) {
            for (X509KeyManager manager : managers) {
                String alias = manager.chooseClientAlias(keyTypes, issuers, socket);
                if (alias != null) {
                    return alias;
                }
            }
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, java.net.Socket socket) {
            for (X509KeyManager manager : managers) {
                String alias = manager.chooseServerAlias(keyType, issuers, socket);
                if (alias != null) {
                    return alias;
                }
            }
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            for (X509KeyManager manager : managers) {
                X509Certificate[] chain = manager.getCertificateChain(alias);
                if (chain != null) {
                    return chain;
                }
            }
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            for (X509KeyManager manager : managers) {
                PrivateKey key = manager.getPrivateKey(alias);
                if (key != null) {
                    return key;
                }
            }
            return null;
        }
    }
}
