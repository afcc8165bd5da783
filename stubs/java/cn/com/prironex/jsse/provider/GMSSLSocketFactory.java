// Part of the BCJSSE stand-in (see BouncyCastleJsseProvider): sockets of openEuler's GM JSSE under the
// names the code uses. The engine's protocol GMTLS is named GMTLSv1.1 and its suites ECC_SM4_CBC_SM3 and
// ECDHE_SM4_CBC_SM3 are TLS_ECC_WITH_SM4_SM3 and TLS_ECDHE_WITH_SM4_SM3; a GM-TLS session reports its
// protocol as TLSv1.1 (the wire version 1.1), the form that OkHttp 3 accepts.
package cn.com.prironex.jsse.provider;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class GMSSLSocketFactory extends SSLSocketFactory {
    /** Pairs of names: the code's, the engine's. */
    private static final String[][] NAMES = {
            {"GMTLSv1.1", "GMTLS"},
            {"TLS_ECC_WITH_SM4_SM3", "ECC_SM4_CBC_SM3"},
            {"TLS_ECDHE_WITH_SM4_SM3", "ECDHE_SM4_CBC_SM3"}};
    private static final String[] GM_SUITES = {"ECC_SM4_CBC_SM3", "ECDHE_SM4_CBC_SM3"};

    private final SSLSocketFactory factory;
    private final boolean gm;
    private final boolean standard;

    GMSSLSocketFactory(SSLSocketFactory factory, boolean gm, boolean standard) {
        this.factory = factory;
        this.gm = gm;
        this.standard = standard;
    }

    static String[] toCode(String[] names) {
        return rename(names, 1, 0);
    }

    static String[] toEngine(String[] names) {
        return rename(names, 0, 1);
    }

    /** names with each one found at index from of a pair of NAMES replaced by the pair's index to. */
    private static String[] rename(String[] names, int from, int to) {
        String[] out = names.clone();
        for (int i = 0; i < out.length; i++) {
            for (String[] pair : NAMES) {
                if (pair[from].equals(out[i])) {
                    out[i] = pair[to];
                }
            }
        }
        return out;
    }

    /**
     * GM-TLS, standard TLS or both enabled, as the context asks. With both, TLS 1.3 is left out, as a standard
     * TLS 1.3 server refuses a ClientHello that offers GM-TLS and TLS 1.3 together and is reached over TLS 1.2.
     */
    private Socket wrap(Socket socket) {
        SSLSocket ssl = (SSLSocket) socket;
        List<String> protocols = new ArrayList<>();
        List<String> suites = new ArrayList<>();
        if (gm) {
            protocols.add("GMTLS");
            suites.addAll(java.util.Arrays.asList(GM_SUITES));
        }
        if (standard) {
            for (String protocol : ssl.getEnabledProtocols()) {
                if (!protocol.equals("GMTLS") && !(gm && protocol.equals("TLSv1.3"))) {
                    protocols.add(protocol);
                }
            }
            for (String suite : ssl.getEnabledCipherSuites()) {
                if (!suites.contains(suite) && !suite.contains("_SM4_")) {
                    suites.add(suite);
                }
            }
        }
        ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        ssl.setEnabledCipherSuites(suites.toArray(new String[0]));
        GMSocket wrapped = new GMSocket(ssl, gm && standard);
        wrapped.standardHelloRecord();
        return wrapped;
    }

    /**
     * The engine writes the first record of a ClientHello that offers GM-TLS under GM-TLS's version, 1.1, which a
     * standard server refuses as not TLS; that record goes out under TLS 1.0's version, as standard clients send it.
     */
    static final class HelloRecordStream extends FilterOutputStream {
        private boolean first = true;

        HelloRecordStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (first && len > 2 && b[off] == 22 && b[off + 1] == 1 && b[off + 2] == 1) {
                b = b.clone();
                b[off + 1] = 3;
            }
            first = false;
            out.write(b, off, len);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // These list the engine factory's defaults, not the suites that wrap enables on each
        // socket. A GMTLSv1.1 factory's sockets enable only the two GM suites, and a TLSv1
        // factory's sockets drop every _SM4_ suite. SSLSocketFactory's default list, by contrast,
        // is meant to be what its sockets enable.
        return toCode(factory.getDefaultCipherSuites());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return toCode(factory.getSupportedCipherSuites());
    }

    @Override
    public Socket createSocket() throws IOException {
        return wrap(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return wrap(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrap(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrap(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrap(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrap(factory.createSocket(address, port, localAddress, localPort));
    }

    /** The engine's socket under the code's names. */
    static final class GMSocket extends SSLSocket {
        /**
         * Socket methods not overridden below never reach the engine's socket; they act on this
         * wrapper's own unconnected Socket. Examples are setReceiveBufferSize, setReuseAddress,
         * setTrafficClass and getChannel. On a real SSLSocket these apply to the connection.
         */
        private final SSLSocket socket;
        private final boolean mixed;

        GMSocket(SSLSocket socket, boolean mixed) {
            this.socket = socket;
            this.mixed = mixed;
        }

        /** A connected mixed socket's records go out through a HelloRecordStream. */
        void standardHelloRecord() {
            if (!mixed || !socket.isConnected()) {
                return;
            }
            try {
                Object record = field(field(socket, "conContext"), "outputRecord");
                Field stream = record.getClass().getDeclaredField("deliverStream");
                stream.setAccessible(true);
                stream.set(record, new HelloRecordStream((OutputStream) stream.get(record)));
            } catch (ReflectiveOperationException e) {
                // When the engine's socket lacks these private fields, createSocket and connect
                // fail with IllegalStateException. SSLSocketFactory and Socket declare IOException
                // for these methods instead.
                throw new IllegalStateException(e);
            }
        }

        private static Object field(Object owner, String name) throws ReflectiveOperationException {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }

        /**
         * Each call wraps the session in a new GMSession, which does not override equals. So two
         * calls never give the same object, even for one handshake, whereas the JDK's own
         * SSLSocket hands back one session object.
         */
        @Override public SSLSession getSession() { return new GMSession(socket.getSession()); }
        @Override public SSLSession getHandshakeSession() { SSLSession s = socket.getHandshakeSession(); return s == null ? null : new GMSession(s); }
        @Override public String[] getSupportedCipherSuites() { return toCode(socket.getSupportedCipherSuites()); }
        @Override public String[] getEnabledCipherSuites() { return toCode(socket.getEnabledCipherSuites()); }
        @Override public void setEnabledCipherSuites(String[] suites) { socket.setEnabledCipherSuites(toEngine(suites)); }
        @Override public String[] getSupportedProtocols() { return toCode(socket.getSupportedProtocols()); }
        @Override public String[] getEnabledProtocols() { return toCode(socket.getEnabledProtocols()); }
        @Override public void setEnabledProtocols(String[] protocols) { socket.setEnabledProtocols(toEngine(protocols)); }
        @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { socket.addHandshakeCompletedListener(l); }
        @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { socket.removeHandshakeCompletedListener(l); }
        @Override public void startHandshake() throws IOException { socket.startHandshake(); }
        @Override public void setUseClientMode(boolean mode) { socket.setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return socket.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { socket.setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return socket.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { socket.setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return socket.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { socket.setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return socket.getEnableSessionCreation(); }
        /**
         * These pass SSLParameters through unrenamed, unlike the enabled-protocol and suite
         * methods. Their protocols and suites carry the engine's names (GMTLS, ECC_SM4_CBC_SM3),
         * and the code's names set through them reach the engine as they are.
         */
        @Override public SSLParameters getSSLParameters() { return socket.getSSLParameters(); }
        @Override public void setSSLParameters(SSLParameters params) { socket.setSSLParameters(params); }
        @Override public String getApplicationProtocol() { return socket.getApplicationProtocol(); }
        @Override public String getHandshakeApplicationProtocol() { return socket.getHandshakeApplicationProtocol(); }
        @Override public void connect(SocketAddress endpoint) throws IOException { socket.connect(endpoint); standardHelloRecord(); }
        @Override public void connect(SocketAddress endpoint, int timeout) throws IOException { socket.connect(endpoint, timeout); standardHelloRecord(); }
        @Override public void bind(SocketAddress bindpoint) throws IOException { socket.bind(bindpoint); }
        @Override public InetAddress getInetAddress() { return socket.getInetAddress(); }
        @Override public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
        @Override public int getPort() { return socket.getPort(); }
        @Override public int getLocalPort() { return socket.getLocalPort(); }
        @Override public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
        @Override public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
        @Override public InputStream getInputStream() throws IOException { return socket.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
        @Override public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
        @Override public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
        @Override public void setSoLinger(boolean on, int linger) throws SocketException { socket.setSoLinger(on, linger); }
        @Override public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
        @Override public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
        @Override public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
        @Override public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
        @Override public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
        @Override public void close() throws IOException { socket.close(); }
        @Override public void shutdownInput() throws IOException { socket.shutdownInput(); }
        @Override public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
        @Override public boolean isConnected() { return socket.isConnected(); }
        @Override public boolean isBound() { return socket.isBound(); }
        @Override public boolean isClosed() { return socket.isClosed(); }
        @Override public boolean isInputShutdown() { return socket.isInputShutdown(); }
        @Override public boolean isOutputShutdown() { return socket.isOutputShutdown(); }
        @Override public String toString() { return socket.toString(); }
    }

    /** The engine's session under the code's names. */
    static final class GMSession implements SSLSession {
        private final SSLSession session;

        GMSession(SSLSession session) {
            this.session = session;
        }

        @Override public String getProtocol() { return "GMTLS".equals(session.getProtocol()) ? "TLSv1.1" : session.getProtocol(); }
        @Override public String getCipherSuite() { return toCode(new String[]{session.getCipherSuite()})[0]; }
        @Override public byte[] getId() { return session.getId(); }
        @Override public SSLSessionContext getSessionContext() { return session.getSessionContext(); }
        @Override public long getCreationTime() { return session.getCreationTime(); }
        @Override public long getLastAccessedTime() { return session.getLastAccessedTime(); }
        @Override public void invalidate() { session.invalidate(); }
        @Override public boolean isValid() { return session.isValid(); }
        @Override public void putValue(String name, Object value) { session.putValue(name, value); }
        @Override public Object getValue(String name) { return session.getValue(name); }
        @Override public void removeValue(String name) { session.removeValue(name); }
        @Override public String[] getValueNames() { return session.getValueNames(); }
        @Override public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException { return session.getPeerCertificates(); }
        @Override public Certificate[] getLocalCertificates() { return session.getLocalCertificates(); }
        @SuppressWarnings("removal")
        @Override public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException { return session.getPeerCertificateChain(); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return session.getPeerPrincipal(); }
        @Override public Principal getLocalPrincipal() { return session.getLocalPrincipal(); }
        @Override public String getPeerHost() { return session.getPeerHost(); }
        @Override public int getPeerPort() { return session.getPeerPort(); }
        @Override public int getPacketBufferSize() { return session.getPacketBufferSize(); }
        @Override public int getApplicationBufferSize() { return session.getApplicationBufferSize(); }
    }
}
