/*
 * Supplies the common screen setup. onCreate lets the subclass set its layout, then shows Up only
 * when the subclass says a parent is reachable and names a parent other than itself. onPostCreate
 * then reads the toolbar theme attribute and passes that theme's color to the subclass hook.
 * Choosing Up in the menu finishes the screen rather than navigating to the parent.
 */
package lex.amsterdammusic.biz;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, titles the
 * action bar, shows Up when a parent screen can be reached, and hands the toolbar color to
 * onToolbarSwatchReady once the screen's views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the activity's theme is named like the given word, ignoring case.
	 */
	static class ThemeChecker {
		boolean matchesTheme(final Context context, final String name) {
			try {
				// Reads the theme set for this activity in the manifest; the cast requires context
				// to be an AppCompatActivity, and a theme id of 0 (none set) counts as no match.
				final int themeResId = context.getPackageManager().getActivityInfo(((AppCompatActivity) context).getComponentName(), 0).getThemeResource();
				return themeResId != 0 && context.getResources().getResourceEntryName(themeResId).toLowerCase().contains(name.toLowerCase());
			} catch (final PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void setContentView();

	/**
	 * swatchRgb is the toolbar color; titleColor -1 lets the screen derive its own.
	 */
	protected void onToolbarSwatchReady(final int swatchRgb, final int titleColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first, so the action bar read below reflects the subclass's layout and theme.
		setContentView();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && hasParent());
		}
	}

	/**
	 * The first screen of getParentClassNamesArray is the parent, unless it is this one.
	 */
	private boolean hasParent() {
		final String[] parents = getParentClassNamesArray();
		// Parent names are relative to the package: with package p and parents[0] "Main", a screen
		// of class p.Main gets no Up, and any other screen does.
		return parents != null && parents.length > 0 && !getClass().getName().equals(getPackageName() + "." + parents[0]);
	}

	/**
	 * Called after the subclass's onCreate, so its views are there when the color arrives.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// A theme without toolbar_theme yields 0, and then the hook is never called.
			if (toolbarTheme != 0) {
				onToolbarSwatchReady(ThemeUtils.getThemeColor(this, toolbarTheme), -1);
			}
		}
	}

	protected void setToolbarTitle(final int resId) {
		setTitle(resId);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showAppMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up just closes this screen, returning to whatever lies below it in the task.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
