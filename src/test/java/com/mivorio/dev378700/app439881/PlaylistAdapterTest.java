/*
 * PlaylistAdapter is shown in a RecyclerView inside a fresh activity, with callbacks that log
 * clicked positions and capture the context menu on each long press. The screen's callback always
 * adds group 6 first; the adapter adds further groups chosen by the row's track type, whether it
 * is the current track, and playerState. groups() long-presses a row and renders the menu's group
 * ids in order, such as "6 16 17 18", so each assertion fixes both which entries appear and their
 * order.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Positions reported by the click callback, in click order.
     */
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Replaced by the context-menu callback on every long press; groups() reads it right after
     * performLongClick.
     */
    private ContextMenu menu;

    private RecyclerView showList(Playlist playlist) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, position -> clicks.add(position),
                (contextMenu, position) -> {
                    menu = contextMenu;
                    // Group 6, item id equal to the row position, order 0.
                    contextMenu.add(6, position, 0, "Track info");
                }, playlist, R.layout.audio_list_row));
        activity.setContentView(recycler);
        // Idling runs the layout pass, so view holders exist for findViewHolderForAdapterPosition.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    private View row(RecyclerView recycler, int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String groups(View row) {
        row.performLongClick();
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            groups.append(' ').append(menu.getItem(i).getGroupId());
        }
        return groups.toString().trim();
    }

    private Playlist playlist() {
        // Row 0 is an ASSET and row 1 a REMOTE_FILE, so the two rows get different menu groups.
        Playlist playlist = new Playlist("Test/playlist_1", "Test");
        playlist.add(new AudioItem("a.ogg", "First", "An asset", AudioItem.TrackType.ASSET));
        playlist.add(new AudioItem("http://127.0.0.1/b.ogg", "Second", "A remote file", AudioItem.TrackType.REMOTE_FILE));
        return playlist;
    }

    @Test
    public void bindsTheRowsAndReportsARowClick() {
        RecyclerView recycler = showList(playlist());
        assertEquals(2, recycler.getChildCount());
        assertEquals("Second", ((TextView) row(recycler, 1).findViewById(R.id.audio_row_title)).getText().toString());

        row(recycler, 1).performClick();
        assertEquals(List.of(1), clicks);
    }

    @Test
    public void longPressAddsTheScreensEntriesAndThoseTheRowStateAllows() {
        Playlist playlist = playlist();
        // Row 0 becomes the current track and the player reports Playing, which decides the groups
        // row 0 shows.
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlaybackState.Playing;
        RecyclerView recycler = showList(playlist);

        // The current, playing row shows 6 then 16, 17 and 18, with no download groups.
        assertEquals("6 16 17 18", groups(row(recycler, 0)));
        // The remote file, not playing: download entries and play.
        assertEquals("6 11 12 13 19 14", groups(row(recycler, 1)));

        // playerState is changed without rebinding, and row 0 now shows 15 in place of 16, so the
        // menu reads the state at long-press time.
        playlist.playerState = AudioService.PlaybackState.Paused;
        assertEquals("6 15 17 18", groups(row(recycler, 0)));
    }
}
