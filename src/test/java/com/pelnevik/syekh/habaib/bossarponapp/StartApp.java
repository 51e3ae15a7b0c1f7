/*
 * Finds the launcher through the package manager's launch intent rather than a fixed class, builds
 * it with Robolectric's setup, and writes a heading with its title followed by one numbered line
 * per list entry. Nothing is asserted, so the test passes whenever startup does not throw.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app: starts the launcher activity that the manifest names
 * and prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity that the manifest marks as MAIN and
        // LAUNCHER.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        // Expects the launcher layout to hold a ListView with id list; its first row prints as "1.
        // " followed by the entry.
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
        }
    }
}
