/*
 * Tests the photo grid screen under Robolectric, with a fake media store provider standing in for
 * the device's. setUp clears that fake store, registers it, and finds the folder where the screen
 * puts its copies. The helpers lay out the grid, long-press a cell and tap a context menu entry,
 * and read assets to compare bytes or top-left pixel colours. The tests cover thumbnails loaded
 * while background tasks are held back, opening a photo full size, setting a wallpaper through the
 * permission request, the copy, the media store row and the chooser, and the stream fallback. They
 * also cover sharing through the provider, the span count per screen width, name clashes, refused
 * permission and an empty photo entry.
 */
package com.brineno.savvydev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Gallery217552Test {
    /**
     * Prefix of every photo's asset path: cells are tagged with DIR plus the file name, and the
     * shared URI ends with the same string.
     */
    private static final String DIR = "Gallery217552/gallery_2/";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Action of the intent that Activity.requestPermissions starts; popping it from the started
     * activities shows that a permission request was made.
     */
    private static final String REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;

    /**
     * The device's media store as an app targeting API 28 sees it: rows found by their _data path,
     * and new rows added with the path given.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Static, so it outlives each provider instance and each test, which is why setUp clears
         * it. A row's _ID is its index plus one, so the first path stored answers as id 1.
         */
        static final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Treats the first selection argument as the _data path. It returns a one-column cursor
         * holding that path's _ID, or an empty cursor when the path is unknown; for example, with
         * one stored path, querying it yields _ID 1.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            if (paths.contains(args[0])) c.addRow(new Object[]{paths.indexOf(args[0]) + 1});
            return c;
        }
        /**
         * Appends the DATA value and returns the given URI with the new list size as id, so the
         * first insert yields a URI ending in /1, which the wallpaper test expects in the attach
         * intent.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // The list is static and would otherwise carry rows from an earlier test, which would
        // shift the ids and the paths.get(0) checks.
        LegacyMediaStore.paths.clear();
        // Registers under MediaStore.AUTHORITY so the screen's media store queries and inserts
        // reach this fake rather than Robolectric's default.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        folder = copiesFolder();
    }

    /** The screen's own folder under Pictures, found by one copy that is then removed. */
    private static File copiesFolder() throws Exception {
        // Calls the screen's private copyImageToPictures by reflection, with index 0 and true, on
        // a fresh activity. The returned URI's path is the copy. Deleting it leaves the folder
        // empty, which permissionDeniedOrRationaleCancelledSetsNothing relies on, and a failed
        // delete fails setUp.
        java.lang.reflect.Method copy = Gallery217552.class.getDeclaredMethod("copyImageToPictures", int.class, boolean.class);
        copy.setAccessible(true);
        File first = new File(((Uri) copy.invoke(Robolectric.setupActivity(Gallery217552.class), 0, true)).getPath());
        assertTrue(first.delete());
        return first.getParentFile();
    }

    /**
     * Measures and lays out at a fixed 1080 by 1920 pixels so the adapter binds visible cells;
     * without a layout pass findViewHolderForAdapterPosition finds no holder.
     */
    private static RecyclerView grid(Gallery217552 gallery) {
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    private static View cell(Gallery217552 gallery, int position) {
        // Lays the grid out again on each call; a position outside the laid-out cells has no
        // holder and throws here.
        return grid(gallery).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a cell and taps the context menu's item with this title. */
    private static void choose(Gallery217552 gallery, int position, String title) {
        // The long press must be handled, and idling the looper lets the context menu dialog
        // appear before it is read.
        assertTrue(cell(gallery, position).performLongClick());
        ShadowLooper.idleMainLooper();
        // Menu entries are matched by their string value, so the title must equal the entry's text
        // exactly.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                // Idles again so work posted by the menu click, such as a permission request or a
                // started activity, is done before the caller checks.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1; the try-with-resources closes the
            // caller's stream as well.
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private byte[] asset(String name) throws Exception {
        return read(app.getAssets().open(DIR + name));
    }

    private static int colourOf(ImageView view) {
        // The top-left pixel stands in for the whole image: a displayed photo is compared with its
        // decoded asset by this one colour.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static int colourOf(byte[] photo) {
        return android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.length).getPixel(0, 0);
    }

    @Test
    public void gridLoadsEachThumbnailIntoItsOwnCell() throws Exception {
        // Clears ImageCache's static instance so no thumbnail comes from a cache filled by an
        // earlier test; every cell must then load through the held background tasks.
        java.lang.reflect.Field shared = ImageCache.class.getDeclaredField("instance");
        shared.setAccessible(true);
        shared.set(null, null);
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test can retag a cell between the
        // request and the delivery of its photo.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Gallery217552 gallery = Robolectric.setupActivity(Gallery217552.class);
        RecyclerView grid = grid(gallery);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertTrue(grid.getItemDecorationAt(0) instanceof SpacingDecoration);
        ImageView red = (ImageView) cell(gallery, 0).findViewById(R.id.thumbnail);
        ImageView green = (ImageView) cell(gallery, 1).findViewById(R.id.thumbnail);
        assertEquals(DIR + "photo_red.jpg", red.getTag());
        // No task has run yet, so the cell holds a tag and no picture.
        assertNull(red.getDrawable());
        green.setTag(DIR + "photo_blue.jpg"); // the cell was recycled before its photo came
        // Runs over a copy, since a running task may queue more work into the list it is
        // iterating.
        for (Runnable task : new ArrayList<>(background)) task.run();
        ShadowLooper.idleMainLooper();
        assertEquals(colourOf(asset("photo_red.jpg")), colourOf(red));
        // The green photo was loaded (see the cache check below) but was not drawn, because the
        // cell's tag no longer names it.
        assertNull(green.getDrawable());
        assertTrue(ImageCache.getInstance(app).getDrawable(DIR + "photo_green.jpg", null) != null);
    }

    @Test
    public void tapOpensThePhotoFullSize() throws Exception {
        Gallery217552 gallery = Robolectric.setupActivity(Gallery217552.class);
        // Tapping the second cell should start the content screen with index_position 1, the
        // tapped adapter position.
        cell(gallery, 1).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery217552_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index_position", -1));
        Gallery217552_Content content = Robolectric.buildActivity(Gallery217552_Content.class, intent).setup().get();
        ImageView photo = (ImageView) content.findViewById(R.id.image);
        // Expects a bitmap 320 pixels wide, decoded for the full-size view rather than the
        // thumbnail.
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(colourOf(asset("photo_green.jpg")), colourOf(photo));
    }

    @Test
    public void setAsWallpaperAsksPermissionCopiesAddsAndOffersTheChooser() throws Exception {
        Gallery217552 gallery = Robolectric.setupActivity(Gallery217552.class);
        choose(gallery, 2, "Set as wallpaper");
        // Without the write permission the screen only asks, with request code 2; the second
        // getNextStartedActivity returning null shows nothing else was started.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertEquals(WRITE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(REQUEST, shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // Grants the permission and then delivers the result as the system would, so the screen
        // carries on with the pending wallpaper for position 2.
        shadowOf(app).grantPermissions(WRITE);
        gallery.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File copy = new File(folder, "wallpaper.jpg");
        // The copy keeps the asset's bytes unchanged, and its absolute path becomes the fake
        // store's first row, which gives the attach intent id 1.
        assertArrayEquals(asset("photo_blue.jpg"), read(new FileInputStream(copy)));
        assertEquals(copy.getAbsolutePath(), LegacyMediaStore.paths.get(0));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/1"), attach.getData());
        // The chooser's app sets the wallpaper: no toast of ours.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withNoSetAsAppTheFoundPhotoIsStreamedAndToasted() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // With checkActivities on, starting an intent that nothing resolves throws, so the chooser
        // cannot open and the screen falls back to setting the wallpaper itself.
        shadowOf(app).checkActivities(true);
        // Seeds the store with the copy's path, so the lookup finds id 1 and no second row is
        // inserted.
        LegacyMediaStore.paths.add(new File(folder, "wallpaper.jpg").getAbsolutePath());
        Gallery217552 gallery = Robolectric.setupActivity(Gallery217552.class);
        choose(gallery, 3, "Set as wallpaper");
        assertEquals(1, LegacyMediaStore.paths.size()); // found, not added again
        // Robolectric's WallpaperManager shadow keeps the bitmap set for the system flag; its
        // first pixel must match the amber asset.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(colourOf(asset("photo_amber.jpg")), wallpaper.getPixel(0, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        // A second change broadcast must not toast again: the count stays at one.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSendsTheProviderUriThatOpensThePhoto() throws Exception {
        Gallery217552 gallery = Robolectric.setupActivity(Gallery217552.class);
        choose(gallery, 3, "Share");
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is the provider's authority followed by the asset path.
        assertEquals("content://com.brineno.savvydev.provider.FileAssetProvider/" + DIR + "photo_amber.jpg",
                uri.toString());
        // Registers FileAssetProvider under the URI's own authority so the resolver can open and
        // type it.
        Robolectric.setupContentProvider(FileAssetProvider.class, uri.getAuthority());
        AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(uri, "r");
        assertArrayEquals(asset("photo_amber.jpg"), read(fd.createInputStream()));
        // The MIME type on the send intent must match what the provider reports for the URI.
        assertEquals(send.getType(), app.getContentResolver().getType(uri));
    }

    @Test
    public void columnsFillTheScreenWidth() {
        // Each width, in dp, gives its own expected span count: 360dp in portrait gives 3 and
        // 640dp in landscape gives 6.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xxhdpi");
        RecyclerView portrait = grid(Robolectric.setupActivity(Gallery217552.class));
        assertEquals(3, ((GridLayoutManager) portrait.getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xxhdpi");
        RecyclerView landscape = grid(Robolectric.setupActivity(Gallery217552.class));
        assertEquals(6, ((GridLayoutManager) landscape.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTakenNameGetsANumberAndTheOldFileStays() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // Creates a one-byte file under the name the copy would take, forcing a clash.
        folder.mkdirs();
        File taken = new File(folder, "wallpaper.jpg");
        try (FileOutputStream out = new FileOutputStream(taken)) {
            out.write(1);
        }
        choose(Robolectric.setupActivity(Gallery217552.class), 0, "Set as wallpaper");
        // The existing file still has its one byte; the new copy gets the number 1 before the
        // extension.
        assertEquals(1, taken.length());
        File copy = new File(folder, "wallpaper1.jpg");
        assertArrayEquals(asset("photo_red.jpg"), read(new FileInputStream(copy)));
        assertEquals(copy.getAbsolutePath(), LegacyMediaStore.paths.get(0));
    }

    @Test
    public void permissionDeniedOrRationaleCancelledSetsNothing() {
        Gallery217552 gallery = Robolectric.setupActivity(Gallery217552.class);
        choose(gallery, 0, "Set as wallpaper");
        // Both a denial and an empty result, as after a cancelled request, must leave the folder
        // empty and start nothing beyond the first request.
        gallery.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        gallery.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(0, folder.list().length);
        assertEquals(REQUEST, shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // With a rationale due, the screen shows its dialog first: the negative button requests
        // nothing, and the positive button requests with code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Gallery217552 again = Robolectric.setupActivity(Gallery217552.class);
        choose(again, 1, "Set as wallpaper");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(again).getLastRequestedPermission());
        choose(again, 1, "Set as wallpaper");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(again).getLastRequestedPermission().requestCode);
    }

    /** Presses a button of the rationale dialog. */
    private static void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so the button's handler, and any permission request it makes, runs before the
        // caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** The gallery with its photo list's second entry left empty. */
    public static class GalleryWithEmptyEntry extends Gallery217552 {
        /**
         * Built once and then reused, so every getResources call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            final Resources real = super.getResources();
            if (resources == null) {
                resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] array = super.getStringArray(id);
                        // Only entry 1 of the photo file array is blanked; every other array comes
                        // back unchanged.
                        if (id == R.array.Gallery217552_photo_files) array[1] = "";
                        return array;
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void anEmptyEntryIsNeitherSharedNorSet() {
        shadowOf(app).grantPermissions(WRITE);
        Gallery217552 gallery = Robolectric.setupActivity(GalleryWithEmptyEntry.class);
        // For the blank entry, neither share nor set as wallpaper starts anything or writes a
        // copy; the share for position 2 afterwards shows that the menu still works.
        choose(gallery, 1, "Share");
        choose(gallery, 1, "Set as wallpaper");
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(new File(folder, "wallpaper.jpg").exists());
        choose(gallery, 2, "Share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
    }
}
