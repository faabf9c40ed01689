package com.brineno.savvydev;

/**
 * Told when a photo cell of the gallery grid is tapped.
 */
public interface ItemClickListener {
    /** index is the cell's adapter position, -1 when the cell is not bound. */
    void onPhotoClick(int index);
}
