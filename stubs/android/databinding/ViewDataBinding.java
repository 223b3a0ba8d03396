/*
 * Keeps only the root view; unlike the library class, it holds no variables and runs no pending
 * bindings.
 */
package android.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding, which no registry serves: the base of
 * the binding classes written by hand in this app, holding only the root view of the bound layout.
 */
public abstract class ViewDataBinding {
	private final View root;

	protected ViewDataBinding(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
