/*
 * Sets up each screen in a fixed order: onCreate calls the subclass's setContentView() hook and
 * then installs R.id.toolbar as the support action bar. onPostCreate runs after onCreate; it reads
 * the theme's primary colour and the toolbar's foreground colour, passes both to
 * onToolbarSwatchReady, and posts onDelayedAdLoad to the window's view queue. Up in the toolbar is
 * offered only while isParentReachable() is true, and pressing it finishes the screen.
 * ParentChecker lets a subclass decide reachability by loading the class names it lists.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, installs the
 * toolbar with its title, offers Up when a parent screen can be reached, and hands the toolbar's
 * colours to onToolbarSwatchReady once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether one of the screen's parent classes can be opened with Up.
	 */
	public static class ParentChecker {
		/**
		 * Returns true at the first listed name that is not null, is not the screen's own class,
		 * and loads with Class.forName. A screen that is not an AndromoActivity, or that lists no
		 * names, gets false. For example, with {own class, "x.Missing", "x.Main"} where only
		 * x.Main loads, the first two are skipped and the result is true.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null) {
				return false;
			}
			for (String name : parents) {
				if (name != null && !name.equals(activity.getClass().getName())) {
					try {
						Class.forName(name);
						return true;
					} catch (ClassNotFoundException e) {
						// not part of this app
					}
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hook must fill the view tree here, before findViewById; otherwise the toolbar is not
		// found and the screen runs without an action bar.
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		// A theme without colorPrimary yields -1, and recycle() must follow once the colour has
		// been read.
		int background = colors.getColor(0, -1);
		colors.recycle();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		int foreground = -1;
		if (toolbar != null) {
			foreground = ThemeUtils.getForegroundColor(toolbar.getContext());
			toolbar.setTitleTextColor(foreground);
		}
		onToolbarSwatchReady(background, foreground);
		// Posting to the decor view delays the ad until the main thread has handled what is
		// already queued. The isFinishing() check skips the ad for a screen that is closing by
		// then.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Called once the views exist, with the toolbar's background and foreground colours; -1 means
	 * none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/** Loads the screen's ad after the first frame; screens add their own container. */
	public void onDelayedAdLoad() {
	}

	void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	/** Adds the items every screen shares; the flag asks for none besides. */
	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItemsOnly) {
		// True when the base class shows the menu or when items are already in it, for example
		// items a subclass added before calling this.
		return super.onCreateOptionsMenu(menu) || menu.size() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
