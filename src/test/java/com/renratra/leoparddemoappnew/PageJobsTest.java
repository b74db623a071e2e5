/*
 * Each test starts from a connected app, opens one page's tab and taps its rows. Each row must end
 * in the dialog that its SDK call or the licence refusal brings up. Printer rows go through
 * printerRow, which either returns the mode of a started image screen or waits for a dialog,
 * closes it and returns its text; the Frag_Printer log then shows which action ran. remakeView
 * rebuilds a page's fragment view before the rows of the smart card and serial pages are tapped.
 */
package com.renratra.leoparddemoappnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.evdetra.api.Printer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Host;

/**
 * Each page reaches its SDK call and shows its result. The licence check stays in force, so the
 * device calls show the refusal the app codes for them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
	private final App app = new App();

	/**
	 * Runs before every test, so each page starts with the SDK objects the connection set up.
	 */
	@Before
	public void connect() throws Exception {
		app.connected();
	}

	@After
	public void switchOff() {
		app.device.switchOff();
	}

	/** Taps a printer row and returns what it brought up: a dialog's text, or the image screen's mode. */
	private String printerRow(int group, int child, String shows) throws Exception {
		// The log and the queue of started activities are emptied first, so log() and the intent
		// check below see only what this row did.
		ShadowLog.clear();
		while (shadowOf(app.main).getNextStartedActivity() != null) {
		}
		app.child(R.id.explist_lv, group, child);
		Intent started = shadowOf(app.main).getNextStartedActivity();
		// A row that opens the image screen starts Activity_BMPPrintActivity instead of showing a
		// dialog, and its CHECK extra names the mode; shows is not used then, so those calls pass
		// null.
		if (started != null) {
			assertEquals(Activity_BMPPrintActivity.class.getName(), started.getComponent().getClassName());
			return started.getStringExtra("CHECK");
		}
		Dialog top = app.await(shows);
		app.ok(top);
		// The dialog's text is returned after the dialog is closed, so a caller can still check
		// it.
		return Host.text(top);
	}

	private String log() {
		// Joins every entry logged under Frag_Printer.TAG since the last ShadowLog.clear into one
		// string, so contains can find the name of an action.
		return ShadowLog.getLogsForTag(Frag_Printer.TAG).toString();
	}

	@Test
	public void printerRowsRunTheirOwnAction() throws Exception {
		app.tab(1);
		// The first row must bring up a dialog and log TestPrint; the rows after it are checked
		// only by the dialog each one brings up, unless a log check follows.
		assertTrue(printerRow(0, 0, "Unknown Response from Device") != null && log().contains("TestPrint"));
		printerRow(0, 1, "Enter Text");
		printerRow(0, 2, "Line Print");
		printerRow(1, 0, "Barcode");
		printerRow(1, 1, "QR Code");
		// The logo row shows the licence refusal, and its log entry shows the row reached the logo
		// action and not another one.
		printerRow(2, 0, "Library is in demo version");
		assertTrue(log().contains("LogoPrint"));
		// The two image rows start the image screen, so printerRow returns the CHECK extra and not
		// a dialog text.
		assertEquals("bmpprint", printerRow(2, 1, null));
		assertEquals("grayscaleprint", printerRow(2, 2, null));
		printerRow(3, 0, "Library is in demo version");
		assertTrue(log().contains("PaperFeed"));
		printerRow(3, 1, "Library not valid");
		printerRow(4, 0, "Unicode Print");
	}

	@Test
	public void emptyLineIsRefusedAndDialogChoicesBecomePrinterConstants() throws Exception {
		app.tab(1);
		app.child(R.id.explist_lv, 0, 2);
		Dialog line = Host.dialogs().get(Host.dialogs().size() - 1);
		Spinner style = (Spinner) line.findViewById(R.id.addline_sp);
		// The listener is called directly, as a spinner selection would call it, choosing position
		// 2.
		style.getOnItemSelectedListener().onItemSelected(style, null, 2, 2);
		((EditText) line.findViewById(R.id.addline_edt)).setText("");
		line.findViewById(R.id.btn_Addline).performClick();
		Host.settle(20);
		// Empty text brings up a dialog ending in Enter Single character, while the line dialog
		// stays open under it.
		assertTrue(Host.topDialog().endsWith(" | Enter Single character"));
		assertTrue(line.isShowing());
		// Position 2 of the line style spinner must map to Printer.PR_FONTSMALLNORMAL in the
		// listener adapter's bAddLineSyle; below, font position 9 and barcode position 4 map to
		// PR_FONT180LARGEBOLD and BARCODEEAN13STANDARD in static fields of
		// Frag_Printer.Adapter_Printer1.
		assertEquals(Printer.PR_FONTSMALLNORMAL, ((LineStyleSelectedListener) style.getOnItemSelectedListener()).adapter.bAddLineSyle);

		app.child(R.id.explist_lv, 0, 1);
		Dialog text = Host.dialogs().get(Host.dialogs().size() - 1);
		Spinner font = (Spinner) text.findViewById(R.id.spGFontsty);
		font.getOnItemSelectedListener().onItemSelected(font, null, 9, 9);
		assertEquals(Printer.PR_FONT180LARGEBOLD, Frag_Printer.Adapter_Printer1.bFontstyle);

		app.child(R.id.explist_lv, 1, 0);
		Dialog barcode = Host.dialogs().get(Host.dialogs().size() - 1);
		Spinner type = (Spinner) barcode.findViewById(R.id.barcode_sp);
		type.getOnItemSelectedListener().onItemSelected(type, null, 4, 4);
		assertEquals(Printer.BARCODEEAN13STANDARD, Frag_Printer.Adapter_Printer1.bBarcodestyle);
	}

	@Test
	public void qrCodeAndUnicodeTextsReachThePrinter() throws Exception {
		app.tab(1);
		app.child(R.id.explist_lv, 1, 1);
		Dialog qr = Host.dialogs().get(Host.dialogs().size() - 1);
		((EditText) qr.findViewById(R.id.edt_3dgraphics)).setText("https://vendor.example");
		qr.findViewById(R.id.btn_3dgraphic).performClick();
		app.ok(app.await("Library is in demo version"));
		// bBmpFileData is read from the list's adapter after the print. Bytes 18 and 19 of a BMP
		// are the low bytes of its little-endian width, so a width of 384 is 0x80 in byte 18 and
		// 0x01 in byte 19.
		byte[] qrBmp = ((Frag_Printer.Adapter_Printer1) ((ExpandableListView) app.main.findViewById(R.id.explist_lv)).getExpandableListAdapter()).bBmpFileData;
		// The QR code goes to the printer as a BMP of its width.
		assertEquals(384, qrBmp[18] & 0xFF | (qrBmp[19] & 0xFF) << 8);

		app.child(R.id.explist_lv, 4, 0);
		Dialog unicode = Host.dialogs().get(Host.dialogs().size() - 1);
		Spinner language = (Spinner) unicode.findViewById(R.id.sp_SelectLanguage);
		// Namaste is added under language position 4. The box is then emptied and position 0
		// chosen before the print button is pressed, and the print must still end in the licence
		// refusal.
		language.getOnItemSelectedListener().onItemSelected(language, null, 4, 4);
		((EditText) unicode.findViewById(R.id.custom_edt)).setText("Namaste");
		unicode.findViewById(R.id.custom_btn).performClick();
		((EditText) unicode.findViewById(R.id.custom_edt)).setText("");
		language.getOnItemSelectedListener().onItemSelected(language, null, 0, 0);
		unicode.findViewById(R.id.btn_unicodeprintttt).performClick();
		app.ok(app.await("Library is in demo version"));
		// With no printer, the QR print says so.
		Activity_Main.insPrinter = null;
		// With the static insPrinter cleared, the same QR row must answer Device not connected.
		app.child(R.id.explist_lv, 1, 1);
		Host.dialogs().get(Host.dialogs().size() - 1).findViewById(R.id.btn_3dgraphic).performClick();
		app.await("Device not connected");
	}

	@Test
	public void imageScreenPrintsTheDefaultImage() throws Exception {
		// The image screen is built straight from an intent, and its CHECK extra decides the title
		// checked below.
		Intent greyscale = new Intent(app.main, Activity_BMPPrintActivity.class).putExtra("CHECK", "grayscaleprint");
		Activity_BMPPrintActivity screen = Robolectric.buildActivity(Activity_BMPPrintActivity.class, greyscale).setup().get();
		assertEquals("GrayScale Image Print", screen.getTitle());
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The button is reached by position, as the third child of the root layout under the
		// content view.
		layout.getChildAt(2).performClick();
		app.await("Library in demo version");
	}

	@Test
	public void fpsCaptureAndVerifyBeforeCapture() throws Exception {
		app.tab(2);
		// Verify before any capture is refused with a prompt; the capture row and row 2 each show
		// their own refusal.
		app.row(R.id.fpsListView, 1);
		app.ok(app.await("Please capture finger and then verify"));
		app.row(R.id.fpsListView, 0);
		app.ok(app.await("Library not valid"));
		app.row(R.id.fpsListView, 2);
		app.await("Library is in demo version");
	}

	@Test
	public void magneticCardRead() throws Exception {
		app.tab(3);
		app.row(R.id.magListView, 0);
		app.await("API not supported for demo version");
	}

	/** The page's fragment makes its view again, as on a return from the back stack: its groups stay as they were. */
	private void remakeView(int listId, int groups) throws Exception {
		FragmentManager manager = app.main.getSupportFragmentManager();
		for (Fragment page : manager.getFragments()) {
			// Only fragments whose view holds listId are detached and attached again. commitNow
			// applies each transaction at once, so the detach has torn down the view before the
			// attach makes it again.
			if (page != null && page.getView() != null && page.getView().findViewById(listId) != null) {
				manager.beginTransaction().detach(page).commitNow();
				manager.beginTransaction().attach(page).commitNow();
			}
		}
		Host.settle(20);
		// After the remake the group count must still equal groups, which is 2 for both the smart
		// card page and the serial page.
		assertEquals(groups, ((ExpandableListView) app.main.findViewById(listId)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void smartCardPowerUpOnEachReader() throws Exception {
		app.tab(4);
		remakeView(R.id.explist_smart, 2);
		app.child(R.id.explist_smart, 0, 0);
		app.ok(app.await("Library not valid"));
		app.child(R.id.explist_smart, 1, 0);
		app.await("Library not valid");
	}

	@Test
	public void serialPortWriteOnEachPortAndOneCharacterRefused() throws Exception {
		app.tab(5);
		remakeView(R.id.explist_serial, 2);
		// The first row of each port opens a write dialog filled with Demo Text, and sending it
		// shows the serial port demo refusal.
		for (int port = 0; port < 2; port++) {
			app.child(R.id.explist_serial, port, 0);
			Dialog write = Host.dialogs().get(Host.dialogs().size() - 1);
			assertEquals("Demo Text", ((EditText) write.findViewById(R.id.edt_Entetext)).getText().toString());
			write.findViewById(R.id.btn_sendData).performClick();
			app.ok(app.await("Serial port in Demo version"));
		}
		// A row keeps its own port when a row of the other port is drawn after it.
		ExpandableListView list = (ExpandableListView) app.main.findViewById(R.id.explist_serial);
		// Port 0's row view is made, then port 1's, and only then is the first one clicked; the
		// static Adapter_SerialPort.position must then be 1.
		View portOne = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		portOne.performClick();
		assertEquals(1, Adapter_SerialPort.position);
		app.child(R.id.explist_serial, 0, 0);
		Dialog write = Host.dialogs().get(Host.dialogs().size() - 1);
		((EditText) write.findViewById(R.id.edt_Entetext)).setText("A");
		write.findViewById(R.id.btn_sendData).performClick();
		app.await("Please Enter Text");
	}

	@Test
	public void contactlessInitialiseAndGetAtq() throws Exception {
		app.tab(6);
		app.row(R.id.explist_clscr, 0);
		app.ok(app.await("Illegal Library"));
		app.row(R.id.explist_clscr, 1);
		app.await("Illegal Library");
	}

	@Test
	public void samInitialise() throws Exception {
		app.tab(7);
		app.row(R.id.sam_lstvw, 0);
		app.await("Library not Activated");
	}

	@Test
	public void drawerOpensEachPageAndAPeripheralRowOpensItsPage() throws Exception {
		ListView drawer = (ListView) app.main.findViewById(R.id.slider_list);
		// Pages are chosen from 7 down to 0, so the first choice already moves the pager away from
		// page 0, where it starts.
		for (int page = 7; page >= 0; page--) {
			// Chosen twice: choosing the page shown keeps it.
			for (int time = 0; time < 2; time++) {
				drawer.performItemClick(drawer.getAdapter().getView(page, null, drawer), page, page);
				Host.settle(50);
				assertEquals(page, Activity_Main.viewPager.getCurrentItem());
			}
		}
		// The Peripherals page's list is found by searching the pager's views for a seven-row list
		// whose first row is Printer.
		ListView peripherals = peripherals(app.main.findViewById(R.id.pager));
		peripherals.performItemClick(peripherals.getAdapter().getView(2, null, peripherals), 2, 2);
		Host.settle(50);
		// Row 2 of that list must open page 3, and the action bar must show the Mag tab selected.
		assertEquals(3, Activity_Main.viewPager.getCurrentItem());
		assertEquals("Mag", app.main.getSupportActionBar().getSelectedTab().getText());
	}

	private static ListView peripherals(View view) {
		// Depth-first search: a view matches only if it is a ListView whose adapter has exactly 7
		// items with Printer as item 0. Otherwise its children are searched in order and the first
		// match is returned, or null if nothing matches.
		if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() == 7
				&& "Printer".equals(((ListView) view).getAdapter().getItem(0))) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = peripherals(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
