/*
 * Checks the launcher screen: its list shows the dashboard_titles array in order, tapping the web
 * page entry starts Html107613, and Up from that screen starts the launcher again.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    @Test
    public void listsTheScreensOpensTheOneTappedAndUpLeadsBack() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        String[] titles = dashboard.getResources().getStringArray(R.array.dashboard_titles);
        assertEquals(list.getCount(), titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
        }

        // The position is found by title rather than fixed, so reordering the array keeps the test
        // valid; the row id passed equals the position.
        int web = Arrays.asList(titles).indexOf(dashboard.getString(R.string.Html107613_activity_title));
        list.performItemClick(null, web, web);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Html107613.class.getName(), opened.getComponent().getClassName());

        // Up leads from the screen back to the launcher, its parent
        Html107613 screen = Robolectric.buildActivity(Html107613.class, opened).setup().get();
        // android.R.id.home is the Up button of the action bar.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP means the existing launcher is brought back rather than stacked anew, and the
        // screen is expected to finish itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
