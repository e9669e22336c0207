/*
 * Base screen that installs the layout and toolbar, and then either an Up arrow or a navigation
 * drawer. onCreate calls the subclass's setContentView(); if that goes through
 * setContentView(int), the layout may be wrapped in the drawer and drawerLayout set. Only after
 * that does onCreate look up the toolbar and choose between Up and a drawer toggle. onPostCreate
 * syncs the toggle, and onOptionsItemSelected lets the toggle handle the home button before
 * handling Up. NavigationChecker answers reachability questions against
 * getParentClassNamesArray().
 */
package com.galrivio.idresabkrquran;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the app's screens: sets the screen's layout through setContentView(), makes its toolbar
 * the action bar, and shows Up on a detail screen whose parent is reachable. A top-level screen that
 * the "material" navigation lists is put in a navigation drawer whose toggle the toolbar shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can be reached through the navigation of a given style. With
     * "material" navigation every screen named in R.array.activity_000_classes is listed.
     */
    public static class NavigationChecker {
        /**
         * True only for the "material" style and a simple class name exactly equal to one listed
         * name; any other style always gives false.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && isListed(activity, activity.getClass().getSimpleName());
        }

        /** Whether the parent of a detail screen (the screen whose name it starts with) is listed. */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle)) return false;
            String name = activity.getClass().getSimpleName();
            // A listed name counts as parent only with the underscore after it: with "A" listed, a
            // screen named "A_2" has a parent, but "AB" does not.
            for (String parent : activity.getParentClassNamesArray())
                if (name.startsWith(parent + "_")) return true;
            return false;
        }

        private static boolean isListed(AndromoActivity activity, String simpleName) {
            for (String listed : activity.getParentClassNamesArray())
                if (listed.equals(simpleName)) return true;
            return false;
        }
    }

    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: the drawer branch of setContentView(int) is what sets drawerLayout, and
        // R.id.toolbar can only be found once a layout is in place.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isDetailActivity() && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // drawerLayout is non-null only when setContentView(int) took the drawer branch, that
            // is for a top-level screen whose isParentReachable() is true.
            if (actionBar != null && drawerLayout != null) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                        R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
                // The home slot must be enabled for the toggle's icon to show and for presses on
                // it to reach onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing here, after any saved state was restored, makes the toggle's icon match whether
        // the drawer is open or closed.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    /**
     * Puts a top-level screen that the navigation lists into the drawer layout, whose panel lists
     * the screens of getParentClassNamesArray() by their titles; choosing one starts it.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Detail screens, and top-level screens not reachable from the navigation, get their
        // layout as given, without a drawer.
        if (isDetailActivity() || !isParentReachable()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.navigation_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.nav_content));
        ViewGroup list = (ViewGroup) findViewById(R.id.nav_list);
        String[] classNames = getParentClassNamesArray();
        for (int i = 0; i < classNames.length; i++) {
            // The listed names are simple class names, so the package name is prepended; the
            // variable is final because the click listener captures it.
            final String className = getPackageName() + "." + classNames[i];
            TextView entry = (TextView) getLayoutInflater().inflate(
                    android.R.layout.simple_list_item_1, list, false);
            // The title is looked up by position i in R.array.activity_000_classes, so entries
            // show matching titles only while that array lists the same names in the same order.
            entry.setText(ActivityNames.get(this, i));
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer is closed before the chosen screen starts, so it is already shut
                    // when the user comes back to this one.
                    drawerLayout.closeDrawer(GravityCompat.START);
                    startActivity(new Intent().setClassName(AndromoActivity.this, className));
                }
            });
            list.addView(entry);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (toolbar != null) toolbar.setTitle(titleResId);
    }

    /** Called with the colours of the toolbar's artwork; -1 stands for none. */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    /** Called when a delayed ad may load; ads are not rebuilt (see ActivityHelper). */
    public void onDelayedAdLoad() {
    }

    /** Finishes creating a screen's options menu after it has inflated its own items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showsDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button when a drawer exists; drawers are only built on
        // non-detail screens, so the toggle never competes with the Up branch below.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) return true;
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            // Up returns to the parent (the manifest's parentActivityName), below this screen or anew.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // When there is no parent intent, nothing is started; in both cases this screen
            // finishes and the home press is reported as handled.
            if (upIntent != null)
                startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
