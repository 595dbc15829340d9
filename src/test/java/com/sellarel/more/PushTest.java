/*
 * Tests MessageService, which polls the server about once a minute from its own thread. waitUntil
 * keeps idling the main looper while waiting in real time, so posts from that thread are handled.
 * The first test checks there is no notification during a full minute before login and one within
 * 65 seconds after it. It then checks that the notification opens OrderDetailActivity and that the
 * pushed id is stored in the "tuisong" preferences. The second test reads the private polling
 * thread by reflection and checks it ends when the service is destroyed.
 */
package com.sellarel.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sellarel.TestSupport;
import com.sellarel.activity.OrderDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.service.MessageService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 22: the push (MessageService), which polls the server once a minute. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.fresh();
	}

	/** Runs the main looper until done or the time is up; the service polls once a minute. */
	static boolean waitUntil(Callable<Boolean> done, long millis) throws Exception {
		// The deadline uses the wall clock because polling runs on a real background thread.
		long end = System.currentTimeMillis() + millis;
		while (!done.call() && System.currentTimeMillis() < end) {
			// Idling runs whatever the service thread posted to the main looper. The 200 ms sleep
			// gives that thread time between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		// A final check means a condition met right at the deadline still counts as success.
		return done.call();
	}

	@Test
	public void aLoggedInDriverIsNotifiedAndTheNotificationOpensTheSource() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notes = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		String tel = TestSupport.newDriver(true);
		// HomeFragment starts the service at the start, before anyone has logged in
		Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		// The 62 seconds span more than one poll period, so at least one poll runs while nobody is
		// logged in.
		assertFalse(waitUntil(() -> notes.size() > 0, 62000));

		TestSupport.login(tel);
		assertTrue(waitUntil(() -> notes.size() > 0, 65000));
		// The service posts its notification under id 1000.
		Notification n = notes.getNotification(1000);
		// The saved intent is the one the notification's PendingIntent would start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
		// the first message seeded for every driver is source 3
		TestSupport.waitFor(() -> "3".equals(app.getSharedPreferences("tuisong", Context.MODE_PRIVATE)
				.getString("orderid", "")));

		// The detail is built from the notification's own intent, which carries no extras. It must
		// load source 3, whose type text is checked.
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
		TestSupport.waitFor(() -> "建材".equals(((TextView) detail.findViewById(R.id.tv_type)).getText().toString()));
	}

	/** Find 19: destroying the service ends its polling thread. */
	@Test
	public void destroyEndsThePolling() throws Exception {
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
		// The field is private, so reflection is the only way to reach the thread the service
		// started in onCreate.
		Field f = MessageService.class.getDeclaredField("messageThread");
		f.setAccessible(true);
		Thread polling = (Thread) f.get(service.get());
		service.destroy();
		// Joining with a timeout means a thread that never stops fails the assertion instead of
		// hanging the test.
		polling.join(5000);
		assertFalse(polling.isAlive());
	}
}
