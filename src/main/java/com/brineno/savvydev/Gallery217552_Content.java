/*
 * Shows one bundled photo at full size under a fixed toolbar title. onCreate reads the position
 * from the launching intent and looks up the file name at that position in the gallery's photo
 * array. It then decodes that asset straight into the image view on the main thread. The two
 * overrides at the end tell the base activity which screens count as parents and whether the up
 * button can reach one. The ParentNavigation helper that does this check is one static instance
 * shared by every instance of this screen.
 */
package com.brineno.savvydev;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The detail screen of the gallery: one photo of R.array.Gallery217552_photo_files at full size.
 * Gallery217552 opens it by name on a tap, with the photo's position in the "index_position"
 * extra.
 */
public class Gallery217552_Content extends AndromoActivity {
    private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();

    @Override
    protected void setContentView() {
        setContentView(R.layout.gallery217552_content);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery217552_activity_title);

        // A missing extra falls back to position 0, the first photo.
        final int index = getIntent().getIntExtra("index_position", 0);
        final String[] filenames = getResources().getStringArray(R.array.Gallery217552_photo_files);
        final ImageView photoView = findViewById(R.id.image);
        // -1 (a tap on an unbound cell) and an empty entry show no photo.
        if (index >= 0 && index < filenames.length && !"".equals(filenames[index])) {
            try {
                // File names are relative to the gallery's asset folder, so the entry "a.jpg"
                // opens "Gallery217552/gallery_2/a.jpg".
                final InputStream in = getAssets().open("Gallery217552/gallery_2/" + filenames[index]);
                try {
                    photoView.setImageBitmap(BitmapFactory.decodeStream(in));
                } finally {
                    // Closed in finally, so a decode that throws still releases the asset stream.
                    in.close();
                }
            } catch (final IOException e) {
                // An asset that cannot be opened is only logged; the screen stays up with an empty
                // image view.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
