/*
 * Fills a list from one string array of titles. On a tap it looks up the class name at the same
 * position in a second array and opens it, so the two arrays must be parallel.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped.
 */
public class DashboardActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        // The layout must contain a ListView with the id list.
        setContentView(R.layout.dashboard_main);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Titles and class names are matched by position, so both arrays need the same order and
        // length.
        String name = getResources().getStringArray(R.array.dashboard_classes)[position];
        // This entry is started through its own runIntent instead of as an activity.
        if (name.equals(Market217680.class.getName())) {
            new Market217680().runIntent(this);
            return;
        }
        try {
            startActivity(new Intent(this, Class.forName(name)));
        } catch (ClassNotFoundException e) {
            // A name that is not a class fails with that name, instead of being skipped.
            throw new IllegalStateException(name, e);
        }
    }
}
