/*
 * Runs the start-up that every screen shares. onCreate sets the subclass's layout, hides the
 * action bar when the subclass asks, shows the Up arrow only when a parent screen can be loaded,
 * and posts onDelayedAdLoad to run after creation. onPostCreate then hands the theme's primary and
 * accent colours to onToolbarSwatchReady. Subclasses turn Up on by overriding isParentReachable
 * and getParentClassNamesArray. getParentClass is consulted both when the arrow is set up and when
 * it is pressed.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and action bar, offers Up navigation to the
 * parent screen and calls the screens' toolbar-colour and delayed-ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether Up navigation to the parent screen suits this device. */
    public static class MaterialChecker {
        public boolean isReachable(Activity activity, String feature) {
            // Returns true for any feature other than "material"; for "material" it is true only
            // from Lollipop (API 21) on.
            return !"material".equals(feature) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up flag is set even when the bar is hidden, so the arrow appears if the bar is
            // shown later.
            actionBar.setDisplayHomeAsUpEnabled(getParentClass() != null);
        }
        // Posted to the decor view, so onDelayedAdLoad runs later on the main thread instead of
        // inside onCreate; a recreated screen posts it again.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorAccent });
        // Index 0 is colorPrimary and index 1 is colorAccent, following the order of the attribute
        // array; the array is recycled only after both are read.
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        colors.recycle();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called with the theme's primary and accent colours, -1 where there is none. */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /** Called once after the screen is created, to load its ads. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // The runtime subclass's simple name, e.g. "Audio264607" for that screen.
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // With no names, getParentClass finds no parent and Up stays off.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // While this returns false, getParentClass returns null without looking at any names.
        return false;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // A detail screen only finishes, returning to the screen below it. Other screens first
            // start the parent with CLEAR_TOP, which reuses an existing parent instance and
            // removes the screens above it, and then finish.
            if (!isDetailActivity()) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class that exists, or null when Up leads nowhere. */
    private Class<?> getParentClass() {
        if (!isParentReachable()) {
            return null;
        }
        // Names are tried in order; only ClassNotFoundException moves on to the next one.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // The first name that loads decides: if it is this screen's own class the result
                // is null, and later names are not tried.
                return parent == getClass() ? null : parent;
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }
}
