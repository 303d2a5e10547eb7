package dk.jalrolix.dispatch.messaging.impl;

import dk.jalrolix.dispatch.messaging.Topic;
import dk.jalrolix.dispatch.util.ExponentialWait;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.util.WaitStrategy;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.redisson.api.RStream;
import org.redisson.api.StreamMessageId;
import org.redisson.api.stream.StreamAddArgs;
import org.redisson.api.stream.StreamReadArgs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic backed by a capped Redis Stream ({@code XADD} / {@code XREAD BLOCK}).
 *
 * A single reader thread blocks on {@code XREAD} from its last seen entry id and
 * delivers every new entry to all registered listeners.
 */
public final class RedisStreamTopic<T> implements Topic<T> {

  private static final Logger log = LoggerFactory.getLogger(RedisStreamTopic.class);
  private static final String FIELD = "m";

  private final String tenantId;
  private final RStream<String, T> stream;
  private final String name;
  private final int maxLen;
  private final long blockMs;

  private final CopyOnWriteArrayList<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
  private volatile ExecutorService reader;
  private volatile boolean running;

  public RedisStreamTopic(String tenantId, RStream<String, T> stream, String name, int maxLen, long blockMs) {
    this.tenantId = tenantId;
    this.stream = stream;
    this.name = name;
    this.maxLen = maxLen;
    this.blockMs = blockMs;
  }

  @Override
  public void publish(T message) {
    // Every entry stores the payload under the single field FIELD. Trimming is non-strict, so the
    // stream may briefly hold more than maxLen entries.
    stream.add(StreamAddArgs.<String, T>entry(FIELD, message).trimNonStrict().maxLen(maxLen).noLimit());
  }

  @Override
  public void addListener(Consumer<T> listener) {
    // Starting from NEWEST delivers only entries added after the reader starts, not the backlog.
    addListenerFrom(listener, StreamMessageId.NEWEST);
  }

  /**
   * Registers {@code listener} and, if the reader is not running yet, starts it
   * reading entries after {@code startId}.
   */
  synchronized void addListenerFrom(Consumer<T> listener, StreamMessageId startId) {
    // Registering the same listener twice still delivers each message to it once.
    listeners.addIfAbsent(listener);

    // startId matters only for the call that starts the reader. Later listeners join the running
    // reader at its current position.
    if (running) {
      return;
    }

    // Running under the method lock guarantees at most one reader thread per topic.
    running = true;
    reader = TenantExecutors.newSingleThreadExecutor(tenantId, "streamTopic-" + name);
    reader.execute(() -> readLoop(startId));
  }

  private static final WaitStrategy BACKOFF = new ExponentialWait(200L, 5000L);

  private void readLoop(StreamMessageId startId) {
    StreamMessageId lastId = startId;
    int failures = 0;
    ExecutorService own;
    synchronized (this) {
      // An interrupt here means stop() already shut down this reader's executor.
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      own = reader;
    }
    while (running && reader == own) {
      try {
        // XREAD BLOCK blockMs >lastId
        Map<StreamMessageId, Map<String, T>> result = stream.read(
            StreamReadArgs.greaterThan(lastId).timeout(Duration.ofMillis(blockMs)));
        // Any completed read resets the backoff, including one that timed out empty.
        failures = 0;
        if (result == null) {
          continue; // block timed out with no new entries; re-block
        }
        for (Map.Entry<StreamMessageId, Map<String, T>> entry : result.entrySet()) {
          // lastId advances before delivery, so a failing listener never causes the entry to be
          // read again.
          lastId = entry.getKey();
          T msg = entry.getValue().get(FIELD);
          for (Consumer<T> listener : listeners) {
            try {
              listener.accept(msg);
            } catch (Exception listenerEx) {
              log.warn("listener failed on stream topic={}", name, listenerEx);
            }
          }
        }
      } catch (Exception ex) {
        // stop() interrupts the blocked read through shutdownNow; the resulting exception ends the
        // loop instead of backing off.
        if (!running || reader != own) {
          break;
        }
        // Read failed: back off with a growing delay and keep lastId so no
        // already-delivered entry is replayed.
        long wait = BACKOFF.getNextTime(failures++);
        log.warn("stream read error on topic={} (failure #{}, backoff={}ms,"
            + " lastId preserved)", name, failures, wait, ex);
        try {
          Thread.sleep(wait);
        } catch (InterruptedException ie) {
          // Restores the interrupt flag before leaving the loop.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
  }

  @Override
  public void removeListener(Consumer<T> listener) {
    listeners.remove(listener);
    // Removing the last listener stops the reader. A later addListener starts a fresh reader from
    // NEWEST, so entries published in between are never delivered.
    if (listeners.isEmpty()) {
      stop();
    }
  }

  synchronized void stop() {
    // Cleared before shutdownNow so the interrupted loop sees it and exits.
    running = false;
    if (reader != null) {
      reader.shutdownNow();
      reader = null;
    }
  }

  // Flow API
  @Override
  public void subscribe(Flow.Subscriber<? super T> subscriber) {
    // The subscriber gets onSubscribe, then onNext calls made on the reader thread; onComplete is
    // never called on it. Cancelling the subscription removes its listener.
    AtomicReference<Consumer<T>> listener = new AtomicReference<>();
    CancellableSubscription subscription = new CancellableSubscription(() -> removeListener(listener.get()));
    listener.set(item -> {
      if (!subscription.isCancelled()) {
        subscriber.onNext(item);
      }
    });
    subscriber.onSubscribe(subscription);
    addListener(listener.get());
    if (subscription.isCancelled()) {
      subscription.cancel();
    }
  }

  @Override
  public void onSubscribe(Flow.Subscription subscription) {
    // Unbounded demand: every item given to onNext is published at once.
    subscription.request(Long.MAX_VALUE);
  }

  @Override
  public void onNext(T item) {
    publish(item);
  }

  /**
   * Errors and completion are ignored; the topic keeps accepting publishes.
   */
  @Override
  public void onError(Throwable throwable) {
    // no-op
  }

  @Override
  public void onComplete() {
    // no-op
  }
}
