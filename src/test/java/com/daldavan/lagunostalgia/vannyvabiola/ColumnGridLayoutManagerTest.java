/*
 * Robolectric tests that the grid layout manager starts at three columns and, once the
 * RecyclerView is laid out across the full screen width, keeps three in portrait but picks four in
 * landscape. show() builds a live activity, attaches a RecyclerView holding a three-span manager,
 * and runs the pending layout so the span count reflects the measured width. Each test reads the
 * span count that results from one screen configuration. The last test detaches and reattaches the
 * same view to check that the chosen count holds steady for an unchanged width.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Sets the manager on a RecyclerView that a screen shows, and lays it out. */
    private static ColumnGridLayoutManager show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Checked before layout runs, so this is the count given to the constructor, not yet
        // adjusted for width.
        assertEquals(3, layoutManager.getSpanCount());
        // Layout passes are posted to the main looper, so idling it makes the measure and layout
        // happen before the width and span count are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the view spans the whole display, since the span choice is computed from this
        // width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, recyclerView.getWidth());
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void portraitKeepsTheSpanCount() {
        assertEquals(3, show().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void landscapePicksTheCountNearestTheUprightColumnWidth() {
        // upright width 320 / 3 = 106; 470 wide: 3 columns 156, 4 columns 117, 5 columns 94
        assertEquals(4, show().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void reattachingKeepsTheCountForTheSameWidth() {
        ColumnGridLayoutManager layoutManager = show();
        // The manager keeps a reference to the view it is attached to, which gives the test the
        // same view and its activity.
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        Activity activity = (Activity) recyclerView.getContext();
        // Replacing the content view detaches the RecyclerView; setting it back reattaches it and
        // triggers a new layout at the same 470dp width.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
