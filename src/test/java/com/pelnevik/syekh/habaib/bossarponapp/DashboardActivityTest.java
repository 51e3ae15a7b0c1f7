package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    @Test
    public void listsTheScreens() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        assertEquals(dashboard.getResources().getStringArray(R.array.dashboard_titles).length, list.getCount());
    }
}
