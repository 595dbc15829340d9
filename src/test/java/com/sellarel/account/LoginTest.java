/*
 * Drives LoginActivity and GetPSWDActivity through their views against the local server, each test
 * with a new driver number from TestSupport. Results are checked in toasts, started intents, the
 * app's database, static fields and direct server queries. Server replies arrive asynchronously,
 * so assertions on them sit inside waitFor, while checks the activity makes before any request are
 * asserted right after the click. type and smsCode are shared with RegistTest.
 */
package com.sellarel.account;

import static com.sellarel.TestSupport.PASSWORD;
import static com.sellarel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sellarel.TestSupport;
import com.sellarel.activity.GetPSWDActivity;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.LoginActivity;
import com.sellarel.activity.R;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.service.MessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Jobs 10 (login) and 13 (forgot password). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void loginStoresUserFetchesFavouritesAndStartsPush() throws Exception {
		String tel = TestSupport.newDriver(false);
		// The user id comes from a direct server login, and a favourite with CollectID 3 is added
		// for it so the app's login can be seen fetching it into the database.
		String id = TestSupport.get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + PASSWORD).getString("Id");
		TestSupport.get("AppCollect/AddCollect.aspx?Type=1&UserID=" + id + "&CollectID=3&IsCollect=1");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.et_username, tel);
		type(a, R.id.et_pswd, PASSWORD);
		a.findViewById(R.id.bt_login).performClick();
		waitFor(a::isFinishing);
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		waitFor(() -> {
			List<String> collects = db.checkAllCollect();
			return collects != null && collects.contains("3");
		});
		User row0 = db.checkUser();
		assertEquals(id, row0.getUserId());
		assertEquals(tel, row0.getTel());
		assertEquals(id, HomeFragment.user.getUserId());
		assertEquals(MessageService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsServersMessage() throws Exception {
		String tel = TestSupport.newDriver(false);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.et_username, tel);
		a.findViewById(R.id.bt_login).performClick();
		// With the password empty the refusal comes before any request, so the toast is already
		// there without waiting.
		assertEquals("输入为空！", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_pswd, "wrong");
		a.findViewById(R.id.bt_login).performClick();
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		// A refused login leaves the stored user's number empty.
		assertEquals("", new DBManager(a).checkUser().getTel());
	}

	@Test
	public void forgotPasswordResetsThenOpensLogin() throws Exception {
		String tel = TestSupport.newDriver(false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_wjmm).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		GetPSWDActivity a = Robolectric.buildActivity(GetPSWDActivity.class, next).setup().get();
		type(a, R.id.et_usertel, tel);
		type(a, R.id.et_yzm, smsCode(a, R.id.tv_yzm, tel));
		// A password containing '&' checks that the app encodes form values; the server is then
		// asked with %26 to confirm the stored password is exactly 654&321.
		type(a, R.id.et_newpswd, "654&321");
		type(a, R.id.et_newpswd2, "654&321");
		a.findViewById(R.id.tv_ok).performClick();
		// A one-element array lets the lambda hand the started intent back out.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("success", TestSupport.get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=654%26321").getString("result"));
		// The new password must also work through the UI, starting from the intent the reset
		// screen opened.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
		type(again, R.id.et_username, tel);
		type(again, R.id.et_pswd, "654&321");
		again.findViewById(R.id.bt_login).performClick();
		waitFor(again::isFinishing);
	}

	@Test
	public void forgotPasswordRules() throws Exception {
		String tel = TestSupport.newDriver(false);
		GetPSWDActivity a = Robolectric.buildActivity(GetPSWDActivity.class).setup().get();
		TextView get = a.findViewById(R.id.tv_yzm);
		// Each step fills in just enough to pass the previous check, so each click meets the next
		// rule in order: bad number, empty field, mismatch, wrong code.
		type(a, R.id.et_usertel, "1234");
		get.performClick();
		assertEquals("手机号码输入有误", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_usertel, tel);
		String code = smsCode(a, R.id.tv_yzm, tel);
		type(a, R.id.et_newpswd, "654321");
		a.findViewById(R.id.tv_ok).performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_yzm, code);
		type(a, R.id.et_newpswd2, "654320");
		a.findViewById(R.id.tv_ok).performClick();
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		// Choosing between two fixed codes guarantees one that differs from the real code.
		type(a, R.id.et_yzm, code.equals("000000") ? "111111" : "000000");
		type(a, R.id.et_newpswd2, "654321");
		a.findViewById(R.id.tv_ok).performClick();
		waitFor(() -> "验证码有误！".equals(ShadowToast.getTextOfLatestToast()));
		// The countdown keeps the get-code button disabled; after 61 simulated seconds it shows
		// its label again and is clickable.
		assertFalse(get.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", get.getText().toString());
		assertTrue(get.isClickable());
		// The failed reset must leave the original password in force.
		assertEquals("success", TestSupport.get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + PASSWORD).getString("result"));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps "get code" and, once the server has sent it, returns the code as the phone receives it; checks the countdown shows. */
	static String smsCode(Activity a, int getId, String tel) throws Exception {
		TextView get = a.findViewById(getId);
		get.performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> get.getText().toString().endsWith("秒重新获取"));
		// The code is fetched from the server only after the send toast, so it is the one just
		// sent.
		return TestSupport.smsCode(tel);
	}
}
