/*
 * Tests the SMS recommendation. send types a number, presses the button and returns the intent the
 * activity started, or null if it started none. The shipper link is used by default, and tapping
 * the car label switches to the driver link. A number of the wrong length shows a toast and starts
 * nothing.
 */
package com.sellarel.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.sellarel.activity.R;
import com.sellarel.activity.RecommendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 19: recommending the app by SMS (RecommendActivity). */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

	static Intent send(RecommendActivity a, String number) {
		((EditText) a.findViewById(R.id.et_phonenum)).setText(number);
		a.findViewById(R.id.bt_regist).performClick();
		// This returns null when the click started no activity, which is how the invalid-number
		// case is detected.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void anSmsCarriesTheShipperOrDriverLink() throws Exception {
		RecommendActivity a = Robolectric.buildActivity(RecommendActivity.class, new Intent()).setup().get();
		// The surrounding spaces must be trimmed before the number goes into the smsto: data.
		Intent sms = send(a, " 13912345678 ");
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:13912345678", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("http://downloads.example/Download/shipperDownload.html"));

		// After this label is tapped, the message body carries the driver download link instead of
		// the shipper's.
		a.findViewById(R.id.tv_recommend_car).performClick();
		sms = send(a, "18612345678");
		assertTrue(sms.getStringExtra("sms_body").contains("http://downloads.example/Download/driverDownload.html"));

		// Ten digits are rejected: no SMS intent is started and the error toast is shown.
		assertNull(send(a, "1391234567"));
		assertEquals("手机号码有误", ShadowToast.getTextOfLatestToast());
	}
}
