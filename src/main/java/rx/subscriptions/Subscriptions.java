package rx.subscriptions;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Helper methods and utilities for creating and working with {@link Subscription} objects
 */
public abstract class Subscriptions {

    /**
     * It holds no state, so one shared instance serves every caller.
     */
    private static final EmptySubscription EMPTY = new EmptySubscription();

    /**
     * Creates a {@link Subscription} that calls the given action when it is unsubscribed.
     */
    public static Subscription create(final Action0 unsubscribe) {
        // A null action gives a subscription whose unsubscribe only marks it unsubscribed.
        return ActionSubscription.create(unsubscribe);
    }

    /**
     * A {@link Subscription} that does nothing when its unsubscribe method is called.
     */
    public static Subscription empty() {
        return EMPTY;
    }

    static final class EmptySubscription implements Subscription {
        @Override
        public void unsubscribe() {
        }

        @Override
        public boolean isUnsubscribed() {
            // Always reports unsubscribed. RefCountSubscription.acquire returns this once its
            // parent is unsubscribed.
            return true;
        }
    }

}
