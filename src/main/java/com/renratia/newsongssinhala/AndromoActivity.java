/*
 * Gives every screen the same start-up order in onCreate: the subclass layout first, then the
 * optional toolbar with its Up arrow, then a deferred ad hook on the decor view. The parent
 * checks, Up handling and toolbar colour report all rest on small overridable hooks. Every hook
 * defaults to off or empty, so a subclass turns each feature on by overriding it.
 */
package com.renratia.newsongssinhala;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: a subclass gives its layout through the setContentView() hook, and
 * the base sets up the layout's v7 Toolbar as the action bar, with Up when the screen has a parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a screen has a parent to go up to.
	 */
	public static class ParentChecker {
		/**
		 * True for a detail screen, and for a screen that its parent list (class names relative to
		 * the package) names. The style is the theme family of the screen; Up works the same in
		 * each.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			AndromoActivity screen = (AndromoActivity) activity;
			// Drops the package and its dot from the class name; for example
			// com.renratia.newsongssinhala.MainActivity becomes MainActivity, the form the parent
			// list uses.
			String name = screen.getClass().getName().substring(screen.getPackageName().length() + 1);
			// The screen's own relative name is looked up in its own parent list.
			return screen.isDetailActivity() || Arrays.asList(screen.getParentClassNamesArray()).contains(name);
		}
	}

	/**
	 * Stays null unless isToolbarEnabled() is true and the layout holds R.id.toolbar; onPostCreate
	 * reports colours only when it is set.
	 */
	protected Toolbar toolbar;

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/**
	 * Off by default, so a screen gets no toolbar until it overrides this.
	 */
	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** The screens this one can be reached from, relative to the package. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** A screen that shows one item of its parent's list. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** Whether the screen colours the window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Called once the toolbar is set up, with its colour (-1 when it has none) and the colour for
	 * text on it (-1: the toolbar theme's).
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColorToBeUsed) {
	}

	/** Called after the screen is shown, when ads may load. */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before findViewById below, or the toolbar lookup returns
		// null.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// The Up arrow shows only when isParentReachable() is true, the same test
				// onOptionsItemSelected uses before it handles Up.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		// The posted runnable runs on a later pass of the main loop, after onCreate returns, so
		// the ad hook never runs inside creation.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// A screen that finished before the post ran gets no ad load.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Once the subclass has built its screen, it hears the colour of its toolbar.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// A background that is not a plain ColorDrawable reports -1; the text colour always
			// goes out as -1, which the hook reads as the toolbar theme's.
			onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
		}
	}

	protected void setToolbarTitle(int title) {
		setTitle(title);
	}

	/**
	 * Finishes creating a menu that the subclass has inflated.
	 *
	 * @param show whether the menu is to be shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// With show false this always returns false and the menu stays hidden, whatever the
		// superclass answers.
		return super.onCreateOptionsMenu(menu) && show;
	}

	/**
	 * Up finishes the screen, which returns to its parent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here only when the screen has a parent; otherwise the item goes to the
		// superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
