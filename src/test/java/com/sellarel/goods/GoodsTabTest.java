/*
 * Drives the goods tab of the launcher activity under Robolectric against a live server, comparing
 * what its lists and map show with what the server's own endpoints return through TestSupport.get.
 * Each test starts with TestSupport.fresh, then builds HomeFragment through start, which delivers
 * a fixed location and, when asked, waits for the automatic login. The goods and map helpers reach
 * the tab and the map screen from there. start sets the controller and home fields that later
 * helpers read, so it must run before them. Lists are read through their wrapped adapter, whose
 * rows sit between a refresh header and a load-more footer.
 */
package com.sellarel.goods;

import static com.sellarel.TestSupport.get;
import static com.sellarel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.sellarel.TestSupport;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.LocationSourceActivity;
import com.sellarel.activity.LoginActivity;
import com.sellarel.activity.OrderDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.activity.SearchResultActivity;
import com.sellarel.activity.UserInfoActivity;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.fragmenttabhost.Goods_Fragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4, 5 and 6: the goods tab's list, its search form with SearchResultActivity, and the sources map. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTabTest {
	/**
	 * Query part of the list and map requests for the location that start and map deliver, so
	 * serverIds asks the server for the same place the app shows.
	 */
	private static final String NEAR = "lat=39.9&lng=116.4";
	/**
	 * Set by start and kept so a test can pause, stop and restart the same activity later.
	 */
	private ActivityController<HomeFragment> controller;
	private HomeFragment home;

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void listShowsNearbySourcesRefreshesAndLoadsMore() throws Exception {
		ListView lv = list(goods(false));
		HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
		// The wrapped adapter holds only the orders, so this waits for real rows; the ListView's
		// own count includes the header and footer, which exist before any data.
		waitFor(() -> a.getWrappedAdapter().getCount() > 0);
		// Distance=300 and page=1 match the tab's first request, so the id order must match
		// exactly, not just the set.
		List<String> page1 = serverIds("AppSource/SourceList.aspx?Distance=300&page=1&" + NEAR);
		assertEquals(page1, ids(lv));
		assertFalse(page1.contains("13") || page1.contains("14") || page1.contains("15"));
		JSONObject first = get("AppSource/SourceInfo.aspx?Id=" + page1.get(0));
		// Position 1 is the first order, because position 0 of the HeaderViewListAdapter is the
		// refresh header.
		View row = a.getView(1, null, lv);
		assertEquals(first.getString("StartCity"), text(row, R.id.tv_order_qidian));
		// The goods line joins weight and title with a single space.
		assertEquals(first.getString("Weight") + " " + first.getString("Title"), text(row, R.id.tv_order_goods));
		// page 2 appends, an empty page 3 stops with a toast, the header reloads page 1
		List<String> both = new ArrayList<String>(page1);
		both.addAll(serverIds("AppSource/SourceList.aspx?Distance=300&page=2&" + NEAR));
		// Tapping the footer loads page 2 and appends it after page 1.
		pull(lv, false);
		assertEquals(both, ids(lv));
		// Page 3 is empty, so the list keeps both pages and only the toast changes.
		pull(lv, false);
		assertEquals("没有了", ShadowToast.getTextOfLatestToast());
		assertEquals(both, ids(lv));
		// Tapping the header reloads, and page 1 replaces both pages rather than being added to
		// them.
		pull(lv, true);
		assertEquals(page1, ids(lv));
	}

	@Test
	public void rowOpensDetailAndItsButtonGrabsTheSource() throws Exception {
		// A driver made with true can open the detail from a row; drivers made with false are sent
		// to UserInfoActivity in the other tests.
		String tel = TestSupport.newDriver(true);
		TestSupport.login(tel);
		ListView lv = list(goods(true));
		waitFor(() -> ids(lv).size() > 0);
		String id = ids(lv).get(0);
		// Position 1 again skips the header, so the click lands on the first order, whose id was
		// saved just before.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		// started drains every queued start, so this is the last screen opened.
		Intent detail = started();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getStringExtra("orderid"));
		assertEquals("liebiao", detail.getStringExtra("sign"));
		// The grab button on the first row targets the same source whose detail just opened.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_order_right).performClick();
		waitFor(() -> "抢单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ids(lv).contains(id));
		String userId = ((MyApp) RuntimeEnvironment.getApplication()).getCurrentUser().getUserId();
		// The driver's current source on the server must be the grabbed one, so the grab reached
		// the server and did not only change the list.
		assertEquals(id, get("AppSource/CurrentSource.aspx?UserId=" + userId).getString("Id"));
		// logged off from the side menu while the tab stays shown, the grab asks for a login
		home.findViewById(R.id.ll_title_back).performClick();
		// pop is private in HomeFragment, so reflection reaches the side menu's PopupWindow that
		// ll_title_back opened.
		Field pop = HomeFragment.class.getDeclaredField("pop");
		pop.setAccessible(true);
		((PopupWindow) pop.get(home)).getContentView().findViewById(R.id.ll_logoff).performClick();
		// The tab still shows its list, but the grab must now see the logged-off state and ask for
		// a login instead of grabbing.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_order_right).performClick();
		assertEquals("是否登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void loggedOutIsAskedToLoginAndCanGrabAfterLoggingIn() throws Exception {
		ListView lv = list(goods(false));
		waitFor(() -> ids(lv).size() > 0);
		// Logged out, a row tap goes straight to LoginActivity with no dialog, unlike the grab
		// button.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_order_right).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否登录？", shadowOf(dialog).getMessage().toString());
		// The dialog's positive button leads to the same LoginActivity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		// the login screen covers the tab, then the user comes back to it and grabs
		controller.pause().stop();
		TestSupport.login(TestSupport.newDriver(true));
		controller.restart().resume();
		waitFor(() -> ids(lv).size() > 0);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_order_right).performClick();
		waitFor(() -> "抢单成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reviewStateGatesTheRowAndItsButton() throws Exception {
		// The false driver is the one UserStateSet then moves through each review state.
		String tel = TestSupport.newDriver(false);
		// A login made straight at the server gives the user id that UserStateSet and
		// CurrentSource take.
		String userId = get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + TestSupport.PASSWORD).getString("Id");
		// state, screen the row opens, toast of the row, toast of the grab button
		String[][] cases = {
				{ "0", UserInfoActivity.class.getName(), "完善个人信息后才能继续操作", null },
				{ "2", null, "您的信息正在审核中，审核通过后才能继续操作！", "您的信息正在审核中，审核通过后才能继续操作！" },
				{ "3", UserInfoActivity.class.getName(), "您的信息未通过审核  请重新填写，谢谢！", "您的信息未通过审核  请重新填写，谢谢！" },
				{ "4", null, "您的帐号已被禁用，可致电客服！", "您的帐号已被禁用，可致电客服！" } };
		// Each pass logs in again after the state change and builds a new home screen through
		// goods, so the app reads the new state.
		for (String[] c : cases) {
			get("AppUser/UserStateSet.aspx?UserID=" + userId + "&State=" + c[0]);
			TestSupport.login(tel);
			ListView lv = list(goods(true));
			waitFor(() -> ids(lv).size() > 0);
			// Drains starts left over from building the screen, so the next started() sees only
			// the row's.
			started();
			// Cleared so a toast from an earlier pass cannot pass for this one.
			ShadowToast.reset();
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
			Intent next = started();
			// The state string is the assertion message, so a failure names its case; a null in
			// the table means no screen started.
			assertEquals(c[0], c[1], next == null ? null : next.getComponent().getClassName());
			assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_order_right).performClick();
			// For state 0 the button shows no toast at all.
			assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
			// In no state does the grab button open a screen.
			assertNull(c[0], started());
		}
		// After all four states nothing was grabbed, so CurrentSource answers with result fail.
		assertEquals("fail", get("AppSource/CurrentSource.aspx?UserId=" + userId).getString("result"));
	}

	@Test
	public void failedListLoadSaysSoAndShowsTheEmptyView() throws Exception {
		// Kept so the finally block can put the JVM-wide default back for the tests that run after
		// this one.
		ProxySelector original = ProxySelector.getDefault();
		// the network is gone: every connection WebUtitle opens fails
		ProxySelector.setDefault(new ProxySelector() {
			// Every URI is routed through an HTTP proxy on port 1, so each connection attempt
			// fails.
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			Goods_Fragment f = goods(false);
			waitFor(() -> "链接失败".equals(ShadowToast.getTextOfLatestToast()));
			// No orders arrived, so the wrapped adapter is empty and the list's empty view must be
			// visible.
			assertEquals(0, ids(list(f)).size());
			assertEquals(View.VISIBLE, f.getView().findViewById(R.id.empty_view).getVisibility());
		} finally {
			ProxySelector.setDefault(original);
		}
	}

	@Test
	public void searchFormKeepsHistoryAndSearchResultListsMatches() throws Exception {
		String tel = TestSupport.newDriver(true);
		TestSupport.login(tel);
		// Logged in, start has already waited for the automatic login before the title button is
		// used.
		start(true);
		// The title's right button must show the goods tab with ll_goods_tab1 visible and no
		// history row yet.
		home.findViewById(R.id.iv_title_right).performClick();
		View f = fragmentView();
		assertEquals(View.VISIBLE, f.findViewById(R.id.ll_goods_tab1).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.ll_goods_tab1_searchh_add1).getVisibility());
		// a route that a free source takes, typed the wrong way round and swapped
		JSONObject free = get("AppSource/SourceList.aspx?page=1").getJSONArray("info").getJSONObject(0);
		String from = free.getString("StartProvince"), to = free.getString("EndProvince");
		((EditText) f.findViewById(R.id.et_chufa)).setText(to);
		((EditText) f.findViewById(R.id.et_daoda)).setText(from);
		// iv_huhuan swaps the two fields, so the reversed input ends up as from and to again.
		f.findViewById(R.id.iv_huhuan).performClick();
		assertEquals(from, text(f, R.id.et_chufa));
		// Only provinces were typed, so both city extras carry 全部.
		f.findViewById(R.id.bt_search).performClick();
		Intent search = started();
		assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(from, search.getStringExtra("StartProvince"));
		assertEquals("全部", search.getStringExtra("StartCity"));
		assertEquals(to, search.getStringExtra("EndProvince"));
		assertEquals("全部", search.getStringExtra("EndCity"));
		// The search also fills the first history row with the route it ran.
		View history = f.findViewById(R.id.ll_goods_tab1_searchh_add1);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(from, text(history, R.id.tv_chufa));
		assertEquals(to, text(history, R.id.tv_daoda));

		// The result screen is built from the very intent the form started, so it searches with
		// the same extras.
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get();
		ListView lv = (ListView) result.findViewById(R.id.lv_goods_search);
		waitFor(() -> ids(lv).size() > 0);
		// The provinces are URL-encoded because they are Chinese text; the app's first page must
		// equal this reply.
		List<String> expected = serverIds("AppSource/SourceSearch.aspx?page=1&StartProvince="
				+ URLEncoder.encode(from, "UTF-8") + "&EndProvince=" + URLEncoder.encode(to, "UTF-8"));
		assertTrue(expected.contains(free.getString("Id")));
		assertEquals(expected, ids(lv));
		// All matches fit on one page, so the footer finds nothing more and the list stays as it
		// was.
		pull(lv, false);
		assertEquals("没有了", ShadowToast.getTextOfLatestToast());
		assertEquals(expected, ids(lv));
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		// The result activity starts the detail itself, so its own shadow holds the intent.
		Intent detail = shadowOf(result).getNextStartedActivity();
		assertEquals(expected.get(0), detail.getStringExtra("orderid"));
	}

	@Test
	public void searchResultRefreshEmptiesWhenTheMatchesAreTaken() throws Exception {
		// Unlike search, this asks for the source's exact cities rather than every city of the
		// provinces.
		JSONObject free = get("AppSource/SourceList.aspx?page=1").getJSONArray("info").getJSONObject(0);
		Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
				.putExtra("StartProvince", free.getString("StartProvince")).putExtra("StartCity", free.getString("StartCity"))
				.putExtra("StartCounty", "").putExtra("EndProvince", free.getString("EndProvince"))
				.putExtra("EndCity", free.getString("EndCity")).putExtra("EndCounty", "");
		ListView lv = (ListView) Robolectric.buildActivity(SearchResultActivity.class, search).setup().get()
				.findViewById(R.id.lv_goods_search);
		waitFor(() -> ids(lv).size() > 0);
		// other drivers take every match, then the list is pulled down
		List<String> takers = new ArrayList<String>();
		// Each match gets its own new driver, and OrdersSource gives that source to that driver's
		// id.
		for (String id : ids(lv)) {
			String tel = TestSupport.newDriver(true);
			takers.add(get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + TestSupport.PASSWORD).getString("Id"));
			get("AppSource/OrdersSource.aspx?SourceID=" + id + "&UserID=" + takers.get(takers.size() - 1));
		}
		// Saved so the cleanup can release each taken source with the driver who took it, paired
		// by index.
		List<String> taken = ids(lv);
		try {
			pull(lv, true);
			assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
			// Child count minus the header and footer rows gives the number of order rows, which
			// must be zero.
			assertEquals(0, lv.getChildCount() - 2);
		} finally {
			// Released in finally, even after a failed assertion, because the taken sources stay
			// taken on the server for the tests that follow.
			for (int i = 0; i < takers.size(); i++) {
				get("AppSource/CancelSource.aspx?type=2&SourceID=" + taken.get(i) + "&UserID=" + takers.get(i));
			}
		}
	}

	@Test
	public void failedSearchSaysSoAndClosesTheDialog() throws Exception {
		// offline returns the selector that the finally block puts back.
		ProxySelector original = offline();
		try {
			Robolectric.buildActivity(SearchResultActivity.class, search("北京", "河北")).setup();
			// The dialog must be closed after the failure toast, not left showing.
			waitFor(() -> ShadowToast.showedToast("链接失败") && !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			ProxySelector.setDefault(original);
		}
	}

	@Test
	public void grabAnsweredAfterARefreshTakesNoOtherRow() throws Exception {
		User me = TestSupport.login(TestSupport.newDriver(true));
		// The same check runs on the goods list and on a search result list, with the same
		// logged-in driver.
		grabWhileRefreshing(list(goods(true)), me);
		grabWhileRefreshing((ListView) Robolectric.buildActivity(SearchResultActivity.class, search("北京", "河北"))
				.setup().get().findViewById(R.id.lv_goods_search), me);
	}

	/**
	 * Another driver takes the first row, the list is pulled down and this driver grabs the second
	 * row as shown before the new rows arrive: of the new rows only the grabbed one may go.
	 */
	private static void grabWhileRefreshing(ListView lv, User me) throws Exception {
		// Needs two rows: the first for the other driver, the second for this one.
		waitFor(() -> ids(lv).size() > 1);
		ShadowToast.reset();
		List<String> shown = ids(lv);
		String other = get("AppUser/UserLogin.aspx?Tel=" + TestSupport.newDriver(true) + "&Password="
				+ TestSupport.PASSWORD).getString("Id");
		try {
			get("AppSource/OrdersSource.aspx?SourceID=" + shown.get(0) + "&UserID=" + other);
			// Position 2 is the second order; its button is taken before the refresh, so it
			// belongs to the row as first shown.
			View grab = lv.getAdapter().getView(2, null, lv).findViewById(R.id.iv_order_right);
			// Position 0 is the refresh header; clicking it starts a reload without waiting for
			// it.
			lv.getAdapter().getView(0, null, lv).performClick();
			// Lets the refresh go out before the grab is pressed, so the grab's reply can arrive
			// after the new rows.
			Thread.sleep(1000);
			grab.performClick();
			waitFor(() -> "抢单成功".equals(ShadowToast.getTextOfLatestToast()));
			// The reloaded list lacks the first row, so positions shift by one; every row after
			// the grabbed one must still be there.
			assertTrue(ids(lv).containsAll(shown.subList(2, shown.size())));
		} finally {
			get("AppSource/CancelSource.aspx?type=2&SourceID=" + shown.get(0) + "&UserID=" + other);
			get("AppSource/CancelSource.aspx?type=2&SourceID=" + shown.get(1) + "&UserID=" + me.getUserId());
		}
	}

	/** A search for every city of one province to every city of another. */
	private static Intent search(String from, String to) {
		// Counties are empty and both cities are 全部, so only the provinces narrow the search.
		return new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
				.putExtra("StartProvince", from).putExtra("StartCity", "全部").putExtra("StartCounty", "")
				.putExtra("EndProvince", to).putExtra("EndCity", "全部").putExtra("EndCounty", "");
	}

	/** Takes the network away (every connection WebUtitle opens fails); returns what to put back. */
	public static ProxySelector offline() {
		// The caller must set this back, usually in a finally block, or every later connection in
		// the JVM keeps failing.
		ProxySelector original = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return original;
	}

	@Test
	public void searchFormRefusesEmptyFieldsAndFillsAndClearsHistory() throws Exception {
		// The search form works logged out, so no driver is made.
		View f = goods(false).getView();
		// tv_goods_shaixuan opens the search form on the tab.
		f.findViewById(R.id.tv_goods_shaixuan).performClick();
		((EditText) f.findViewById(R.id.et_chufa)).setText("北京 北京");
		// Only the start field is filled, so the search is refused with a toast and no screen
		// starts.
		f.findViewById(R.id.bt_search).performClick();
		assertEquals("请输入出发地和到达地", ShadowToast.getTextOfLatestToast());
		assertNull(started());
		((EditText) f.findViewById(R.id.et_daoda)).setText("天津 天津");
		f.findViewById(R.id.bt_search).performClick();
		Intent search = started();
		// Each field holds province and city split by a space, and the city part goes into the
		// extras: 北京 北京 gives StartCity 北京.
		assertEquals("北京", search.getStringExtra("StartCity"));
		assertEquals("天津", search.getStringExtra("EndCity"));
		((EditText) f.findViewById(R.id.et_chufa)).setText("");
		((EditText) f.findViewById(R.id.et_daoda)).setText("");
		// Tapping the history row copies the saved route back into both emptied fields.
		f.findViewById(R.id.ll_goods_tab1_searchh_add1).performClick();
		assertEquals("北京 北京", text(f, R.id.et_chufa));
		assertEquals("天津 天津", text(f, R.id.et_daoda));
		// tv_clear drops the history, so its row is hidden again.
		f.findViewById(R.id.tv_clear).performClick();
		assertEquals(View.GONE, f.findViewById(R.id.ll_goods_tab1_searchh_add1).getVisibility());
	}

	@Test
	public void mapShowsNearbySourcesAndAWindowOpensTheDetail() throws Exception {
		// A driver made with true lets the window open the detail instead of the login or profile
		// screen.
		TestSupport.login(TestSupport.newDriver(true));
		LocationSourceActivity map = map(true);
		List<Marker> markers = markers(map);
		List<String> shown = new ArrayList<String>();
		for (Marker m : markers) {
			// A marker's snippet starts with the source id before its first &; the rest is not
			// checked here.
			shown.add(m.getSnippet().split("&")[0]);
		}
		// The map asks with Distance=200, narrower than the list's 300, and its marker order must
		// follow the reply.
		assertEquals(serverIds("AppSource/SourceMap.aspx?Distance=200&" + NEAR), shown);
		View window = window(map, markers.get(0));
		JSONObject source = get("AppSource/SourceInfo.aspx?Id=" + shown.get(0));
		assertEquals(source.getString("Title"), text(window, R.id.tv_order_content));
		// The city line puts the 发往: prefix before the end city.
		assertEquals("发往:" + source.getString("EndCity"), text(window, R.id.tv_order_city));
		window.performClick();
		// The map activity starts the detail itself, so its own shadow holds the intent.
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(shown.get(0), detail.getStringExtra("orderid"));
	}

	@Test
	public void mapWindowAsksLoggedOutToLoginAndHoldsUnreviewed() throws Exception {
		LocationSourceActivity map = map(false);
		// Logged out, the window leads to LoginActivity.
		window(map, markers(map).get(0)).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		String tel = TestSupport.newDriver(false);
		// The login happens while the map stays open; the next tap must read the new, unreviewed
		// state.
		TestSupport.login(tel);
		window(map, markers(map).get(0)).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// The unreviewed driver also gets the same toast the list row shows for state 0.
		assertEquals("完善个人信息后才能继续操作", ShadowToast.getTextOfLatestToast());
	}

	/** The launcher activity at a known place; logged in, it waits for its automatic login. */
	private void start(boolean loggedIn) throws Exception {
		// The fields are set inside the block, so they hold the activity that the block builds.
		TestSupport.startAgainWhenLost(() -> {
			controller = Robolectric.buildActivity(HomeFragment.class).setup();
			home = controller.get();
			// The fixed location matches NEAR, so the tab's requests ask for the same place as
			// serverIds.
			AMapLocation location = new AMapLocation("lbs");
			location.setLatitude(39.9);
			location.setLongitude(116.4);
			LocationManagerProxy.getInstance(home).deliverLocation(location);
			MyApp app = (MyApp) RuntimeEnvironment.getApplication();
			// Logged out, the condition holds at once; logged in, it waits until MyApp has a
			// current user.
			waitFor(() -> !loggedIn || app.getCurrentUser() != null);
			return home;
		});
	}

	private Goods_Fragment goods(boolean loggedIn) throws Exception {
		start(loggedIn);
		// ll_goods on the home screen switches to the goods tab.
		home.findViewById(R.id.ll_goods).performClick();
		// Called only to wait for the tab's fragment; the view it returns is not needed here.
		fragmentView();
		return (Goods_Fragment) home.getSupportFragmentManager().findFragmentByTag("goods");
	}

	private View fragmentView() throws Exception {
		// The fragment under the goods tag may not exist right after the click, so this waits for
		// it.
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("goods") != null);
		return home.getSupportFragmentManager().findFragmentByTag("goods").getView();
	}

	private LocationSourceActivity map(boolean loggedIn) throws Exception {
		// tv_goods_map starts LocationSourceActivity; started() gives the intent it is built from.
		goods(loggedIn).getView().findViewById(R.id.tv_goods_map).performClick();
		LocationSourceActivity map = Robolectric.buildActivity(LocationSourceActivity.class, started()).setup().get();
		AMapLocation location = new AMapLocation("lbs");
		location.setLatitude(39.9);
		location.setLongitude(116.4);
		// The map screen needs the same fixed location before it loads sources near NEAR.
		LocationManagerProxy.getInstance(map).deliverLocation(location);
		return map;
	}

	/** The source markers, once they are on the map (the first marker is the driver's arrow). */
	private static List<Marker> markers(LocationSourceActivity map) throws Exception {
		com.amap.api.maps.AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
		// More than one marker means at least one source besides the driver's arrow.
		waitFor(() -> aMap.getMapScreenMarkers().size() > 1);
		List<Marker> all = aMap.getMapScreenMarkers();
		// subList leaves out index 0, the arrow, and is a view of the map's list rather than a
		// copy.
		return all.subList(1, all.size());
	}

	private static View window(LocationSourceActivity map, Marker marker) {
		marker.performClick();
		// After the click, the info window is read as the MapView's first child.
		return ((MapView) map.findViewById(R.id.map)).getChildAt(0);
	}

	private static ListView list(Goods_Fragment f) {
		return (ListView) f.getView().findViewById(R.id.lv_goods_look);
	}

	/** Taps the pull list's header (refresh) or footer (load more) and waits until it is done. */
	private static void pull(ListView lv, boolean header) throws Exception {
		// Position 0 is the header and the last position is the footer of the pull list.
		View row = lv.getAdapter().getView(header ? 0 : lv.getAdapter().getCount() - 1, null, lv);
		TextView label = (TextView) ((ViewGroup) row).getChildAt(0);
		// The label's text at rest; it changes while loading, so its return marks the end of the
		// load.
		String idle = label.getText().toString();
		row.performClick();
		waitFor(() -> idle.equals(label.getText().toString()));
	}

	private static List<String> ids(ListView lv) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
		List<String> ids = new ArrayList<String>();
		// Only the wrapped adapter's items are orders, so the header and footer are never cast to
		// Order.
		for (int i = 0; i < a.getWrappedAdapter().getCount(); i++) {
			ids.add(((Order) a.getWrappedAdapter().getItem(i)).getId());
		}
		return ids;
	}

	private static List<String> serverIds(String path) throws Exception {
		// info is the array of sources in every list, map and search reply these tests read.
		JSONArray info = get(path).getJSONArray("info");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < info.length(); i++) {
			ids.add(info.getJSONObject(i).getString("Id"));
		}
		return ids;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The activity started last, or null; earlier ones are dropped. */
	private static Intent started() {
		// Idling the main looper first runs posted work, so starts made from it are queued before
		// they are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent last = null;
		// Loops until the queue is empty, so each call consumes every pending start and a later
		// call sees only newer ones.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}
}
