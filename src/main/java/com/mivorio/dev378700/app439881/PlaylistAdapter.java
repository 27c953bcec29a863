package com.mivorio.dev378700.app439881;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description, and for the current track a
 * highlight and a mark of its play state. A tap reports the row's position; a long press opens the
 * row's context menu, built by the screen and then by this adapter.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Told the position of a tapped row (RecyclerView.NO_POSITION while the row is being removed).
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the screen's entries to a row's context menu, with the row's position as item id.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Group ids of the entries this adapter adds; the screens handle them in onContextItemSelected.
    static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 12;
    static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
    static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    static final int CONTEXT_MENU_GROUP_RESUME_TRACK = 15;
    static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The caller calls notifyDataSetChanged() afterwards.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Null for a position outside the playlist, so the lookup doubles as the bounds check.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);

        AudioService.PlaybackState state = getRowState(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.audio_list_row_current) : 0);
        int mark = 0;
        if (state == AudioService.PlaybackState.Playing) {
            mark = R.color.audio_list_row_playing;
        } else if (state == AudioService.PlaybackState.Paused) {
            mark = R.color.audio_list_row_paused;
        } else if (state == AudioService.PlaybackState.Preparing) {
            mark = R.color.audio_list_row_preparing;
        }
        holder.state.setVisibility(mark != 0 ? View.VISIBLE : View.INVISIBLE);
        if (mark != 0) {
            holder.state.setColorFilter(ContextCompat.getColor(context, mark));
        }
    }

    /**
     * The playlist's player state for its current track, Stopped for every other row.
     */
    private AudioService.PlaybackState getRowState(int position) {
        if (playlist != null && playlist.isCurrentIndex(position) && playlist.playerState != null) {
            return playlist.playerState;
        }
        return AudioService.PlaybackState.Stopped;
    }

    /**
     * Adds the download entries for a remote file (not a live stream) and the playback entries
     * that the row's state allows.
     */
    void addContextMenuItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (item.isDownloadable()) {
            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
            menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(CONTEXT_MENU_GROUP_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete);
        }
        switch (getRowState(position)) {
            case Playing:
                menu.add(CONTEXT_MENU_GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_GROUP_RESET_TRACK, position, 0, R.string.audio_context_menu_play_from_beginning);
                break;
            case Paused:
                menu.add(CONTEXT_MENU_GROUP_RESUME_TRACK, position, 0, R.string.audio_context_menu_resume);
                menu.add(CONTEXT_MENU_GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_GROUP_RESET_TRACK, position, 0, R.string.audio_context_menu_play_from_beginning);
                break;
            case Preparing:
                menu.add(CONTEXT_MENU_GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                break;
            default:
                menu.add(CONTEXT_MENU_GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                break;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            state = (ImageView) row.findViewById(R.id.audio_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
            addContextMenuItems(menu, position);
        }
    }
}
