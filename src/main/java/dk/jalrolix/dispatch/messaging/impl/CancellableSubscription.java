/*
 * Holds one cancel flag and one cancel action per subscriber; the flag, once set, is never
 * cleared.
 */
package dk.jalrolix.dispatch.messaging.impl;

import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The subscription the topics hand their subscribers: demand is not tracked, so request does
 * nothing, and each cancel runs the topic's cancel action. A topic that registers its subscriber
 * after onSubscribe checks isCancelled and cancels again, so a cancel made inside onSubscribe
 * also takes effect.
 */
final class CancellableSubscription implements Flow.Subscription {
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private final Runnable onCancel;

  CancellableSubscription(Runnable onCancel) {
    this.onCancel = onCancel;
  }

  @Override
  public void request(long n) {
  }

  @Override
  public void cancel() {
    // The flag is set before the action runs, so the action and any later isCancelled call see the
    // subscription as cancelled.
    cancelled.set(true);
    onCancel.run();
  }

  boolean isCancelled() {
    return cancelled.get();
  }
}
