// Stand-in for the GM-TLS library's JCA provider "ISECBC" (its own build of Bouncy Castle, which no
// registry serves): it offers Bouncy Castle's services (X.509 with SM3withSM2, SecureRandom DEFAULT,
// PKCS12, BKS, EC/SM2 keys) under that name.
package cn.com.prironex.jce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.HashSet;
import java.util.Set;

public class ISecBouncyCastleProvider extends Provider {

    private static final Provider BC = new BouncyCastleProvider();

    public ISecBouncyCastleProvider() {
        super("ISECBC", "1.0", "Bouncy Castle services under the name ISECBC");
    }

    @Override
    public synchronized Service getService(String type, String algorithm) {
        Service service = BC.getService(type, algorithm);
        return service == null ? null : new Delegate(this, service);
    }

    @Override
    public synchronized Set<Service> getServices() {
        Set<Service> services = new HashSet<>();
        for (Service service : BC.getServices()) {
            services.add(new Delegate(this, service));
        }
        return services;
    }

    /** One of Bouncy Castle's services, reported under this provider. */
    private static final class Delegate extends Service {
        private final Service target;

        Delegate(Provider provider, Service target) {
            super(provider, target.getType(), target.getAlgorithm(), target.getClassName(), null, null);
            this.target = target;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return target.newInstance(constructorParameter);
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return target.supportsParameter(parameter);
        }
    }
}
