/*
 * Builds a list of the top screens from R.array.activity_000_classes, titles each row with
 * LayoutHelper's label lookup, and starts the tapped screen by its full class name. Rows and array
 * entries share the same order, so a row's position indexes screenClasses directly.
 */
package com.brineno.savvydev;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens named in R.array.activity_000_classes by their titles and
 * opens the one tapped. Each screen's up button returns here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** Class names relative to the package, in list order. */
    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screens);
        setSupportActionBar(findViewById(R.id.toolbar));

        screenClasses = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[screenClasses.length];
        for (int i = 0; i < screenClasses.length; i++)
            titles[i] = LayoutHelper.getActivityLabel(this, i);

        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The full class name is built the same way LayoutHelper builds it; an entry with no
        // matching activity makes startActivity throw.
        intent.setClassName(this, getPackageName() + "." + screenClasses[position]);
        startActivity(intent);
    }
}
