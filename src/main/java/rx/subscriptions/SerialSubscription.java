package rx.subscriptions;

import rx.Subscription;

import rx.internal.subscriptions.SequentialSubscription;

/**
 * A {@link Subscription} that holds a replaceable underlying Subscription.
 */
public final class SerialSubscription implements Subscription {
    /**
     * Replacing and unsubscribing the held subscription is handled by SequentialSubscription. This
     * class adds only the null check.
     */
    final SequentialSubscription serial;

    /** Creates an empty SerialSubscription. */
    public SerialSubscription() {
        serial = new SequentialSubscription();
    }


    /**
     * Sets the underlying subscription.
     * @param s the subscription, null is not allowed
     * @throws IllegalArgumentException if the subscription is null
     */
    public void set(Subscription s) {
        // Null is rejected here, before it can reach update.
        if (s == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        serial.update(s);
    }

    @Override
    public boolean isUnsubscribed() {
        return serial.isUnsubscribed();
    }

    @Override
    public void unsubscribe() {
        serial.unsubscribe();
    }
}
