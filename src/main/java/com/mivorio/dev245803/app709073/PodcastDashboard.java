/*
 * Builds the launcher's list from the class names in R.array.activity_000_classes: each name other
 * than this activity's own is looked up in the package manager, its label becomes a row, and the
 * name is kept in classNames at the same index, so a tapped row starts the activity of that name.
 */
package com.mivorio.dev245803.app709073;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

// The launcher: lists the podcast screens named in R.array.activity_000_classes by their titles.
public class PodcastDashboard extends ActionBarListDashboardActivity {
    /**
     * Parallel to the adapter's titles: index i holds the class name of row i.
     */
    private final List<String> classNames = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        List<CharSequence> titles = new ArrayList<>();
        PackageManager pm = getPackageManager();
        for (String name : getResources().getStringArray(R.array.activity_000_classes)) {
            // Skips its own class so the list never offers the screen already open.
            if (name.equals(getClass().getName())) {
                continue;
            }
            // A name not declared in the manifest throws before either list grows, so that name
            // gets no row and the two lists stay aligned.
            try {
                titles.add(pm.getActivityInfo(new ComponentName(this, name), 0).loadLabel(pm));
                classNames.add(name);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes classNames directly, which relies on it matching the order of titles.
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
