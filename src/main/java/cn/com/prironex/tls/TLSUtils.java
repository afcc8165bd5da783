/*
 * Builds BCJSSE SSLContexts, socket factories and trust managers from CA certificates given as
 * Base64 strings, optionally adding PKCS12 client key stores or an ExternalCredentialedProvider.
 * Each context builder strips PEM markers, decodes the CA strings into an in-memory BKS key store,
 * and feeds that store to a PKIX trust manager factory. It then initializes a context for the
 * requested protocol with a SecureRandom from "ISECBC". The static initializer registers both
 * providers first, because most lookups name them. Socket-factory methods delegate to the matching
 * createSSLContext and return its factory; the file-based one opens the files and uses the
 * stream-based builder.
 */
package cn.com.prironex.tls;

import cn.com.prironex.jce.provider.ISecBouncyCastleProvider;
import cn.com.prironex.jsse.provider.BouncyCastleJsseProvider;
import cn.com.prironex.jsse.provider.ProvX509KeyManagerExternal;
import cn.com.prironex.tls.crypto.impl.external.ExternalCredentialedProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.util.encoders.Base64;

public class TLSUtils {
	/**
	 * Public, mutable and shared by every caller; HashMap is unsynchronized, so concurrent writers
	 * need their own locking. The static block seeds it with the "PLATFORM" entry.
	 */
	public static Map<String, Object> caches = new HashMap<>();

	static {
		// insertProviderAt places a provider at the end of the list when the position exceeds the
		// number installed, so 99 appends after the platform providers instead of taking
		// precedence; a provider already installed is left where it is.
		Security.insertProviderAt(new ISecBouncyCastleProvider(), 99);
		// The JSSE provider is built with the name "ISECBC", the same name the certificate factory
		// and SecureRandom lookups below request; the contexts and manager factories are requested
		// from "BCJSSE".
		Security.insertProviderAt(new BouncyCastleJsseProvider("ISECBC"), 99);
		caches.put("PLATFORM", "Java");
	}

	public static HostnameVerifier createDefaultHostNameVerifier() {
		return new HostnameVerifier() {
			// 重写verify方法, 确保总是验证成功
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
	}
	
	public static String getVersionName() {
		return "2.0.3.1";
	}

	public static SSLSocketFactory createSSLSocketFactory(String tls_protocol, String[] ca_certs)
			throws GeneralSecurityException, IOException {
		// Passing a null ExternalCredentialedProvider means no key managers are created by this
		// code.
		return createSSLSocketFactory(tls_protocol, ca_certs, null);
	}
	
	public static SSLSocketFactory createSSLSocketFactory(String tls_protocol, String[] ca_certs, ExternalCredentialedProvider cp)
			throws GeneralSecurityException, IOException {
		SSLContext sslContext = createSSLContext(tls_protocol, ca_certs, cp);
		return sslContext.getSocketFactory();
	}

	/**
	 * 建立使用证书文件的SSL连接
	 */
	public static SSLSocketFactory createSSLSocketFactory(String tls_protocol, String[] ca_certs, String client_certFile,
			String client_certFormat, String client_certPwd, String client_certFileWD, String client_certFormatWD,
			String client_certPwdWD) throws GeneralSecurityException, IOException {

		// p12证书文件
		File certFile = new File(client_certFile);
		// Checked up front so a missing main key store fails with its path in the message; a
		// missing WD file is not an error and just leaves certInWD null.
		if (!certFile.exists()) {
			throw new IOException("file not exist:" + client_certFile);
		}
		InputStream certIn = new FileInputStream(certFile);

		InputStream certInWD = null;

		if (client_certFileWD != null && new File(client_certFileWD).exists()) {
			certInWD = new FileInputStream(client_certFileWD);
		}

		// client_certPwd serves as both store and key password, and client_certPwdWD likewise for
		// the WD store; a null certInWD makes the context builder skip the merge.
		SSLContext sslContext = createSSLContext(tls_protocol, ca_certs, certIn, client_certPwd, client_certPwd,
				certInWD, client_certPwdWD, client_certPwdWD);

		return sslContext.getSocketFactory();
	}

	/**
	 * 双向SSL连接
	 */
	public static SSLSocketFactory createSSLSocketFactory(String tls_protocol, String[] ca_certs, InputStream client_certIn,
			String client_certKeyStorePwd, String client_certKeyPwd, InputStream client_certInWD,
			String client_certKeyStorePwdWD, String client_certKeyPwdWD)
			throws GeneralSecurityException, IOException {
		SSLContext sslContext = createSSLContext(tls_protocol, ca_certs, client_certIn, client_certKeyStorePwd, client_certKeyPwd,
				client_certInWD, client_certKeyStorePwdWD, client_certKeyPwdWD);

		return sslContext.getSocketFactory();
	}
	
	
	public static SSLContext createSSLContext(String tls_protocol, String[] ca_certs) throws GeneralSecurityException, IOException {
		return createSSLContext(tls_protocol, ca_certs, null);
	}
	
	/**
	 * ca_certs must be non-null; filterCerts rewrites its elements in place, so the caller's array
	 * holds the stripped strings afterwards.
	 */
	public static SSLContext createSSLContext(String tls_protocol, String[] ca_certs, ExternalCredentialedProvider cp) throws IOException, GeneralSecurityException {

		CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "ISECBC");
		KeyStore ks = KeyStore.getInstance("BKS");
		KeyManager[] keyManagers = null;
		// Loading with a null stream creates an empty key store, which must happen before any
		// setCertificateEntry call or the store rejects it.
		ks.load(null, null);

		filterCerts(ca_certs);
		for (int i = 0; i < ca_certs.length; i++) {
			Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(ca_certs[i])));
			// Aliases follow array position, e.g. three certificates become "ca0", "ca1" and
			// "ca2"; a repeated certificate still gets its own alias.
			ks.setCertificateEntry("ca" + i, cert);
		}
		
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
		tmf.init(ks);
		
		final SSLContext sslContext = SSLContext.getInstance(tls_protocol, "BCJSSE");
		// keyManagers stays null without a provider, leaving key manager choice to
		// SSLContext.init; otherwise two external key managers are supplied.
		if (cp != null) keyManagers =  createExternalKeyManagers(cp);
		sslContext.init(keyManagers, tmf.getTrustManagers(), SecureRandom.getInstance("DEFAULT", "ISECBC"));
		return sslContext;
	}
	
	public static SSLContext createSSLContext(String tls_protocol, String[] ca_certs, InputStream client_certIn,
			String client_certKeyStorePwd, String client_certKeyPwd, InputStream client_certInWD,
			String client_certKeyStorePwdWD, String client_certKeyPwdWD)
			throws CertificateException, NoSuchProviderException, KeyStoreException, IOException,
			NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {

		CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "ISECBC");
		KeyStore ks = KeyStore.getInstance("BKS");
		ks.load(null, null);

		filterCerts(ca_certs);
		for (int i = 0; i < ca_certs.length; i++) {
			Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(ca_certs[i])));
			ks.setCertificateEntry("ca" + i, cert);
		}

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
		trustManagerFactory.init(ks);

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX", "BCJSSE");
		KeyStore keyStore = KeyStore.getInstance("PKCS12", new ISecBouncyCastleProvider());
		// client_certKeyStorePwd must be non-null, since toCharArray on null throws
		// NullPointerException before the store is read.
		keyStore.load(client_certIn, client_certKeyStorePwd.toCharArray());

		// The WD store is merged only when its stream and both its passwords are given; otherwise
		// only the main store's keys are offered.
		if (client_certInWD != null && client_certKeyStorePwdWD != null && client_certKeyPwdWD != null) {
			KeyStore keyStoreWD = KeyStore.getInstance("PKCS12", new ISecBouncyCastleProvider());
			keyStoreWD.load(client_certInWD, client_certKeyStorePwdWD.toCharArray());
			// Merging happens before init because the factory takes one store and one password;
			// addEntries re-protects the WD keys with client_certKeyPwd so that single password
			// recovers all of them.
			addEntries(keyStore, client_certKeyPwd, keyStoreWD, client_certKeyPwdWD);
		}
		// Every key in keyStore, merged WD keys included, must be recoverable with
		// client_certKeyPwd.
		keyManagerFactory.init(keyStore, client_certKeyPwd.toCharArray());

		SSLContext sslContext = SSLContext.getInstance(tls_protocol, "BCJSSE");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
				SecureRandom.getInstance("DEFAULT", "ISECBC"));

		return sslContext;
	}

	/**
	 * 建立使用证书文件的SSLContext连接
	 */
	public static SSLContext createSSLContext(String tls_protocol, String[] ca_certs, String client_certFile,
			String client_certFormat, String client_certPwd, String client_certFileWD, String client_certFormatWD,
			String client_certPwdWD) throws CertificateException, NoSuchProviderException, KeyStoreException,
					IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "ISECBC");
		KeyStore ks = KeyStore.getInstance("BKS");
		ks.load(null, null);

		filterCerts(ca_certs);

		for (int i = 0; i < ca_certs.length; i++) {
			Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(ca_certs[i])));
			ks.setCertificateEntry("ca" + i, cert);
		}

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
		trustManagerFactory.init(ks);

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX", "BCJSSE");
		KeyStore keyStore = KeyStore.getInstance("PKCS12", new ISecBouncyCastleProvider());
		// Unlike the stream variant, client_certPwd is used as both the store and the key password
		// here.
		keyStore.load(new FileInputStream(client_certFile), client_certPwd.toCharArray());

		// Requires the WD file, format and password all non-null; the file must exist or
		// FileInputStream throws FileNotFoundException.
		if (client_certFileWD != null && client_certFormatWD != null && client_certPwdWD != null) {
			KeyStore keyStoreWD = KeyStore.getInstance("PKCS12", new ISecBouncyCastleProvider());
			keyStoreWD.load(new FileInputStream(client_certFileWD), client_certPwdWD.toCharArray());
			addEntries(keyStore, client_certPwd, keyStoreWD, client_certPwdWD);
		}
		keyManagerFactory.init(keyStore, client_certPwd.toCharArray());

		SSLContext sslContext = SSLContext.getInstance(tls_protocol, "BCJSSE");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
				SecureRandom.getInstance("DEFAULT", "ISECBC"));

		return sslContext;
	}

	/**
	 * 建立TrustManager
	 */
	public static TrustManager createTrustManager(String[] ca_certs) throws GeneralSecurityException, IOException {
		// This builder does not call filterCerts, so each entry must already be bare Base64
		// without PEM markers; the caller's array is left unchanged.
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "ISECBC");
		KeyStore ks = KeyStore.getInstance("BKS");
		ks.load(null, null);

		for (int i = 0; i < ca_certs.length; i++) {
			Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(ca_certs[i])));
			ks.setCertificateEntry("ca" + i, cert);
		}

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
		trustManagerFactory.init(ks);

		// Only the first trust manager the factory produces is returned.
		return trustManagerFactory.getTrustManagers()[0];
	}
	
	private static KeyManager[] createExternalKeyManagers(ExternalCredentialedProvider cp) throws GeneralSecurityException {
		// Both managers wrap the same provider and differ only in the boolean flag; both go to
		// SSLContext.init together.
		final KeyManager[] keyManagers = {new ProvX509KeyManagerExternal(cp, false), new ProvX509KeyManagerExternal(cp, true)};
		return keyManagers;
	}

	/**
	 * 把加密证书的密钥条目并入签名证书的密钥库（一个KeyManagerFactory只能初始化一次）
	 */
	private static void addEntries(KeyStore keyStore, String keyPwd, KeyStore keyStoreWD, String keyPwdWD)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// Collections.list copies the alias enumeration first. Each key is read with keyPwdWD and
		// stored under "WD" plus its alias, e.g. "enc" becomes "WDenc", protected by keyPwd; an
		// entry already under that alias in keyStore is overwritten.
		for (String alias : Collections.list(keyStoreWD.aliases())) {
			keyStore.setKeyEntry("WD" + alias, keyStoreWD.getKey(alias, keyPwdWD.toCharArray()), keyPwd.toCharArray(),
					keyStoreWD.getCertificateChain(alias));
		}
	}

	private static void filterCerts(String[] ca_certs) {
		for (int i = 0; i < ca_certs.length; i++) {
			// Removes both PEM markers and every newline, e.g. "-----BEGIN
			// CERTIFICATE-----\nAB\nCD\n-----END CERTIFICATE-----" becomes "ABCD"; carriage
			// returns are not removed, and a null element throws NullPointerException.
			ca_certs[i] = ca_certs[i].replace("-----BEGIN CERTIFICATE-----", "")
					.replace("-----END CERTIFICATE-----", "").replace("\n", "");
		}
	}

}
