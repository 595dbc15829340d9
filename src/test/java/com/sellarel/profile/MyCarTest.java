/*
 * Tests a driver's car screen: its state switch, the type, length, load and plate fields, the
 * licence and truck photos, and the photo grid with its big-image and delete actions. A third case
 * checks the final submit for review. Each change is checked in three places: the app's current
 * user, the server through a fresh login request, and the first user row of the local database.
 * Helpers come from UserInfoTest, which opens screens, answers the text pages and feeds a picked
 * photo back. upload sends a small JPEG to the server and returns the stored image name.
 */
package com.sellarel.profile;

import static com.sellarel.TestSupport.waitFor;
import static com.sellarel.profile.UserInfoTest.click;
import static com.sellarel.profile.UserInfoTest.enter;
import static com.sellarel.profile.UserInfoTest.open;
import static com.sellarel.profile.UserInfoTest.photo;
import static com.sellarel.profile.UserInfoTest.row0;
import static com.sellarel.profile.UserInfoTest.server;
import static com.sellarel.profile.UserInfoTest.text;
import static com.sellarel.profile.UserInfoTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.sellarel.TestSupport;
import com.sellarel.activity.BigImageActivity;
import com.sellarel.activity.ImageActivity;
import com.sellarel.activity.MyCarActivity;
import com.sellarel.activity.R;
import com.sellarel.activity.TextActivity;
import com.sellarel.activity.TextNumActivity;
import com.sellarel.activity.UserInfoActivity;
import com.sellarel.adapter.GridViewSimpleAdapter;
import com.sellarel.entity.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: my car, its switch, fields and photos; and the submit for review that ends job 14. */
@RunWith(RobolectricTestRunner.class)
public class MyCarTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void editsCarFieldsAndPhotos() throws Exception {
		// Records the threads alive before the test, so workersEnd can tell which ones the screens
		// started.
		java.util.Set<Thread> before = TestSupport.threads();
		String tel = TestSupport.newDriver(true);
		TestSupport.login(tel);
		MyCarActivity a = open(MyCarActivity.class, "2");
		Switch s = (Switch) a.findViewById(R.id.switch_zhuangtai);
		// The driver from newDriver(true) starts with the switch on. Each tap flips TruckState
		// between 1 and 0, and the update lands later than the tap, so the test waits on the app
		// before asking the server.
		assertTrue(s.isChecked());
		s.performClick();
		waitFor(() -> "1".equals(user().getTruckState()));
		assertEquals("1", server(tel, TestSupport.PASSWORD).getString("TruckState"));
		assertEquals("1", row0().getTruckState());
		s.performClick();
		waitFor(() -> "0".equals(user().getTruckState()));
		assertEquals("0", server(tel, TestSupport.PASSWORD).getString("TruckState"));

		// The truck type list is a dialog whose content view holds a ListView. Item 1 is picked,
		// the dialog must close on the pick, and the later checks expect that item to be 平板车.
		click(a, R.id.ll_mycar_model);
		Dialog types = ShadowDialog.getLatestDialog();
		((ListView) ((ViewGroup) types.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
		assertFalse(types.isShowing());
		click(a, R.id.ll_mycar_length);
		enter(a, TextNumActivity.class, "9.6");
		click(a, R.id.ll_mycar_load);
		enter(a, TextNumActivity.class, "30");
		click(a, R.id.ll_mycar_num);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		enter(a, TextActivity.class, "京A12345");
		// After these edits State must read 2, and length and load are stored with their units:
		// 9.6 becomes 9.6米 and 30 becomes 30吨.
		waitFor(() -> "2".equals(user().getState()) && "平板车".equals(user().getTruckTypeId())
				&& "9.6米".equals(user().getTruckLengthId()) && "30吨".equals(user().getTruckLoadId()));
		assertEquals("京A12345", text(a, R.id.tv_numdetail));
		// One driving licence photo, then two truck photos. The second truck photo is added to the
		// first, so TruckImg holds two names joined by &.
		photo(a, R.id.iv_tianjia_xsz);
		waitFor(() -> !"".equals(user().getDrivingImg()));
		photo(a, R.id.iv_tianjia_pic);
		waitFor(() -> !"".equals(user().getTruckImg()));
		photo(a, R.id.iv_tianjia_pic);
		waitFor(() -> user().getTruckImg().contains("&"));

		JSONObject j = server(tel, TestSupport.PASSWORD);
		assertEquals("2", j.getString("State"));
		assertEquals("平板车", j.getString("TruckTypeID"));
		assertEquals("9.6米", j.getString("TruckLengthID"));
		assertEquals("30吨", j.getString("TruckLoadID"));
		assertEquals("京A12345", j.getString("TruckNumber"));
		User row = row0();
		assertEquals("2", row.getState());
		assertEquals("平板车 9.6米 30吨 京A12345", row.getTruckTypeId() + " " + row.getTruckLengthId() + " "
				+ row.getTruckLoadId() + " " + row.getTruckNumber());
		assertEquals(j.getString("DrivingImg"), row.getDrivingImg());
		assertEquals(j.getString("TruckImg"), row.getTruckImg());
		// urls[0] and urls[1] are the two truck photos, in the order they were added.
		String[] urls = row.getTruckImg().split("&");

		// The photo row starts ImageActivity, which is built from that same intent; its grid must
		// show one cell per truck photo.
		click(a, R.id.ll_mycar_pic);
		ImageActivity im = Robolectric.buildActivity(ImageActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		GridView gv = (GridView) im.findViewById(R.id.gv_image);
		GridViewSimpleAdapter ad = (GridViewSimpleAdapter) gv.getAdapter();
		assertEquals(2, ad.getCount());
		ad.getView(0, null, gv).findViewById(R.id.iv_pic).performClick();
		Intent big = shadowOf(im).getNextStartedActivity();
		assertEquals(urls[0], big.getStringExtra("picurl"));
		BigImageActivity bi = Robolectric.buildActivity(BigImageActivity.class, big).setup().get();
		ImageView iv = (ImageView) bi.findViewById(R.id.iv_bigimage);
		// The big image is set later than the screen starts, so the test waits until the view
		// holds a bitmap.
		waitFor(() -> iv.getDrawable() instanceof BitmapDrawable);

		// Deleting cell 0 must leave only urls[1] on the server and in the database. truckimgname
		// must then be the part after the last slash, so a/b/c.jpg gives c.jpg.
		ad.getView(0, null, gv).findViewById(R.id.iv_x).performClick();
		waitFor(() -> ad.getCount() == 1);
		assertEquals(urls[1], server(tel, TestSupport.PASSWORD).getString("TruckImg"));
		assertEquals(urls[1], row0().getTruckImg());
		assertEquals(urls[1].substring(urls[1].lastIndexOf('/') + 1), row0().getTruckimgname());
		// Every worker thread of the screen and of the photo grid ends once its toast is done.
		TestSupport.workersEnd(before, MyCarActivity.class.getName(), GridViewSimpleAdapter.class.getName());
	}

	@Test
	public void deletesTheTappedPhotosOnlyWhenTheServerDoes() throws Exception {
		// Three uploads through the server API give the account three truck photos before login,
		// so the current user carries all three names joined by &.
		String tel = TestSupport.newDriver(false);
		String id = server(tel, TestSupport.PASSWORD).getString("Id");
		for (int i = 0; i < 3; i++) {
			TestSupport.get("AppUser/UpdateTruckImg.aspx?Id=" + id + "&TruckImg=" + upload());
		}
		TestSupport.login(tel);
		String[] urls = user().getTruckImg().split("&");
		ImageActivity im = Robolectric.buildActivity(ImageActivity.class).setup().get();
		GridView gv = (GridView) im.findViewById(R.id.gv_image);
		GridViewSimpleAdapter ad = (GridViewSimpleAdapter) gv.getAdapter();
		// Clears older toasts, so the refusal toast looked for below cannot be an earlier one.
		ShadowToast.reset();
		// The first two cells' delete, tapped before the grid redraws.
		android.view.View x0 = ad.getView(0, null, gv).findViewById(R.id.iv_x);
		android.view.View x1 = ad.getView(1, null, gv).findViewById(R.id.iv_x);
		// Both delete views were fetched before either tap completes, so each must remove its own
		// photo, leaving only urls[2].
		x0.performClick();
		x1.performClick();
		waitFor(() -> ad.getCount() == 1);
		assertEquals(urls[2], server(tel, TestSupport.PASSWORD).getString("TruckImg"));
		assertEquals(urls[2], row0().getTruckImg());
		// The one remaining cell must now open urls[2], which shows the grid moved it to position
		// 0.
		ad.getView(0, null, gv).findViewById(R.id.iv_pic).performClick();
		assertEquals(urls[2], shadowOf(im).getNextStartedActivity().getStringExtra("picurl"));
		// The photo is deleted elsewhere; the app's delete is refused and the row stays.
		TestSupport.get("AppUser/DeleteTruckImg.aspx?Id=" + id + "&TruckImg=" + row0().getTruckimgname());
		ad.getView(0, null, gv).findViewById(R.id.iv_x).performClick();
		waitFor(() -> "图片不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The sleep and the main-looper idle let any late list change land; the refused delete
		// must still leave exactly one cell.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, ad.getCount());
	}

	@Test
	public void submitsForReview() throws Exception {
		// A new driver has empty fields, so both the info screen's next and the car screen's
		// submit must refuse with the empty-input toast.
		String tel = TestSupport.newDriver(false);
		TestSupport.login(tel);
		click(open(UserInfoActivity.class, "1"), R.id.next);
		assertEquals("输入项不能为空", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(open(MyCarActivity.class, "1"), R.id.tijiao);
		assertEquals("输入项不能为空", ShadowToast.getTextOfLatestToast());

		String id = server(tel, TestSupport.PASSWORD).getString("Id");
		// q takes a page name, a parameter name and a value, so the first entry yields
		// AppUser/UpdateName.aspx?UserID=<id>&Id=<id>&UserName=李四.
		String q = "AppUser/%s.aspx?UserID=" + id + "&Id=" + id + "&%s=%s";
		for (String[] f : new String[][] { { "UpdateName", "UserName", "李四" },
				{ "UpdateTruckType", "TruckType", "箱式车" }, { "UpdateTruckLength", "TruckLength", "6米" },
				{ "UpdateTruckLoad", "TruckLoad", "10吨" }, { "UpdateTruckNumber", "TruckNumber", "京B12345" },
				{ "UpdateHeadImg", "HeadImg", null }, { "UpdateUserIDImg", "Img", null },
				{ "UpdateDriverImg", "DriverImg", null }, { "UpdateDrivingImg", "DrivingImg", null },
				{ "UpdateTruckImg", "TruckImg", null } }) {
			// A photo field has no value in the table and gets the name of a newly uploaded image
			// instead.
			String v = f[2] != null ? f[2] : upload();
			assertEquals("success", TestSupport.get(String.format(q, f[0], f[1], v)).getString("result"));
		}
		// Logging in again loads the fields just filled on the server into the current user.
		TestSupport.login(tel);
		UserInfoActivity info = open(UserInfoActivity.class, "1");
		click(info, R.id.next);
		// With every field set, next closes the info screen and starts the car screen with flag 1.
		assertTrue(info.isFinishing());
		Intent car = shadowOf(info).getNextStartedActivity();
		assertEquals("1", car.getStringExtra("flag"));
		MyCarActivity a = Robolectric.buildActivity(MyCarActivity.class, car).setup().get();
		String driving = user().getDrivingImg(), truck = user().getTruckImg();
		// The two car photos are cleared only in memory, and the submit must still refuse; this
		// shows it checks the current user's fields before sending.
		user().setDrivingImg(null);
		user().setTruckImg(null);
		ShadowToast.reset();
		click(a, R.id.tijiao);
		assertEquals("输入项不能为空", ShadowToast.getTextOfLatestToast());
		user().setDrivingImg(driving);
		user().setTruckImg(truck);
		click(a, R.id.tijiao);
		// The submit must move State to 2 in the app, on the server and in the database.
		waitFor(() -> "2".equals(user().getState()));
		assertEquals("2", server(tel, TestSupport.PASSWORD).getString("State"));
		assertEquals("2", row0().getState());
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("我们将会在24小时内"));
		// Five seconds of main-looper time pass before the confirm button is tapped, and the
		// screen must then finish.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
	}

	/**
	 * Writes an 8 by 8 JPEG to a temp file and posts it with HttpURLConnectionUtils.upload. It
	 * returns the imgname field of the JSON reply, which the tests use as a photo value.
	 */
	static String upload() throws Exception {
		java.io.File f = java.io.File.createTempFile("car", ".jpg");
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new JSONObject(com.sellarel.tools.HttpURLConnectionUtils.upload(
				"http://upload.example/AppUser/HeadImg.aspx", f)).getString("imgname");
	}
}
