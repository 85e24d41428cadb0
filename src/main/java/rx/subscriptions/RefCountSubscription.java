/*
 * Keeps an immutable State, holding an unsubscribed flag and a count of inner subscriptions handed
 * out, and replaces it through compare-and-set retry loops. acquire raises the count, each
 * InnerSubscription lowers it once when unsubscribed, and unsubscribe sets the flag. Whichever
 * change leaves the flag set with a count of 0 unsubscribes the wrapped subscription. For example,
 * after acquiring twice, unsubscribing the parent and releasing both, the wrapped subscription is
 * unsubscribed on the second release.
 */
package rx.subscriptions;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;

/**
 * A Subscription that allows multiple Subscriptions to share a single Subscription by reference count. The
 * underlying Subscription is unsubscribed once the {@link RefCountSubscription} itself is unsubscribed and all
 * acquired Subscriptions have been released.
 */
public final class RefCountSubscription implements Subscription {

    private final Subscription wrapped;

    final AtomicReference<State> state = new AtomicReference<State>(EMPTY_STATE);

    static final State EMPTY_STATE = new State(false, 0);

    /**
     * Immutable, so one compareAndSet swaps the flag and the count together; each change returns a
     * new State.
     */
    static final class State {
        final boolean unsubscribed;
        final int count;

        State(boolean u, int c) {
            unsubscribed = u;
            count = c;
        }

        State increment() {
            return new State(unsubscribed, count + 1);
        }

        State decrement() {
            return new State(unsubscribed, count - 1);
        }

        State markUnsubscribed() {
            return new State(true, count);
        }
    }

    private void unsubscribeIfDone(State state) {
        if (state.unsubscribed && state.count == 0) {
            wrapped.unsubscribe();
        }
    }

    /**
     * Constructs a {@link RefCountSubscription} with a wrapped Subscription.
     *
     * @param s
     *            the Subscription to wrap
     */
    public RefCountSubscription(Subscription s) {
        if (s == null) {
            throw new IllegalArgumentException("s");
        }
        this.wrapped = s;
    }

    /**
     * @return a new Subscription that will release its hold on the underlying Subscription when unsubscribed
     */
    public Subscription acquire() {
        for ( ; ; ) {
            State state = this.state.get();

            // After unsubscribe no new holds are given out. The shared empty subscription is
            // returned and the count is left unchanged.
            if (state.unsubscribed) {
                return Subscriptions.empty();
            }

            if (this.state.compareAndSet(state, state.increment())) {
                return new InnerSubscription(this);
            }
        }
    }

    void release() {
        for (;;) {
            State state = this.state.get();

            // The count is lowered whatever the flag says. Only a release that reaches 0 after
            // unsubscribe triggers the wrapped unsubscribe.
            State newState = state.decrement();
            if (this.state.compareAndSet(state, newState)) {
                unsubscribeIfDone(newState);
                return;
            }
        }
    }

    /**
     * Its own int value is 0 while held and 1 once released. The compareAndSet from 0 to 1 means
     * repeated unsubscribe calls release the parent only once.
     */
    static final class InnerSubscription extends AtomicInteger implements Subscription {
        private static final long serialVersionUID = 7005765588239987643L;

        final RefCountSubscription parent;

        public InnerSubscription(RefCountSubscription parent) {
            this.parent = parent;
        }

        @Override
        public boolean isUnsubscribed() {
            return get() != 0;
        }

        @Override
        public void unsubscribe() {
            if (compareAndSet(0, 1)) {
                parent.release();
            }
        }

    }

    @Override
    public boolean isUnsubscribed() {
        return state.get().unsubscribed;
    }

    @Override
    public void unsubscribe() {
        for (;;) {
            State state = this.state.get();

            // A second unsubscribe returns here, so the flag is set and checked only once.
            if (state.unsubscribed) {
                return;
            }

            State newState = state.markUnsubscribed();
            if (this.state.compareAndSet(state, newState)) {
                unsubscribeIfDone(newState);
                return;
            }
        }
    }

}
