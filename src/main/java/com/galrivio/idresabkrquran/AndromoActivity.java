package com.galrivio.idresabkrquran;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through setContentView(), makes its toolbar
 * the action bar, and shows Up on a detail screen whose parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can be reached through the navigation of a given style. With
     * "material" navigation every screen named in R.array.activity_000_classes is listed.
     */
    public static class NavigationChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && isListed(activity, activity.getClass().getSimpleName());
        }

        /** Whether the parent of a detail screen (the screen whose name it starts with) is listed. */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle)) return false;
            String name = activity.getClass().getSimpleName();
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
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isDetailActivity() && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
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
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
