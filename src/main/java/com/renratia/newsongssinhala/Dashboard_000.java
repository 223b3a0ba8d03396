/*
 * Configures and drives one dashboard screen. DashboardActivity reads the hooks overridden here
 * for its layout, grid, toolbar and analytics values. The adapter built in createAdapter is handed
 * this activity twice, and this activity implements both ItemBindingProvider and
 * ItemClickListener. A click turns the item's adapter position into a class name from the
 * activity_000_classes string array and starts that class through ActivityLauncher. When shared
 * element transitions are on, the clicked card's views first get transition names unique to its
 * item id, and pairs are built from the destination's app bar layout. After any launch the
 * NavigationState values are reset.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.newsongssinhala.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ItemClickListener {
	private static final boolean rootDashboard = true;
	/**
	 * Static, so one instance is created on the first getItemBindingUtils call and then shared by
	 * every instance of this activity.
	 */
	private static DashboardItemBindingUtils itemBindingUtils;
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	private boolean transitionPending = false;
	private boolean ready = true;

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// isRootDashboard returns true here, so the && short-circuits: the result is always false
		// and reachabilityChecker is never consulted.
		return !isRootDashboard() && reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	@Override
	protected DashboardAdapter createAdapter() {
		return new DashboardAdapter(this, this, "3:1");
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180f;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0f;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected float getDecorationSize() {
		return 4f;
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the title is set once the base setup has run; it uses the
		// same string as the analytics title.
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Lazy creation: the first caller builds the utils, and later callers get that same
		// object.
		if (itemBindingUtils == null) {
			itemBindingUtils = new DashboardItemBindingUtils();
		}
		return itemBindingUtils;
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	public DashboardItemBinding getBinding(ViewDataBinding dataBinding) throws ClassCastException {
		// Class.cast throws ClassCastException for a binding of any other type, and passes null
		// through as null.
		return DashboardItemBinding.class.cast(dataBinding);
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		// With CLEAR_TOP, if this dashboard is already in the task, the activities above it are
		// cleared and it comes back to the front instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	// -------------------------------------------------------------------------
	// event handlers
	
	@Override
	public void onItemClick(View v, BindingViewHolder vh) {
		// getAdapterPosition can be NO_POSITION (-1) while a layout is pending, and the overload
		// below ignores that value.
		onItemClick(v, vh.getAdapterPosition(), vh.getItemId(), vh.binding);
	}

    /**
     * The position indexes activity_000_classes. A position at or past its length, or no position
     * (NO_POSITION, -1), does nothing: there is no launch and no reset of the navigation state.
     */
    public void onItemClick(View v, int position, long itemId, ViewDataBinding vdb) {
    	Resources res = getResources();
        String[] titles = res.getStringArray(R.array.activity_000_titles);
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        // Only an index inside classNames launches anything; the NavigationState reset below is
        // inside this check too.
        if (position >= 0 && position < classNames.length) {
        	String className = classNames[position];
        	
        	if (useSharedElementTransitions) {
	        	// Resolves the target class through ThemeUtils, then reads that class's
	        	// app_bar_layout theme attribute to learn what kind of app bar the destination
	        	// shows.
	        	String tempClassName = ThemeUtils.resolveClassName(this, className);
	        	int appBarLayout = ThemeUtils.getThemeAttributeResource(tempClassName, R.attr.app_bar_layout);
				
	        	boolean isCollapsible = false;
	        	boolean isSolidColor = false;
				// Maps the destination app bar to two flags. A collapsing bar without an image
				// sets both flags, and a collapsing bar with an image sets only isCollapsible. A
				// standard bar without an image sets only isSolidColor, and any other layout
				// leaves both flags false.
				switch (appBarLayout) {
					case R.layout.collapsing_app_bar_no_image:
						isCollapsible = true;
						isSolidColor = true;
						break;
					case R.layout.collapsing_app_bar_with_image:
						isCollapsible = true;
						break;
					case R.layout.standard_app_bar_no_image:
						isSolidColor = true;
						break;
				}

	        	// This cast throws ClassCastException if the clicked item was bound with another
	        	// binding class.
	        	DashboardItemBinding vdi = (DashboardItemBinding)vdb;

				// give the shared elements of this item unique transition names
	       		CardView itemRoot = vdi.itemRoot;
	       		if (itemRoot != null) {
	    			// Appending the item id keeps names distinct between cards; for example, item
	    			// 7 gets item_root_7 and item_image_7.
	    			ViewCompat.setTransitionName(itemRoot, "item_root_" + itemId);
	       		}
	       		ImageView itemImage = vdi.itemImage;
	       		if (itemImage != null) {
					ViewCompat.setTransitionName(itemImage, "item_image_" + itemId);
	       		}			    			
				
	       		// findViewById returns null for these system bar backgrounds when the window does
	       		// not draw them.
	       		View statusBarViewGroup = findViewById(android.R.id.statusBarBackground);
	       		View navigationBarViewGroup = findViewById(android.R.id.navigationBarBackground);
				
				List<Pair> transitionElements = new ArrayList<>(8);

				if (itemImage != null) {
					Drawable bimage = itemImage.getDrawable();
					// The image pairs with activity_image only when its drawable is not a plain
					// ColorDrawable and the destination bar is not solid. A bitmap item opening
					// collapsing_app_bar_with_image gets activity_image, while the same item
					// opening standard_app_bar_no_image gets app_bar_layout.
					if (!(bimage instanceof ColorDrawable) && !isSolidColor) {
	    				// both source and destination Activities contain images
	    				transitionElements.add(Pair.create(itemImage, "activity_image"));
	    			} else {
	    				// only the source or destination Activity contain images
	    				transitionElements.add(Pair.create(itemImage, "app_bar_layout"));
	    			}
	    		}

	    		TextView itemTitle = vdi.itemTitle;
	    		if (itemTitle != null) {
	    			ViewCompat.setTransitionName(itemTitle, "item_title_" + itemId);
	    			// A collapsible destination takes the title as collapsing_toolbar; every other
	    			// destination takes it as toolbar.
	    			if (isCollapsible) {
	    				transitionElements.add(Pair.create(itemTitle, "collapsing_toolbar"));
	    			} else {
	    				transitionElements.add(Pair.create(itemTitle, "toolbar"));
	    			}
	    		}
	    		
	    		transitionElements.add(Pair.create(statusBarViewGroup, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
	    		transitionElements.add(Pair.create(navigationBarViewGroup, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));

	    		transitionElements.add(Pair.create(toolbar, "toolbar"));
	    		
	    		// add any other shared elements below that are unique to the Activity
	    		
				className = classNames[position];
				transitionElements.toArray(new Pair[transitionElements.size()]);
				// Both branches launch by class name through ActivityLauncher; only the first one
				// prepares transition names.
				ActivityLauncher.start(this, className);
			} else {
				ActivityLauncher.start(this, classNames[position]);
			}
	        
			// Reached only after a launch, so out-of-range clicks leave NavigationState as it was.
			NavigationState.active = false;
			NavigationState.startTime = 0;
        }
    }

	// -------------------------------------------------------------------------
	// methods
	
	private void unbindDrawables(View view) {
		if (view != null) {
	        if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            ((ViewGroup) view).removeAllViews();
	        }
		}
    }
}
