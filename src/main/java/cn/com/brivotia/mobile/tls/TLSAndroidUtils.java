package cn.com.brivotia.mobile.tls;

import android.text.TextUtils;

import cn.com.prironex.tls.TLSUtils;
import cn.com.prironex.tls.crypto.impl.external.ExternalCredentialedProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;

/**
 * android api for okhttp(v3 or v4) and apache httpClient(v5)
 */
public class TLSAndroidUtils extends TLSUtils {

    static {
        // Runs once when the class is loaded, so the PLATFORM entry is in the inherited caches
        // before any factory method below runs.
        caches.put("PLATFORM", "Android");
    }

    /**
     * create okhttpclient Builder.
     *
     * @param protocol          allow: GM,GJ,GMThenGJ,GJThenGM
     * @param isOKHttp4         true for okhttp4;false for okhttp3
     * @param hostNameVerify    false to set the default hostname verifier, which lets every host name through
     * @param gatewayCaCerts    gateway ca certificates
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL protocol,
                                                                 boolean isOKHttp4,
                                                                 boolean hostNameVerify,
                                                                 String[] gatewayCaCerts) throws
            GeneralSecurityException, IOException {

        // These flags go into the caches shared at class level, so they hold the values from the
        // most recent call. They are written before the socket factory is created.
        caches.put("IS_IN_OKHTTP", true);
        caches.put("IS_OKHTTP4", isOKHttp4);

        String tlsVersion = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // The GM spec starts from MODERN_TLS but replaces its versions and cipher suites. Only the
        // two SM4/SM3 suites are offered. The version name depends on the OkHttp major version:
        // "TLSv1.1" for okhttp4 and "GMTLSv1.1" for okhttp3.
        ConnectionSpec gmSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(isOKHttp4 ? "TLSv1.1" : "GMTLSv1.1")
                .cipherSuites("TLS_ECC_WITH_SM4_SM3",
                        "TLS_ECDHE_WITH_SM4_SM3")
                .build();
        // GJ uses OkHttp's stock MODERN_TLS spec unchanged.
        ConnectionSpec gjSpec = ConnectionSpec.MODERN_TLS;
        List<ConnectionSpec> specs = new ArrayList<>();

        // OkHttp tries connection specs in list order. The two mixed modes add the same specs and
        // pass the same "MIXTLS" version; they differ only in which spec is tried first.
        switch (protocol) {
            case GM:
                specs.add(gmSpec);
                tlsVersion = "GMTLSv1.1";
                break;
            case GJ:
                specs.add(gjSpec);
                tlsVersion = "TLSv1";
                break;
            case GMThenGJ:
                specs.add(gmSpec);
                specs.add(gjSpec);
                tlsVersion = "MIXTLS";
                break;
            case GJThenGM:
                specs.add(gjSpec);
                specs.add(gmSpec);
                tlsVersion = "MIXTLS";
                break;
        }

        // The socket factory and the trust manager are both built from gatewayCaCerts. The cast
        // requires createTrustManager to return an X509TrustManager, or a ClassCastException is
        // thrown. connectionSpecs replaces OkHttp's default spec list with the one built above.
        builder.sslSocketFactory(createSSLSocketFactory(tlsVersion, gatewayCaCerts),
                (X509TrustManager) createTrustManager(gatewayCaCerts)).connectionSpecs(specs);

        if (!hostNameVerify) {//不校验时才放行所有域名；校验时按正常设置，通道域名和证书域名一致的才能进行通信。
            builder.hostnameVerifier(createDefaultHostNameVerifier());
        }

        return builder;
    }

    /**
     * create okhttpclient Builder with client keystores.
     *
     * @param protocol          allow: GM,GJ
     * @param isOKHttp4         true for okhttp4;false for okhttp3
     * @param hostNameVerify    false to set the default hostname verifier, which lets every host name through
     * @param gatewayCaCerts    gateway ca certificates
     * @param signKeystore      sign keystore (required for GM and GJ)
     * @param signKeystoreType  sign keystore type (required for GM and GJ)
     * @param signPassword      sign keystore password (required for GM and GJ)
     * @param encKeystore       enc keystore (required for GM)
     * @param encKeystoreType   enc keystore type (required for GM)
     * @param encPassword       enc keystore password (required for GM)
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL protocol,
                                                                 boolean isOKHttp4,
                                                                 boolean hostNameVerify,
                                                                 String[] gatewayCaCerts,
                                                                 String signKeystore,
                                                                 String signKeystoreType,
                                                                 String signPassword,
                                                                 String encKeystore,
                                                                 String encKeystoreType,
                                                                 String encPassword) throws
            GeneralSecurityException, IOException {

        // The flags are written even if the checks below reject the arguments and throw.
        caches.put("IS_IN_OKHTTP", true);
        caches.put("IS_OKHTTP4", isOKHttp4);

        // GM keeps this default version; only the GJ branch overrides it.
        String tlsVersion = "GMTLSv1.1";
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        ConnectionSpec gmSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(isOKHttp4 ? "TLSv1.1" : "GMTLSv1.1")
                .cipherSuites("TLS_ECC_WITH_SM4_SM3",
                        "TLS_ECDHE_WITH_SM4_SM3")
                .build();
        ConnectionSpec gjSpec = ConnectionSpec.MODERN_TLS;
        List<ConnectionSpec> specs = new ArrayList<>();

        switch (protocol) {
            case GM:
                specs.add(gmSpec);
                // GM needs both the sign and the enc keystore settings. TextUtils.isEmpty treats
                // null and "" the same, so either value fails the check.
                if (TextUtils.isEmpty(signKeystore)
                        || TextUtils.isEmpty(signKeystoreType)
                        || TextUtils.isEmpty(signPassword)
                        || TextUtils.isEmpty(encKeystore)
                        || TextUtils.isEmpty(encKeystoreType)
                        || TextUtils.isEmpty(encPassword)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJ:
                specs.add(gjSpec);
                // GJ checks only the sign keystore. The enc arguments are passed on unchecked,
                // whatever they hold.
                if (TextUtils.isEmpty(signKeystore)
                        || TextUtils.isEmpty(signKeystoreType)
                        || TextUtils.isEmpty(signPassword)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                tlsVersion = "TLSv1";
                break;
            // The keystore overloads accept only GM and GJ, so GMThenGJ and GJThenGM end up here.
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }

        builder.sslSocketFactory(
                createSSLSocketFactory(tlsVersion, gatewayCaCerts, signKeystore, signKeystoreType, signPassword, encKeystore, encKeystoreType, encPassword),
                (X509TrustManager) createTrustManager(gatewayCaCerts)).connectionSpecs(specs);

        if (!hostNameVerify) {
            builder.hostnameVerifier(createDefaultHostNameVerifier());
        }

        return builder;
    }

    /**
     * create okhttpclient Builder with client keystore streams.
     *
     * @param protocol          allow: GM,GJ
     * @param isOKHttp4         true for okhttp4;false for okhttp3
     * @param hostNameVerify    false to set the default hostname verifier, which lets every host name through
     * @param gatewayCaCerts    gateway ca certificates
     * @param signKeystore      sign keystore (required for GM and GJ)
     * @param signKeystoreType  sign keystore type (required for GM and GJ)
     * @param signPassword      sign keystore password (required for GM and GJ)
     * @param encKeystore       enc keystore (required for GM)
     * @param encKeystoreType   enc keystore type (required for GM)
     * @param encPassword       enc keystore password (required for GM)
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL protocol,
                                                                 boolean isOKHttp4,
                                                                 boolean hostNameVerify,
                                                                 String[] gatewayCaCerts,
                                                                 InputStream signKeystore,
                                                                 String signKeystoreType,
                                                                 String signPassword,
                                                                 InputStream encKeystore,
                                                                 String encKeystoreType,
                                                                 String encPassword) throws
            GeneralSecurityException, IOException {

        // The flags are written before the arguments are checked, so they change even when the
        // call throws.
        caches.put("IS_IN_OKHTTP", true);
        caches.put("IS_OKHTTP4", isOKHttp4);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        ConnectionSpec gmSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(isOKHttp4 ? "TLSv1.1" : "GMTLSv1.1")
                .cipherSuites("TLS_ECC_WITH_SM4_SM3",
                        "TLS_ECDHE_WITH_SM4_SM3")
                .build();
        ConnectionSpec gjSpec = ConnectionSpec.MODERN_TLS;
        List<ConnectionSpec> specs = new ArrayList<>();

        // There is no initial value. Every branch that does not throw assigns it, and the
        // compiler's definite-assignment check enforces this.
        String tlsVersion;
        switch (protocol) {
            case GM:
                specs.add(gmSpec);
                // The streams are only null-checked here, not read. An empty stream passes this
                // check.
                if (signKeystore == null
                        || TextUtils.isEmpty(signKeystoreType)
                        || TextUtils.isEmpty(signPassword)
                        || encKeystore == null
                        || TextUtils.isEmpty(encKeystoreType)
                        || TextUtils.isEmpty(encPassword)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                tlsVersion = "GMTLSv1.1";
                break;
            case GJ:
                specs.add(gjSpec);
                // As in the string overload, GJ checks only the sign stream and its settings.
                if (signKeystore == null
                        || TextUtils.isEmpty(signKeystoreType)
                        || TextUtils.isEmpty(signPassword)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                tlsVersion = "TLSv1";
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }

        builder.sslSocketFactory(
                createSSLSocketFactory(tlsVersion, gatewayCaCerts, signKeystore, signPassword, signPassword, encKeystore, encPassword, encPassword),
                (X509TrustManager) createTrustManager(gatewayCaCerts)).connectionSpecs(specs);

        if (!hostNameVerify) {
            builder.hostnameVerifier(createDefaultHostNameVerifier());
        }

        return builder;
    }

    /**
     * create okhttpclient Builder with an external credential provider.
     *
     * @param protocol                     allow: GM
     * @param isOKHttp4                    true for okhttp4;false for okhttp3
     * @param hostNameVerify               false to set the default hostname verifier, which lets every host name through
     * @param gatewayCaCerts               gateway ca certificates
     * @param externalCredentialedProvider provider of the client credentials
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL protocol,
                                                                 boolean isOKHttp4,
                                                                 boolean hostNameVerify,
                                                                 String[] gatewayCaCerts,
                                                                 ExternalCredentialedProvider externalCredentialedProvider) throws
            GeneralSecurityException, IOException {

        // The flags are written before the protocol and provider checks, so a rejected call still
        // changes them.
        caches.put("IS_IN_OKHTTP", true);
        caches.put("IS_OKHTTP4", isOKHttp4);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        ConnectionSpec gmSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(isOKHttp4 ? "TLSv1.1" : "GMTLSv1.1")
                .cipherSuites("TLS_ECC_WITH_SM4_SM3",
                        "TLS_ECDHE_WITH_SM4_SM3")
                .build();
        List<ConnectionSpec> specs = new ArrayList<>();

        // The external provider path supports only GM. Protocol is checked before the provider, so
        // a non-GM call with a null provider reports "unsupported protocol".
        if (protocol != SSL_PROTOCOL.GM) {
            throw new GeneralSecurityException("unsupported protocol");
        }
        specs.add(gmSpec);
        if (externalCredentialedProvider == null) {
            throw new GeneralSecurityException("externalCredentialedProvider params must mot null");
        }

        // The version is fixed to GMTLSv1.1 because only GM passes the check above. Only gmSpec is
        // in the spec list.
        builder.sslSocketFactory(createSSLSocketFactory("GMTLSv1.1", gatewayCaCerts, externalCredentialedProvider),
                (X509TrustManager) createTrustManager(gatewayCaCerts)).connectionSpecs(specs);

        if (!hostNameVerify) {
            builder.hostnameVerifier(createDefaultHostNameVerifier());
        }

        return builder;
    }


    /**
     * @param isOKHttp4 true for okhttp4;false for okhttp3
     */
    public static List<ConnectionSpec> createOkHttpConnectionSpecs(boolean isOKHttp4) {
        // Same GM spec as in the builders, so the version name again depends on isOKHttp4. This
        // method does not touch caches.
        ConnectionSpec gmSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(isOKHttp4 ? "TLSv1.1" : "GMTLSv1.1")
                .cipherSuites("TLS_ECC_WITH_SM4_SM3",
                        "TLS_ECDHE_WITH_SM4_SM3")
                .build();
        ConnectionSpec gjSpec = ConnectionSpec.MODERN_TLS;
        // GM comes first, as in GMThenGJ. Arrays.asList returns a fixed-size list, so callers that
        // add or remove specs get UnsupportedOperationException.
        List<ConnectionSpec> specs = Arrays.asList(gmSpec, gjSpec);
        return specs;
    }

    /**
     * @param protocol      allow: GM,GJ
     * @param noopHostname  true to skip hostname verification
     * @param rootCaCertPem root ca certificates
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(SSL_PROTOCOL protocol,
                                                                                      boolean noopHostname,
                                                                                      String[] rootCaCertPem) throws GeneralSecurityException, IOException {
        // For HttpClient, GJ maps to "TLSv1.1", while the OkHttp builders use "TLSv1" for GJ.
        String tlsversion;
        switch (protocol) {
            case GM:
                tlsversion = "GMTLSv1.1";
                break;
            case GJ:
                tlsversion = "TLSv1.1";
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }
        // The context is built from rootCaCertPem alone, with no client keystore.
        SSLConnectionSocketFactoryBuilder builder = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(createSSLContext(tlsversion, rootCaCertPem));

        // The flag here has the opposite sense from hostNameVerify in the OkHttp builders: true
        // skips verification. When it is false, no verifier is set and the builder's default is
        // kept.
        if (noopHostname) {
            builder.setHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
        }
        return builder.build();
    }


    /**
     * @param protocol         allow: GM,GJ
     * @param noopHostname     true to skip hostname verification
     * @param rootCaCertPem    root ca certificates
     * @param signKeystore     sign keystore (required for GM and GJ)
     * @param signKeystoreType sign keystore type (required for GM and GJ)
     * @param signPassword     sign keystore password (required for GM and GJ)
     * @param encKeystore      enc keystore (required for GM)
     * @param encKeystoreType  enc keystore type (required for GM)
     * @param encPassword      enc keystore password (required for GM)
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(SSL_PROTOCOL protocol,
                                                                                      boolean noopHostname,
                                                                                      String[] rootCaCertPem,
                                                                                      String signKeystore,
                                                                                      String signKeystoreType,
                                                                                      String signPassword,
                                                                                      String encKeystore,
                                                                                      String encKeystoreType,
                                                                                      String encPassword) throws GeneralSecurityException, IOException {
        String tlsversion;
        switch (protocol) {
            case GM:
                // Same rules as the OkHttp keystore overload: GM needs all six values, and isEmpty
                // rejects both null and "".
                if (TextUtils.isEmpty(signKeystore)
                        || TextUtils.isEmpty(signKeystoreType)
                        || TextUtils.isEmpty(signPassword)
                        || TextUtils.isEmpty(encKeystore)
                        || TextUtils.isEmpty(encKeystoreType)
                        || TextUtils.isEmpty(encPassword)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                tlsversion = "GMTLSv1.1";
                break;
            case GJ:
                // GJ checks only the sign keystore. The enc values are forwarded as given.
                if (TextUtils.isEmpty(signKeystore)
                        || TextUtils.isEmpty(signKeystoreType)
                        || TextUtils.isEmpty(signPassword)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                tlsversion = "TLSv1.1";
                break;
            // Only GM and GJ are accepted; the mixed modes end up here.
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }
        SSLConnectionSocketFactoryBuilder builder = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(createSSLContext(tlsversion, rootCaCertPem, signKeystore, signKeystoreType, signPassword, encKeystore, encKeystoreType, encPassword));

        // True means NoopHostnameVerifier, so any host name is accepted. When false, the builder's
        // default verifier applies.
        if (noopHostname) {
            builder.setHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
        }
        return builder.build();
    }


    /**
     * @param protocol         allow: GM,GJ
     * @param noopHostname     true to skip hostname verification
     * @param rootCaCertPem    root ca certificates
     * @param signKeystore     sign keystore (required for GM and GJ)
     * @param signKeystoreType sign keystore type (required for GM and GJ)
     * @param signPassword     sign keystore password (required for GM and GJ)
     * @param encKeystore      enc keystore (required for GM)
     * @param encKeystoreType  enc keystore type (required for GM)
     * @param encPassword      enc keystore password (required for GM)
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(SSL_PROTOCOL protocol,
                                                                                      boolean noopHostname,
                                                                                      String[] rootCaCertPem,
                                                                                      InputStream signKeystore,
                                                                                      String signKeystoreType,
                                                                                      String signPassword,
                                                                                      InputStream encKeystore,
                                                                                      String encKeystoreType,
                                                                                      String encPassword) throws GeneralSecurityException, IOException {
        String tlsversion;
        switch (protocol) {
            case GM:
                // The streams are only null-checked here. They are handed to createSSLContext
                // without being read in this method.
                if (signKeystore == null
                        || TextUtils.isEmpty(signKeystoreType)
                        || TextUtils.isEmpty(signPassword)
                        || encKeystore == null
                        || TextUtils.isEmpty(encKeystoreType)
                        || TextUtils.isEmpty(encPassword)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                tlsversion = "GMTLSv1.1";
                break;
            case GJ:
                // GJ needs only the sign stream and its settings.
                if (signKeystore == null
                        || TextUtils.isEmpty(signKeystoreType)
                        || TextUtils.isEmpty(signPassword)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                tlsversion = "TLSv1.1";
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }
        SSLConnectionSocketFactoryBuilder builder = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(createSSLContext(tlsversion, rootCaCertPem, signKeystore, signPassword, signPassword, encKeystore, encPassword, encPassword));

        // Same behaviour as the other HttpClient overloads: true installs NoopHostnameVerifier.
        if (noopHostname) {
            builder.setHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
        }
        return builder.build();
    }

    /**
     * @param protocol                     allow: GM
     * @param noopHostname                 true to skip hostname verification
     * @param rootCaCertPem                root ca certificates
     * @param externalCredentialedProvider provider of the client credentials
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(SSL_PROTOCOL protocol,
                                                                                      boolean noopHostname,
                                                                                      String[] rootCaCertPem,
                                                                                      ExternalCredentialedProvider externalCredentialedProvider) throws GeneralSecurityException, IOException {
        // Only GM is accepted with an external provider. Protocol is checked before the provider
        // null check.
        if (protocol != SSL_PROTOCOL.GM) {
            throw new GeneralSecurityException("unsupported protocol");
        }
        if (externalCredentialedProvider == null) {
            throw new GeneralSecurityException("externalCredentialedProvider params must mot null");
        }
        SSLConnectionSocketFactoryBuilder builder = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(createSSLContext("GMTLSv1.1", rootCaCertPem, externalCredentialedProvider));

        // True installs NoopHostnameVerifier. When false, the builder's default verifier is kept.
        if (noopHostname) {
            builder.setHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
        }
        return builder.build();
    }


    public static String version() {
        return "2.0.9.3";
    }

}
