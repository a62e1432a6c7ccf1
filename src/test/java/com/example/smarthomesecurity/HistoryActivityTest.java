/*
 * Runs HistoryActivity against hub logs seeded through hub() and checks the cards it builds and
 * its empty state. One test seeds two entries and lays the RecyclerView out to read the first
 * card. It then adds a third entry and fires the swipe listener. The other test opens a hub with
 * no entries.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends HubTest {

    private HistoryActivity open(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("ID", id);
        return Robolectric.buildActivity(HistoryActivity.class, i).setup().get();
    }

    @Test
    public void hubLogLinesAreListedAndASwipeReloads() throws Exception {
        // One free-text log line plus an "on" action by Alice give two entries.
        hub("/webapp_control.php?id=HIST1&log=Front%20Door%20BYPASSED%20by%20Alice");
        hub("/webapp_control.php?id=HIST1&action=on&user=Alice");
        HistoryActivity a = open("HIST1");
        RecyclerView recycler = a.findViewById(R.id.recyclerLogs);
        waitFor(() -> recycler.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, a.findViewById(R.id.txtEmptyLogs).getVisibility());

        // A RecyclerView creates no child cards until it is measured and laid out, so it is given
        // a fixed 1000 by 2000 size here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        View first = recycler.getChildAt(0);
        assertEquals("Front Door BYPASSED by Alice", ((TextView) first.findViewById(R.id.txtLogMessage)).getText().toString());
        // The time column, the part before " - ", must look like a date followed by a time.
        assertTrue(((TextView) first.findViewById(R.id.txtLogTime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        hub("/webapp_control.php?id=HIST1&action=off&user=Bob");
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefreshHistory);
        // The listener is read from SwipeRefreshLayout's private field and called directly, which
        // runs fetchLogs just as a swipe would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> recycler.getAdapter().getItemCount() == 3);
    }

    @Test
    public void noLinesShowsTheEmptyText() {
        HistoryActivity a = open("HIST_EMPTY");
        // A hub with no log must still end with the empty text shown, because showLogs skips blank
        // lines and leaves the list empty.
        waitFor(() -> a.findViewById(R.id.txtEmptyLogs).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recyclerLogs)).getAdapter().getItemCount());
    }
}
