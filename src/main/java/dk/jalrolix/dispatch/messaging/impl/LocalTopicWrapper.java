/*
 * Delivers messages within the process. publish hands each message to this wrapper's own executor
 * from TenantExecutors; the delivery task calls every listener and then every Flow subscriber with
 * it. As a Flow subscriber itself, the wrapper requests unbounded demand and republishes each
 * received item, so it can be chained behind another publisher. Listeners and subscribers sit in
 * concurrent queues, so they can be added or removed while a delivery task is iterating them.
 */
package dk.jalrolix.dispatch.messaging.impl;

import dk.jalrolix.dispatch.messaging.Topic;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalTopicWrapper<T> implements Topic<T> {

  private final String tenantId;
  private final String topicName;
  Logger log = LoggerFactory.getLogger(LocalTopicWrapper.class);
  private final Executor executor;
  private final Collection<Consumer<T>> listeners = new ConcurrentLinkedQueue<>();
  private final Collection<Flow.Subscriber<? super T>> subscribers = new ConcurrentLinkedQueue<>();

  public LocalTopicWrapper(String tenantId, String topicName) {
    this.tenantId = tenantId;
    this.topicName = topicName;
    this.executor = TenantExecutors.newSingleThreadExecutor(tenantId, topicName);
  }

  @Override
  public void subscribe(Flow.Subscriber<? super T> subscriber) {
    // Subscribers are compared by equals; an equal one is not added twice. The subscription
    // handed to the subscriber removes it on cancel.
    if (!subscribers.contains(subscriber)) {
      // The cancel action removes this subscriber from the collection.
      CancellableSubscription subscription = new CancellableSubscription(() -> subscribers.remove(subscriber));
      subscriber.onSubscribe(subscription);
      subscribers.add(subscriber);
      // Checked after the add because a cancel issued inside onSubscribe ran while the subscriber
      // was not yet in the collection.
      if (subscription.isCancelled())
        subscription.cancel();
    }
  }

  @Override
  public void onSubscribe(Flow.Subscription subscription) {
    // Asks the upstream for unbounded demand, so every item reaches onNext and is republished.
    subscription.request(Long.MAX_VALUE);
  }

  @Override
  public void onNext(T item) {
    log.debug("Queuing message to tenant={} topic={} payload={}", tenantId, topicName, item);
    publish(item);
  }

  @Override
  public void onError(Throwable throwable) {
  }

  @Override
  public void onComplete() {
  }

  @Override
  public void addListener(Consumer<T> listener) {
    // Listeners are compared by equals; an equal one is not added twice.
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  @Override
  public void removeListener(Consumer<T> listener) {
    listeners.remove(listener);
  }

  @Override
  public void publish(T message) {
    log.debug("Queuing message to tenant={} topic={} payload={}", tenantId, topicName, message);
    // The caller returns once the task is queued. Within each task, listeners are called before
    // subscribers.
    executor.execute(() -> {
      log.debug("Publishing message payload={}", message);
      listeners.forEach(l -> l.accept(message));
      subscribers.forEach(s -> s.onNext(message));
    });
  }
}
