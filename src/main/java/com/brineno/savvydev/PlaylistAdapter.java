/*
 * Adapts a playlist to a RecyclerView list, where the row count and each row's item come straight
 * from the playlist. onCreateViewHolder inflates the given row layout and hands every holder the
 * same click and menu listeners, and onBindViewHolder fills in the title and the state icon. The
 * playlist field is the only state that changes: it may be null, which gives zero rows, and
 * setPlaylist swaps it and redraws.
 */
package com.brineno.savvydev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the rows of a playlist: each row's title, and on the current row the player's state as
 * the play or pause icon. The rows are drawn from the playlist object itself, so a screen that
 * takes over the service's playlist calls setPlaylist and then sees the service's index and
 * state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<AudioItemViewHolder> {

    /** Implemented by the screens that list a playlist; it declares no calls. */
    public interface ItemClickListener {
    }

    /** Implemented by the screens that list a playlist; it declares no calls. */
    public interface AdLoadListener {
    }

    protected final Context context;
    private final LayoutInflater inflater;
    private final AudioItemViewHolder.EpisodeClickListener clickListener;
    private final AudioItemViewHolder.ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row, so one adapter class can serve lists with different
     * row designs.
     */
    private final int rowLayout;
    /**
     * May be null, and may be replaced at any time through setPlaylist.
     */
    protected Playlist playlist;

    public PlaylistAdapter(Context context, AudioItemViewHolder.EpisodeClickListener clickListener,
            AudioItemViewHolder.ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Replaces the playlist and redraws every row. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Returns null for a position outside the playlist, or when there is none. */
    public AudioItem getItem(int position) {
        // A null playlist or an index outside it both end here, so callers can pass any position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder never runs while playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(rowLayout, parent, false);
        // Every holder shares the same two listeners.
        return new AudioItemViewHolder(view, clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(AudioItemViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so getItem finds an item here.
        AudioItem item = getItem(position);
        holder.titleText.setText(item.title);
        // Only the current row shows the state: the play icon while playing or preparing, the
        // pause icon while paused.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.stateIcon.setImageResource(android.R.drawable.ic_media_play);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.stateIcon.setImageResource(android.R.drawable.ic_media_pause);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so every branch sets both image and visibility. Otherwise a
            // reused row would keep another row's icon. INVISIBLE rather than GONE keeps the
            // icon's space in the row.
            holder.stateIcon.setImageDrawable(null);
            holder.stateIcon.setVisibility(View.INVISIBLE);
        }
    }
}
