// Stand-in for the TLS library's AbstractTlsContext (see TlsContext): the constructor that
// TlsClientContextImpl calls.
package cn.com.prironex.tls;

import org.bouncycastle.tls.SecurityParameters;
import org.bouncycastle.tls.crypto.TlsCrypto;

abstract class AbstractTlsContext implements TlsContext {
    private final TlsCrypto crypto;
    private final SecurityParameters securityParameters;

    AbstractTlsContext(TlsCrypto crypto, SecurityParameters securityParameters) {
        this.crypto = crypto;
        this.securityParameters = securityParameters;
    }
}
