package standin;

import android.app.Dialog;
import android.support.v7.app.ActionBar;

import com.renratra.leoparddemoappnew.Activity_Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * STAND-IN part: the start. Robolectric, the app's host here, builds its sandbox only inside its
 * JUnit runner, so main() runs {@link Show} through JUnitCore. It switches Bluetooth on, puts the
 * stand-in device within reach, starts Activity_Main as Android would and prints what the screen
 * shows.
 */
public final class Start {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Show.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Robolectric leaves a non-daemon looper thread behind.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Show {
		@Test
		public void show() throws Exception {
			HandheldDevice.inReach("HANDHELD-01", "00:11:22:33:44:55");
			Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
			Host.settle(500);
			ActionBar bar = main.getSupportActionBar();
			System.out.println("Title: " + bar.getTitle());
			StringBuilder tabs = new StringBuilder();
			for (int i = 0; i < bar.getTabCount(); i++) {
				tabs.append(i == 0 ? "" : ", ").append(bar.getTabAt(i).getText());
			}
			System.out.println("Tabs: " + tabs);
			for (Dialog dialog : Host.dialogs()) {
				System.out.println("Dialog: " + Host.text(dialog));
			}
		}
	}
}
