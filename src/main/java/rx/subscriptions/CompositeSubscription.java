package rx.subscriptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.exceptions.Exceptions;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed together.
 * 
 * Presently all subscriptions in the group are stored until the group itself is unsubscribed, which can have memory 
 * leak implications if many subscriptions are added over time.
 */
public final class CompositeSubscription implements Subscription {
	/**
	 * This is volatile so the fast-path checks outside the lock see unsubscription. The set itself
	 * is only read or written under the lock.
	 */
	private volatile boolean unsubscribed;
	private Set<Subscription> subscriptions;

	/**
	 * Adds a subscription to this group, or unsubscribes it right away if the group
	 * is already unsubscribed.
	 * 
	 * @param s
	 *            subscription to add
	 */
	public void add(Subscription s) {
		// Subscriptions that are already unsubscribed are neither stored nor touched.
		if (s.isUnsubscribed()) {
			return;
		}
		if (!unsubscribed) {
			synchronized (this) {
				// Checked again under the lock, because another thread may have unsubscribed the
				// group between the first check and acquiring the lock.
				if (!unsubscribed) {
					if (subscriptions == null) {
						// The set is created on first add. Adding the same subscription twice
						// stores it once.
						subscriptions = new HashSet<Subscription>(4);
					}
					subscriptions.add(s);
					return;
				}
			}
		}
		// call outside of lock
		s.unsubscribe();
	}

	/**
	 * Removes a subscription from this group and unsubscribes it if it was contained.
	 * 
	 * @param s
	 *            subscription to remove
	 */
	public void remove(Subscription s) {
		final boolean unsubscribe;
		if (unsubscribed) {
			return;
		}
		synchronized (this) {
			// Returns without unsubscribing s when it isn't a member or the group is already
			// unsubscribed.
			if (unsubscribed || subscriptions == null) {
				return;
			}
			unsubscribe = subscriptions.remove(s);
		}
		if (unsubscribe) {
			// if we removed successfully we then need to call unsubscribe
			// on it (outside of the lock because unsubscribe can block)
			s.unsubscribe();
		}
	}

	/**
	 * Test if this group is unsubscribed (meaning all contained Subscriptions are unsubscribed).
	 * 
	 * @return {@code true} if unsubscribed, {@code false} otherwise
	 */
	@Override
	public boolean isUnsubscribed() {
		return unsubscribed;
	}

	/**
	 * Unsubscribe all subscriptions within this group.
	 *
	 * If any of the subscription unsubscribes throws an exception, the
	 * remaining subscriptions are still unsubscribed and the collected
	 * exceptions are thrown afterwards.
	 */
	@Override
	public void unsubscribe() {
		Set<Subscription> subscriptionsToUnsubscribe;
		if (!unsubscribed) {
			synchronized (this) {
				if (unsubscribed) {
					// All the work has been done by another thread
					return;
				}
				unsubscribed = true;
				// The set is detached under the lock, so unsubscribeAll walks it without the lock
				// and without concurrent add or remove.
				subscriptionsToUnsubscribe = this.subscriptions;
				this.subscriptions = null;
			}
			
			unsubscribeAll(subscriptionsToUnsubscribe);
		}
	}

	private static void unsubscribeAll(Collection<Subscription> subscriptions) {
		if (subscriptions == null) {
			return;
		}
		
		List<Throwable> es = null;
		// One failure doesn't stop the loop, so every member gets unsubscribed. The collected
		// errors, or null when none failed, go to Exceptions.throwIfAny.
		for (Subscription s : subscriptions) {
			try {
				s.unsubscribe();
			} catch (Throwable e) {
				if (es == null) {
					es = new ArrayList<Throwable>();
				}
				es.add(e);
			}
		}
		Exceptions.throwIfAny(es);
	}
}
