/*
 * Checks the titles list fragment in OTAUpdateActivity: its adapter rows, which of them can be
 * selected, and that picking a version row shows that version's notes in the main frame. The test
 * adds the two containers itself, next to the progress title's parent layout, then commits the
 * fragment and drains the main looper before asserting.
 */
package com.garridex.otaupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentLayoutTest {

	@Test
	public void titlesListRowsAndShowsVersionDetails() {
		OTAUpdateActivity activity = Robolectric.setupActivity(OTAUpdateActivity.class);
		// Host the fragments the way a two-pane layout would: a list and the main frame.
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.progress_view_title).getParent();
		FrameLayout list = new FrameLayout(activity);
		// The list container only needs an id distinct from the main frame's, because the fragment
		// is added into it by that id.
		list.setId(0x7f0700ff);
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(R.id.otaupdater_main_frame);
		root.addView(list);
		root.addView(frame);
		FragmentLayout.TitlesFragment titles = new FragmentLayout.TitlesFragment();
		activity.getFragmentManager().beginTransaction().add(list.getId(), titles).commitNow();
		// Running pending transactions and idling the looper also flushes the fragment that the
		// titles list places in the main frame, which shows Check for updates.
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();

		ListAdapter adapter = titles.getListAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals("Check for updates", adapter.getItem(0).toString());
		assertEquals("New features", adapter.getItem(1).toString());
		// The New features row is reported disabled, as its MenuItem sets it, so it cannot be
		// picked. The version row can be picked.
		assertFalse(adapter.isEnabled(1));
		assertEquals("Version 1.0", adapter.getItem(2).toString());
		assertTrue(adapter.isEnabled(2));
		assertEquals("Check for updates", ((TextView) frame.findViewById(R.id.progress_view_title)).getText().toString());

		ListView listView = titles.getListView();
		// Clicks position 2, the Version 1.0 row, without a view. The main frame then shows that
		// version's title and text.
		listView.performItemClick(null, 2, 2);
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("What's new in version 1.0", ((TextView) frame.findViewById(R.id.progress_view_title)).getText().toString());
		assertEquals("Check for and install system updates over Wi-Fi.\n",
				((TextView) frame.findViewById(R.id.progress_view_text)).getText().toString());
	}
}
