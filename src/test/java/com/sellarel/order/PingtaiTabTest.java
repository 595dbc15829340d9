/*
 * Drives the platform tab of the home screen under Robolectric. The first case opens the tab and
 * waits for the list that loads in the background. It then taps a row's call button, runs a search
 * by start place and opens a row's detail page, checking the intent each step starts. The second
 * case covers the call button with nobody logged in and with a number the screen refuses. ids
 * turns the adapter into one comma list of order ids, so a whole list is compared as a single
 * string.
 */
package com.sellarel.order;

import static com.sellarel.order.OrderTabTest.openTab;
import static com.sellarel.order.OrderTabTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellarel.TestSupport;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.PingtaiDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.entity.Order;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8, the Platform tab, and the rules of its call button. */
@RunWith(RobolectricTestRunner.class)
public class PingtaiTabTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void listFilterCallAndEntry() throws Exception {
		TestSupport.login(TestSupport.newDriver(false));
		HomeFragment home = OrderTabTest.home();
		Fragment tab = openTab(home, R.id.radio_pingtai, "pingtai");
		final ListView lv = (ListView) tab.getView().findViewById(R.id.lv_pingtai);
		// The rows arrive later than the tab opens, so the test polls until the ids read exactly
		// 104,103,102,101 in that order.
		TestSupport.waitFor(() -> "104,103,102,101".equals(ids(rows(lv))));

		// Adapter row 2 is order 102, and its right icon must start the dialer with the number the
		// test expects for that order.
		rows(lv).getView(2, null, lv).findViewById(R.id.iv_order_right).performClick();
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13911110102", dial.getDataString());

		((EditText) tab.getView().findViewById(R.id.tv_qidian)).setText("北京");
		tab.getView().findViewById(R.id.tv_search).performClick();
		// A search with 北京 as the start place must narrow the list to orders 103 and 101.
		TestSupport.waitFor(() -> "103,101".equals(ids(rows(lv))));

		// List position 2 lands on order 101, the second data row, because list positions count
		// one row ahead of the adapter's data.
		lv.performItemClick(null, 2, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(PingtaiDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("101", open.getStringExtra("orderid"));
		PingtaiDetailActivity detail = Robolectric.buildActivity(PingtaiDetailActivity.class, open).setup().get();
		assertEquals("平台信息", ((TextView) detail.findViewById(R.id.tv_title_middle)).getText().toString());
	}

	@Test
	public void callAsksLoginWhenLoggedOutAndRefusesBadNumber() throws Exception {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		Fragment tab = openTab(home, R.id.radio_pingtai, "pingtai");
		final ListView lv = (ListView) tab.getView().findViewById(R.id.lv_pingtai);
		// With no login the rows still load, so only their count of 4 is awaited.
		TestSupport.waitFor(() -> rows(lv).getCount() == 4);

		// Logged out, the call button shows a dialog that asks for a login.
		rows(lv).getView(2, null, lv).findViewById(R.id.iv_order_right).performClick();
		assertEquals("是否登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Row 3 carries a number the screen refuses with a toast; the next check proves neither
		// tap started any activity.
		rows(lv).getView(3, null, lv).findViewById(R.id.iv_order_right).performClick();
		assertEquals("手机号码有误！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Joins the id of every row with commas, so two rows 104 and 103 give 104,103; an adapter with
	 * no rows gives an empty result.
	 */
	static String ids(BaseAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(i > 0 ? "," : "").append(((Order) adapter.getItem(i)).getId());
		}
		return sb.toString();
	}
}
