// Stand-in for the TLS library's TlsContext (its TLS core, of which the tree keeps only three files
// that nothing uses): the one member they name.
package cn.com.prironex.tls;

public interface TlsContext {
    boolean isServer();
}
