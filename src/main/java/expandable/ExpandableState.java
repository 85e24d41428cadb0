package expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Holds the expanded state of an {@link Expandable} view and saves or restores it.
 */
public final class ExpandableState {

	private static final String STATE_EXPANDED_COMPONENT_ID_HINT = "expandedComponentIdHint";
	private static final String STATE_EXPANDED = "expanded";

	private final View view;
	private boolean expanded = false;
	private int expandedComponentIdHint = 0;

	/**
	 * The Expandable must be a View. Otherwise this cast throws ClassCastException.
	 */
	public ExpandableState(Expandable expandable) {
		this.view = (View) expandable;
	}

	private void dispatchDependentChanged() {
		// Dispatch onDependentViewChanged to the parent CoordinatorLayout so
		// that any behaviors depending on this View get the change.
		ViewParent parent = view.getParent();
		// Only a CoordinatorLayout parent is notified. Any other parent, or none, gets no
		// dispatch.
		if (parent instanceof CoordinatorLayout) {
			((CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
		}
	}

	/**
	 * Gets the id hint of the Expandable component that is expanded.
	 * 
	 * @return The hint id of the Expandable child or 0.
	 */
	public int getExpandedComponentIdHint() {
		return expandedComponentIdHint;
	}

	/** Report whether the view is in expanded state. */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Missing keys fall back to collapsed with hint 0. Dependent views are notified only when the
	 * restored state is expanded.
	 */
	public void restoreState(Bundle expandableState) {
		expanded = expandableState.getBoolean(STATE_EXPANDED, false);
		expandedComponentIdHint = expandableState.getInt(STATE_EXPANDED_COMPONENT_ID_HINT, 0);
		if (expanded) {
			dispatchDependentChanged();
		}
	}

	/**
	 * The keys must match those read in restoreState.
	 */
	public Bundle saveState() {
		Bundle bundle = new Bundle();
		bundle.putBoolean(STATE_EXPANDED, expanded);
		bundle.putInt(STATE_EXPANDED_COMPONENT_ID_HINT, expandedComponentIdHint);
		return bundle;
	}

	/**
	 * Sets the id hint of the Expandable child.
	 * 
	 * @param expandedComponentIdHint The hint id for the Expandable child.
	 */
	public void setExpandedComponentIdHint(int expandedComponentIdHint) {
		// Updating the hint dispatches nothing to dependent views.
		this.expandedComponentIdHint = expandedComponentIdHint;
	}
}
