/*
 * Checks DBManager's three tables straight on the Robolectric application: the user row 0, the
 * favourite ids and the search history. The user test fills every User setter with its own name by
 * reflection and reads each back through its getter, so a field saved in another field's column
 * shows up as a wrong name. Each test works on its own DBManager and starts from an empty
 * database.
 */
package com.sellarel.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sellarel.db.DBManager;
import com.sellarel.db.DatabaseHelper;
import com.sellarel.entity.Search;
import com.sellarel.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	private final DBManager mgr = new DBManager(RuntimeEnvironment.getApplication());

	/** Row 0: blank when new, each field back in its own place after updateUser, blank after ClearUser. */
	@Test
	public void userRowZero() throws Exception {
		// A new database already holds row 0 with every field blank, rather than no row at all.
		assertFields(mgr.checkUser(), false);
		User user = new User();
		// Each setter gets its own name without the set prefix: setTel receives Tel.
		for (Method m : User.class.getDeclaredMethods()) {
			if (m.getName().startsWith("set")) {
				m.invoke(user, m.getName().substring(3));
			}
		}
		mgr.updateUser(user);
		assertFields(mgr.checkUser(), true);
		mgr.ClearUser();
		assertFields(mgr.checkUser(), false);
	}

	/** With row 0 gone the read fails, and checkUser gives null (as HomeFragment's start expects). */
	@Test(timeout = 20000)
	public void checkUserOnEmptyTable() {
		// Deleting through DatabaseHelper removes row 0, so checkUser has no row to read.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("delete from " + DatabaseHelper.USERTABLE_user);
		assertNull(mgr.checkUser());
	}

	/** Favourites: repeats kept, newest first, one id deleted with its repeats, then all; empty reads an empty list. */
	@Test
	public void collectTable() {
		assertEquals(Arrays.asList(), mgr.checkAllCollect());
		mgr.insertCollect("7");
		mgr.insertCollect("9");
		mgr.insertCollect("7");
		assertEquals(Arrays.asList("7", "9", "7"), mgr.checkAllCollect());
		// DeleteCollect removes every row with that id, so both 7s go and only 9 is left.
		mgr.DeleteCollect("7");
		assertEquals(Arrays.asList("9"), mgr.checkAllCollect());
		mgr.DeleteAllCollect();
		assertEquals(Arrays.asList(), mgr.checkAllCollect());
	}

	/** Search history: trimmed pairs, newest first; DeleteSearch empties it; empty reads an empty list. */
	@Test
	public void searchTable() {
		assertEquals(Arrays.asList(), mgr.checkAllSearch());
		mgr.insertSearch(" 北京 朝阳 ", "上海 ");
		mgr.insertSearch("天津", "河北 全部");
		List<Search> all = mgr.checkAllSearch();
		assertEquals(2, all.size());
		assertEquals("天津|河北 全部", all.get(0).getChufa() + "|" + all.get(0).getDaoda());
		// The later insert comes first, and outer spaces are trimmed: " 北京 朝阳 " reads back as 北京
		// 朝阳 with its inner space kept.
		assertEquals("北京 朝阳|上海", all.get(1).getChufa() + "|" + all.get(1).getDaoda());
		mgr.DeleteSearch();
		assertEquals(Arrays.asList(), mgr.checkAllSearch());
	}

	/** Every getter of the user gives its own name (filled) or "" (blank). */
	private static void assertFields(User user, boolean filled) throws Exception {
		assertNotNull(user);
		for (Method m : User.class.getDeclaredMethods()) {
			if (m.getName().startsWith("get")) {
				// The method name is the message, so a failure names its getter; filled, getUserId
				// must give UserId.
				assertEquals(m.getName(), filled ? m.getName().substring(3) : "", m.invoke(user));
			}
		}
	}
}
