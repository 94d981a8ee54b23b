// Stand-in for the server's client library: the server's JMS broker.
package io.toro.integrate.core.broker;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface BrokerApi {
	CompletableFuture<List<Destination>> getDestinationsAsync();

	CompletableFuture<Void> sendStringAsync(Destination destination, String content);

	/** Sends the stream's bytes as the message. */
	CompletableFuture<Void> sendObjectAsync(Destination destination, InputStream content);
}
