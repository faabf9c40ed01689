/*
 * Shows the bundled gallery photos as a grid of square thumbnails and lets the user open, share or
 * set one as wallpaper. The adapter lists thumbnail names from one string array, while the
 * activity resolves full photos by the same position in another array; both live under the same
 * asset folder. A long press builds a context menu whose item id is the adapter position, so
 * onContextItemSelected reads the photo index straight from the chosen item. The wallpaper path
 * first gets storage-write permission, keeping the index in pendingPhotoIndex across the request,
 * then copies the asset into the public pictures folder, resolves its media store URI and offers a
 * "set as" chooser, falling back to writing the wallpaper directly. The wallpaperPending flag
 * links that write to a receiver registered in onCreate and unregistered in onDestroy, which
 * confirms success with a toast.
 */
package com.brineno.savvydev;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Also serves as the adapter's ItemClickListener, so thumbnail taps arrive in onPhotoClick.
 */
public class Gallery217552 extends AndromoActivity implements ItemClickListener {
    PhotoIndexAdapter adapter;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Set to 2 before a wallpaper request; the rationale dialog's listener reads it later, and
     * onRequestPermissionsResult matches on the same value.
     */
    int permissionRequestCode; // Needed to match request and result.
    /**
     * Adapter position of the photo waiting for wallpaper permission; it is used at once if
     * permission is already granted, otherwise after the permission result arrives.
     */
    private int pendingPhotoIndex;

    /**
     * Evaluated once when the class loads and shared by every instance and by the static view
     * holder, which uses it to decide whether to offer the wallpaper menu item.
     */
    private static boolean wallpaperSupported = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareFeatureSupported = true;

    private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();
    /**
     * -1 means no style chosen yet; onCreate then asks LayoutHelper for one.
     */
    int layoutStyle = -1;
    private int initialIndex = -1;

    /**
     * True from just before a wallpaper stream is written until the change broadcast arrives or
     * the write fails, so the receiver toasts only for changes this activity started.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Thumbnail edge in pixels and grid column count, both derived from the display size in
     * onCreate; columnWidth is also handed to the adapter as the thumbnail size.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    // 0 is a linear list, 1 is a grid.
    private int listType = 1;

    /** A listener to receive a notification when the wallpaper changes. */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Every wallpaper change broadcast lands here, including ones made by other apps; the
            // flag limits the toast to a pending set, and clearing it means one change gives one
            // toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the adapter position that onCreateContextMenu stored; NO_POSITION (-1)
        // means the holder had no position then, and such items go to the superclass.
        final int id = item.getItemId();
        // Item ids are adapter positions.
        if (id != RecyclerView.NO_POSITION) {
            // Group ids match those PhotoViewHolder adds: 1 for wallpaper and 3 for share; group 2
            // is consumed without any action.
            switch (item.getGroupId()) {
                case 1: // Wallpaper item
                    if (wallpaperSupported) {
                        permissionRequestCode = 2;
                        pendingPhotoIndex = id;
                        // Write access to shared storage is needed because the wallpaper path
                        // copies the photo into the public pictures folder.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // After an earlier denial an explanation comes first; only the OK
                            // button goes on to the system request, and Cancel leaves
                            // pendingPhotoIndex set but does nothing.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String dialogMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(Gallery217552.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(dialogMessage)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .create()
                                        .show();
                            } else {
                                // Uses the literal code 2, the same value stored in
                                // permissionRequestCode, so onRequestPermissionsResult handles the
                                // request from either path.
                                ActivityCompat.requestPermissions(
                                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            // Permission has already been granted.
                            setWallpaper(pendingPhotoIndex);
                        }
                    }
                    return true;
                case 2:
                    return true;
                case 3: // Share item
                    if (shareFeatureSupported) {
                        Intent shareIntent = null;
                        // Shares through a content URI built from the asset path, e.g. entry a.jpg
                        // becomes .../FileAssetProvider/Gallery217552/gallery_2/a.jpg; no file is
                        // copied for sharing.
                        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");
                        final String assetPath = getPhotoPath(id);
                        // An empty file name entry gives an empty path, so shareIntent stays null
                        // and nothing is started.
                        if (!"".equals(assetPath)) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("content://com.brineno.savvydev.provider.FileAssetProvider/"
                                            .concat(String.valueOf(assetPath))));
                            shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
            return super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Callback for the result from requesting permissions. This method is invoked for every call on {@link
     * ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * <p/>
     * <strong>Note:</strong> It is possible that the permissions request interaction with the user is interrupted. In this
     * case you will receive empty permissions and results arrays which should be treated as a cancellation.
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either {@link
     *                     PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see ActivityCompat#requestPermissions(android.app.Activity, String[], int)
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only code 2, the wallpaper request, is handled here; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setWallpaper(pendingPhotoIndex);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onPhotoClick(final int index) {
        Intent selectIntent;
        Class<?> detailClass;
        try {
            // The detail activity is loaded by name, so if the class is missing the tap simply has
            // no effect.
            detailClass = Class.forName("com.brineno.savvydev.Gallery217552_Content");
            selectIntent = new Intent(this, detailClass);
            selectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped adapter position under "index_position";
            // CLEAR_TOP removes any activities above an existing instance of it.
            selectIntent.putExtra(
                    "index_position", index);
            ActivityLauncher.start(this, selectIntent);
        } catch (final ClassNotFoundException e) {
            // Do nothing. Shouldn't happen.
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the rest of setup so a wallpaper set from this screen can be
        // confirmed; onDestroy unregisters it.
        registerReceiver(
                wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        if (layoutStyle == -1) {
            layoutStyle = LayoutHelper.getLayoutStyle(this);
        }
        setToolbarTitle(R.string.Gallery217552_activity_title);

        mRecyclerView = findViewById(R.id.recycler);
        if (mRecyclerView != null) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The width starts as a third of the shorter display side, the count is rounded up so
            // the columns cover the whole width, and the width is then recomputed to fit exactly.
            // Example: 1080x1920 gives min(360,640)=360, 3 columns, width 360; 1920x1080 gives
            // 360, 1920/360=5 with 5.33 exact, so 6 columns and width 1920/6=320.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / columnWidth;
            if (columnCount < (display.getWidth() / (double) columnWidth)) {
                columnCount++;
            }
            columnWidth = display.getWidth() / columnCount;

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);

            // Choose the layout manager for the list type.
            switch (listType) {
                // listType is only set at its declaration, to 1, so the grid branch is taken; any
                // other value would fall back to a plain list.
                case 0: {
                    mLayoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    mLayoutManager = new GridLayoutManager(this, columnCount);
                    break;
                }
                default:
                    mLayoutManager = new LinearLayoutManager(this);
            }
            mRecyclerView.setLayoutManager(mLayoutManager);

            // Set up recycler view adapter.
            adapter = new PhotoIndexAdapter(this, columnWidth, this);
            // Spacing between cells is added only for the grid layout.
            if (listType == 1) {
                mRecyclerView.addItemDecoration(new SpacingDecoration(this, 4.0F));
            }
            mRecyclerView.setAdapter(adapter);
        }

        findViewById(R.id.contentAdLayout);
        // The content ad is requested once the list is set up and again from onDelayedAdLoad.
        AdManager.loadContentAd();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Open the "set as" chooser for a photo, falling back to setting the wallpaper directly.
     */
    private void openSetAsChooser(final int photoIndex) {
        if (wallpaperSupported) {
            final String assetPath = getPhotoPath(photoIndex);
            if (!"".equals(assetPath)) {
                // Copies the asset into the public pictures folder under a "wallpaper" name, then
                // looks up or inserts its media store row, so the chooser is given a media content
                // URI rather than an asset path.
                final Uri photoUri = copyImageToPictures(photoIndex, wallpaperSupported);
                final Uri imageUri = findMediaUri(this, new File(photoUri.getPath()));
                if (imageUri != null) {
                    // ACTION_ATTACH_DATA with read and write grants lets the chosen app open the
                    // image; NEW_TASK starts the chooser in a task of its own.
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    } catch (final ActivityNotFoundException e) {
                        // No app handles the chooser: the helper's fallback is used if it has one,
                        // otherwise the asset is written straight to WallpaperManager.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                        } else {
                            try {
                                try {
                                    // Set before the write so the change broadcast that follows
                                    // finds it; an IOException resets it and shows a failure
                                    // toast.
                                    wallpaperPending = true;
                                    final AssetManager am = getResources().getAssets();
                                    try (final InputStream is = am.open(assetPath)) {
                                        WallpaperManager.getInstance(this).setStream(is);
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (final IOException e1) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            } catch (final NullPointerException e1) {
                                // Ignored.
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a file URI for a uniquely named copy of the photo asset, or null when the photo path
     * is empty. With nameAsWallpaper true the base name becomes "wallpaper" plus the asset's
     * extension, e.g. .../x.png gives wallpaper.png, or wallpaper1.png if that already exists.
     */
    private Uri copyImageToPictures(int position, boolean nameAsWallpaper) {
        final String photoPath = getPhotoPath(position);
        String imageFileName = "";
        String extension;
        Uri sourceUri;
        if (!"".equals(photoPath)) {
            sourceUri = Uri.parse(photoPath);
            if (sourceUri != null) {
                imageFileName = sourceUri.getLastPathSegment();
                // Takes everything from the last dot on, e.g. "x.jpg" gives ".jpg".
                extension = imageFileName.substring(imageFileName.lastIndexOf("."));
                if (nameAsWallpaper) {
                    if (imageFileName == null || "".equals(imageFileName)) {
                        imageFileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = imageFileName.substring(imageFileName.lastIndexOf("."));
                        imageFileName = "wallpaper";
                    }
                } else {
                    if (imageFileName == null || "".equals(imageFileName)) {
                        imageFileName = "image";
                        extension = ".jpg";
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        File pictures;
        // FROYO and later use the platform's public Pictures directory, while older versions build
        // the same path by hand from the external storage root; both append the same fixed album
        // subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            pictures = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Chinese Flute Music");
        } else {
            pictures =
                    new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator
                                    + "Pictures"
                                    + File.separator
                                    + "Chinese Flute Music");
        }
        // If the directory doesn't already exist, mkdirs() creates the folder, returning true only if
        // every folder that needs to be created in the path gets created.
        if (!pictures.exists()) {
            pictures.mkdirs();
        }
        final String filename = pictures.getAbsolutePath();
        String fullFilename = null;
        if (filename != null) {
            fullFilename = uniqueFileUri(filename, imageFileName, extension);
        }
        Uri targetUri = null;
        File targetFile = null;
        if (fullFilename != null) {
            targetUri = Uri.parse(fullFilename);
            if (targetUri != null) {
                targetFile = new File(targetUri.getPath());
            }
        }
        if (targetFile != null) {
            try {
                // openFd fails on compressed assets. The IOException is logged and a partial copy
                // deleted, so targetUri is still returned while no file exists, and findMediaUri
                // then returns null.
                AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoPath);
                copyAsset(assetFileDescriptor, targetFile);
                // The scan runs asynchronously; if findMediaUri queries before it finishes, it
                // inserts the media row itself.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
            } catch (IOException e) {
                e.printStackTrace();
                targetFile.delete();
            }
        }
        return targetUri;
    }

    /**
     * Maps an adapter position to the full-size asset path in the photo_files array, which is
     * separate from the thumbnail array the adapter lists. An empty entry gives "", which every
     * caller treats as no photo, and a position past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int position) {
        final String[] filenames = getResources().getStringArray(R.array.Gallery217552_photo_files);
        String directory = "Gallery217552/gallery_2/";
        if (!"".equals(filenames[position])) {
            return directory + filenames[position];
        } else {
            return "";
        }
    }

    private void setWallpaper(final int photoIndex) {
        if (wallpaperSupported) {
            // From Gingerbread on, or when WallpaperHelper asks for the chooser, the chooser route
            // is used; only older devices without that request write the asset straight to
            // WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                openSetAsChooser(photoIndex);
            } else {
                final String assetPath = getPhotoPath(photoIndex);
                if (!"".equals(assetPath)) {
                    try {
                        // Set before writing so the resulting broadcast produces the success
                        // toast; a failed write clears it again.
                        wallpaperPending = true;
                        final AssetManager am = getResources().getAssets();
                        try (final InputStream is = am.open(assetPath)) {
                            WallpaperManager.getInstance(this).setStream(is);
                        }
                        getActivityTitleForAnalytics();
                    } catch (final IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery217552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens this one may navigate up to, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * This simple {@link RecyclerView.Adapter} holds the views for the Photo Index screen and contains logic for setting
     * the thumbnail images.
     */
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {

        private ImageCache imageCache = null;
        String[] photoFiles;
        /**
         * Thumbnail file names; a position in this array is the same position getPhotoPath uses in
         * its separate full-size array.
         */
        int photoArrayRes = R.array.Gallery217552_photo_index_files;
        Resources resources;
        private final LayoutInflater inflater;
        /**
         * Edge length in pixels applied to every thumbnail, taken from the activity's columnWidth.
         */
        private int thumbnailSize;

        private ItemClickListener itemClickListener;

        /**
         * A simple ViewHolder that keeps the thumbnail view that represents a single photo in the Photo Index.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener listener) {
                super(itemView);
                clickListener = listener;
                itemView.setOnClickListener(this);

                // The context menu listener is attached only when at least one of its actions is
                // enabled, so with both off a long press shows no menu.
                if (wallpaperSupported || shareFeatureSupported) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Square params sized to the column width keep all grid cells the same size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // Hands the current adapter position to the listener, the activity's
                    // onPhotoClick.
                    clickListener.onPhotoClick(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperSupported) {
                    // The position goes in as the item id and the group (1 or 3) marks the action,
                    // which onContextItemSelected decodes; order 0 for both keeps them in
                    // insertion order.
                    menu.add(1,
                            index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareFeatureSupported) {
                    menu.add(3,
                            index, 0, R.string.photo_context_menu_share);
                }
            }
        }

        public PhotoIndexAdapter(final Context context, int thumbnailSize, ItemClickListener listener) {
            super();
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            // The thumbnail list is read once here, and getItemCount reports its length.
            photoFiles = resources.getStringArray(photoArrayRes);
            this.thumbnailSize = thumbnailSize;
            itemClickListener = listener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with the parent for layout params but not attached, because RecyclerView
            // attaches item views itself.
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.index_grid_entry, viewGroup, false);
            return new PhotoViewHolder(itemView, thumbnailSize, itemClickListener);
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder != null && photoHolder.thumbnail != null) {
                // Same asset folder as getPhotoPath, so thumbnails and full photos sit side by
                // side.
                final String filename = "Gallery217552/gallery_2/" + photoFiles[position];

                final ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, filename);

                // The tag holds the requested file name until a drawable is set here; when the
                // cache returns null, the tag keeps the name and no image is set in this call.
                photoHolder.thumbnail.setTag(filename);
                final BitmapDrawable drawable = imageCache.getDrawable(filename, task);
                if (drawable != null) {
                    photoHolder.thumbnail.setImageDrawable(drawable);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }
    }

    /** Finds the media store URI of an image file, inserting the file if it is not yet known. */
    private static Uri findMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        // Looks for the row whose DATA column equals the file's absolute path.
        Cursor cursor =
                context.getContentResolver()
                        .query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{path},
                                null);

        // Found: the URI is built from the row id, e.g. id 42 gives EXTERNAL_CONTENT_URI/42.
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int mediaId = cursor.getInt(index);
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
        }
        if (cursor != null) {
            cursor.close();
        }
        // Not indexed yet: inserts a row pointing at the file and returns the new row's URI; if
        // the file was never written, the null return makes openSetAsChooser do nothing.
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    private static String uniqueFileUri(
            String dir, String fileName, final String extension) {
        String name = fileName + extension;
        File file = new File(dir, name);
        int index = 0;
        while (file.exists()) {
            index++;
            name = fileName + index + extension;
            file = new File(dir, name);
        }
        return "file://" + dir + File.separator + name;
    }

    /**
     * Copies the asset's bytes in 8 KB chunks until read returns -1. Errors are printed and
     * rethrown so copyImageToPictures can delete the partial file, and the streams are closed in
     * finally, input first.
     */
    private static void copyAsset(final AssetFileDescriptor asset, final File targetFile)
            throws IOException {
        byte[] buffer = new byte[8192];
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            int chunkSize;
            while ((chunkSize = in.read(buffer)) != -1) {
                out.write(buffer, 0, chunkSize);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
}
