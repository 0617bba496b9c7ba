package com.renrodor.podcast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, runs the action bar (title, Up
 * arrow to the parent screen) and hands the subclass the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names, relative to the package, of the screens that can be this screen's parent. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** Called once the toolbar's background and title colours are known. */
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
	}

	/** Called when a delayed ad load is due; the app loads ads at once, so nothing calls it yet. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			if(!isToolbarEnabled())
				actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
		}
	}

	/** The swatch comes once the subclass's onCreate has built its views (e.g. inflated stubs). */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		int titleTextColor = toolbarTheme != 0
			? ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme)) : -1;
		onToolbarSwatchReady(ThemeUtils.getColor(this, android.support.v7.appcompat.R.attr.colorPrimary, -1), titleTextColor);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Ends the subclass's onCreateOptionsMenu; display says whether the menu is shown. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
		return super.onCreateOptionsMenu(menu) && display;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home && isDetailActivity()) {
			ComponentName parent = ParentChecker.findParent(this);
			if(parent != null) {
				Intent intent = new Intent().setComponent(parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether Up leads somewhere: a screen of getParentClassNamesArray other than the
	 * activity itself is installed in the app.
	 */
	static class ParentChecker {
		boolean isReachable(Activity activity, String themeName) {
			return findParent(activity) != null;
		}

		static ComponentName findParent(Activity activity) {
			if(!(activity instanceof AndromoActivity))
				return null;
			String prefix = activity.getPackageName() + ".";
			for(String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				ComponentName component = new ComponentName(activity, prefix + name);
				if(component.getClassName().equals(activity.getClass().getName()))
					continue;
				try {
					activity.getPackageManager().getActivityInfo(component, 0);
					return component;
				} catch(PackageManager.NameNotFoundException e) {
					// not a screen of this app
				}
			}
			return null;
		}
	}
}
