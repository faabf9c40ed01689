/*
 * Boots the app under Robolectric as a manual run, not an assertion. It wires up the two services,
 * starts MainActivity, and prints its title and its list rows, each paired with the class behind
 * it. When the screen property names one of those classes, it opens that screen and prints its
 * visible text. Other tests call registerServices before starting screens and resetStatics
 * afterwards, so that service binding and static app state behave the same there.
 */
package com.brineno.savvydev;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the app's start in its host. Robolectric launches MainActivity and prints the
 * screens it lists; with -Dscreen=NAME it taps that entry and prints what the opened screen shows.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio593593]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Robolectric binds no service by itself: this creates AudioService and AudioCacheService and
     * answers the screens' bindService intents with their real binders.
     */
    static void registerServices() {
        // Each action must match the one the screens bind with, or their bindService finds no
        // binder.
        register(AudioCacheService.class, "com.brineno.savvydev.AudioCache.action.START");
        register(AudioService.class, "com.brineno.savvydev.audio.action.START");
    }

    /**
     * Static state outlives a test's application: the broadcast manager (with the receivers of the
     * services registered above, which would answer the next test's broadcasts), the loaded lists
     * and the cache maps. Every test that starts screens or services calls this after.
     */
    static void resetStatics() {
        // With mInstance cleared, the next getInstance builds a fresh manager that has no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio593593_PlaylistManager.setCurrentPlaylist(null);
        Audio593718_PlaylistManager.setLoadedPlaylist(null);
        Podcast38868_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * The service is created once, and its onBind result is handed out for every matching bind, so
     * all screens in a test share one instance.
     */
    private static void register(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, type);
        Service service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    @After
    public void tearDown() {
        resetStatics();
    }

    @Test
    public void start() {
        registerServices();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(R.id.screen_list);
        // ListView creates no child rows without layout, so populateItems fills them before they
        // are read.
        shadowOf(list).populateItems();
        // Class names are matched to rows by index, so this array must list the screens in the
        // same order as the list.
        String[] classes = main.getResources().getStringArray(R.array.activity_000_classes);
        System.out.println("== " + main.getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText() + "  (" + classes[i] + ")");
        String screen = System.getProperty("screen");
        if (screen == null || screen.isEmpty())
            return;
        // The row tapped is the screen's position in the class array.
        shadowOf(list).performItemClick(java.util.Arrays.asList(classes).indexOf(screen));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent is only recorded, so the named activity is built and set up by hand,
        // and the looper is then idled to run its posted work.
        Activity opened = Robolectric.buildActivity(classFor(intent), intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + opened.getTitle());
        print(opened.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classFor(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE together with its
     * children. Each non-empty text prints at the same indent, so nesting does not show in the
     * output.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
