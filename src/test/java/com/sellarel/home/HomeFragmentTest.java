/*
 * Exercises HomeFragment, the launcher activity with its four-tab FragmentTabHost and side-menu
 * PopupWindow, against the live server: tab switching, automatic login from the stored row 0,
 * being signed out by a login elsewhere, the home tab's shortcuts, the menu's update and log-off
 * entries, location upload, the back key and teardown. startLoggedIn writes the driver into row 0
 * as a past login would, starts the activity and waits until the menu shows the phone number,
 * which marks the auto-login as done. The menu helper reads the popup from HomeFragment's private
 * field and opens it through the title button only when hidden.
 */
package com.sellarel.home;

import static com.sellarel.TestSupport.PASSWORD;
import static com.sellarel.TestSupport.get;
import static com.sellarel.TestSupport.newDriver;
import static com.sellarel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.sellarel.TestSupport;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.LoginActivity;
import com.sellarel.activity.MyCollectionActivity;
import com.sellarel.activity.R;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.fragmenttabhost.Home_Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	/** Job 1: four tabs switched by the radio bar, the side menu reading "未登录". */
	@Test
	public void startShowsTabsAndMenuLoggedOut() throws Exception {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		FragmentTabHost host = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		// The home tab is the one shown at start.
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("home") != null);
		assertEquals("home", host.getCurrentTabTag());
		int[] radios = { R.id.radio_goods, R.id.radio_order, R.id.radio_pingtai, R.id.radio_home };
		String[] tags = { "goods", "order", "pingtai", "home" };
		// Clicks each radio in turn and ends back on home; radios and tags pair by index.
		for (int i = 0; i < radios.length; i++) {
			home.findViewById(radios[i]).performClick();
			String tag = tags[i];
			waitFor(() -> shown(home, tag));
			assertEquals(tag, host.getCurrentTabTag());
		}
		assertEquals("未登录", menuName(home));
		// menuName opened the menu, so it must be showing now.
		assertTrue(menu(home).isShowing());
	}

	/** Job 2: row 0 logs in again at start, favourites land in collect_table; a login elsewhere signs out. */
	@Test
	public void autoLoginThenSignedOutWhenLoggedInElsewhere() throws Exception {
		// A driver made with false is enough, since the auto-login needs only the stored number
		// and password.
		String tel = newDriver(false);
		// A server login first gives the user id that the favourite is added for.
		String id = loginElsewhere(tel);
		get("AppCollect/AddCollect.aspx?Type=1&UserID=" + id + "&CollectID=5&IsCollect=1");
		ActivityController<HomeFragment> started = startLoggedIn(tel);
		HomeFragment home = started.get();
		DBManager mgr = new DBManager(home);
		assertEquals(id, mgr.checkUser().getUserId());
		// The favourite reaches collect_table some time after the auto-login, so this waits
		// instead of asserting once.
		waitFor(() -> Arrays.asList("5").equals(mgr.checkAllCollect()));

		// A second login at the server stands for another device; the pause and resume give the
		// activity a resume to notice it.
		loginElsewhere(tel);
		started.pause().resume();
		waitFor(() -> "未登录".equals(menuName(home)));
		assertEquals("账号在其他设备上登录，请重新登录！", ShadowToast.getTextOfLatestToast());
		// Row 0 stays but is blanked, so checkUser gives a user with an empty tel, not null.
		assertEquals("", new DBManager(home).checkUser().getTel());
		assertNull(Home_Fragment.user);
		assertEquals(Arrays.asList(), new DBManager(home).checkAllCollect());
	}

	/** Job 3, logged out: goods opens its tab, order asks for login, the hotline calls. */
	@Test
	public void homeTabLoggedOut() throws Exception {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		View tab = homeTab(home);
		tab.findViewById(R.id.ll_call).performClick();
		// The hotline starts an ACTION_CALL intent from the home activity itself.
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		tab.findViewById(R.id.ll_order).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否登录？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the button's click start LoginActivity before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Logged out, the goods shortcut still opens its tab with no login prompt.
		tab.findViewById(R.id.ll_goods).performClick();
		waitFor(() -> shown(home, "goods"));
	}

	/** Job 3, auto-logged-in: favourites open MyCollectionActivity, order opens the orders tab. */
	@Test
	public void homeTabLoggedIn() throws Exception {
		HomeFragment home = startLoggedIn(newDriver(false)).get();
		View tab = homeTab(home);
		// Logged in, favourites open their screen with no dialog.
		tab.findViewById(R.id.ll_collection).performClick();
		assertEquals(MyCollectionActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		tab.findViewById(R.id.ll_order).performClick();
		waitFor(() -> shown(home, "order"));
	}

	/** Job 20: the menu's update entry asks UmengUpdateAgent, on any network. */
	@Test
	public void menuChecksForUpdate() throws Exception {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		// Cleared after setup so only the update entry's log lines are compared.
		ShadowLog.clear();
		menu(home).getContentView().findViewById(R.id.ll_update).performClick();
		// Exact lines in order: the agent is told not to limit updates to wifi, then the check's
		// result.
		assertEquals(Arrays.asList("setUpdateOnlyWifi false", "update check for com.sellarel.activity: 已是最新版本"),
				ShadowLog.getLogsForTag("UmengUpdateAgent").stream().map(l -> l.msg).toList());
	}

	/** Job 21: log off clears row 0 and the favourites and shows "未登录". */
	@Test
	public void menuLogOff() throws Exception {
		String tel = newDriver(false);
		get("AppCollect/AddCollect.aspx?Type=1&UserID=" + loginElsewhere(tel) + "&CollectID=6&IsCollect=1");
		HomeFragment home = startLoggedIn(tel).get();
		DBManager mgr = new DBManager(home);
		// Waits until the favourite is stored, so log-off has something to clear.
		waitFor(() -> !mgr.checkAllCollect().isEmpty());
		menu(home).getContentView().findViewById(R.id.ll_logoff).performClick();
		assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("未登录", menuName(home));
		// Row 0 is blanked, not removed, so checkUser still gives a user.
		assertEquals("", mgr.checkUser().getUserId());
		assertEquals(Arrays.asList(), mgr.checkAllCollect());
		// Both the activity's and the home tab's static user must be cleared.
		assertNull(HomeFragment.user);
		assertNull(Home_Fragment.user);
	}

	/**
	 * Job 23: a location delivered for a logged-in user is kept and sent with URL_UpdateCity. The
	 * server keeps what it receives but shows it through no endpoint, so only the app's side is checked.
	 */
	@Test
	public void locationSentForLoggedInUser() throws Exception {
		String tel = newDriver(false);
		HomeFragment home = startLoggedIn(tel).get();
		AMapLocation location = new AMapLocation("lbs");
		location.setLatitude(39.95);
		location.setLongitude(116.35);
		location.setCity("北京市");
		location.setAddress("海淀区中关村");
		LocationManagerProxy.getInstance(home).deliverLocation(location);
		// The city is kept without its last character: 北京市 becomes 北京.
		assertEquals("北京", HomeFragment.city);
		assertEquals(39.95, HomeFragment.lat, 0);
		assertEquals(116.35, HomeFragment.lng, 0);
		// The upload finishes on its own schedule, so the server's login reply is polled until
		// City shows 北京.
		waitFor(() -> "北京".equals(get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + PASSWORD).optString("City")));
		JSONObject stored = get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + PASSWORD);
		// The server gives the latitude back as the string 39.95.
		assertEquals("39.95", stored.getString("Lat"));
		assertEquals("海淀区中关村", stored.getString("Address"));
	}

	/** Find 6: the auto-login sends the password in the POST body, so one with "&" logs in. */
	@Test
	public void autoLoginWithAmpersandInPassword() throws Exception {
		String tel = newDriver(false);
		// %26 is the encoded &, so NewPassword=12%2634 sets the password to 12&34.
		assertEquals("success", get("AppUser/UpdatePassWord.aspx?Tel=" + tel + "&Password=" + PASSWORD + "&NewPassword=12%2634").getString("result"));
		// The auto-login must still reach the menu with that password.
		startLoggedIn(tel, "12&34");
	}

	/** Find 21: row 0 stays while the auto-login is unanswered, and when its reply is lost. */
	@Test
	public void lostAutoLoginKeepsStoredUser() throws Exception {
		String tel = newDriver(false);
		DBManager mgr = store(tel, PASSWORD);
		// Only create runs, and the stored user must be there while the auto-login reply is
		// pending.
		Robolectric.buildActivity(HomeFragment.class).create();
		assertEquals(tel, mgr.checkUser().getTel());
		Thread.sleep(1000);
		System.gc(); // android-async-http holds the waiting reply's handler weakly: it is lost
		// Runs whatever the main looper still holds after the reply is lost; row 0 must still hold
		// the number.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tel, mgr.checkUser().getTel());
	}

	/** Find 8: back on the home tab shows the exit dialog and leaves the choice to it. */
	@Test
	public void backAsksBeforeLeaving() throws Exception {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		// A full down and up pair, as a real key press sends.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("确定要离开？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The key alone must not finish the activity; only the dialog decides.
		assertFalse(home.isFinishing());
	}

	/** Find 39: a destroyed home screen no longer listens for locations. */
	@Test
	public void destroyedHomeTakesNoLocation() throws Exception {
		ActivityController<HomeFragment> started = Robolectric.buildActivity(HomeFragment.class).setup();
		// The proxy is fetched before teardown so a location can still be delivered after destroy.
		LocationManagerProxy proxy = LocationManagerProxy.getInstance(started.get());
		started.pause().stop().destroy();
		// city is static and may hold a value from an earlier test, so it is blanked to see
		// whether delivery changes it.
		HomeFragment.city = "";
		AMapLocation location = new AMapLocation("lbs");
		location.setCity("上海市");
		proxy.deliverLocation(location);
		assertEquals("", HomeFragment.city);
	}

	private static ActivityController<HomeFragment> startLoggedIn(String tel) throws Exception {
		return startLoggedIn(tel, PASSWORD);
	}

	/**
	 * Only tel and password are set; the other fields of row 0 stay as a new User leaves them.
	 */
	private static DBManager store(String tel, String pass) {
		User stored = new User();
		stored.setTel(tel);
		stored.setPassword(pass);
		DBManager mgr = new DBManager(RuntimeEnvironment.getApplication());
		mgr.updateUser(stored);
		return mgr;
	}

	/** Stores the driver in row 0 as a past login left it, starts the app and waits for the auto-login. */
	private static ActivityController<HomeFragment> startLoggedIn(String tel, String pass) throws Exception {
		store(tel, pass);
		return TestSupport.startAgainWhenLost(() -> {
			ActivityController<HomeFragment> started = Robolectric.buildActivity(HomeFragment.class).setup();
			// The menu showing the number marks the auto-login as done.
			waitFor(() -> tel.equals(menuName(started.get())));
			return started;
		});
	}

	/** Logs the number in straight at the server, as another device does; returns the user id. */
	private static String loginElsewhere(String tel) throws Exception {
		return get("AppUser/UserLogin.aspx?Type=1&Tel=" + tel + "&Password=" + PASSWORD).getString("Id");
	}

	private static View homeTab(HomeFragment home) throws Exception {
		waitFor(() -> shown(home, "home"));
		return home.getSupportFragmentManager().findFragmentByTag("home").getView();
	}

	private static boolean shown(HomeFragment home, String tag) {
		Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
		// A tab fragment can be found by its tag while detached or without a view, so all four
		// checks are needed to know it is on screen.
		return f != null && f.isAdded() && !f.isDetached() && f.getView() != null;
	}

	/** The side menu is opened from ll_title_back; its PopupWindow sits in HomeFragment's field pop. */
	private static PopupWindow menu(HomeFragment home) throws Exception {
		PopupWindow pop = (PopupWindow) field(home, "pop");
		// Opens the menu only when hidden, so repeated calls leave it showing.
		if (!pop.isShowing()) {
			home.findViewById(R.id.ll_title_back).performClick();
		}
		return pop;
	}

	private static String menuName(HomeFragment home) throws Exception {
		return ((TextView) menu(home).getContentView().findViewById(R.id.tv_name)).getText().toString();
	}

	private static Object field(Object o, String name) throws Exception {
		// The field is looked up on HomeFragment, so the object passed must be a HomeFragment.
		Field f = HomeFragment.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
