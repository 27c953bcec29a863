package com.mivorio.dev378700.app439881;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the audio screens. onCreate lays out the screen through {@link #setContentView()},
 * sets the layout's toolbar as the action bar, shows Up when a parent can be reached, and after
 * the screen's own onCreate hands it the toolbar colours ({@link #onToolbarSwatchReady(int, int)})
 * and, a little later, asks it to load its ad ({@link #onDelayedAdLoad()}).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * How long after onCreate the ad is loaded again.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable swatchTask = new Runnable() {
        @Override
        public void run() {
            onToolbarSwatchReady(getToolbarColor(), -1);
        }
    };

    private final Runnable adLoadTask = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached, so the screen shows the Up button.
     * Static in the screens, so one checker serves every instance.
     */
    public static class ParentChecker {
        /**
         * @param activity the screen
         * @param flavour the toolbar flavour the screen is built for; the app has only "material"
         * @return true when one of the screen's parent classes is an activity of this app
         */
        public boolean isReachable(MivorioActivity activity, String flavour) {
            return activity.getParentIntent() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceState.appContext = getApplicationContext();
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        } else {
            toolbar.setVisibility(View.GONE);
        }

        // Posted, so the screen's onCreate has inflated its controls when the colours arrive
        handler.post(swatchTask);
        handler.postDelayed(adLoadTask, AD_LOAD_DELAY_MS);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(swatchTask);
        handler.removeCallbacks(adLoadTask);
        super.onDestroy();
    }

    /**
     * Up goes to the parent screen when it can be reached, else it acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = isParentReachable() ? getParentIntent() : null;
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu, after the screen has inflated its items.
     *
     * @param inflater the inflater the screen used
     * @param menu the options menu
     * @param showMenu whether to show the menu
     * @return showMenu
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    /**
     * Reload the ad. Called once a little after onCreate; the screens load it into their
     * contentAdLayout.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Set the title shown in the toolbar.
     *
     * @param titleResId the string resource of the title
     */
    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * @return an intent for the first of {@link #getParentClassNamesArray()} that is an activity
     * of this app, or null if none is
     */
    Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            ComponentName component = new ComponentName(this, className);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return new Intent().setComponent(component);
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: try the next one
            }
        }
        return null;
    }

    /**
     * @return the toolbar's background colour, or -1 when it has none
     */
    private int getToolbarColor() {
        View toolbar = findViewById(R.id.toolbar);
        Drawable background = toolbar == null ? null : toolbar.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
    }

    /**
     * Set the layout of this activity.
     */
    protected abstract void setContentView();

    /**
     * @return true to show the Toolbar, false to hide it
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * @return true if this is a detail activity, which always shows Up
     */
    protected abstract boolean isDetailActivity();

    /**
     * @return true to show Up, leading to a class of {@link #getParentClassNamesArray()}
     */
    protected abstract boolean isParentReachable();

    /**
     * @return the names of this activity's parent classes
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return true to colour the status bar with the theme's colorPrimaryDark
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the Activity title for Analytics purposes
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return the category title for Analytics purposes
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called on the UI thread after onCreate with the toolbar's colours.
     *
     * @param background the toolbar's background colour, -1 for none
     * @param foreground the colour for text and icons on it, -1 to take it from the toolbar theme
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);
}
