package cn.com.prironex.tls;

/**
 * Carrier object for context used by a TLS client.
 */
public interface TlsClientContext
    extends TlsContext
{
}
