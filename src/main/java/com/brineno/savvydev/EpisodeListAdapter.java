/*
 * Adds a status line to each playlist row. After the parent binds a row, the row's URI is looked
 * up through the cache API, and the state's label is either shown or the line is hidden.
 * setCacheApi can replace or clear the API at any time, and it redraws every row so that no row
 * keeps an old label.
 */
package com.brineno.savvydev;

import android.content.Context;
import android.view.View;

/**
 * The podcast's episode list: the rows of PlaylistAdapter, each with its cache state read from
 * the cache service while one is set.
 */
public class EpisodeListAdapter extends PlaylistAdapter {

    private AudioCacheApi cacheApi;

    public EpisodeListAdapter(Context context, AudioItemViewHolder.EpisodeClickListener clickListener,
            AudioItemViewHolder.ContextMenuListener menuListener, Playlist playlist, AudioCacheApi cacheApi) {
        // The row layout is chosen here and handed to the parent constructor.
        super(context, clickListener, menuListener, playlist, R.layout.audio_list_row_audio593593);
        this.cacheApi = cacheApi;
    }

    /** Null disconnects the rows from the cache; every row is redrawn. */
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(AudioItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = getItem(position);
        // STOPPED and READY leave the status line empty, as on the episode screen, and so does
        // NONE (no cache entry).
        CacheItem.CacheState state = cacheApi != null ? cacheApi.getState(item.uri) : CacheItem.CacheState.NONE;
        if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.STOPPED
                && state != CacheItem.CacheState.READY) {
            holder.statusText.setText(state.getLabel(context));
            holder.statusText.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden, because a recycled holder would otherwise
            // keep the label from its previous row.
            holder.statusText.setText("");
            holder.statusText.setVisibility(View.GONE);
        }
    }
}
