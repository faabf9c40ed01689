/*
 * Keeps the views of one playlist row, found once, and passes taps and context-menu requests to
 * the two listeners it was given. The holder is itself the row's click and context-menu listener.
 * Both handlers pass on getAdapterPosition(), so the screen looks the track up in its own list.
 */
package com.brineno.savvydev;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Keeps the views of one playlist row. A tap and a long press report the row's adapter position
 * to the screen; the position is -1 (RecyclerView.NO_POSITION) when the holder is not bound.
 */
public class AudioItemViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    /** Told when a row is tapped. */
    public interface EpisodeClickListener {
        void onEpisodeSelected(int index);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    final TextView titleText;
    /** Shows the play or pause icon on the current row, and nothing on the others. */
    final ImageView stateIcon;
    /** The cache state of the row, which only the podcast's rows fill. */
    final TextView statusText;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;

    public AudioItemViewHolder(View itemView, EpisodeClickListener clickListener, ContextMenuListener menuListener) {
        super(itemView);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        // Each id must exist in the row layout; findViewById returns null for a missing one.
        titleText = itemView.findViewById(R.id.title_text);
        stateIcon = itemView.findViewById(R.id.thumbnail);
        statusText = itemView.findViewById(R.id.status_text);
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public final void onClick(View v) {
        // The position is read at tap time rather than stored when the row is bound, so it stays
        // correct after rows are inserted or moved.
        clickListener.onEpisodeSelected(getAdapterPosition());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
}
