/*
 * Checks that the launcher lists four screens under their titles in order, and that tapping each
 * row starts the activity named by the package prefix plus that screen's name.
 */
package com.brineno.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheFourScreensAndOpensTheTappedOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.screen_list);
        // Creates the list's child views without a layout pass, so getChildCount and getChildAt
        // see every row.
        shadowOf(list).populateItems();
        String[] screens = {"Audio593593", "Audio593718", "Podcast38868", "Gallery217552"};
        String[] titles = {"Music", "Sounds", "Podcast", "Photos"};
        assertEquals(screens.length, list.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
            // Each click is followed at once by popping the started intent, so each check sees
            // only that row's tap.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(started);
            assertEquals("com.brineno.savvydev." + screens[i], started.getComponent().getClassName());
        }
    }
}
