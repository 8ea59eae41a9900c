/*
 * Sets up the common frame of every screen: a subclass supplies its layout and answers a set of
 * yes/no and name hooks, and onCreate calls them in a fixed order. super.onCreate runs first, then
 * the layout hook, then the action bar is hidden or kept and given an up arrow from
 * isParentReachable. The analytics, colour and menu hooks here are only declared or left empty for
 * subclasses to fill.
 */
package com.evretec.slapping.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through the setContentView() hook,
 * before the subclass looks up its views, and sets up the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentHelper {
        /**
         * True only when the manifest gives the activity a parent. The theme name doesn't change
         * the answer.
         */
        public boolean isReachable(final Activity activity, final String theme) {
            // Asks NavUtils for the parent named in the manifest metadata; with no parent there is
            // no up navigation.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hiding keeps the bar object, so the up-arrow setting below is applied whether or not
            // the bar is shown.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether the action bar shows the up arrow. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Shows the title in the action bar. */
    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a subclass's options menu, which it has already inflated; the flag changes nothing here.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        // Returns what the platform's onCreateOptionsMenu returns for the menu, and that value
        // decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may be loaded after the first one; a subclass loads its own. */
    public void onDelayedAdLoad() {
    }

    /** Called with the action bar's colours once they are known; a subclass may follow them. */
    protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
    }
}
