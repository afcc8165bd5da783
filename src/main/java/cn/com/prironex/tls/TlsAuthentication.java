package cn.com.prironex.tls;

import java.io.IOException;

import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;

/**
 * Base interface for operations requiring certificate based credentials.
 */
public interface TlsAuthentication
{
    /**
     * notify the clients TlsCredentials implementation of the server's certificate chain.
     * @param serverCertificate a {@link TlsServerCertificate} usually representing an end-entity certificate.
     * @throws IOException
     */
    void notifyServerCertificate(TlsServerCertificate serverCertificate)
        throws IOException;

    /**
     * return client credentials in response to server's certificate request.
     * <p>
     * A client should only return a credential it considers appropriate for communicating with the offered
     * TLS server.
     *
     * @param certificateRequest a {@link CertificateRequest} from the server.
     * @return a TlsCredentials object representing the client's credentials (null if you don't want to
     * send any).
     * @throws IOException
     * @see CertificateRequest
     * @see TlsCredentials
     */
    TlsCredentials getClientCredentials(CertificateRequest certificateRequest)
        throws IOException;
}
