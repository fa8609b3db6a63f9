/*
 * Builds the home list from the package's declared activities: each one other than Home gives a
 * title from its label and an entry in pages at the same index, and a tap starts the activity at
 * that index by class name.
 */
package com.mivorio.dev794332.app950418;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the pages by title and opens the one tapped. The pages are the
 * manifest's activities other than this one, so a page is registered by its manifest entry.
 */
public class Home extends MivorioActivity {
    /**
     * Runs parallel to the adapter's titles, so one list position indexes both.
     */
    private final List<ActivityInfo> pages = new ArrayList<ActivityInfo>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            for (ActivityInfo a : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skips Home itself so the list never opens this screen again.
                if (a.name.equals(getClass().getName())) continue;
                pages.add(a);
                titles.add(String.valueOf(a.loadLabel(getPackageManager())));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }
        ListView list = (ListView) findViewById(R.id.pages);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName with the stored manifest name opens the activity without needing a
                // class reference.
                startActivity(new Intent().setClassName(Home.this, pages.get(position).name));
            }
        });
    }
}
