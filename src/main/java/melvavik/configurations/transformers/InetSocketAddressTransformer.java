package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

/**
 * Reads "host:port", e.g. "localhost:8090".
 */
public class InetSocketAddressTransformer implements PropertyTransformer<InetSocketAddress> {

	public static final InetSocketAddressTransformer SHARED_INSTANCE = new InetSocketAddressTransformer();

	@Override
	public InetSocketAddress transform(String value, Field field, Object fieldOwner) throws TransformationException {
		// The last colon splits host from port, so "::1:8080" keeps "::1" as host.
		int i = value.lastIndexOf(':');
		if (i < 0)
			throw new TransformationException("Expected host:port, got " + value);
		try {
			String host = value.substring(0, i).trim();
			int port = Integer.parseInt(value.substring(i + 1).trim());
			// The host is resolved now, and an unknown name gives an unresolved address; a port
			// outside 0..65535 throws.
			return new InetSocketAddress(host, port);
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}

}
