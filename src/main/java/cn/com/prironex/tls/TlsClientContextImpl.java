/*
 * Client-side TLS context that hands the crypto and security parameters to AbstractTlsContext
 * unchanged and returns false from isServer.
 */
package cn.com.prironex.tls;

import org.bouncycastle.tls.SecurityParameters;
import org.bouncycastle.tls.crypto.TlsCrypto;

class TlsClientContextImpl
    extends AbstractTlsContext
    implements TlsClientContext
{
    TlsClientContextImpl(TlsCrypto crypto, SecurityParameters securityParameters)
    {
        super(crypto, securityParameters);
    }

    public boolean isServer()
    {
        return false;
    }
}
