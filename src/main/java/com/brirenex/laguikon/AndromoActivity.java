/*
 * Sets up each audio screen in a fixed order. onCreate asks the subclass for its layout, then
 * installs the toolbar as the action bar or hides it, and shows the Up arrow only when
 * isParentReachable is true. onPostCreate then passes the theme's colorPrimary to
 * onToolbarSwatchReady. Up starts the first class in getParentClassNamesArray and finishes this
 * screen.
 */
package com.brirenex.laguikon;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every audio screen: sets the screen's content view, makes its toolbar the action bar,
 * and navigates Up to the parent named in R.array.activity_000_classes when it is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /** Sets the screen's layout, which holds a Toolbar with id toolbar. */
  protected abstract void setContentView();

  /** Hook for a delayed ad load; the ad service is not rebuilt, so nothing calls it. */
  public void onDelayedAdLoad() {
  }

  /** Told the toolbar's background colour and a swatch colour (-1: take it from the theme). */
  protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must run before findViewById, because the toolbar exists only once the subclass's
    // layout is set. A layout without a toolbar leaves it null, and the bar setup is skipped.
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      if (isToolbarEnabled()) {
        setSupportActionBar(toolbar);
      } else {
        toolbar.setVisibility(View.GONE);
      }
    }
    // getSupportActionBar is null when no toolbar was installed and the theme gives no bar, so the
    // Up arrow is set only on a bar that exists.
    if (getSupportActionBar() != null && isParentReachable()) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // This runs once per creation, after onCreate has finished, with the theme colour as the
    // toolbar colour.
    onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
  }

  public void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** The screens' options menu, once they have inflated their items; no ad item is added. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAdItem) {
    // Only the menu is passed on to the platform method, and its result is returned unchanged.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      // Index 0 of the parent array is the target, so the array must not be empty here. CLEAR_TOP
      // removes screens above an existing parent instance instead of stacking another one.
      startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Whether the screen's parent activity exists in this app. */
  public static class ParentChecker {
    /**
     * A null or empty array means there is no parent. getActivityInfo throws NameNotFoundException
     * when the first class is not a declared activity of this package, and that case returns
     * false.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      String[] parents = activity.getParentClassNamesArray();
      if (parents == null || parents.length == 0) {
        return false;
      }
      try {
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
    }
  }
}
