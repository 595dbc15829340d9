/*
 * Tests the two favourites screens against the server. favour adds favourites through the same
 * endpoint the detail's star uses. Each test then builds an activity and waits for list rows,
 * toasts or dialog state. rows, idAt and tap convert data-row indices into pull-list positions,
 * where the header sits at 0 and the footer at the end. Tapping the header refreshes the list and
 * tapping the footer loads the next page. Every test starts from TestSupport.fresh(), so no
 * favourites carry over between tests.
 */
package com.sellarel.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sellarel.TestSupport;
import com.sellarel.activity.CollectionActivity;
import com.sellarel.activity.MyCollectionActivity;
import com.sellarel.activity.OrderDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.myapp.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the favourites lists (MyCollectionActivity and CollectionActivity). */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	/** Favours the sources on the server, as the detail's button does; the newest comes first. */
	static void favour(User user, int from, int to) throws Exception {
		// Ids are favoured in ascending order, so the highest id is added last. For favour(user,
		// 1, 12) the newest-first list therefore opens with "12" and ends with "1".
		for (int id = from; id <= to; id++) {
			TestSupport.get("AppCollect/AddCollect.aspx?Type=1&CollectID=" + id + "&UserID="
					+ user.getUserId() + "&IsCollect=1");
		}
	}

	/** The data rows that a pull list's adapter holds (without its header and footer rows). */
	static int rows(Activity a, int list) {
		ListView lv = (ListView) a.findViewById(list);
		// The header and footer are counted by getCount(), so two are subtracted. For example, 10
		// loaded favourites give a count of 12 and a result of 10.
		return lv.getCount() - 2;
	}

	static String idAt(Activity a, int list, int row) {
		ListView lv = (ListView) a.findViewById(list);
		// Adding one skips the header row, so data row 0 is list position 1.
		return ((Order) lv.getItemAtPosition(row + 1)).getId();
	}

	/** Taps a row of the pull list; 0 is its header, getCount() - 1 its footer. */
	static void tap(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		View row = lv.getAdapter().getView(position, null, lv);
		// The header and footer react to a click on their own view. Data rows go through
		// performItemClick, so the list's item-click handling runs.
		if (position == 0 || position == lv.getCount() - 1) {
			row.performClick();
		} else {
			lv.performItemClick(row, position, 0);
		}
	}

	@Test
	public void myFavouritesArePagedAndOpenTheDetail() throws Exception {
		User user = TestSupport.login(TestSupport.newDriver(true));
		favour(user, 1, 12);
		MyCollectionActivity a = Robolectric.buildActivity(MyCollectionActivity.class,
				new Intent()).setup().get();
		// Twelve favourites exist but the first load shows 10, which is one page.
		TestSupport.waitFor(() -> rows(a, R.id.lv_mycollection) == 10);
		assertEquals("12", idAt(a, R.id.lv_mycollection, 0));
		// The loading dialog must already be closed once the first page has arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// load more appends page 2, then an empty page 3 stops with a toast
		tap(a, R.id.lv_mycollection, 11);
		// With 12 entries in the list (10 rows plus header and footer), the footer was at position
		// 11. Page 2 adds the two oldest, so the last row, index 11, is id "1".
		TestSupport.waitFor(() -> rows(a, R.id.lv_mycollection) == 12);
		assertEquals("1", idAt(a, R.id.lv_mycollection, 11));
		// With 12 data rows the count is 14, so the footer is now at position 13. Tapping it asks
		// for page 3, which is empty.
		tap(a, R.id.lv_mycollection, 13);
		TestSupport.waitFor(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
		// The empty page appends nothing, so the row count stays at 12.
		assertEquals(12, rows(a, R.id.lv_mycollection));

		// Position 2 is data row 1, the second newest favourite, id "11". Its id must travel as
		// the "orderid" extra.
		tap(a, R.id.lv_mycollection, 2);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("11", detail.getStringExtra("orderid"));
	}

	@Test
	public void emptyFavouritesThenTheTwoListForm() throws Exception {
		User user = TestSupport.login(TestSupport.newDriver(true));
		MyCollectionActivity mine = Robolectric.buildActivity(MyCollectionActivity.class,
				new Intent()).setup().get();
		View empty = mine.findViewById(R.id.empty_view);
		// With nothing favoured, the first load shows the empty view and must still close its
		// dialog.
		TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// CollectionActivity reads no extras; with nothing favoured it says so and drops its dialog
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class, new Intent())
				.setup().get();
		TestSupport.waitFor(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Favourites 4 and 5 are added after the list has already loaded empty. Tapping the header
		// (position 0) refreshes it, and newest first puts "5" on top.
		favour(user, 4, 5);
		tap(a, R.id.lv_collection, 0);
		TestSupport.waitFor(() -> rows(a, R.id.lv_collection) == 2);
		assertEquals("5", idAt(a, R.id.lv_collection, 0));
		// With 2 rows, position 2 is data row 1, the older favourite "4".
		tap(a, R.id.lv_collection, 2);
		assertEquals("4", shadowOf(a).getNextStartedActivity().getStringExtra("orderid"));

		// This label switches to the second list: lv_collection becomes GONE and lv_collection_my
		// becomes VISIBLE.
		a.findViewById(R.id.tv_collection_my).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.lv_collection).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lv_collection_my).getVisibility());
	}

	/** A user that the server no longer knows: MyCollect answers "fail", and the user is told. */
	static void unknownUser() {
		User gone = new User();
		// The user is put into MyApp directly, without a login, so list requests carry this id.
		gone.setUserId("999999999");
		((MyApp) RuntimeEnvironment.getApplication()).setUser(gone);
	}

	@Test
	public void aFailedListIsReported() throws Exception {
		unknownUser();
		// No login happens here, so the activity runs with the user set by unknownUser.
		Robolectric.buildActivity(MyCollectionActivity.class, new Intent()).setup();
		TestSupport.waitFor(() -> "链接失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A refresh that finds the last favourite gone leaves no stale row to tap. */
	@Test
	public void aRefreshThatFindsNoneEmptiesTheList() throws Exception {
		User user = TestSupport.login(TestSupport.newDriver(true));
		favour(user, 3, 3);
		MyCollectionActivity a = Robolectric.buildActivity(MyCollectionActivity.class,
				new Intent()).setup().get();
		TestSupport.waitFor(() -> rows(a, R.id.lv_mycollection) == 1);
		// IsCollect=0 removes the only favourite on the server while the activity still shows its
		// row.
		TestSupport.get("AppCollect/AddCollect.aspx?Type=1&CollectID=3&UserID=" + user.getUserId()
				+ "&IsCollect=0");
		// The header refresh gets an empty answer. It must clear the old row and show the empty
		// view rather than keep the stale row.
		tap(a, R.id.lv_mycollection, 0);
		View empty = a.findViewById(R.id.empty_view);
		TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, rows(a, R.id.lv_mycollection));
	}
}
