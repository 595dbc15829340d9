/*
 * Tests the order detail screen. open builds it with or without the "sign"/"orderid" extras and
 * waits until the state text is filled. Server answers (SourceList, CollectList, CurrentSource)
 * are compared with what the screen shows. local reads the favourites kept in collect_table, and
 * collected reads those on the server. Any source grabbed during a test is cancelled with type=2
 * at its end. One test disables networking through GoodsTabTest.offline and restores the proxy
 * selector in a finally block.
 */
package com.sellarel.order;

import static com.sellarel.order.OrderTabTest.grabFree;
import static com.sellarel.order.OrderTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sellarel.TestSupport;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.OrderDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.goods.GoodsTabTest;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9, the order detail, and the rules of its states, favourite flag and sources. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void showsFavouritesCallsAndGrabs() throws Exception {
		User user = TestSupport.login(TestSupport.newDriver(true));
		Set<Thread> earlier = TestSupport.threads();
		// The first nearby source is fetched straight from the server, so each displayed field can
		// be checked against its JSON.
		JSONObject first = TestSupport.get("AppSource/SourceList.aspx?Distance=300&page=1&lat=39.9&lng=116.4")
				.getJSONArray("info").getJSONObject(0);
		String id = first.getString("Id");
		OrderDetailActivity detail = open(id, "liebiao");
		assertEquals("未进行", text(detail, R.id.tv_order_state));
		assertTrue(detail.findViewById(R.id.iv_jiedan).isEnabled());
		assertEquals(first.getString("StartCity"), text(detail, R.id.tv_area_qidian));
		assertEquals(first.getString("Title"), text(detail, R.id.tv_type));
		assertEquals(first.getString("UserName"), text(detail, R.id.tv_name_goods));
		// A source that has not been signed for has no sign time, so the field is empty.
		assertEquals("", text(detail, R.id.tv_time_qianshou));
		assertEquals(View.GONE, detail.findViewById(R.id.cancleorder).getVisibility());

		detail.findViewById(R.id.iv_title_right).performClick();
		// Favouriting must update both the server and collect_table before the toast is checked.
		TestSupport.waitFor(() -> collected(user).contains(id) && local().contains(id));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// A second opening reads the flag from collect_table, so the star now takes it away.
		OrderDetailActivity again = open(id, "liebiao");
		again.findViewById(R.id.iv_title_right).performClick();
		TestSupport.waitFor(() -> !collected(user).contains(id) && !local().contains(id));
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		// the threads of both taps end once their toasts are shown
		TestSupport.workersEnd(earlier, OrderDetailActivity.class.getName() + ".Collect");

		// The call comes from the first detail screen and dials the source's Tel as a tel: URI.
		detail.findViewById(R.id.iv_phone).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + first.getString("Tel"), call.getDataString());

		detail.findViewById(R.id.iv_jiedan).performClick();
		TestSupport.waitFor(() -> "抢单成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful grab, CurrentSource returns this source as the driver's current
		// order.
		assertEquals(id, TestSupport.get("AppSource/CurrentSource.aspx?UserId=" + user.getUserId()).getString("Id"));
		// Cancelling with type=2 releases the grab made above.
		TestSupport.get("AppSource/CancelSource.aspx?type=2&SourceID=" + id + "&UserID=" + user.getUserId());
	}

	@Test
	public void pushedIdOpensTakenSourceForOthersAndAsksLogin() throws Exception {
		// With no extras and no pushed id stored, the detail finishes as soon as it is set up.
		assertTrue(Robolectric.buildActivity(OrderDetailActivity.class).setup().get().isFinishing());

		String tel = TestSupport.newDriver(true);
		// Logging in through the API only, not through the app, leaves the app logged out while
		// still giving a user id to grab with.
		String userId = TestSupport.get("AppUser/UserLogin.aspx?Type=1&Tel=" + tel + "&Password=" + TestSupport.PASSWORD)
				.getString("Id");
		String id = grabFree(userId);
		// commit writes synchronously, so the pushed id is stored before the detail reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("tuisong", Context.MODE_PRIVATE).edit()
				.putString("orderid", id).commit();
		// Passing null puts no extras on the intent, so the detail falls back to the pushed
		// "orderid" in "tuisong".
		OrderDetailActivity detail = open(null, null);
		assertEquals("待取货", text(detail, R.id.tv_order_state));
		// For a source another driver has taken, both grab and call are disabled and cancelling is
		// hidden.
		assertFalse(detail.findViewById(R.id.iv_jiedan).isEnabled());
		assertFalse(detail.findViewById(R.id.iv_phone).isEnabled());
		assertEquals(View.GONE, detail.findViewById(R.id.cancleorder).getVisibility());

		// The star needs a login, so a logged-out tap only raises the login question.
		detail.findViewById(R.id.iv_title_right).performClick();
		assertEquals("是否登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// When the detail was opened from a push, back starts HomeFragment and finishes the
		// detail.
		detail.findViewById(R.id.iv_back).performClick();
		assertEquals(HomeFragment.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(detail.isFinishing());
		TestSupport.get("AppSource/CancelSource.aspx?type=2&SourceID=" + id + "&UserID=" + userId);
	}

	@Test
	public void failedDetailRequestClosesTheDialogAndWiresBack() throws Exception {
		// offline returns the proxy selector that was in force. The finally block puts it back
		// even if the wait fails, so later tests reach the server.
		ProxySelector original = GoodsTabTest.offline();
		OrderDetailActivity detail;
		try {
			detail = Robolectric.buildActivity(OrderDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					OrderDetailActivity.class).putExtra("sign", "liebiao").putExtra("orderid", "1")).setup().get();
			// A failed request must show the failure toast and also close the loading dialog.
			TestSupport.waitFor(() -> "链接失败".equals(ShadowToast.getTextOfLatestToast())
					&& !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			ProxySelector.setDefault(original);
		}
		// Back must still work when the request failed.
		detail.findViewById(R.id.iv_back).performClick();
		assertTrue(detail.isFinishing());
	}

	/** Opens the detail with the extras its callers give (none when started from the push). */
	static OrderDetailActivity open(String id, String sign) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
		// With a null id neither extra is set, just as when the detail is opened from the push.
		if (id != null) {
			intent.putExtra("sign", sign).putExtra("orderid", id);
		}
		final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		// The state text is filled only after the detail's data arrives, so a non-empty value
		// means it has loaded.
		TestSupport.waitFor(() -> text(detail, R.id.tv_order_state).length() > 0);
		return detail;
	}

	static String text(Activity a, int id) {
		// The lookup goes through the decor view so OrderTabTest.text can be reused, since it
		// takes a root View.
		return OrderTabTest.text(a.getWindow().getDecorView(), id);
	}

	/** The user's favourites on the server. */
	static List<String> collected(User user) throws Exception {
		JSONArray info = TestSupport.get("AppCollect/CollectList.aspx?Type=1&UserID=" + user.getUserId()).getJSONArray("info");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < info.length(); i++) {
			// The favourited source's id is read from the CollectID field of each entry.
			ids.add(info.getJSONObject(i).getString("CollectID"));
		}
		return ids;
	}

	/** collect_table (checkAllCollect gives null when it cannot be read). */
	static List<String> local() {
		DBManager mgr = new DBManager(RuntimeEnvironment.getApplication());
		mgr.openDatabase();
		List<String> ids = mgr.checkAllCollect();
		mgr.closeDB();
		// A null result becomes an empty list, so the contains checks inside waitFor never throw.
		return ids == null ? new ArrayList<String>() : ids;
	}
}
