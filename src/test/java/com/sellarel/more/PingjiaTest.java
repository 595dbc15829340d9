/*
 * Tests the evaluation list. Every driver is seeded with three evaluations, which load into a pull
 * list framed by header and footer rows. One test checks the newest row's text, time and rating,
 * then taps the footer and expects the empty page 2 to stop with a toast. The other reuses
 * FavouritesTest.unknownUser and expects the failure toast.
 */
package com.sellarel.more;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sellarel.TestSupport;
import com.sellarel.activity.MyPingjiaActivity;
import com.sellarel.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 17: my evaluations (MyPingjiaActivity with PingjiaAdapter). */
@RunWith(RobolectricTestRunner.class)
public class PingjiaTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	@Test
	public void evaluationsAreListedNewestFirstAndAnEmptyPageStops() throws Exception {
		TestSupport.login(TestSupport.newDriver(true));
		MyPingjiaActivity a = Robolectric.buildActivity(MyPingjiaActivity.class, new Intent())
				.setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_mypingjia);
		// the three evaluations seeded for every driver, between the header and footer rows
		TestSupport.waitFor(() -> lv.getCount() == 5);
		// Position 1 is the first data row, which holds the newest evaluation. Its content, time
		// and rating bar are read from a freshly built row view.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("货物完好，沟通顺畅", ((TextView) row.findViewById(R.id.tv_pingjia_content)).getText().toString());
		assertEquals("2025-05-26 09:45:00", ((TextView) row.findViewById(R.id.tv_pingjia_time)).getText().toString());
		// A delta of 0 requires the rating to be exactly 5.
		assertEquals(5f, ((RatingBar) row.findViewById(R.id.rb_pingfen)).getRating(), 0f);

		// With a count of 5 the footer is position 4. Clicking it requests page 2, which is empty.
		lv.getAdapter().getView(4, null, lv).performClick();
		TestSupport.waitFor(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
		// The empty page adds nothing, so header, three rows and footer remain.
		assertEquals(5, lv.getCount());
	}

	/** EvaluateList answers "fail" for a user the server no longer knows; the user is told. */
	@Test
	public void aFailedListIsReported() throws Exception {
		// The user id set here is unknown to the server, so EvaluateList answers "fail".
		FavouritesTest.unknownUser();
		Robolectric.buildActivity(MyPingjiaActivity.class, new Intent()).setup();
		TestSupport.waitFor(() -> "链接失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
