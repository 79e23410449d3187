package com.mivorio.dev230101.app308857;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * One row per item of the playlist: title, description and the item's cache or player status.
 * The row of the playlist's current track is shown activated. A click plays the row; a long press
 * opens its context menu, whose item ids are the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * The cache file the screen opens in AudioCacheService; its map holds each item's download and
     * player status.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final OnTrackClickListener trackClickListener;
    private final OnTrackContextMenuListener trackContextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener, OnTrackContextMenuListener trackContextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.trackContextMenuListener = trackContextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since both the items and the current index may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder never sees a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Each field is set on every bind because rows are recycled; otherwise a recycled row
        // would keep an old title or status.
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        CacheItem cacheItem = item != null ? findCacheItem(item.uri) : null;
        if (cacheItem != null && cacheItem.status != null && cacheItem.status != CacheItem.Status.NONE) {
            // Locale.US keeps the lower-casing the same under every device locale; for example
            // PLAYING shows as "playing".
            holder.statusView.setText(cacheItem.status.name().toLowerCase(Locale.US));
            holder.statusView.setVisibility(View.VISIBLE);
        } else {
            holder.statusView.setText("");
            holder.statusView.setVisibility(View.GONE);
        }
        // Set on every bind so a recycled row drops the highlight of the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * The cache entry for the uri, or null when the cache is not open or has no entry for it.
     */
    private static CacheItem findCacheItem(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // A uri with no entry returns null before getItem is asked.
        if (cache == null || uri == null || !cache.hasEntry(uri)) {
            return null;
        }
        return cache.getItem(uri);
    }

    /**
     * The listener adds the header and groups 1 to 4; this adds track info (group 6) and the
     * cache and player items (groups 11 to 19) that fit the row's status.
     */
    private void createContextMenu(ContextMenu menu, int index) {
        // The listener's items come first and are added even when the row has no item.
        trackContextMenuListener.onCreateTrackContextMenu(menu, index);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The group id tells the actions apart, and the item id carries the track index to the
        // handler.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);

        CacheItem cacheItem = findCacheItem(item.uri);
        CacheItem.Status status = cacheItem != null && cacheItem.status != null ? cacheItem.status : CacheItem.Status.NONE;
        boolean cached = cacheItem != null && cacheItem.cached;
        // A download in progress offers only cancelling it. Otherwise download is offered only for
        // downloadable, non-live items that are not yet cached.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }

        // The current track offers what its player status allows; with no status known, it offers
        // play, pause and stop. Any other row offers play.
        if (playlist.isCurrentIndex(index)) {
            // For example, PAUSED offers play and stop, STOPPED offers play only, and PLAYING
            // offers pause and stop.
            boolean playing = status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING;
            if (!playing) {
                menu.add(15, index, 0, R.string.audio_context_menu_play);
            }
            if (status != CacheItem.Status.PAUSED && status != CacheItem.Status.STOPPED) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            if (status != CacheItem.Status.STOPPED) {
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }

        // Any cache entry can be reset, but delete needs the file to be cached.
        if (cacheItem != null) {
            menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            statusView = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is NO_POSITION while the row is being removed or the adapter is
                    // updating; the click is then dropped.
                    int index = getAdapterPosition();
                    if (index != RecyclerView.NO_POSITION) {
                        trackClickListener.onTrackClicked(index);
                    }
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    // The same check applies; with no position the menu gets no items.
                    int index = getAdapterPosition();
                    if (index != RecyclerView.NO_POSITION) {
                        createContextMenu(menu, index);
                    }
                }
            });
        }
    }
}
