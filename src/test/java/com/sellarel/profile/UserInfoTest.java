/*
 * Tests the user info screen and its pages: name and company through the text page, three photos
 * through the album, and the password page. After each change it checks the current user, the
 * server and the local database row. Other cases cover the refusals a reviewed driver gets, the
 * password page's checks and the input rules of the plate and number pages. The static helpers at
 * the end drive screens the way a user would and are shared with MyCarTest. open waits for a
 * screen's startup load, enter and photo answer the activities a tap starts, and user, row0 and
 * server read the three places the data lives.
 */
package com.sellarel.profile;

import static com.sellarel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.sellarel.TestSupport;
import com.sellarel.activity.ModifyPswdActivity;
import com.sellarel.activity.R;
import com.sellarel.activity.TextActivity;
import com.sellarel.activity.TextNumActivity;
import com.sellarel.activity.UserInfoActivity;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.myapp.MyApp;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the user info screen, its text, photo and password pages, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void editsNamesPhotosAndPassword() throws Exception {
		// Records the threads alive before the test, for the check at its end.
		java.util.Set<Thread> before = TestSupport.threads();
		String tel = TestSupport.newDriver(false);
		TestSupport.login(tel);
		UserInfoActivity a = open(UserInfoActivity.class, "2");
		click(a, R.id.ll_user_name);
		enter(a, TextActivity.class, "张三");
		click(a, R.id.ll_user_gongsi);
		enter(a, TextActivity.class, "顺达物流");
		// Both saves complete later than the taps, so the test waits until the current user holds
		// both values.
		waitFor(() -> "顺达物流".equals(user().getCompany()) && "张三".equals(user().getUsername()));
		assertEquals("张三", text(a, R.id.tv_username));
		photo(a, R.id.iv_tianjia_userpic);
		waitFor(() -> !"".equals(user().getHeadImg()));
		photo(a, R.id.iv_tianjia_sfzpic);
		waitFor(() -> !"".equals(user().getIDImg()));
		photo(a, R.id.iv_tianjia_jszpic);
		waitFor(() -> !"".equals(user().getDriverImg()));

		JSONObject s = server(tel, TestSupport.PASSWORD);
		assertEquals("张三", s.getString("UserName"));
		assertEquals("顺达物流", s.getString("Company"));
		User row = row0();
		assertEquals("张三", row.getUsername());
		assertEquals("顺达物流", row.getCompany());
		assertEquals(s.getString("HeadImg"), row.getHeadImg());
		assertEquals(s.getString("IDImg"), row.getIDImg());
		assertEquals(s.getString("DriverImg"), row.getDriverImg());
		// The three photo names must all differ, which shows each picture was stored on its own.
		assertEquals(3, new HashSet<String>(Arrays.asList(
				row.getHeadImg(), row.getIDImg(), row.getDriverImg())).size());
		// A name and a company with a space and "&" reach the server whole.
		click(a, R.id.ll_user_name);
		enter(a, TextActivity.class, "Tom & Jerry");
		click(a, R.id.ll_user_gongsi);
		enter(a, TextActivity.class, "顺达 物流&运输");
		waitFor(() -> "顺达 物流&运输".equals(user().getCompany()) && "Tom & Jerry".equals(user().getUsername()));
		s = server(tel, TestSupport.PASSWORD);
		assertEquals("Tom & Jerry", s.getString("UserName"));
		assertEquals("顺达 物流&运输", s.getString("Company"));

		// The password page gets the phone number in the tel extra. Its result is handed back by
		// hand, so the info screen can apply the new password.
		click(a, R.id.ll_user_pswd);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(tel, r.intent.getStringExtra("tel"));
		ModifyPswdActivity m = Robolectric.buildActivity(ModifyPswdActivity.class, r.intent).setup().get();
		fill(m, TestSupport.PASSWORD, "654321", "654321");
		waitFor(m::isFinishing);
		shadowOf(a).receiveResult(r.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		assertEquals("654321", user().getPassword());
		assertEquals("654321", row0().getPassword());
		// The server must now accept a login with the new password.
		assertEquals("success", server(tel, "654321").getString("result"));
		// Every worker thread of the screen ends once its toast is done.
		TestSupport.workersEnd(before, UserInfoActivity.class.getName());
	}

	@Test
	public void reviewedUserMayNotChangeNameOrLicence() throws Exception {
		// The driver from newDriver(true) must be treated as already reviewed.
		TestSupport.login(TestSupport.newDriver(true));
		UserInfoActivity a = open(UserInfoActivity.class, "2");
		// Each of these three rows must answer with the refusal dialog and start no page.
		for (int id : new int[] { R.id.ll_user_name, R.id.iv_tianjia_jszpic, R.id.iv_tianjia_sfzpic }) {
			click(a, id);
			assertEquals("您的信息已审核成功，不能进行修改", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void passwordRefusals() throws Exception {
		String tel = TestSupport.newDriver(false);
		TestSupport.login(tel);
		Intent i = new Intent().putExtra("tel", tel);
		ModifyPswdActivity m = Robolectric.buildActivity(ModifyPswdActivity.class, i).setup().get();
		// An empty old password and mismatched new passwords are refused at once: their toasts are
		// read straight after the click, with no waiting.
		fill(m, "", "654321", "654321");
		assertEquals("输入为空!", ShadowToast.getTextOfLatestToast());
		fill(m, TestSupport.PASSWORD, "654321", "654322");
		assertEquals("新密码输入不一致", ShadowToast.getTextOfLatestToast());
		fill(m, "wrong1", "654321", "654321");
		// A wrong old password is only found after a server reply, so its toast is awaited. The
		// page must stay open, and the original password must still work.
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(m.isFinishing());
		assertEquals("success", server(tel, TestSupport.PASSWORD).getString("result"));
	}

	@Test
	public void textPageChecks() throws Exception {
		TextActivity t = Robolectric.buildActivity(TextActivity.class,
				new Intent().putExtra("title", "车牌号")).setup().get();
		// A lowercase letter, or only four digits after the letter, must be refused with the
		// plate-format toast.
		for (String bad : new String[] { "京a12345", "京A1234" }) {
			((EditText) t.findViewById(R.id.et_text)).setText(bad);
			t.findViewById(R.id.bt_ok).performClick();
			assertEquals("车牌号格式有误", ShadowToast.getTextOfLatestToast());
		}
		((EditText) t.findViewById(R.id.et_text)).setText("");
		t.findViewById(R.id.bt_ok).performClick();
		assertEquals("输入为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(t.isFinishing());
		((EditText) t.findViewById(R.id.et_text)).setText(" 京A1234B ");
		t.findViewById(R.id.bt_ok).performClick();
		assertTrue(t.isFinishing());
		assertEquals("京A1234B", shadowOf(t).getResultIntent().getStringExtra("text"));
		TextNumActivity n = Robolectric.buildActivity(TextNumActivity.class,
				new Intent().putExtra("title", "车长")).setup().get();
		// The number page with nothing typed must refuse and stay open.
		n.findViewById(R.id.bt_ok).performClick();
		assertEquals("输入为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(n.isFinishing());
	}

	// ---- steps shared with MyCarTest

	static <T extends Activity> T open(Class<T> cls, String flag) throws Exception {
		T a = Robolectric.buildActivity(cls, new Intent().putExtra("flag", flag)).setup().get();
		// The screen fetches the current order on a thread at start; a tap needs its list.
		java.lang.reflect.Field f = cls.getDeclaredField("list_dangqian_new");
		// The field is private, so it is read by reflection and polled until the screen's
		// background load has set it.
		f.setAccessible(true);
		waitFor(() -> f.get(a) != null);
		return a;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Running the main looper after the click lets posted dialogs and started activities
		// appear before the caller looks for them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types the value into the TextActivity/TextNumActivity that a started and hands its answer back. */
	static void enter(Activity a, Class<? extends Activity> page, String value) {
		// The page must be the one the tap started for a result, and it is built from that same
		// intent.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(page.getName(), r.intent.getComponent().getClassName());
		Activity t = Robolectric.buildActivity(page, r.intent).setup().get();
		((EditText) t.findViewById(R.id.et_text)).setText(value);
		t.findViewById(R.id.bt_ok).performClick();
		assertTrue(t.isFinishing());
		// The page's result code and intent are fed back to the caller, as the system would do
		// once the page finishes.
		shadowOf(a).receiveResult(r.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
	}

	/** Taps the photo, picks the album and returns a cropped picture as the gallery does. */
	static void photo(Activity a, int id) {
		click(a, id);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of the photo dialog picks the album, which must start an
		// ACTION_PICK.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		// The result carries a 16 by 16 bitmap in the data extra, filled with one color.
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(30, 120, 200));
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", b));
	}

	static void fill(ModifyPswdActivity m, String old, String p1, String p2) {
		((EditText) m.findViewById(R.id.et_oldpswd)).setText(old);
		((EditText) m.findViewById(R.id.et_newpswd)).setText(p1);
		((EditText) m.findViewById(R.id.et_newpswd2)).setText(p2);
		// The right icon of the title bar submits the three fields.
		m.findViewById(R.id.iv_title_right).performClick();
	}

	static User user() {
		// Returns the user held in memory by the application.
		return ((MyApp) RuntimeEnvironment.getApplication()).getCurrentUser();
	}

	static User row0() {
		// Opens the local database, reads the user row and closes it on every call, so each read
		// sees what is stored at that moment.
		DBManager mgr = new DBManager(RuntimeEnvironment.getApplication());
		mgr.openDatabase();
		User u = mgr.checkUser();
		mgr.closeDB();
		return u;
	}

	static JSONObject server(String tel, String password) throws Exception {
		// Logs in on the server and returns its JSON reply. Tests read the user's fields from it,
		// and its result field shows whether the password was accepted.
		return TestSupport.get("AppUser/UserLogin.aspx?Tel=" + tel + "&Password=" + password);
	}
}
