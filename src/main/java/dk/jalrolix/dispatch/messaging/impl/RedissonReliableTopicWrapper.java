/*
 * Adapts a Redisson reliable topic to the Topic interface in two ways: as a Flow publisher and
 * subscriber, and through plain consumer callbacks. Values given to onNext or publish go straight
 * to the Redisson topic. Each subscribe call and each newly added consumer registers its own
 * Redisson listener, which forwards received messages. The listeners map keeps the Redisson
 * listener id for every added consumer so that removeListener can unregister it. Flow
 * subscriptions keep their id inside the subscription instead.
 */
package dk.jalrolix.dispatch.messaging.impl;

import dk.jalrolix.dispatch.messaging.Topic;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.redisson.api.RReliableTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RedissonReliableTopicWrapper<T> implements Topic<T> {

    Logger log = LoggerFactory.getLogger(RedissonReliableTopicWrapper.class);

    private final Class<T> messageType;
    private final RReliableTopic redissonTopic;
    /**
     * Keyed by consumer instance, so one consumer object maps to at most one Redisson listener id.
     */
    private final Map<Consumer<T>, String> listeners;

    public RedissonReliableTopicWrapper(Class<T> messageType, RReliableTopic redissonTopic) {
        this.listeners = new HashMap<>();
        this.messageType = messageType;
        this.redissonTopic = redissonTopic;
    }

    @Override
    public void subscribe(Flow.Subscriber<? super T> subscriber) {
        // Each call registers a new Redisson listener. Its id is not kept in listeners; the
        // subscription handed to the subscriber unregisters it on cancel.
        AtomicReference<String> id = new AtomicReference<>();
        // getAndSet(null) makes removeListener run at most once, however often this cancel action
        // fires.
        CancellableSubscription subscription = new CancellableSubscription(() -> {
            String current = id.getAndSet(null);
            if (current != null)
                redissonTopic.removeListener(current);
        });
        subscriber.onSubscribe(subscription);
        // The subscriber may cancel from inside onSubscribe; in that case no Redisson listener is
        // added.
        if (subscription.isCancelled())
            return;
        id.set(redissonTopic.addListener(messageType, (channel, s) -> {
            // Messages that arrive after cancellation, but before the listener is removed, are
            // dropped here.
            if (subscription.isCancelled())
                return;
            log.debug("Received message on topic={} payload={}", redissonTopic.getName(), s);
            subscriber.onNext(s);
        }));
        // A cancel that came while the listener was being added found no id to remove. Cancel is
        // called again now that the id is set.
        if (subscription.isCancelled())
            subscription.cancel();
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Demands Long.MAX_VALUE, which means unbounded, so every upstream value is republished
        // without backpressure.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(T topic) {
        log.debug("Publishing message to topic={} payload={}", redissonTopic.getName(), topic);
        redissonTopic.publish(topic);
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void addListener(Consumer<T> listener) {
        // Adding the same consumer twice keeps the first registration and creates no second
        // Redisson listener.
        listeners.computeIfAbsent(listener, l -> {
            return redissonTopic.addListener(messageType, (channel, s) -> {
                log.debug("Received message on topic={} payload={}", redissonTopic.getName(), s);
                l.accept(s);
            });
        });
    }

    @Override
    public void removeListener(Consumer<T> listener) {
        // A consumer that was never added, or was already removed, yields null, and nothing is
        // unregistered.
        String id = listeners.remove(listener);
        if (id != null)
            redissonTopic.removeListener(id);
    }

    @Override
    public void publish(T message) {
        log.debug("Publishing message to topic={} payload={}", redissonTopic.getName(), message);
        redissonTopic.publish(message);
    }

    /**
     * Deletes the underlying Redisson topic object; the listeners map is left as it is.
     */
    protected void delete() {
        redissonTopic.delete();
    }

}
