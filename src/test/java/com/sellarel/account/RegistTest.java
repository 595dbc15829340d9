/*
 * Drives registration end to end: RegistActivity collects number, SMS code and password and hands
 * them as extras to Regist_twoActivity, which gathers name, plate, vehicle type, length, load and
 * five photos, registers with the server and opens Regist_threeActivity. vehicleForm enters the
 * second page directly with the extras the first would send. fill completes its form the way a
 * user would, through the text screens, the type dialog and the album results. Checks combine
 * toasts, started intents and direct queries to the local server.
 */
package com.sellarel.account;

import static com.sellarel.TestSupport.PASSWORD;
import static com.sellarel.TestSupport.waitFor;
import static com.sellarel.account.LoginTest.smsCode;
import static com.sellarel.account.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellarel.TestSupport;
import com.sellarel.activity.LoginActivity;
import com.sellarel.activity.MyWebView;
import com.sellarel.activity.R;
import com.sellarel.activity.RegistActivity;
import com.sellarel.activity.Regist_threeActivity;
import com.sellarel.activity.Regist_twoActivity;
import com.sellarel.activity.TextActivity;
import com.sellarel.activity.TextNumActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.Set;

/** Jobs 11 (register) and 12 (vehicle registration). */
@RunWith(RobolectricTestRunner.class)
public class RegistTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void registerWithSmsCodeHandsOnToVehicleInfo() throws Exception {
		// Unlike newDriver, newNumber leaves the number unregistered, since this test registers it
		// through the UI.
		String tel = newNumber();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_zhuce).performClick();
		RegistActivity a = Robolectric.buildActivity(RegistActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		a.findViewById(R.id.tv_xieyi).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		MyWebView web = Robolectric.buildActivity(MyWebView.class, page).setup().get();
		// Tapping the agreement opens MyWebView with that page, and its back button finishes it,
		// returning to the form.
		assertEquals("http://downloads.example/AppUser/Index.aspx", shadowOf((WebView) web.findViewById(R.id.myweb)).getLastLoadedUrl());
		web.findViewById(R.id.iv_back).performClick();
		assertTrue(web.isFinishing());
		type(a, R.id.et_phonenum, tel);
		String code = smsCode(a, R.id.tv_get, tel);
		type(a, R.id.et_get, code);
		type(a, R.id.et_setpswd, PASSWORD);
		// The agreement checkbox must be ticked first; registerRules shows the button stays
		// disabled until then.
		a.findViewById(R.id.cb_ok).performClick();
		a.findViewById(R.id.bt_regist).performClick();
		// The first page only passes its values on, so the extras must carry them unchanged.
		Intent two = shadowOf(a).getNextStartedActivity();
		assertEquals(Regist_twoActivity.class.getName(), two.getComponent().getClassName());
		assertEquals(tel, two.getStringExtra("phonenum"));
		assertEquals(PASSWORD, two.getStringExtra("pswd"));
		assertEquals(code, two.getStringExtra("yzm"));
	}

	@Test
	public void registerRules() throws Exception {
		// Threads alive now are snapshotted so that workersEnd later waits only for the ones this
		// test starts.
		Set<Thread> earlier = TestSupport.threads();
		String tel = newNumber();
		RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();
		View regist = a.findViewById(R.id.bt_regist);
		TextView get = a.findViewById(R.id.tv_get);
		assertFalse(regist.isEnabled());
		a.findViewById(R.id.cb_ok).performClick();
		assertTrue(regist.isEnabled());
		// This eleven-digit number is refused before any request, so the toast can be asserted at
		// once.
		type(a, R.id.et_phonenum, "12345678901");
		get.performClick();
		assertEquals("手机号码有误！", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_phonenum, tel);
		String code = smsCode(a, R.id.tv_get, tel);
		type(a, R.id.et_setpswd, PASSWORD);
		regist.performClick();
		assertEquals("输入不能为空！", ShadowToast.getTextOfLatestToast());
		// Choosing between two fixed codes guarantees one that differs from the real code.
		type(a, R.id.et_get, code.equals("000000") ? "111111" : "000000");
		regist.performClick();
		// the server judges the code when the vehicle page registers
		Regist_twoActivity two = Robolectric.buildActivity(Regist_twoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		fill(two);
		two.findViewById(R.id.commit).performClick();
		waitFor(() -> "验证码有误！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(two).getNextStartedActivity());
		// The rejected registration must leave the number unregistered on the server.
		assertEquals("该手机号未注册", TestSupport.get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + PASSWORD).getString("info"));
		assertFalse(get.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", get.getText().toString());
		assertTrue(get.isClickable());
		// the code request's and the registration's worker threads end once their toasts are shown
		TestSupport.workersEnd(earlier, RegistActivity.class.getName() + ".getYzm",
				Regist_twoActivity.class.getName() + ".getData");
	}

	@Test
	public void vehicleRegistrationUploadsAndUpdatesThenOpensLogin() throws Exception {
		String tel = newNumber();
		// A password with '&' checks that the app encodes form values; the server lookup below
		// uses %26 for it.
		Regist_twoActivity a = vehicleForm(tel, "123&456");
		fill(a);
		a.findViewById(R.id.commit).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Regist_threeActivity.class.getName(), next[0].getComponent().getClassName());
		// The server record shows what the app sent: length and load come back with units after
		// the numbers typed, the type is the dialog's second row, and every image field holds an
		// upload address.
		JSONObject u = TestSupport.get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=123%26456");
		assertEquals("张三", u.getString("UserName"));
		assertEquals("京A12345", u.getString("TruckNumber"));
		assertEquals("平板车", u.getString("TruckTypeID"));
		assertEquals("9.6米", u.getString("TruckLengthID"));
		assertEquals("20吨", u.getString("TruckLoadID"));
		for (String image : new String[] { "HeadImg", "IDImg", "DriverImg", "DrivingImg", "TruckImg" }) {
			assertTrue(image, u.getString(image).startsWith("http://upload.example/UpFile/"));
		}
		Regist_threeActivity three = Robolectric.buildActivity(Regist_threeActivity.class, next[0]).setup().get();
		// The last page's button leads back to login.
		three.findViewById(R.id.backto).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(three).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void vehicleRegistrationRefusesEmptyFieldsBadPlateAndTakenNumber() throws Exception {
		// newDriver registers the number first, so the final submit must fail as already taken.
		String tel = TestSupport.newDriver(false);
		Regist_twoActivity a = vehicleForm(tel, PASSWORD);
		a.findViewById(R.id.commit).performClick();
		assertEquals("输入项不能为空！", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.ll_mycar_num).performClick();
		TextActivity plate = Robolectric.buildActivity(TextActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The plate screen refuses this entry itself and stays open instead of returning to the
		// form.
		type(plate, R.id.et_text, "京a1234");
		plate.findViewById(R.id.bt_ok).performClick();
		assertEquals("车牌号格式有误", ShadowToast.getTextOfLatestToast());
		assertFalse(plate.isFinishing());
		fill(a);
		TextView name = a.findViewById(R.id.tv_name);
		// An empty editable clears the name, so only that field is missing when submitting again.
		name.setText(new SpannableStringBuilder()); // the name left blank
		a.findViewById(R.id.commit).performClick();
		assertEquals("输入项不能为空！", ShadowToast.getTextOfLatestToast());
		name.setText("张三");
		a.findViewById(R.id.commit).performClick();
		waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Skips the first page: asks the server for a code and builds the vehicle page with the extras
	 * RegistActivity would send, the code read back from the server.
	 */
	static Regist_twoActivity vehicleForm(String tel, String pswd) throws Exception {
		TestSupport.get("AppUser/GetMSN.aspx?Tel=" + tel);
		Intent intent = new Intent().putExtra("phonenum", tel).putExtra("pswd", pswd).putExtra("yzm", TestSupport.smsCode(tel));
		return Robolectric.buildActivity(Regist_twoActivity.class, intent).setup().get();
	}

	/** Fills the form as a user does: text screens, the type dialog, and five photos from the album. */
	static void fill(Regist_twoActivity a) throws Exception {
		enter(a, R.id.ll_name, TextActivity.class, "张三");
		enter(a, R.id.ll_mycar_num, TextActivity.class, "京A12345");
		enter(a, R.id.ll_mycar_length, TextNumActivity.class, "9.6");
		enter(a, R.id.ll_mycar_load, TextNumActivity.class, "20");
		a.findViewById(R.id.ll_mycar_model).performClick();
		// The vehicle types appear in a dialog; its ListView is found in the decor view and row 1
		// is clicked, which must dismiss the dialog and show 平板车.
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView types = find(dlg.getWindow().getDecorView(), ListView.class);
		types.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dlg.isShowing());
		assertEquals("平板车", ((TextView) a.findViewById(R.id.tv_modeldetail)).getText().toString());
		int[] rows = { R.id.ll_touxiang, R.id.ll_shenfenzheng, R.id.ll_jiashizheng, R.id.ll_mycar_xsz, R.id.ll_mycar_pic };
		String[] names = { "touserverImageName", "sfzserverImageName", "jszserverImageName", "xszserverImageName",
				"carserverImageName" };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
			// The negative button of each photo prompt leads to the album, whose started intent
			// then receives a 16x16 bitmap in the data extra as its result.
			pick.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent album = shadowOf(a).getNextStartedActivity();
			Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("data", photo));
			// Each photo's upload is done once the matching private field, read by reflection, is
			// no longer empty.
			Field name = Regist_twoActivity.class.getDeclaredField(names[i]);
			name.setAccessible(true);
			waitFor(() -> !"".equals(name.get(a)));
		}
	}

	/**
	 * Opens the row's input screen from the intent the form started, types the text, confirms, and
	 * feeds that screen's result code and intent back to the form as its activity result.
	 */
	static void enter(Activity a, int row, Class<? extends Activity> screen, String text) {
		a.findViewById(row).performClick();
		Intent request = shadowOf(a).getNextStartedActivity();
		Activity input = Robolectric.buildActivity(screen, request).setup().get();
		type(input, R.id.et_text, text);
		input.findViewById(R.id.bt_ok).performClick();
		shadowOf(a).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search that checks the view itself before its children and returns the first
		// match, or null when there is none.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String newNumber() {
		// Same eleven-digit 139 format as newDriver, but the number is not registered.
		return "139" + (10000000 + new Random().nextInt(89999999));
	}
}
