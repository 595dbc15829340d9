/*
 * Tests the Orders tab of HomeFragment. openTab checks a radio button and waits for the tagged
 * fragment and its view, and rows unwraps the list adapter inside the header and footer. grabFree
 * gives the driver a current order directly on the server, and grabbing then cancelling creates
 * past orders. The current-order test goes through the login question, a pause/restart around the
 * login, the detail screen and its cancel. It then feeds the detail's result back to home and
 * expects the current list to empty. The past-order test pages with the footer and resets with the
 * header.
 */
package com.sellarel.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ab.view.pullview.AbPullListView;
import com.sellarel.TestSupport;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.LoginActivity;
import com.sellarel.activity.OrderDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.entity.User;
import com.sellarel.myapp.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7, the Orders tab, and the rules under it: paging of past orders, the empty current order. */
@RunWith(RobolectricTestRunner.class)
public class OrderTabTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void currentOrderOpensDetailAndCancelEmptiesIt() throws Exception {
		String tel = TestSupport.newDriver(true);
		// The login happens on the server only, so the app stays logged out when the tab first
		// opens.
		String id = grabFree(TestSupport.get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + TestSupport.PASSWORD).getString("Id"));
		// logged out, the tab asks for a login; back from it, the tab shows the driver's orders
		ActivityController<HomeFragment> started = Robolectric.buildActivity(HomeFragment.class).setup();
		HomeFragment home = started.get();
		Fragment tab = openTab(home, R.id.radio_order, "order");
		// Opening the tab while logged out raises the login question as the latest alert dialog.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否登录？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the button click run before the started
		// activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The activity is paused and stopped before the login and restarted after it, as when
		// returning from LoginActivity. The tab then loads this driver's orders.
		started.pause().stop();
		User user = TestSupport.login(tel);
		started.restart().resume();
		final AbPullListView lv = (AbPullListView) tab.getView().findViewById(R.id.lv_order_dangqian);
		// The grabbed source is the single current order.
		TestSupport.waitFor(() -> rows(lv).getCount() == 1);
		View row = rows(lv).getView(0, null, lv);
		assertEquals("已接单", text(row, R.id.tv_order_state));
		assertTrue(row.findViewById(R.id.iv_order_right).isEnabled());

		// Position 1 is the first data row because the header is at 0. A null view is enough for
		// the item click.
		lv.performItemClick(null, 1, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("orderid"));
		final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> "待取货".equals(text(detail.getWindow().getDecorView(), R.id.tv_order_state)));
		assertTrue(detail.findViewById(R.id.iv_phone).isEnabled());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.cancleorder).getVisibility());
		// Cancelling finishes the detail, and CurrentSource on the server then has an empty Id.
		detail.findViewById(R.id.cancleorder).performClick();
		TestSupport.waitFor(detail::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", TestSupport.get("AppSource/CurrentSource.aspx?UserId=" + user.getUserId()).getString("Id"));

		// Handing the detail's result back to home must clear the cancelled order from the current
		// list.
		shadowOf(home).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(0, rows(lv).getCount());
	}

	@Test
	public void pastOrdersPageOnAndNoCurrentOrderShowsEmpty() throws Exception {
		User user = TestSupport.login(TestSupport.newDriver(true));
		// Eleven grab-and-cancel rounds leave eleven cancelled past orders, one more than the ten
		// the first page shows.
		for (int i = 0; i < 11; i++) {
			String id = grabFree(user.getUserId());
			TestSupport.get("AppSource/CancelSource.aspx?type=2&SourceID=" + id + "&UserID=" + user.getUserId());
		}
		HomeFragment home = home();
		Fragment tab = openTab(home, R.id.radio_order, "order");
		View root = tab.getView();
		final AbPullListView lv = (AbPullListView) root.findViewById(R.id.lv_order_lishi);
		// The first page shows 10 of the 11 past orders.
		TestSupport.waitFor(() -> rows(lv).getCount() == 10);
		root.findViewById(R.id.tv_order_lishi).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.fl_order_lishi).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.fl_order_dangqian).getVisibility());
		View row = rows(lv).getView(0, null, lv);
		// Cancelled orders show their state, and their right-hand arrow is disabled.
		assertEquals("已取消", text(row, R.id.tv_order_state));
		assertFalse(row.findViewById(R.id.iv_order_right).isEnabled());

		// The first footer tap loads page 2, which holds only the eleventh order. The second tap
		// finds page 3 empty, shows the toast and leaves 11 rows.
		footer(lv).performClick();
		TestSupport.waitFor(() -> rows(lv).getCount() == 11);
		footer(lv).performClick();
		TestSupport.waitFor(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, rows(lv).getCount());
		// A header refresh reloads only the first page, 10 rows. The next footer tap brings back
		// 11, so paging restarts after a refresh.
		header(lv).performClick();
		TestSupport.waitFor(() -> rows(lv).getCount() == 10);
		footer(lv).performClick();
		TestSupport.waitFor(() -> rows(lv).getCount() == 11);

		AbPullListView current = (AbPullListView) root.findViewById(R.id.lv_order_dangqian);
		// Every grab was cancelled, so the current list is empty and its empty view is shown.
		assertEquals(0, rows(current).getCount());
		assertEquals(View.VISIBLE, root.findViewById(R.id.empty_view_dq).getVisibility());
	}

	static View header(ListView lv) {
		// Position 0 of the wrapping adapter is the pull header.
		return lv.getAdapter().getView(0, null, lv);
	}

	static View footer(ListView lv) {
		// The last position of the wrapping adapter is the pull footer, whatever the number of
		// rows.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	static HomeFragment home() throws Exception {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// This returns only once MyApp reports a current user, so the tabs load as logged in.
		TestSupport.waitFor(() -> app.getCurrentUser() != null);
		return home;
	}

	static Fragment openTab(HomeFragment home, int radio, String tag) throws Exception {
		((RadioButton) home.findViewById(radio)).setChecked(true);
		// The fragment is attached after the check change, so the wait needs both the tagged
		// fragment and its created view.
		TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The caller's own adapter inside the list's header and footer rows. */
	static BaseAdapter rows(ListView lv) {
		// The cast requires the list's adapter to be the HeaderViewListAdapter wrapper. getCount
		// on the unwrapped adapter leaves out the header and footer.
		return (BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Grabs a free near source straight on the server; returns its id. */
	static String grabFree(String userId) throws Exception {
		// Sources are tried in list order. Any source another driver already holds gets a
		// different answer and is skipped, and the first one this user grabs is returned.
		JSONArray list = TestSupport.get("AppSource/SourceList.aspx?Distance=300&page=1&lat=39.9&lng=116.4").getJSONArray("info");
		for (int i = 0; i < list.length(); i++) {
			String id = list.getJSONObject(i).getString("Id");
			JSONObject r = TestSupport.get("AppSource/OrdersSource.aspx?SourceID=" + id + "&UserID=" + userId);
			if ("抢单成功".equals(r.getString("info"))) {
				return id;
			}
		}
		// If no source in the list could be grabbed, the calling test fails here.
		throw new AssertionError("no free source");
	}
}
