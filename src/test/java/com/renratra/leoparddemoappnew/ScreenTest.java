/*
 * Builds Activity_Main without connecting a device and checks what its resources produce. The 8
 * tabs and the 8 drawer rows must carry the same names in the same order, the options menu must
 * have 7 items, and each tab must bring up its page's list. The home button must open the drawer.
 * After a rotation, the same activity instance must remain, Bluetooth must stay enabled, and both
 * the tabs and the drawer must still move the pager.
 */
package com.renratra.leoparddemoappnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

import standin.Host;

/** Activity_Main with its resources: tabs, drawer, menu and the page layouts; home and rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void tabsDrawerMenuAndEveryPageShow() throws Exception {
		ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
		Activity_Main main = controller.get();
		Host.settle(100);
		// Tab i and drawer row i share names[i]; tab i + 1 shows pageViews[i], because page 0,
		// Peripherals, has no entry in pageViews.
		String[] names = { "Peripherals", "Printer", "FPS", "Mag", "SCR", "Serial Port", "Clscr", "SAM" };
		ActionBar bar = main.getSupportActionBar();
		assertEquals(8, bar.getTabCount());
		ListView drawer = (ListView) main.findViewById(R.id.slider_list);
		assertEquals(8, drawer.getAdapter().getCount());
		for (int i = 0; i < 8; i++) {
			assertEquals(names[i], bar.getTabAt(i).getText());
			assertEquals(names[i], drawer.getAdapter().getItem(i).toString());
		}

		Menu menu = new RoboMenu(main);
		// onCreateOptionsMenu is called directly on a RoboMenu, so the count is what the activity
		// itself adds: 7 items.
		main.onCreateOptionsMenu(menu);
		assertEquals(7, menu.size());
		assertEquals("Connect", menu.findItem(R.id.action_settings).getTitle());

		int[] pageViews = { R.id.explist_lv, R.id.fpsListView, R.id.magListView, R.id.explist_smart, R.id.explist_serial,
				R.id.explist_clscr, R.id.sam_lstvw };
		for (int i = 0; i < pageViews.length; i++) {
			// Tabs 1 to 7 are selected in turn, and each must move the static viewPager to the
			// same index.
			bar.selectTab(bar.getTabAt(i + 1));
			Host.settle(20);
			assertEquals(i + 1, Activity_Main.viewPager.getCurrentItem());
			assertNotNull(names[i + 1], main.findViewById(pageViews[i]));
		}

		// The home button opens the drawer.
		shadowOf(main).clickMenuItem(android.R.id.home);
		// The drawer slides open, so the looper is run a second ahead, computeScroll moves the
		// drawer on, and idle runs whatever that posted before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		drawerLayout.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawerLayout.isDrawerOpen(drawer));

		// A rotation keeps the activity, so the link and Bluetooth stay up.
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric keeps the same instance only if the activity declares that it handles this
		// configuration change; otherwise it recreates the activity and assertSame fails.
		controller.configurationChange(landscape);
		assertSame(main, controller.get());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// The rotated screen lays out, and its tabs and drawer still choose the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		bar.selectTab(bar.getTabAt(3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, Activity_Main.viewPager.getCurrentItem());
		// Drawer row 5 must select page 5 and, once the looper and the drawer's motion have run,
		// leave the drawer closed.
		drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawerLayout.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, Activity_Main.viewPager.getCurrentItem());
		assertTrue(!drawerLayout.isDrawerOpen(drawer));
	}
}
