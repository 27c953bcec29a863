package com.mivorio.dev378700.app439881;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the audio screens the manifest declares, by title, and opens the
 * chosen one. The screens' Up leads back here (R.array.activity_000_classes).
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Class names of the listed screens, in list order.
     */
    private final List<String> screenClassNames = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        List<String> titles = new ArrayList<String>();
        for (ActivityInfo info : getDeclaredActivities()) {
            // A screen is labelled with its R.string.AudioNNNNN_activity_title
            if (info.labelRes != 0 && getResources().getResourceEntryName(info.labelRes).matches("Audio\\d+_activity_title")) {
                screenClassNames.add(info.name);
                titles.add(getString(info.labelRes));
            }
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    /**
     * Opens the chosen screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
    }

    private ActivityInfo[] getDeclaredActivities() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            return info.activities != null ? info.activities : new ActivityInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }
}
