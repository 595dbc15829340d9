/*
 * Shared helpers for the Robolectric tests: they start a local server process when port 80 isn't
 * answering, create driver accounts on it over plain HTTP, log in through the real LoginActivity,
 * and run the main looper until a condition holds. Tests call fresh() first so that static user
 * fields from an earlier test are cleared. get() talks to the server directly for setup and
 * checks, while the app's own requests go through its UI and are awaited with waitFor or
 * workersEnd.
 */
package com.sellarel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.LoginActivity;
import com.sellarel.activity.R;
import com.sellarel.adapter.OrderAdapter;
import com.sellarel.entity.User;
import com.sellarel.fragmenttabhost.Goods_Fragment;
import com.sellarel.fragmenttabhost.Home_Fragment;
import com.sellarel.myapp.MyApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Starts the backend replacement when it isn't running, gives each test a fresh driver account
 * on it, and waits on the app's answers.
 */
public final class TestSupport {
	public static final String SERVER = "http://logistics-server.example/";
	public static final String PASSWORD = "123456";
	private static final Random RANDOM = new Random();
	/**
	 * The one started server process, destroyed by a shutdown hook when the JVM exits.
	 */
	private static Process server;

	/** Starts the server when needed and clears the users that the app keeps in static fields. */
	public static void fresh() throws Exception {
		ensureServer();
		// These statics would otherwise keep the previous test's user within the same JVM.
		HomeFragment.user = null;
		HomeFragment.tab = 0;
		Home_Fragment.user = null;
		Goods_Fragment.user = null;
		OrderAdapter.user = null;
	}

	/** Registers a new number with the server, reviewed (State 1) when asked; returns the number. */
	public static String newDriver(boolean reviewed) throws Exception {
		// 10000000 plus a value from 0 to 89999998 always has eight digits, so numbers run from
		// 13910000000 to 13999999998, eleven digits in all.
		String tel = "139" + (10000000 + RANDOM.nextInt(89999999));
		get("AppUser/GetMSN.aspx?Tel=" + tel);
		// The code is read back from the server after GetMSN asked for one, so the registration
		// passes the code check.
		JSONObject reg = get("AppUser/UserReg.aspx?Tel=" + tel + "&Password=" + PASSWORD + "&TelCode=" + smsCode(tel));
		if (reviewed) {
			get("AppUser/UserStateSet.aspx?UserID=" + reg.getString("userID") + "&State=1");
		}
		return tel;
	}

	/** The SMS code last sent to tel, read from the server's stand-in for the phone (tests only). */
	public static String smsCode(String tel) throws Exception {
		return get("StubSms/SmsInbox.aspx?Tel=" + tel).getString("TelCode");
	}

	/** Logs in through LoginActivity, as a user does; returns the user that MyApp then holds. */
	public static User login(String tel) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(tel);
		((EditText) login.findViewById(R.id.et_pswd)).setText(PASSWORD);
		login.findViewById(R.id.bt_login).performClick();
		waitFor(login::isFinishing);
		return ((MyApp) RuntimeEnvironment.getApplication()).getCurrentUser();
	}

	/** A GET straight to the backend replacement, for a test's setup and checks. */
	public static JSONObject get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		// Status 400 and above reads the error stream, so an error reply's JSON body still parses
		// instead of getInputStream throwing.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private TestSupport() {
	}

	/**
	 * Synchronized so that concurrent callers cannot start two processes; a server already
	 * answering is reused.
	 */
	public static synchronized void ensureServer() throws Exception {
		if (serverUp()) {
			return;
		}
		String java = System.getProperty("java.home") + "/bin/java";
		// Runs the server's single source file with the same JDK that runs the tests; its output
		// goes to target/stub-server.log.
		server = new ProcessBuilder(java, "stubs/server/StubServer.java")
				.redirectErrorStream(true)
				.redirectOutput(new File("target/stub-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls every 100 ms, at most 600 times, so startup may take up to about a minute before
		// the check below fails.
		for (int i = 0; i < 600 && !serverUp(); i++) {
			Thread.sleep(100);
		}
		if (!serverUp()) {
			throw new IllegalStateException("the backend replacement did not start, see target/stub-server.log");
		}
	}

	private static boolean serverUp() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 80), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before each check so that callbacks posted by finished requests,
			// such as toasts and view updates, have run; the 20 ms sleep lets background threads
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	/** The threads alive now: workersEnd then looks only at threads started after this. */
	public static Set<Thread> threads() {
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/**
	 * Advances the clock past the toasts of the workers started since earlier and waits until none
	 * of them still runs code whose "class.method" starts with one of the given names.
	 */
	public static void workersEnd(Set<Thread> earlier, String... names) throws Exception {
		waitFor(() -> {
			// Each poll moves the looper clock five seconds on, so delayed messages the workers
			// posted get to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return Thread.getAllStackTraces().entrySet().stream().filter(t -> !earlier.contains(t.getKey()))
					.flatMap(t -> Arrays.stream(t.getValue()))
					.noneMatch(f -> Arrays.stream(names).anyMatch((f.getClassName() + "." + f.getMethodName())::startsWith));
		});
	}

	/**
	 * Runs a start of the app again, three times at most, while it times out: android-async-http
	 * 1.4.4 holds its reply handlers weakly, so a garbage collection while a start is still busy
	 * can drop the reply that it waits for. Row 0 stays as it was until the server answers, so
	 * each new try logs in with it again.
	 */
	public static <T> T startAgainWhenLost(Callable<T> start) throws Exception {
		for (int i = 1; ; i++) {
			try {
				// Only an AssertionError, as waitFor throws on timeout, earns a retry; other
				// exceptions propagate on the first try, and the third timeout is rethrown.
				return start.call();
			} catch (AssertionError lost) {
				if (i == 3) {
					throw lost;
				}
			}
		}
	}
}
