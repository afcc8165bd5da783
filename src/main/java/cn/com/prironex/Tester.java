/*
 * Runs TLS client checks over a protocol named GMTLSv1.1. A static initializer registers the
 * ISECBC JCE provider and a BCJSSE provider configured with that name, and the certificate,
 * trust-manager, SSL-context and random lookups in both tests ask for one of them by name.
 * testLocalServer and testRemoteServer each build a JKS trust store from embedded base64 DER
 * certificates, initialise an SSLContext with a PKIX trust manager and no key managers, open a
 * socket, send one hand-written HTTP GET and print the result of a single read.
 * createExternalKeyManagers wraps in-memory certificates and key pairs in one of two
 * ExternalCredentialedProvider subclasses, which return certificates as base64 text and do RSA or
 * SM2 signing, SM2 decryption and SM2 key exchange on request.
 */
package cn.com.prironex;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.prironex.jce.provider.ISecBouncyCastleProvider;
import cn.com.prironex.jsse.provider.BouncyCastleJsseProvider;
import cn.com.prironex.jsse.provider.ProvX509KeyManagerExternal;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.TlsUtils;
import cn.com.prironex.tls.crypto.impl.external.ExternalCredentialedProvider;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds only static methods and two nested provider classes, with no shared mutable state. Loading
 * the class runs the provider registration below, so that registration is in place before any
 * method here looks a provider up by name.
 */
public class Tester {

    static {
        // Checks by registered name so that loading the class more than once in a JVM, or a
        // provider already installed by other code, does not add a second instance. addProvider
        // appends at the lowest priority, so code that needs these providers must name them, as
        // the lookups below do.
        if (Security.getProvider("ISECBC") == null)
            Security.addProvider(new ISecBouncyCastleProvider());
        // The JSSE provider gets the string ISECBC as its constructor argument, the name
        // registered just above. getInstance calls naming BCJSSE throw NoSuchProviderException if
        // this block has not registered it.
        if (Security.getProvider("BCJSSE") == null)
            Security.addProvider(new BouncyCastleJsseProvider("ISECBC"));

    }

    /**
     * Any handshake, certificate or socket failure in the test is not caught on the way up and
     * ends the program with a stack trace.
     */
    public static void main(String[] args) throws Exception {
        // main runs only the remote test. testLocalServer is never called from here.
        testRemoteServer();
    }

    /**
     * Connects to the loopback port 10444 and trusts only the one embedded certificate. JSSE
     * starts the TLS handshake lazily on the first read or write, so a handshake failure shows up
     * as an exception from out.write below, not from createSocket. Every checked exception
     * propagates to the caller.
     */
    public static void testLocalServer() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {
        // Base64 text of one DER certificate. It is the same text as serverCert in
        // getTrustKeyStore, so both test paths have this certificate in their trust stores.
        String serverCertStr = "MIIB4TCCAYagAwIBAgIGAJWY30yAMAwGCCqBHM9VAYN1BQAwRTELMAkGA1UEBhMCY24xIzAhBgNVBAoMGklORk9TRUMgVGVjaG5vbG9naWVzIFNNMklEMREwDwYDVQQDDAhhcHBTTTJJRDAeFw0xNjA0MjAwMjQ3MTZaFw0yNjA0MjAwMjQ3MTZaMEUxCzAJBgNVBAYTAmNuMSMwIQYDVQQKDBpJTkZPU0VDIFRlY2hub2xvZ2llcyBTTTJJRDERMA8GA1UEAwwIYXBwU00ySUQwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAASu6YQVj5+fJm70mbj8I/gwUm8Q4n465pNEk/o6kDQPdYFbZa7XsZxD8eeJbPdLihyVG6ObVL5ekwoGIT/acMSZo2AwXjAfBgNVHSMEGDAWgBSGtvyPwX8eRKtSZoYOCp8hpE9nUzAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUhrb8j8F/HkSrUmaGDgqfIaRPZ1MwDAYIKoEcz1UBg3UFAANHADBEAiAjGiAduxgd3jursCHShLCMb8Lixxzolt+3kiAZCoJoKwIgY2b+HOjQZKzm9GrVtsBcrm/WSXUxAEzrBh/kmaA9hbQ=";
        // The ISECBC certificate factory has to parse this certificate. If the provider is not
        // registered, getInstance throws NoSuchProviderException, and malformed input makes
        // generateCertificate throw CertificateException.
        Certificate cert = CertificateFactory.getInstance("X.509", "ISECBC").generateCertificate(new ByteArrayInputStream(Base64.decode(serverCertStr)));

        // The keystore exists only in memory. load(null, null) initialises an empty store, and it
        // is required: setCertificateEntry on an unloaded KeyStore throws KeyStoreException.
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca1", cert);
        // tf.init copies the keystore's certificate entries into the PKIX trust manager, which
        // checks the server's chain during the handshake. Entries added to trustStore after this
        // call are not seen.
        TrustManagerFactory tf = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
        tf.init(trustStore);

        // The protocol name is looked up in BCJSSE. A name the provider does not recognise fails
        // here with NoSuchAlgorithmException, before any network traffic.
        SSLContext context = SSLContext.getInstance("GMTLSV1.1", "BCJSSE");
        // Passing null key managers means the client has no certificate to present, so a server
        // that requires client authentication rejects the handshake. The random source is the
        // ISECBC algorithm named DEFAULT.
        context.init(null, tf.getTrustManagers(), SecureRandom.getInstance("DEFAULT", "ISECBC"));

        SSLSocketFactory factory = context.getSocketFactory();

        // Opens the TCP connection immediately. An unreachable address or a closed port fails here
        // with an IOException, before any TLS work is done.
        SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", 10444);

        OutputStream out = socket.getOutputStream();
        // Each header line ends with CRLF, and the empty line at the end marks the end of the
        // headers for the server. The Host value is fixed and does not follow the address the
        // socket connected to.
        String msg = "GET /index.html HTTP/1.1\r\n" +
                "User-Agent: curl/7.40.0\r\n" +
                "Connection: keep-alive\r\n" +
                "Host: www.baidu.com\r\n\r\n";

        // String.getBytes uses the platform default charset. The request is pure ASCII, so it
        // encodes to the same bytes under the usual defaults. This first write triggers the
        // handshake.
        out.write(msg.getBytes());

        InputStream in = socket.getInputStream();
        // A single read returns however many bytes the TLS layer has decrypted so far, up to 1024,
        // or -1 at end of stream. A longer response is cut off: if the server sends 3000 bytes, at
        // most 1024 are read here and the rest are left unread.
        byte[] ret = new byte[1024];
        int readLen = in.read(ret);

        System.out.println("readLen: " + readLen);
        String retStr = new String(ret);
        System.out.println("return: " + retStr);

    }

    /**
     * Uses the full multi-certificate trust store and a configurable destination. When the
     * tester.port property is absent or is not a valid integer, Integer.getInteger falls back to
     * 444. Otherwise this follows the same steps as testLocalServer.
     */
    public static void testRemoteServer() throws Exception {


        // One factory instance is shared by all the generateCertificate calls in getTrustKeyStore.
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "ISECBC");
        KeyStore trustStore = getTrustKeyStore(cf);

        // Same trust-manager setup as testLocalServer, but the store contains every entry built by
        // getTrustKeyStore.
        TrustManagerFactory tf = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
        tf.init(trustStore);

        // Protocol lookup in BCJSSE. An unsupported name throws NoSuchAlgorithmException here.
        SSLContext context = SSLContext.getInstance("GMTLSv1.1", "BCJSSE");
        // No key managers are given, so no client certificate is sent. createExternalKeyManagers
        // is not wired in on this path.
        context.init(null, tf.getTrustManagers(), SecureRandom.getInstance("DEFAULT", "ISECBC"));

        SSLSocketFactory factory = context.getSocketFactory();

        // The system properties tester.host and tester.port point it at another server.
        SSLSocket socket = (SSLSocket) factory.createSocket(System.getProperty("tester.host", "203.0.113.10"), Integer.getInteger("tester.port", 444));
        // Read timeout in milliseconds. Any blocking read on this socket, including reads made
        // during the handshake, throws SocketTimeoutException after 10 seconds without data
        // instead of hanging.
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        // Apart from the request path, the request is the same as the one in testLocalServer, with
        // CRLF line ends and a closing empty line.
        String msg = "GET /MAuthServer HTTP/1.1\r\n" +
                "User-Agent: curl/7.40.0\r\n" +
                "Connection: keep-alive\r\n" +
                "Host: www.baidu.com\r\n\r\n";


        out.write(msg.getBytes());

        InputStream in = socket.getInputStream();
        byte[] ret = new byte[1024];
        // Blocks until at least one byte arrives, the stream ends (-1), or the 10-second timeout
        // set above fires. Only this one read is made, so at most 1024 bytes of the response are
        // printed.
        int readLen = in.read(ret);

        System.out.println("readLen: " + readLen);
        String retStr = new String(ret);
        System.out.println("return: " + retStr);
    }

    /**
     * Parses sixteen base64 DER certificates with the given factory and stores them under the
     * aliases ca1 to ca16 in a new in-memory JKS store. The first string that fails to parse
     * throws CertificateException, and no partial store is returned. Aliases only have to be
     * unique: setCertificateEntry with an alias already in use replaces the earlier certificate.
     */
    private static KeyStore getTrustKeyStore(CertificateFactory cf) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {

        // Each constant holds one base64-encoded DER certificate and is decoded exactly once
        // below. To add one, write a matching generateCertificate line and a setCertificateEntry
        // call with an alias that is not yet used.
        String ROOT4 = "MIICFDCCAbegAwIBAgIKPYozwkCO86Nd9TAMBggqgRzPVQGDdQUAMF0xCzAJBgNVBAYTAkNOMTAwLgYDVQQKDCdDaGluYSBGaW5hbmNpYWwgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxHDAaBgNVBAMME0NGQ0EgVEVTVCBDUyBTTTIgQ0EwHhcNMTIwODI5MDMyOTQ2WhcNMzIwODI5MDMyOTQ2WjBdMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRwwGgYDVQQDDBNDRkNBIFRFU1QgQ1MgU00yIENBMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEtTjB3O4JueYFDDOtxH678HBZbEmrsgd3BDIdGf0BekyA26n9S0/pKPnjBh/zLouS8+GB5EEnjbn4An24yo1Gv6NdMFswHwYDVR0jBBgwFoAUtdiQb1zw2DPSY71+ssONxk8SemEwDAYDVR0TBAUwAwEB/zALBgNVHQ8EBAMCAQYwHQYDVR0OBBYEFLXYkG9c8Ngz0mO9frLDjcZPEnphMAwGCCqBHM9VAYN1BQADSQAwRgIhAKwuuqoBS1bwDowWa4IU//UsvudswJYSlltqrd/PQ9q+AiEAyTUAjFdaGI+8yPdr3A93UiA38wtGPf9e6B6O/6abyWE=";

        String ROOT5 = "MIICTTCCAfKgAwIBAgIKZCTXgL0MKPOtBzAMBggqgRzPVQGDdQUAMF0xCzAJBgNVBAYTAkNOMTAwLgYDVQQKDCdDaGluYSBGaW5hbmNpYWwgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxHDAaBgNVBAMME0NGQ0EgVEVTVCBDUyBTTTIgQ0EwHhcNMTIxMjI1MTIyNTA2WhcNMzIwNzIzMTIyNTA2WjBcMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRswGQYDVQQDDBJDRkNBIFRFU1QgU00yIE9DQTEwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAQzuFgJbedY55u6NToJElGWzPT+9UF1dxcopnerNO3fqRd4C1lDzz9LJZSfmMyNYakyYC+6zh9G6/aPXW1Od/RFo4GYMIGVMB8GA1UdIwQYMBaAFLXYkG9c8Ngz0mO9frLDjcZPEnphMAwGA1UdEwQFMAMBAf8wOAYDVR0fBDEwLzAtoCugKYYnaHR0cDovLzIxMC43NC40Mi4zL3Rlc3RyY2EvU00yL2NybDEuY3JsMAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUa/4Y2o9COqa4bbMuiIM6NKLBMOEwDAYIKoEcz1UBg3UFAANHADBEAiARkDmkQ0Clio48994IUs63nA8k652O2C4+7EQs1SSbuAIgcwNUrHJyEYX8xT5BKl9TlJOefzCNNJW5Z0f3Y/SjaG0=";

        String ROOT7 = "MIIDQjCCAioCCQD62x6BUmHI0zANBgkqhkiG9w0BAQUFADBjMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFSHVCZWkxGjAYBgNVBAoMEUluZm9zZWNUZWNobm9sb2d5MRAwDgYDVQQLDAdXdUhhblJEMRYwFAYDVQQDDA1JbmZvc2VjVGVzdENBMB4XDTE2MTAwOTA1NDQxMFoXDTQ0MDIyNTA1NDQxMFowYzELMAkGA1UEBhMCQ04xDjAMBgNVBAgMBUh1QmVpMRowGAYDVQQKDBFJbmZvc2VjVGVjaG5vbG9neTEQMA4GA1UECwwHV3VIYW5SRDEWMBQGA1UEAwwNSW5mb3NlY1Rlc3RDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMP00EB5OekuNh8skFuKM5AfIinxbVrh527AcNkaCYdccd2CfiwMfu/esh/BKJX4izgKf9Zj2uz5B9rARgmfpDhCny4tfZst2P7YHfQop9LtFngRqGVmxE2NawpyP6LQb/MZVIjbCwq9KhqQ8B4OIRxkx5v9ah+pw1zcIVvSMi5VxSirbxRu45YRz55LmoF/DymUPAquNTk1cbT9+oQt2c9qK6i0JL+ge6wgdU3mfXroILbgh+ZuUO4tQZmjJ2eGG/RnHdFR+b8F4ikdtJiZnGuYjnCiCyHw6PRe4+Wvjso7Pgn04nGQ3SruhEbHDziwuRIAziYCeQFDvTlU6IvsVLcCAwEAATANBgkqhkiG9w0BAQUFAAOCAQEAo4fJwKCZpzhO6mkRcz2JAUFSmcjpb4ipXn2OHGopQuV1+cHbC+/gnLD547qfAyxuNZoiiRRxk1Vjg02A1Tg0oGE0TseJ7yd3+u0d3jP9TB8hPbRJ812TzMMpExz13ZHcZjvX5YEQJOiYNE7tvycfA5je77MY1ZLMyJKV6jXE0ym8lLO1r5lFWezjq4NlkbpXZA3zCStINgn/bFfNWrZ1nD6e8iACmpezefe3OjMRJYZj+67Xv1r0Evg/GKYgU45lrGjY+gpvU6+oUP2Yq6AkFHbkDSpLmwFQhm3hq1B8NwiMjtqKHxO29WhH7VuMLDV3s/O/skUVllCcGWQvpYk07Q==";

        String GLOBALSIGN = "MIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4GA1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNpZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4MTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEGA1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8RgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsTgHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmmKPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zdQQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZXriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+oLkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZURUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMpjjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQXmcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecsMx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpHWD9f";

        String DIGICERT = "MIIEvjCCA6agAwIBAgIQB3BLtxcv3UeoIkLdQ1DlYTANBgkqhkiG9w0BAQsFADBsMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSswKQYDVQQDEyJEaWdpQ2VydCBIaWdoIEFzc3VyYW5jZSBFViBSb290IENBMB4XDTE5MDYyMDEyMjIwM1oXDTI5MDYyMDEyMjIwM1owczELMAkGA1UEBhMCVVMxFTATBgNVBAoTDERpZ2lDZXJ0IEluYzEZMBcGA1UECxMQd3d3LmRpZ2ljZXJ0LmNvbTEyMDAGA1UEAxMpU2VjdXJlIFNpdGUgUHJvIEV4dGVuZGVkIFZhbGlkYXRpb24gQ0EgRzIwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCjVtaFuJxO2puJ4igP/DfH2KIMWR1FjTz5JBxX19aq078bo6cry5oRDgkhCDorQXoXMKs2v7es+1IkpmklsfK+8sP/LDXa+5UCuMthgjtze3gQ3+jP3OxtGyby9ETNq3vBKkyzDZuc6LW0KGI4SuPAmPfDT8xAz3pEeK/d+uAusgB0yuga4Xa6MjfERsnY8tSjNhYUbfsyTwmZrWG6l6y2w2+sts7/2kuqUAJ36oMPU9tMnxKGiik7GMiLOLKIKelNOfrBr5fNkp0F/AdeYYGMGXI8PZ2vwrjGsKevEVDFy7j+7d9aG4M7gyIekAb8dosAZH7q/pfwWB1MWMBpFDpbAgMBAAGjggFTMIIBTzAdBgNVHQ4EFgQUsZUUqNW6dIhxzZaLFzWI3/DBXfMwHwYDVR0jBBgwFoAUsT7DaQP4v0cB1JgmGggC72NkK8MwDgYDVR0PAQH/BAQDAgGGMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjAPBgNVHRMBAf8EBTADAQH/MDEGCCsGAQUFBwEBBCUwIzAhBggrBgEFBQcwAYYVaHR0cDovL29jc3AuZGNvY3NwLmNuME0GA1UdHwRGMEQwQqBAoD6GPGh0dHA6Ly9jcmwuZGlnaWNlcnQtY24uY29tL0RpZ2lDZXJ0SGlnaEFzc3VyYW5jZUVWUm9vdENBLmNybDBLBgNVHSAERDBCMDcGCWCGSAGG/WwCATAqMCgGCCsGAQUFBwIBFhxodHRwczovL3d3dy5kaWdpY2VydC5jb20vQ1BTMAcGBWeBDAEBMA0GCSqGSIb3DQEBCwUAA4IBAQB+euHcvpJFk5LXYpVHr2c4aKwPUTCoQZadA9BZ0uELT41zfTGKoLBmf1tLeNlFEtyhp9B+l/NoIhJ9ALfaniGjw+V9N76ix+i74esrIjTuMTqCuWQDvl18IUHWC/dK5yv2EEjSYgySdprzb87Jm9ePLGq22VvHo6Hc33Mzedsahmuh0/wjjKkaXpn6gO3NTrixcDWBbMKE3+i8+QWRC95AIDkg5sW1vnof0d8io6TXezkx5L0DY3571VJ+WUbu267V8j0szr5evh0AtvoaOML8nRY018gA2CTaX19ppC9RtAeacoh4Ad3Gh8B57+AHj30OcGp0TZ8qrRjnMGegV5Sb";

        String DIGICERT_EV_ROOT = "MIIDxTCCAq2gAwIBAgIQAqxcJmoLQJuPC3nyrkYldzANBgkqhkiG9w0BAQUFADBsMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSswKQYDVQQDEyJEaWdpQ2VydCBIaWdoIEFzc3VyYW5jZSBFViBSb290IENBMB4XDTA2MTExMDAwMDAwMFoXDTMxMTExMDAwMDAwMFowbDELMAkGA1UEBhMCVVMxFTATBgNVBAoTDERpZ2lDZXJ0IEluYzEZMBcGA1UECxMQd3d3LmRpZ2ljZXJ0LmNvbTErMCkGA1UEAxMiRGlnaUNlcnQgSGlnaCBBc3N1cmFuY2UgRVYgUm9vdCBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMbM5XPm+9S75S0tMqbf5YE/yc0lSbZxKsPVlDRnogocsF9ppkCxxLeyj9CYpKlBWTrT3JTWPNt0OKRKzE0lgvdKpVMSOO7zSW1xkX5jtqumX8OkhPhPYlG++MXs2ziS4wblCJEMxChBVfvLWokVfnHoNb9Ncgk9vjo4UFt3MRuNs8ckRZqnrG0AFFoEt7oT61EKmEFBIk5lYYeBQVCmeVyJ3hlKV9Uu5l0cUyx+mM0aBhakaHPQNAQTXKFx01p8VdteZOE3hzBWBOURtCmAEvF5OYiiAhF8J2a3iLd48soKqDirCmTCv2ZdlYTBoSUeh10aUAsgEsxBu24LUTi4S8sCAwEAAaNjMGEwDgYDVR0PAQH/BAQDAgGGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFLE+w2kD+L9HAdSYJhoIAu9jZCvDMB8GA1UdIwQYMBaAFLE+w2kD+L9HAdSYJhoIAu9jZCvDMA0GCSqGSIb3DQEBBQUAA4IBAQAcGgaX3NecnzyIZgYIVyHbIUf4KmeqvxgydkAQV8GK83rZEWWONfqe/EW1ntlMMUu4kehDLI6zeM7b41N5cdblIZQB2lWHmiRk9opmzN6cN82oNLFpmyPInngiK3BD41VHMWEZ71jFhS9OMPagMRYjyOfiZRYzy78aG6A9+MpeizGLYAiJLQwGXFK3xPkKmNEVX58Svnw2Yzi9RKR/5CYrCsSXaQ3pjOLAEFe4yHYSkVXySGnYvCoCWw9E1CAx2/S6cCZdkGCevEsXCS+0yx5DaMkHJ8HSXPfqIbloEpw8nL+e/IBcm2PN7EeqJSdnoDfzAIJ9VNep+OkuE6N36B9K";

        // Same text as serverCertStr in testLocalServer, so the remote test's store also holds
        // that certificate.
        String serverCert = "MIIB4TCCAYagAwIBAgIGAJWY30yAMAwGCCqBHM9VAYN1BQAwRTELMAkGA1UEBhMCY24xIzAhBgNVBAoMGklORk9TRUMgVGVjaG5vbG9naWVzIFNNMklEMREwDwYDVQQDDAhhcHBTTTJJRDAeFw0xNjA0MjAwMjQ3MTZaFw0yNjA0MjAwMjQ3MTZaMEUxCzAJBgNVBAYTAmNuMSMwIQYDVQQKDBpJTkZPU0VDIFRlY2hub2xvZ2llcyBTTTJJRDERMA8GA1UEAwwIYXBwU00ySUQwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAASu6YQVj5+fJm70mbj8I/gwUm8Q4n465pNEk/o6kDQPdYFbZa7XsZxD8eeJbPdLihyVG6ObVL5ekwoGIT/acMSZo2AwXjAfBgNVHSMEGDAWgBSGtvyPwX8eRKtSZoYOCp8hpE9nUzAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUhrb8j8F/HkSrUmaGDgqfIaRPZ1MwDAYIKoEcz1UBg3UFAANHADBEAiAjGiAduxgd3jursCHShLCMb8Lixxzolt+3kiAZCoJoKwIgY2b+HOjQZKzm9GrVtsBcrm/WSXUxAEzrBh/kmaA9hbQ=";

        String VTRUS_ROOT = "MIICFjCCAbqgAwIBAgIUJOCJysYWrZrYyb/VMixs82aVkhowDAYIKoEcz1UBg3UFADBnMQswCQYDVQQGEwJDTjE5MDcGA1UECgww5YyX5Lqs5aSp5aiB6K+a5L+h55S15a2Q5ZWG5Yqh5pyN5Yqh5pyJ6ZmQ5YWs5Y+4MR0wGwYDVQQDDBR2VHJ1cyBTTTIgUm9vdCBDQSBHMTAeFw0yMDA5MTUwOTA0NTFaFw00NTA5MTUwOTA0NTFaMGcxCzAJBgNVBAYTAkNOMTkwNwYDVQQKDDDljJfkuqzlpKnlqIHor5rkv6HnlLXlrZDllYbliqHmnI3liqHmnInpmZDlhazlj7gxHTAbBgNVBAMMFHZUcnVzIFNNMiBSb290IENBIEcxMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEcro+lA9zYtPKnuVyc5FEPMTGBIYm11BxNNohASR3wzFbfxJEx6FbMuOFzVX+JgO8+2vvTUBRrRrS+/AMmoWcFaNCMEAwHQYDVR0OBBYEFOKlFGJGvcbkff/95hv1Trd+MUV9MA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMAwGCCqBHM9VAYN1BQADSAAwRQIgRaVE4ZgIPjgCPkfcNQ3HUSt7cdoE9G2au3W8S0RudJQCIQCFUY/QnAleTfmySbXY820/wbm0EdV/gKokP2JhetWGTQ==";

        String VTRUS_OV = "MIIDgjCCAyagAwIBAgIUMn1h3pKEkOLy6sMqZ+w90u9UbbEwDAYIKoEcz1UBg3UFADBnMQswCQYDVQQGEwJDTjE5MDcGA1UECgww5YyX5Lqs5aSp5aiB6K+a5L+h55S15a2Q5ZWG5Yqh5pyN5Yqh5pyJ6ZmQ5YWs5Y+4MR0wGwYDVQQDDBR2VHJ1cyBTTTIgUm9vdCBDQSBHMTAeFw0yMDA5MTUwOTEzMzdaFw00MDA5MTUwOTEzMzdaMGYxCzAJBgNVBAYTAkNOMTkwNwYDVQQKDDDljJfkuqzlpKnlqIHor5rkv6HnlLXlrZDllYbliqHmnI3liqHmnInpmZDlhazlj7gxHDAaBgNVBAMME3ZUcnVzIFNNMiBPViBTU0wgQ0EwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAASqX/5HAFdXrM2e+shuZSap7VvUu+lNJ3JJcV46HA2yRYySUs78OlYWmnBeM33e3cLZ86cPJC4rApAWsVQqShQko4IBrTCCAakwHQYDVR0OBBYEFOKO96GzlWWDUtbBNxnB3nEXBaSqMB8GA1UdIwQYMBaAFOKlFGJGvcbkff/95hv1Trd+MUV9MBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgEGMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjCBkQYIKwYBBQUHAQEEgYQwgYEwOQYIKwYBBQUHMAGGLWh0dHA6Ly92dG9jc3AtQ0ROLml0cnVzLmNvbS5jbi9vY3NwL29jc3Avb2NzcDBEBggrBgEFBQcwAoY4aHR0cDovL3Z0Y2EtY2FmaWxlcy5pdHJ1cy5jb20uY24vY2EvdlRydXNTTTJSb290Q0FHMS5jZXIwSgYDVR0fBEMwQTA/oD2gO4Y5aHR0cDovL3Z0Y2EtY2FmaWxlcy5pdHJ1cy5jb20uY24vY3JsL3ZUcnVzU00yUm9vdENBRzEuY3JsMEQGA1UdIAQ9MDswOQYEVR0gADAxMC8GCCsGAQUFBwIBFiNodHRwczovL3d3dy5pdHJ1cy5jb20uY24vcmVwb3NpdG9yeTAMBggqgRzPVQGDdQUAA0gAMEUCIEERqAbgeLAM/QYizQvPaDiFuzwEbSdugHKOOujjMqZNAiEAtIFinD+vEkbSjqKQ4FoLe38olo3WfE+KElk+Pjw1roQ=";

        String RSA_ROOT = "MIIDAjCCAeqgAwIBAgIGAMHjwE8gMA0GCSqGSIb3DQEBCwUAMBExDzANBgNVBAoMBlJTQV82MTAeFw0xODExMDYwODIyNTJaFw0yODExMDYwODIyNTJaMBExDzANBgNVBAoMBlJTQV82MTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAIB+//ZQz4eHgDEwcXHgEkRglUySRrWzvpN42OcGb1WgI0qCad7+bfLmNUq9uwaRlEK7MyIvajSMDKhrFUl41OtXftOv+7O53K/0ArLDTCNb8EacTNVMfKhekIKskvcSDL+jIcxXkLdzIflUHgVYwkWLtBEQcOrpawAGUpQQDGbkUfekzocCZNOEfD2QxeynS94LMm6oyjV+TYW+rSk22FxVXiQXU/rQ5i9GvnbFMBUT2dmlWTiEwTFIzfTgJCZkzixXan/YMZKu8WFAaMoa1UU8wiiOrlvMVlxKCERdEHyA9Rd4iGERXgvJfazhEB2ZYhQaIEXyfqD7F6oeolUuziUCAwEAAaNgMF4wHwYDVR0jBBgwFoAUnMqjAYP+H5RYePd170qDzAi9D/swDwYDVR0TAQH/BAUwAwEB/zALBgNVHQ8EBAMCAQYwHQYDVR0OBBYEFJzKowGD/h+UWHj3de9Kg8wIvQ/7MA0GCSqGSIb3DQEBCwUAA4IBAQBpYXXxQlruKQ13A0T0sUcw0K0x98HpY2KWakMvuB1Q7B71b2HUXRv7qXMsW7Suy5sLf+oRHEE4mD1rfuQgntnbLFwm9YprffFg07KZX2ddFQZQ0/yMf4EZhdrxdzRaMI8X+Z80qpYw4rr1gHQIQ3JWBh12LgNUTc5JnTKdvEAJtsKOko1r/3Px1GpTCpos4wfsUmwKI41ARHKsbJrPrY9Crl7I6M3EgFuelv+BdVCUSege0bBXPTXGnWvq50cQs+Si49jKgsdSBf7xk1o/RShkuXisMpXcThDCcZdzAPN/aI4IvvBskEySERNz9T32D0+WKVSerUSL90djJkzuz0U1";

        String SM2_ROOT = "MIIBuDCCAVygAwIBAgIGAJz4I07VMAwGCCqBHM9VAYN1BQAwMDELMAkGA1UEBhMCY24xEDAOBgNVBAoMB2luZm9zZWMxDzANBgNVBAMMBmNhNjFnbTAeFw0xNzA1MDMwMTIxMDNaFw0yNzA1MDMwMTIxMDNaMDAxCzAJBgNVBAYTAmNuMRAwDgYDVQQKDAdpbmZvc2VjMQ8wDQYDVQQDDAZjYTYxZ20wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAARq9q3ibp/VJOkzKKGQM4L9qVNi55BG7Ohebh1bhu/ZspSD6t5qaQeM07u9Zen4aejBRECd2j7i+HRWwI9NAxh7o2AwXjAfBgNVHSMEGDAWgBRsprkNWXBPrpX9tHiZrmt/AyQX9jAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUbKa5DVlwT66V/bR4ma5rfwMkF/YwDAYIKoEcz1UBg3UFAANIADBFAiEA6BwRdaQKcFlIKLbFMI/zHKaJNomNQdTI2SJ7laVCO2ICIGEnAfm8wGK+rFbi5P9Elf87x1Q8vmasb6g2mqhTYJIk";

        String letEncryptR3 = "MIIFFjCCAv6gAwIBAgIRAJErCErPDBinU/bWLiWnX1owDQYJKoZIhvcNAQELBQAwTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2VhcmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMjAwOTA0MDAwMDAwWhcNMjUwOTE1MTYwMDAwWjAyMQswCQYDVQQGEwJVUzEWMBQGA1UEChMNTGV0J3MgRW5jcnlwdDELMAkGA1UEAxMCUjMwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC7AhUozPaglNMPEuyNVZLD+ILxmaZ6QoinXSaqtSu5xUyxr45r+XXIo9cPR5QUVTVXjJ6oojkZ9YI8QqlObvU7wy7bjcCwXPNZOOftz2nwWgsbvsCUJCWH+jdxsxPnHKzhm+/b5DtFUkWWqcFTzjTIUu61ru2P3mBw4qVUq7ZtDpelQDRrK9O8ZutmNHz6a4uPVymZ+DAXXbpyb/uBxa3Shlg9F8fnCbvxK/eG3MHacV3URuPMrSXBiLxgZ3Vms/EY96Jc5lP/Ooi2R6X/ExjqmAl3P51T+c8B5fWmcBcUr2Ok/5mzk53cU6cG/kiFHaFpriV1uxPMUgP17VGhi9sVAgMBAAGjggEIMIIBBDAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMBMBIGA1UdEwEB/wQIMAYBAf8CAQAwHQYDVR0OBBYEFBQusxe3WFbLrlAJQOYfr52LFMLGMB8GA1UdIwQYMBaAFHm0WeZ7tuXkAXOACIjIGlj26ZtuMDIGCCsGAQUFBwEBBCYwJDAiBggrBgEFBQcwAoYWaHR0cDovL3gxLmkubGVuY3Iub3JnLzAnBgNVHR8EIDAeMBygGqAYhhZodHRwOi8veDEuYy5sZW5jci5vcmcvMCIGA1UdIAQbMBkwCAYGZ4EMAQIBMA0GCysGAQQBgt8TAQEBMA0GCSqGSIb3DQEBCwUAA4ICAQCFyk5HPqP3hUSFvNVneLKYY611TR6WPTNlclQtgaDqw+34IL9fzLdwALduO/ZelN7kIJ+m74uyA+eitRY8kc607TkC53wlikfmZW4/RvTZ8M6UK+5UzhK8jCdLuMGYL6KvzXGRSgi3yLgjewQtCPkIVz6D2QQzCkcheAmCJ8MqyJu5zlzyZMjAvnnAT45tRAxekrsu94sQ4egdRCnbWSDtY7kh+BImlJNXoB1lBMEKIq4QDUOXoRgffuDghje1WrG9ML+Hbisq/yFOGwXD9RiX8F6sw6W4avAuvDszue5L3sz85K+EC4Y/wFVDNvZo4TYXao6Z0f+lQKc0t8DQYzk1OXVu8rp2yJMC6alLbBfODALZvYH7n7do1AZls4I9d1P4jnkDrQoxB3UqQ9hVl3LEKQ73xF1OyK5GhDDX8oVfGKF5u+decIsH4YaTw7mP3GFxJSqv3+0lUFJoi5Lc5da149p90IdshCExroL1+7mryIkXPeFM5TgO9r0rvZaBFOvV2z0gp35Z0+L4WPlbuEjN/lxPFin+HlUjr8gRsI3qfJOQFy/9rKIJR0Y/8Omwt/8oTWgy1mdeHmmjk7j1nYsvC9JSQ6ZvMldlTTKB3zhThV1+XWYp6rjd5JW1zbVWEkLNxE7GJThEUG3szgBVGP7pSWTUTsqXnLRbwHOoq7hHwg==";

        String letEncryptRoot = "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAwTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2VhcmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJuZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygch77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6UA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sWT8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyHB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UCB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUvKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWnOlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTnjh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbwqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CIrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkqhkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZLubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KKNFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7UrTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdCjNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVcoyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPAmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57demyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=";

        String DIGICERT_HYBRID = "MIIEFzCCAv+gAwIBAgIQB/LzXIeod6967+lHmTUlvTANBgkqhkiG9w0BAQwFADBhMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBDQTAeFw0yMTA0MTQwMDAwMDBaFw0zMTA0MTMyMzU5NTlaMFYxCzAJBgNVBAYTAlVTMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxMDAuBgNVBAMTJ0RpZ2lDZXJ0IFRMUyBIeWJyaWQgRUNDIFNIQTM4NCAyMDIwIENBMTB2MBAGByqGSM49AgEGBSuBBAAiA2IABMEbxppbmNmkKaDp1AS12+umsmxVwP/tmMZJLwYnUcu/cMEFesOxnYeJuq20ExfJqLSDyLiQ0cx0NTY8g3KwtdD3ImnI8YDEe0CPz2iHJlw5ifFNkU3aiYvkA8ND5b8vc6OCAYIwggF+MBIGA1UdEwEB/wQIMAYBAf8CAQAwHQYDVR0OBBYEFAq8CCkXjKU5bXoOzjPHLrPt+8N6MB8GA1UdIwQYMBaAFAPeUDVW0Uy7ZvCj4hsbw5eyPdFVMA4GA1UdDwEB/wQEAwIBhjAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwdgYIKwYBBQUHAQEEajBoMCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5kaWdpY2VydC5jb20wQAYIKwYBBQUHMAKGNGh0dHA6Ly9jYWNlcnRzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbFJvb3RDQS5jcnQwQgYDVR0fBDswOTA3oDWgM4YxaHR0cDovL2NybDMuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0R2xvYmFsUm9vdENBLmNybDA9BgNVHSAENjA0MAsGCWCGSAGG/WwCATAHBgVngQwBATAIBgZngQwBAgEwCAYGZ4EMAQICMAgGBmeBDAECAzANBgkqhkiG9w0BAQwFAAOCAQEAR1mBf9QbH7Bx9phdGLqYR5iwfnYr6v8ai6wms0KNMeZK6BnQ79oU59cUkqGS8qcuLa/7Hfb7U7CKP/zYFgrpsC62pQsYkDUmotr2qLcy/JUjS8ZFucTP5Hzu5sn4kL1y45nDHQsFfGqXbbKrAjbYwrwsAZI/BKOLdRHHuSm8EdCGupK8JvllyDfNJvaGEwwEqonleLHBTnm8dqMLUeTF0J5q/hosVq4GNiejcxwIfZMy0MJEGdqN9A57HSgDKwmKdsp33Id6rHtSJlWncg+d0ohP/rEhxRqhqjn1VtvChMQ1H3Dau0bwhr9kAMQ+959GG50jBbl9s08PqUU643QwmA==";

        String CSDC_TEST = "MIIByDCCAWygAwIBAgIGAPYdnXmbMAwGCCqBHM9VAYN1BQAwODELMAkGA1UEBhMCQ04xEjAQBgNVBAoMCUNTREMgVGVzdDEVMBMGA1UEAwwMUm9vdCBDQSBUZXN0MB4XDTE1MDQwOTA4MjA1N1oXDTI1MDQwOTA4MjA1N1owODELMAkGA1UEBhMCQ04xEjAQBgNVBAoMCUNTREMgVGVzdDEVMBMGA1UEAwwMUm9vdCBDQSBUZXN0MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEAqSQKtDEnvNc3MhwF8tYEU+e+IWLrsywR0F52jbxpZdD4PquqE/6S24RKB21URMKyOX1ARtfcWMhvF4SaxoptqNgMF4wHwYDVR0jBBgwFoAUl6h4qVXHzIpR5Hiyj6bEdhSGnowwDwYDVR0TAQH/BAUwAwEB/zALBgNVHQ8EBAMCAQYwHQYDVR0OBBYEFJeoeKlVx8yKUeR4so+mxHYUhp6MMAwGCCqBHM9VAYN1BQADSAAwRQIhAK0jIF1T/ZVQ8bxqcIo+PN3cbBqG5ko2AH68PgceYt87AiBp2qoZhZH+xJWUW9vLpBkNszaMuo4DvzWG59ppRs7QyQ==";

        String ICBC = "MIIBxzCCAWugAwIBAgIFWfSXw0gwDAYIKoEcz1UBg3UFADA3MQswCQYDVQQGEwJDTjEZMBcGA1UECgwQU00yIENPTU1CTktURVNUMTENMAsGA1UEAwwEUk9PVDAgFw0xODA2MjYwODAxMzRaGA8yMTE4MDYyNjA4MDEzNFowNzELMAkGA1UEBhMCQ04xGTAXBgNVBAoMEFNNMiBDT01NQk5LVEVTVDExDTALBgNVBAMMBFJPT1QwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAR0vg7MK6omL7gGfycIYrNXF0i89iSLENT9kRt4M8TKwi2DW3Te4x5Q3DDGYd8wn8bk8NjhmZ6tF22fi/tnlSlao2AwXjAfBgNVHSMEGDAWgBQ0R0M6v1Elx6iIburA/vbMPO4WcjAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAdBgNVHQ4EFgQUNEdDOr9RJceoiG7qwP72zDzuFnIwDAYIKoEcz1UBg3UFAANIADBFAiEAgtIJEksKi/KiE+sh+/Muh5zoE722Ayd45UlIVTmcVrECICf+gTeNjT7klvE+PBzo8fwdqRozWjmck/pK6ouNyKmQ";

        // Each call gets its own ByteArrayInputStream, because generateCertificate reads one
        // certificate and consumes that part of the stream.
        Certificate certRoot4 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(ROOT4)));
        Certificate certRoot5 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(ROOT5)));

        Certificate certRoot7 = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(ROOT7)));

        Certificate globalSign = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(GLOBALSIGN)));

        Certificate digiCert = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(DIGICERT)));
        Certificate digiCertEvRoot = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(DIGICERT_EV_ROOT)));

        Certificate serverCertificate = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(serverCert)));

        Certificate vTrusRoot = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(VTRUS_ROOT)));
        Certificate vTrusOv = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(VTRUS_OV)));

        Certificate rsaRoot = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(RSA_ROOT)));
        Certificate sm2Root = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(SM2_ROOT)));

        Certificate letEncryptR3Cert = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(letEncryptR3)));
        Certificate letEncryptRootCert = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(letEncryptRoot)));

        Certificate digiCertHybrid = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(DIGICERT_HYBRID)));

        Certificate csdcTest = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(CSDC_TEST)));

        Certificate icbcCert = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(ICBC)));

        // Same rule as in testLocalServer: load(null, null) must come before the first
        // setCertificateEntry, or the store throws KeyStoreException.
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        // Sixteen distinct aliases map one-to-one to the sixteen parsed certificates. The order of
        // these calls affects only the alias names, not how entries are used during chain
        // validation.
        trustStore.setCertificateEntry("ca1", certRoot4);
        trustStore.setCertificateEntry("ca2", certRoot5);
        trustStore.setCertificateEntry("ca3", certRoot7);
        trustStore.setCertificateEntry("ca4", globalSign);
        trustStore.setCertificateEntry("ca5", digiCert);
        trustStore.setCertificateEntry("ca6", digiCertEvRoot);
        trustStore.setCertificateEntry("ca7", serverCertificate);
        trustStore.setCertificateEntry("ca8", vTrusRoot);
        trustStore.setCertificateEntry("ca9", vTrusOv);
        trustStore.setCertificateEntry("ca10", rsaRoot);
        trustStore.setCertificateEntry("ca11", sm2Root);
        trustStore.setCertificateEntry("ca12", letEncryptR3Cert);
        trustStore.setCertificateEntry("ca13", letEncryptRootCert);
        trustStore.setCertificateEntry("ca14", digiCertHybrid);
        trustStore.setCertificateEntry("ca15", csdcTest);
        trustStore.setCertificateEntry("ca16", icbcCert);

        // The store is returned unsaved, and it is never written to disk or given a password.
        return trustStore;
    }

    /**
     * Chooses the SM2 provider only when both encCert and encKeyPair are non-null. If either one
     * is missing, it falls back to the RSA provider built from the signing certificate and key
     * pair alone, and any encryption material passed in is ignored. The SM2 branch returns two key
     * managers that share one provider object, one built with the flag false and one with true.
     * The RSA branch returns a single key manager built with false.
     */
    private static KeyManager[] createExternalKeyManagers(X509Certificate signCert, KeyPair signKeyPair, X509Certificate encCert, KeyPair encKeyPair)
            throws GeneralSecurityException {
        if (encCert != null && encKeyPair != null) {
            TestSM2ExternalCredentialedProvider external = new TestSM2ExternalCredentialedProvider(signCert, encCert, signKeyPair, encKeyPair);
            return new ProvX509KeyManagerExternal[] { new ProvX509KeyManagerExternal(external, false), new ProvX509KeyManagerExternal(external, true) };
        } else {
            TestRSAExternalCredentialedProvider external = new TestRSAExternalCredentialedProvider(signCert, signKeyPair);
            return new ProvX509KeyManagerExternal[]{ new ProvX509KeyManagerExternal(external, false) };
        }
    }

    /**
     * Supplies one certificate and one key pair. Both certificate getters encode signCert,
     * signHash makes an RSA PKCS#1 v1.5 signature over a precomputed hash, and decrypt and
     * generateKeyExchange return null for any input.
     */
    private static final class TestRSAExternalCredentialedProvider extends ExternalCredentialedProvider {

        /**
         * Set only in the constructor and never reassigned. The class does not copy the objects it
         * is given.
         */
        private X509Certificate signCert;
        private KeyPair signKeyPair;

        public TestRSAExternalCredentialedProvider(X509Certificate signCert, KeyPair signKeyPair) {
            this.signCert = signCert;
            this.signKeyPair = signKeyPair;
        }

        /**
         * getEncoded gives the DER form, and Base64.toBase64String turns it into one line of
         * base64 with no line breaks. If encoding fails, the stack trace is printed and null is
         * returned, so callers have to handle null.
         */
        @Override
        public String getSignCert() {
            try {
                return Base64.toBase64String(signCert.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Encodes signCert, the only certificate this class holds, in the same way as getSignCert,
         * including the null result on failure.
         */
        @Override
        public String getEncCert() {
            try {
                return Base64.toBase64String(signCert.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Returns null for every ciphertext, so this provider cannot serve a step that needs local
         * decryption.
         */
        @Override
        public byte[] decrypt(byte[] cipher) {
            return null;
        }

        /**
         * NullDigest passes the buffered bytes through unchanged, so RSADigestSigner puts the
         * caller's bytes directly into a DigestInfo labelled with the SHA-256 OID and then pads
         * and signs that. The input is therefore expected to be a SHA-256 digest already, and
         * nothing here checks its length. Checked exceptions come back as RuntimeException, unlike
         * the SM2 provider, which returns null.
         */
        @Override
        public byte[] signHash(byte[] hash) {
            Signer signer = null;
            byte[] bytes = null;
            try {
                PrivateKey rsaPrivateKey = signKeyPair.getPrivate();

                // Only an RSA CRT key (of any provider) is converted into CRT parameters. For any
                // other key type, signer stays null when generateSignature is reached.
                if (rsaPrivateKey instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) rsaPrivateKey;
                    // Copies all eight CRT components from the JCA key into a lightweight
                    // parameter object, so the signer can use the CRT form of RSA.
                    RSAPrivateCrtKeyParameters privateKeyParameters = new RSAPrivateCrtKeyParameters(rsaPrivateCrtKey.getModulus(), rsaPrivateCrtKey.getPublicExponent(), rsaPrivateCrtKey.getPrivateExponent(),
                            rsaPrivateCrtKey.getPrimeP(), rsaPrivateCrtKey.getPrimeQ(),
                            rsaPrivateCrtKey.getPrimeExponentP(), rsaPrivateCrtKey.getPrimeExponentQ(), rsaPrivateCrtKey.getCrtCoefficient());

                    // TLS hash algorithm 4 is SHA-256
                    signer = new RSADigestSigner(new NullDigest(), TlsUtils.getOIDForHashAlgorithm(HashAlgorithm.sha256));
                    // The random source is wrapped in with the key, but PKCS#1 v1.5 signature
                    // padding is deterministic: for a given key and hash the signature bytes are
                    // the same whatever random source is used.
                    signer.init(true, new ParametersWithRandom(privateKeyParameters, SecureRandom.getInstance("SHA1PRNG")));
                    // The hash only goes into the NullDigest buffer here. Padding and the RSA
                    // operation happen in generateSignature.
                    signer.update(hash, 0, hash.length);
                }
                bytes = signer.generateSignature();
                // Printing a byte[] directly shows its type and identity hash code, not its
                // contents.
                System.out.println(bytes);
                return bytes;
            } catch (NoSuchAlgorithmException | CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns null for every input. This provider has no key-exchange step.
         */
        @Override
        public List<byte[]> generateKeyExchange(byte[] remoteSignECPubKeyPoint, byte[] remoteEncECPubKeyPoint, byte[] seed, byte[] remoteExchangeId, byte[] localExchangeId, int length) {
            return null;
        }


    }

    /**
     * Holds separate signing and encryption pairs. signHash uses signKeyPair, decrypt uses
     * encKeyPair, and generateKeyExchange combines encKeyPair with a fresh temporary key pair.
     * Every method except generateKeyExchange catches its checked exceptions, prints them and
     * returns null.
     */
    private static final class TestSM2ExternalCredentialedProvider extends ExternalCredentialedProvider {

        /**
         * Assigned only in the constructor. Both private keys must be EC keys that ECUtil can
         * convert, and generateKeyExchange also casts encKeyPair's private key to BCECPrivateKey.
         */
        private X509Certificate signCert, encCert;
        private KeyPair signKeyPair, encKeyPair;


        public TestSM2ExternalCredentialedProvider(X509Certificate signCert, X509Certificate encCert, KeyPair signKeyPair, KeyPair encKeyPair) {
            this.signCert = signCert;
            this.encCert = encCert;
            this.signKeyPair = signKeyPair;
            this.encKeyPair = encKeyPair;
        }

        /**
         * Base64 of the DER signing certificate, or null after printing the stack trace if
         * encoding fails.
         */
        @Override
        public String getSignCert() {
            try {
                return Base64.toBase64String(signCert.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Same as getSignCert, but returns the encryption certificate.
         */
        @Override
        public String getEncCert() {
            try {
                return Base64.toBase64String(encCert.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * ECUtil converts the JCA private key into EC private key parameters and throws
         * InvalidKeyException if the key is not EC. The SM2Engine is default-constructed, so its
         * digest and ciphertext layout are the engine defaults. init(false, ...) selects
         * decryption.
         */
        @Override
        public byte[] decrypt(byte[] cipher) {
            try {
                AsymmetricKeyParameter params = ECUtil.generatePrivateKeyParameter(encKeyPair.getPrivate());

                SM2Engine engine = new SM2Engine();
                engine.init(false, params);
                // Decrypts the whole array as one block. A ciphertext whose point or integrity
                // check fails throws InvalidCipherTextException, which is caught below so that the
                // method returns null.
                return engine.processBlock(cipher, 0, cipher.length);
            } catch (InvalidCipherTextException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * No ParametersWithID is supplied, so SM2Signer uses its built-in default user identity to
         * compute the Z value. The bytes passed in are then hashed again together with Z before
         * signing, not signed as they are. The result is the signer's DER encoding of r and s, or
         * null if any caught exception occurs.
         */
        @Override
        public byte[] signHash(byte[] hash) {
            Signer signer = new SM2Signer();
            byte[] bytes = null;
            try {
                AsymmetricKeyParameter params0 = ECUtil.generatePrivateKeyParameter(signKeyPair.getPrivate());

                // With no provider name, the first installed provider that has an algorithm named
                // DEFAULT supplies it. If none has one, NoSuchAlgorithmException is caught below,
                // and the method returns null.
                SecureRandom random = SecureRandom.getInstance("DEFAULT");

                ParametersWithRandom params = new ParametersWithRandom(params0, random);
                signer.init(true, params);

                signer.update(hash, 0, hash.length);
                // SM2 signing uses the random value, so two calls with the same input give
                // different, equally valid signatures.
                bytes = signer.generateSignature();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CryptoException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            return bytes;
        }

        /**
         * Runs SM2 key exchange on the sm2p256v1 curve as the responder. The local static key is
         * the encryption key, and the local ephemeral key is a freshly generated pair. The method
         * returns a two-element list: first the 48-byte derived secret, then the uncompressed
         * encoding of the new ephemeral public point. Each call generates a new ephemeral pair, so
         * repeated calls with the same inputs give different secrets.
         */
        @Override
        public List<byte[]> generateKeyExchange(byte[] remoteSignECPubKeyPoint, byte[] remoteEncECPubKeyPoint, byte[] seed, byte[] remoteExchangeId, byte[] localExchangeId, int length) {
            // Rebuilds the domain parameters from the named curve, including its seed. Every key
            // below is tied to these parameters, so all points and scalars must belong to this
            // curve.
            X9ECParameters ecParameters = CustomNamedCurves.getByName("sm2p256v1");
            ECDomainParameters ecDomainParameters = new ECDomainParameters(ecParameters.getCurve(), ecParameters.getG(), ecParameters.getN(), ecParameters.getH(), ecParameters.getSeed());


            // decodePoint accepts compressed or uncompressed encodings. Bytes that do not encode a
            // point on this curve throw IllegalArgumentException, which is not caught here.
            ECPoint tempPoint = ecDomainParameters.getCurve().decodePoint(remoteSignECPubKeyPoint);
            ECPublicKeyParameters remoteSignECPubKey = new ECPublicKeyParameters(tempPoint, ecDomainParameters);

            tempPoint = ecDomainParameters.getCurve().decodePoint(remoteEncECPubKeyPoint);
            ECPublicKeyParameters remoteEncECPubKey = new ECPublicKeyParameters(tempPoint, ecDomainParameters);


            KeyPair tempPair = null;
            try {
                // The ephemeral pair comes from TestUtils.generateGMKeyPair. Its private key must
                // be a BCECPrivateKey because of the cast below.
                tempPair = TestUtils.generateGMKeyPair();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the private scalar s is taken from each JCA key and bound to the sm2p256v1
            // parameters built above. A private key that is not a BCECPrivateKey throws
            // ClassCastException here.
            ECPrivateKeyParameters tempECPrivKey = new ECPrivateKeyParameters(((BCECPrivateKey) tempPair.getPrivate()).getS(), ecDomainParameters);
            ECPrivateKeyParameters localEncECPrivKey = new ECPrivateKeyParameters(((BCECPrivateKey) encKeyPair.getPrivate()).getS(), ecDomainParameters);

            SM2KeyExchange agreement = new SM2KeyExchange();
            // The first argument false marks this side as the responder. The encryption key fills
            // the static-key slot and the ephemeral key fills the other slot.
            SM2KeyExchangePrivateParameters params = new SM2KeyExchangePrivateParameters(false, localEncECPrivKey, tempECPrivKey);

            // The local exchange ID goes into the Z value computed for this side. Both ends have
            // to use the same pair of IDs, or the derived secrets differ.
            agreement.init(new ParametersWithID(params, localExchangeId));

            // The constructor treats its first argument as the peer's static key and its second as
            // the peer's ephemeral key. Here the remote encryption key is static, and the point
            // passed as remoteSignECPubKeyPoint fills the ephemeral role.
            SM2KeyExchangePublicParameters params2 = new SM2KeyExchangePublicParameters(remoteEncECPubKey, remoteSignECPubKey);
            // calculateKey takes its length in bits: 48 * 8 = 384 bits, which gives a 48-byte
            // result.
            byte[] preSecret = agreement.calculateKey(48 * 8, new ParametersWithID(params2, remoteExchangeId));

            // An uncompressed encoding on this 256-bit curve is 65 bytes: one 0x04 marker byte,
            // then 32 bytes each for x and y.
            byte[] tempPubPoint = ((BCECPublicKey)tempPair.getPublic()).getQ().getEncoded(false);
            // The order of the list is fixed: index 0 is the secret and index 1 is the ephemeral
            // public point.
            List<byte[]> retList = new ArrayList<>(2);
            retList.add(preSecret);
            retList.add(tempPubPoint);

            return retList;
        }
    }

}
