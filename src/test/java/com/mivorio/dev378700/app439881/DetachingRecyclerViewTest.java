/*
 * DetachingRecyclerView must clear its own adapter once it leaves a window. The test attaches it,
 * with a layout manager and a three-row adapter, inside the content root of a running activity,
 * confirms the adapter is set, then removes the view from its parent and expects getAdapter() to
 * return null.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void dropsItsAdapterWhenDetachedFromTheWindow() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views added to its content root are attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal adapter of three TextView rows gives the view something real to hold before it
        // is detached.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());

        // removeView detaches the recycler from the window, the event the null check below depends
        // on.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
