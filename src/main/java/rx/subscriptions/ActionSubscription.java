/*
 * Holds an action in an atomic reference and swaps in a do-nothing sentinel on unsubscribe, so the
 * action runs at most once even when threads race.
 */
package rx.subscriptions;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Subscription that invokes an action once when it is unsubscribed.
 */
public final class ActionSubscription implements Subscription {

    final AtomicReference<Action0> action;

    private ActionSubscription(Action0 action) {
        this.action = new AtomicReference<Action0>(action);
    }

    public static ActionSubscription create(Action0 empty) {
        return new ActionSubscription(empty);
    }

    static final Action0 UNSUBSCRIBED = new Action0() {
        @Override
        public void call() {
        }
        
    };

    @Override
    public boolean isUnsubscribed() {
        return action.get() == UNSUBSCRIBED;
    }

    @Override
    public void unsubscribe() {
        // The plain read skips the swap once the subscription is already unsubscribed. getAndSet
        // then lets only the thread that receives the real action call it, and a null action is
        // simply marked as done.
        Action0 first = action.get();
        if (first != UNSUBSCRIBED) {
            first = action.getAndSet(UNSUBSCRIBED);
            if (first != null && first != UNSUBSCRIBED) {
                first.call();
            }
        }
    }
}
