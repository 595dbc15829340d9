/*
 * Tests the feedback screen. send types into the text box and presses the button. Valid text is
 * submitted in the background and confirmed by a toast. One test reads the stored opinion back
 * from OpinionList and checks that the sending thread ended. Blank text is refused on the spot,
 * without a login or any request.
 */
package com.sellarel.more;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.sellarel.TestSupport;
import com.sellarel.activity.FeedbackActivity;
import com.sellarel.activity.R;
import com.sellarel.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** Job 18: feedback (FeedbackActivity). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	static void send(FeedbackActivity a, String text) {
		((EditText) a.findViewById(R.id.et_feedback)).setText(text);
		a.findViewById(R.id.bt_feedback).performClick();
	}

	@Test
	public void anOpinionIsSent() throws Exception {
		TestSupport.login(TestSupport.newDriver(true));
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
		send(a, "司机端很好用");
		TestSupport.waitFor(() -> "提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Spaces, '&' and '#' reach the server as typed, and the sending thread ends after its toast. */
	@Test
	public void anOpinionArrivesWholeAndItsThreadEnds() throws Exception {
		User user = TestSupport.login(TestSupport.newDriver(true));
		// Live threads are recorded before the activity exists. This lets TestSupport.workersEnd
		// look only at threads started by this send.
		Set<Thread> earlier = TestSupport.threads();
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
		send(a, "装货 很快 & 准时 #1");
		TestSupport.waitFor(() -> "提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		// The server's copy must equal the typed text exactly. It would differ if the text were
		// cut at '&' or '#' or if its spaces were altered.
		assertEquals("装货 很快 & 准时 #1", TestSupport.get("AppOpinion/OpinionList.aspx?UserID="
				+ user.getUserId()).getJSONArray("info").getJSONObject(0).getString("Content"));
		TestSupport.workersEnd(earlier, FeedbackActivity.class.getName() + ".getData");
	}

	@Test
	public void blankTextIsRefused() throws Exception {
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
		// Text made only of spaces and a newline counts as blank. The toast appears synchronously,
		// so it is checked without waiting.
		send(a, "  \n ");
		assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
	}
}
