/*
 * Message channel offering both Flow publisher/subscriber roles and a simpler Consumer listener
 * API.
 */
package dk.jalrolix.dispatch.messaging;

import java.util.concurrent.Flow;
import java.util.function.Consumer;

public interface Topic<T> extends Flow.Publisher<T>, Flow.Subscriber<T> {


	void addListener(Consumer<T> listener);
	
	void removeListener(Consumer<T> listener);

	void publish(T message);

}
