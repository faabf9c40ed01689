/*
 * Gives every screen the same setup. onCreate asks the subclass for its layout, installs that
 * layout's toolbar as the action bar, and shows the up arrow only when isParentReachable says so.
 * The same test guards onOptionsItemSelected, so the arrow and its action always agree.
 * ParentNavigation is how subclasses answer isParentReachable: it compares the class's simple name
 * with getParentClassNamesArray. setToolbarTitle reads the support action bar that onCreate
 * installs, so subclasses call it only after super.onCreate.
 */
package com.brineno.savvydev;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. The subclass supplies its content view; the layout's Toolbar (R.id.toolbar)
 * becomes the support action bar, and its up button leads back to the start list (MainActivity)
 * when the screen is one of the app's top screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to the start list: it can when the simple name of its class
     * is one of the screen's parent class names (R.array.activity_000_classes, names relative to
     * the package).
     */
    public static class ParentNavigation {

        /**
         * The style names the app's navigation; every screen here uses "material", whose parent
         * is the start list.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The simple name drops the package, which matches the package-relative names in the
            // array; the style argument plays no part in the test.
            String name = activity.getClass().getSimpleName();
            // With an empty array the loop ends at once and the result is false, so no up arrow is
            // shown.
            for (String parent : activity.getParentClassNamesArray()) {
                if (name.equals(parent))
                    return true;
            }
            return false;
        }
    }

    /**
     * Calls setContentView(int) with the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * onCreate and onOptionsItemSelected both ask this, so an answer that changed during the
     * screen's life would let the arrow and its action disagree.
     */
    protected abstract boolean isParentReachable();

    /**
     * Package-relative names of the classes whose screens may go up to the start list;
     * ParentNavigation reads them.
     */
    public abstract String[] getParentClassNamesArray();

    /*
     * Nothing here calls these five; some screens override them.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /**
     * Every screen's layout holds the toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before the toolbar is looked up, or findViewById finds
        // nothing to install.
        setContentView();
        setSupportActionBar(findViewById(R.id.toolbar));
        // This line relies on the toolbar that setSupportActionBar installed just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /**
     * Sets the toolbar's title through the action bar, so the activity's own title does not
     * replace it later.
     */
    protected void setToolbarTitle(int titleId) {
        getSupportActionBar().setTitle(titleId);
    }

    /**
     * Called with the toolbar's swatch colour and its title colour; -1 means none. Nothing here
     * picks a swatch, so only the screens act on it.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
    }

    /**
     * Called when the screen's ad is due. AdManager is a stand-in, so the base has nothing to
     * load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's options menu, which the screen has inflated with the inflater. The
     * preferences item is kept only when showPreferences is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences)
            menu.removeItem(R.id.preferences);
        // The base implementation's result tells the system whether to show the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up (android.R.id.home) goes back to the start list, reusing it when it is on the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes every screen above an existing start list, and SINGLE_TOP hands the
            // intent to that start list instead of creating a new one. Without these flags, up
            // would stack a second start list.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Finishing also removes this screen when there was no start list on the stack to
            // clear above.
            finish();
            return true;
        }
        // Other items go to the base class, and so does up on a screen without a reachable parent.
        return super.onOptionsItemSelected(item);
    }
}
