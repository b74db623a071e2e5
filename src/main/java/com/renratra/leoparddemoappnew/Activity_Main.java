/*
 * Runs the main screen of a demo app that links over Bluetooth to one device chosen by name and
 * exposes that link to peripheral classes through static fields. onCreate activates the library
 * through Setup and builds the tab pager and the slide-out drawer. Each onStart launches
 * connSocketTask, which reads the saved name from the private file "mytextfile.txt". With no name
 * it opens the config dialog; otherwise scanDeviceTask runs discovery until a device with that
 * exact name is seen, and connSocketTask1 connects to its MAC and builds Printer, FPS and the
 * other peripheral objects over the shared streams. The two baud tasks drop and reopen the same
 * link, then rebuild those objects, so the static streams, btcomm and the discovery flags are
 * state that all of these steps share.
 */
package com.renratra.leoparddemoappnew;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.bluetooth.BluetoothComm;
import com.evdetra.api.BaudChange;
import com.evdetra.api.Clscr;
import com.evdetra.api.FPS;
import com.evdetra.api.MagCard;
import com.evdetra.api.Printer;
import com.evdetra.api.SAM;
import com.evdetra.api.SerialPort1;
import com.evdetra.api.SerialPort2;
import com.evdetra.api.Setup;
import com.evdetra.api.SmartCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Activity_Main extends ActionBarActivity implements
		ActionBar.OnNavigationListener, ActionBar.TabListener {
	public static final String TAG = "Prow LeoApp Main ";
	public static BluetoothDevice mBDevice = null;
	public static BluetoothAdapter mBtAdapter;
	/**
	 * Gates most of the verbose log lines in this class; it is never changed here, so those lines
	 * are always written.
	 */
	public static volatile boolean help = true;
	/**
	 * Copies of BluetoothComm.misIn and BluetoothComm.mosOut taken after a successful connect or
	 * baud task; every peripheral object below is built from this pair, so they must be assigned
	 * before those constructors run.
	 */
	public static InputStream input;
	public static OutputStream output;
	/**
	 * Set to the application context just before a connect or baud task starts; the cast throws
	 * ClassCastException unless the application object is a GlobalPool.
	 */
	public static GlobalPool mGP = null;
	/**
	 * Created in onCreate and passed to every peripheral constructor and to BaudChange, so it must
	 * exist before any connection is used.
	 */
	public static Setup insSetup = null;
	/**
	 * Rebuilt by each baud task from the current streams; after the link is reopened, the same
	 * instance sends the Bluetooth-side command over the new streams.
	 */
	static BaudChange bdchange = null;
	/**
	 * The peripheral objects in this group are replaced together after each successful connect,
	 * reset or baud change, because the old ones hold streams that have been dropped.
	 */
	public static Printer insPrinter = null;
	public static FPS intFps = null;
	public static MagCard insMagcard = null;
	public static SmartCard insSmartcard = null;
	public static SerialPort1 insSerialPort1 = null;
	public static SerialPort2 insSerialPort2 = null;
	public static Clscr clscr = null;
	public static SAM sam = null;
	ActionBar actionBar;
	/**
	 * Static so that code outside this instance can move the pager; onTabSelected and
	 * onPageSelected keep it in step with the action bar tabs.
	 */
	public static  ViewPager viewPager;
	public static SharedPreferences preferences;
	public static WindowManager manager;// - Display window manager
	public static Dialog dlgCustomdialog;
	/**
	 * Holds the name field of the newest config dialog; onActivityResult writes a name picked in
	 * the discovery screen into it, so a config dialog must have been built first.
	 */
	private static EditText edt_btconfig;
	/**
	 * Device name read from the private file; each read sets it to "" first so repeated reads do
	 * not append to an older value, and a name the user never saves stays only in the dialog.
	 */
	public static String Sbtname = "";
	/**
	 * Filled by _foundReceiver when a discovered device's name matches DEVICE_NAME;
	 * connSocketTask1 and both baud tasks connect to this address, so it stays empty until a scan
	 * finds a match.
	 */
	public static String DEVICE_MAC = "";
	/**
	 * Handler message code: it shows an alert and then falls into the custom-dialog text update of
	 * code 2.
	 */
	private static final int MESSAGE_BOX = 1;
	/**
	 * Characters read per pass from the name file; a longer name is joined from several passes,
	 * e.g. 250 characters arrive as 100, 100 and 50.
	 */
	static final int READ_BLOCK_SIZE = 100;
	ImageView img_battery;
	LinearLayout llbattery;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ArrayList<BluetoothDevice> btScannedDevs;
	private Adapter_ListView adapter;
	private List<DrawingRowItem> rowItems;
	public static final byte REQUEST_DISCOVERY = 1;
	public static final byte REQUEST_ABOUT = 5;
	public static final String EXTRA_DEVICE_TYPE = "android.bluetooth.device.extra.DEVICE_TYPE";
	private static final String SHORTCUT = "SHORTCUT";
	// slide menu items
	String[] menutitles = { "Peripherals", "Printer", "FPS", "Mag", "SCR",
			"Serial Port", "Clscr", "SAM", };
	TypedArray menuIcons;
	/**
	 * Value BattryAsync stores when insPrinter is still null, i.e. before any connection has built
	 * it.
	 */
	private static final int DEVICE_NOTCONNECTED = -100;
	/**
	 * The current connection; connSocketTask1 and the baud tasks replace it, and disconnect, exit
	 * and onDestroy close it. It stays null until the first connect, so callers that hit
	 * NullPointerException treat that as "not connected".
	 */
	BluetoothComm btcomm;
	/**
	 * Written on a task's background thread and read back in its onPostExecute; BattryAsync and
	 * both baud tasks all use this one field.
	 */
	private int iRetVal;
	private static ProgressDialog prgDialog;

	private LinearLayout llprog;
	private Button btnOk;
	/**
	 * Drawer position last tapped; the drawer callbacks title the bar from it, while a page swipe
	 * changes only the title, so opening or closing the drawer restores the drawer's choice.
	 */
	private int selectedpositoin;
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * One action bar tab per entry; its length is the pager's page count, and TapFragmentManager
	 * maps positions in this same order.
	 */
	String[] tabsNameArr = { "Peripherals", "Printer", "FPS", "Mag", "SCR",
			"Serial Port", "Clscr", "SAM", };

	/**
	 * The pager adapter; SlideitemListener swaps in a new one on every drawer tap.
	 */
	TapFragmentManager fragmentManger;
	final Context context = this;
	/**
	 * Chooses which radio button vShowBaudRateDlg enables: true after a connect or a reset, false
	 * after a successful baud change.
	 */
	private boolean select1152_RadioBtn = true;
	private int idlgshowcounter = 0;
	Dialog dlgRadioBtn, dlgSupport;
	private static int mLastPage = 0;
	private static int mLastPrevPage = 0;
	/**
	 * Set only by the Disconnect menu item and never cleared here, so after a manual disconnect
	 * onStart stops reconnecting by itself while Bluetooth is on.
	 */
	Boolean Bdisconnect = false;
	/**
	 * Request codes for onActivityResult; enabling Bluetooth under the first code leads straight
	 * into a discovery request under the second.
	 */
	private final int REQUEST_BT_ENABLE = 1;
	private final int REQUEST_BT_DISCOVER = 2;

	/**
	 * Order matters: the library is activated before any device object can be built, the pager
	 * adapter is set before the action bar switches to tabs, and menutitles is loaded from
	 * resources before the drawer rows and the first title use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Asks for location access before onStart can begin a Bluetooth scan.
		CheckForCoarseLocationPermission();

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Any exception from activation is swallowed so the screen still opens; the boolean result
		// only chooses which line is logged.
		try {
			insSetup = new Setup();
			boolean bPass = insSetup.blActivateLibrary(context, R.raw.licence);

			if (bPass) {
				if (help)
					Log.v(TAG, "Library Activated......");
			} else if (!bPass) {
				if (help)
					Log.v(TAG, "Library Not Activated...");
			}

		} catch (Exception e) {
		}
		// The flag is static and outlives an activity instance within the process, so it is
		// cleared here before onStart decides whether to connect.
		BluetoothComm.BTconnected = false;
		manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getSupportActionBar();
		// List mode is replaced by tab mode a few lines below; tab mode is the one that takes
		// effect.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setIcon(R.drawable.battery);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		fragmentManger = new TapFragmentManager(getSupportFragmentManager());
		viewPager.setAdapter(fragmentManger);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Replaces the built-in titles with the string array resource; it is indexed by drawer
		// position and by page position 0 to 7, so the array needs at least eight entries.
		menutitles = getResources().getStringArray(R.array.news_Sites);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.slider_list);
		rowItems = new ArrayList<DrawingRowItem>();

		// One drawer row per title, in the same order as the pages.
		for (int i = 0; i < menutitles.length; i++) {
			DrawingRowItem items = new DrawingRowItem(menutitles[i]);
			rowItems.add(items);
		}

		// selectedpositoin is 0 here, so this is the first title's text, but the tab loop below
		// then sets the plain app name, which stays until a page changes or the drawer moves.
		getSupportActionBar().setTitle(Html.fromHtml("<font size=\"-2\" " + "face=\"bold\" color=\"#000000\">" + menutitles[selectedpositoin] + "</font>"));

		adapter = new Adapter_ListView(getApplicationContext(), rowItems);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new SlideitemListener());
		// enabling action bar app icon and behaving it as toggle button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Both callbacks rebuild the bar title from selectedpositoin, so the drawer shows the last
		// drawer choice rather than the page reached by swiping.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, // nav menu toggle icon
				R.string.app_name, // nav drawer open - description for
									// accessibility
				R.string.app_name // nav drawer close - description for
									// accessibility
		) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(Html.fromHtml("<font size=\"-2\" "+"face=\"bold\" color=\"#000000\">"+menutitles[selectedpositoin]+"</font>"));
			}

			public void onDrawerOpened(View drawerView) {

				getSupportActionBar().setTitle(Html.fromHtml("<font size=\"-2\" "+"face=\"bold\" color=\"#000000\">"+menutitles[selectedpositoin]+"</font>"));
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Adding each tab with this activity as listener routes tab taps to onTabSelected, which
		// moves the pager; the title is set on every pass and the last one stays.
		for (String str : tabsNameArr) {

			actionBar.addTab(actionBar.newTab().setText(str)
					.setTabListener(this));
			actionBar.setTitle("Leopard Demo App");
		}

		// Keeps the tabs in step with swipes: choosing the matching tab calls onTabSelected, which
		// asks the pager for the page it is already on, so the two do not loop.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(final int tabPosition) {
				Log.e(TAG, "======= viewPager onPageSelected tabPosition: "
						+ tabPosition);
				// Selecting the tab while the page already matches leads to setCurrentItem on the
				// same item.
				actionBar.setSelectedNavigationItem(tabPosition);
				getSupportActionBar().setTitle(Html.fromHtml("<font size=\"-2\" "+"face=\"bold\" color=\"#000000\">"+menutitles[tabPosition]+"</font>"));

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * Reaches checkSelfPermission and requestPermissions through reflection and only on API level
	 * 23 and above. Fine location alone is checked, but fine and coarse are both requested. Any
	 * reflection failure counts as not granted, so the request is still made; the answer arrives
	 * later and this method does not wait for it.
	 */
	private void CheckForCoarseLocationPermission() {

		Log.e("TAG", " +++ CheckForCoarseLocationPermission");

		if( Build.VERSION.SDK_INT >= 23 ) {

			boolean bnAccessCoarseLocationAllowed = false;

			try{

				Method methodCheckPermission = Activity.class.getMethod(
																			"checkSelfPermission",
																			new Class[]{String.class} );

				Object resultObj = methodCheckPermission.invoke( this,
																	new Object[]{ Manifest.permission.ACCESS_FINE_LOCATION } );

				// invoke returns a boxed Integer, so its text is parsed back to an int before
				// comparing with PERMISSION_GRANTED.
				int result = Integer.parseInt( resultObj.toString() );

				if( result == PackageManager.PERMISSION_GRANTED)
					bnAccessCoarseLocationAllowed = true;

			} catch( Exception e ) {

			}

			// Reached also when the check itself threw, since the flag then keeps its false start
			// value.
			if( !bnAccessCoarseLocationAllowed ) {

				try{

					String[] astrPermission = { Manifest.permission.ACCESS_FINE_LOCATION,
													Manifest.permission.ACCESS_COARSE_LOCATION };

					Method methodRequestPermission = Activity.class.getMethod( "requestPermissions",
																				String[].class, Integer.TYPE );

					methodRequestPermission.invoke( this, astrPermission, 74565 );
				}
				catch( Exception e )
				{

				}
			}
		}
	}

	/**
	 * The drawer toggle gets the first look so the home button opens and closes the drawer; every
	 * other item is handled here and then also passed to the superclass, whose result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens and closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle item selection
		int id = item.getItemId();

		// Connect starts only when no link is open and the adapter is on; otherwise a message or
		// toast explains why nothing happens.
		if (id == R.id.action_settings) {
			if (BluetoothComm.BTconnected) {
				dlgMessage("Bluetooth already connected to another device, Please do BT disconnect & retry ");
			} else if (BluetoothComm.BTconnected == false) {

				if (!mBtAdapter.isEnabled()) {
					Toast.makeText(Activity_Main.this, "BT is turned OFF",
							Toast.LENGTH_SHORT).show();
				} else if (mBtAdapter.isEnabled()) {
					Activity_Main.mGP = (GlobalPool) getApplicationContext();
					new connSocketTask().execute("");
				}
			}

		}

		else if (id == R.id.config) {
			showConfigFile();
		} else if (id == R.id.selectbardrate) {
			vShowBaudRateDlg();
		}

		else if (id == R.id.battery) {
			if (BluetoothComm.BTconnected == false) {
				dlgMessage("Device not connected");
			} else if (BluetoothComm.BTconnected == true) {

				BattryAsync battry = new BattryAsync();
				battry.execute(0);
			}

		}

		else if (id == R.id.action_information) {
			dlgInformationBox();
		}

		else if (id == R.id.dissconnect) {
			// Clears the shared flag and stream references before closing, so nothing else picks
			// up a dying stream; if btcomm was never created the NullPointerException is reported
			// as "Device not connected".
			if (BluetoothComm.BTconnected == false) {
				Log.e(TAG, "BluetoothComm.BTconnected==false");
				dlgMessage("Device not connected");
			} else if (BluetoothComm.BTconnected == true) {
				try {
					Log.e(TAG, "BluetoothComm.BTconnected==true");
					BluetoothComm.BTconnected = false;
					BluetoothComm.mosOut = null;
					BluetoothComm.misIn = null;
					btcomm.closeConn();

					dlgMessage("Bluetooth disconnected successfully");
					Bdisconnect = true;
				} catch (NullPointerException e) {
					dlgMessage("Device not connected");
				}
			}

		}

		else if (id == R.id.action_exit) {

			dlgExit();

		}

		return super.onOptionsItemSelected(item);
	}

	private Dialog dlgConfig;

	/**
	 * Lets the user type or scan for the device name, saves it to the private file, then starts
	 * the same connect chain as onStart. connSocketTask opens it when no name is stored, and
	 * _finshedReceiver opens it when a scan ends without a match.
	 */
	public void showConfigFile() {
		// A config dialog already on screen is kept: it is the one a Scan fills in.
		if (dlgConfig != null && dlgConfig.isShowing())
			return;
		final Dialog alert = dlgConfig = new Dialog(context);
		alert.getWindow();
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setCancelable(false);
		alert.setContentView(R.layout.dlg_btconfig);

		TextView title_tv = (TextView) alert.findViewById(R.id.textView1);
		title_tv.setWidth(400);
		edt_btconfig = (EditText) alert.findViewById(R.id.edt_btconfig);
		// Preloads the field with the saved name; if the file is missing, Sbtname keeps whatever
		// value it had before.
		if (fileExistance("mytextfile.txt")) {
			Log.e(TAG, "file exists");

			try {

				FileInputStream fileIn = openFileInput("mytextfile.txt");

				InputStreamReader InputRead = new InputStreamReader(fileIn);

				char[] inputBuffer = new char[READ_BLOCK_SIZE];

				Sbtname = "";
				int charRead;

				while ((charRead = InputRead.read(inputBuffer)) > 0) {
					// char to string conversion
					String readstring = String.copyValueOf(inputBuffer, 0,
							charRead);
					Sbtname += readstring;

				}
				InputRead.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (Sbtname != null || Sbtname != null) {
			Log.e(TAG, "s!==null");
			edt_btconfig.setText(Sbtname);
		}
		Button btn_OK = (Button) alert.findViewById(R.id.btn_OK);
		btn_OK.setOnClickListener(new OnClickListener() {

			// MODE_PRIVATE rewrites the file from the start, so afterwards it holds exactly the
			// field's text, empty text included.
			public void onClick(View v) {

				try {
					String MY_FILE_NAME = "mytextfile.txt";

					@SuppressWarnings("unused")
					FileOutputStream fileout = openFileOutput(MY_FILE_NAME, MODE_PRIVATE);

					FileInputStream fileIn = openFileInput(MY_FILE_NAME);

					FileOutputStream fileout1 = openFileOutput("mytextfile.txt",
							MODE_PRIVATE);

					OutputStreamWriter outputWriter = new OutputStreamWriter(
							fileout1);

					outputWriter.write(edt_btconfig.getText().toString());

					try {
						outputWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Toast.makeText(getBaseContext(),
							"BTname saved successfully!", Toast.LENGTH_SHORT)
							.show();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// An empty name only posts a toast through the handler; the connect below still
				// runs, and connSocketTask then finds the empty name, returns CONN_NO_DEVICE and
				// opens this dialog again.
				if (edt_btconfig.length() == 0) {
					hander.obtainMessage(3, "Do BT Config")
							.sendToTarget();

				}

				if (BluetoothComm.BTconnected) {
					dlgMessage("Bluetooth already connected to another device, Please do BT disconnect & retry ");
				} else if (BluetoothComm.BTconnected == false) {

					if (!mBtAdapter.isEnabled()) {

						Toast.makeText(Activity_Main.this, "BT is turned OFF",
								Toast.LENGTH_SHORT).show();

					} else if (mBtAdapter.isEnabled()) {

						new connSocketTask().execute("");
					}
				}

				// The task's onPostExecute runs on this thread only after this click returns, so
				// this dialog is already dismissed before a new config dialog could be needed, and
				// the guard at the top does not block it.
				alert.dismiss();
			}

		});

		final Button btn_scan = (Button) alert.findViewById(R.id.btn_Scan);
		btn_scan.setOnClickListener(new OnClickListener() {

			// The name chosen in Act_BTDiscovery comes back through onActivityResult and is placed
			// in this dialog's field; it is stored only when OK is pressed.
			public void onClick(View v) {
				if (!mBtAdapter.isEnabled()) {

					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);

					// Enabling BT first chains straight into discovery.
					startActivityForResult(enableIntent, REQUEST_BT_ENABLE);
				} else {
					Intent intent = new Intent(Activity_Main.this,
							Act_BTDiscovery.class);
					startActivityForResult(intent, REQUEST_BT_DISCOVER);
				}

			}
		});
		Button btn_cancel;

		btn_cancel = (Button) alert.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				alert.dismiss();
			}
		});
		alert.show();

	}

	/**
	 * Runs on every return to the screen, including coming back from the discovery screen; when a
	 * link is already open, connSocketTask returns IGNORECASE and only closes its progress dialog.
	 */
	protected void onStart() {
		Log.e(TAG, "++ onStart ++");
		if (!mBtAdapter.isEnabled()) {
			Log.e(TAG, "BT Not Enabled");
			try {
				mBtAdapter.enable();
				// Blocks the main thread 2.6 s to give the adapter time to turn on; the connect is
				// started even if it is still off, and scanDeviceTask then reports "BT is OFF".
				SystemClock.sleep(2600);
				if (!mBtAdapter.isEnabled()) {
					Log.e(TAG, "Unable to start BT.....! ");
					Toast.makeText(Activity_Main.this,
							"Unable to start BT\nClosing Application",
							Toast.LENGTH_SHORT).show();
				}
				Log.e(TAG, "About to connect BT ");
				mGP = (GlobalPool) getApplicationContext();
				new connSocketTask().execute("");
			} catch (Exception e) {
				Log.e(TAG, "BT Turn on Exception generated.....! ");
				e.printStackTrace();

			}

		} else if (mBtAdapter.isEnabled()) {
			Log.e(TAG, "BT ENABLED");
			mGP = (GlobalPool) getApplicationContext();
			// After a manual disconnect, no automatic connect is made while the activity lives.
			if (Bdisconnect) {
				Log.e(TAG, "bluetooth is disconnected");
			} else {
				new connSocketTask().execute("");
			}
		}
		super.onStart();
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "++++++++ON PAUSE++++++++");
		super.onPause();
	}

	/**
	 * Enabling Bluetooth chains into discovery; a successful discovery result puts the chosen
	 * "NAME" extra into the config dialog field, while any other result code does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivity result... requestcode" + requestCode
				+ "...resultcode..." + resultCode + " intentdata...." + data);
		switch (requestCode) {
		case REQUEST_BT_ENABLE:
			if (resultCode == Activity.RESULT_OK) {
				Log.e(TAG, " REQUEST_BT_ENABLE..... Activity.RESULT_OK  ");
				Intent intent = new Intent(Activity_Main.this,
						Act_BTDiscovery.class);
				startActivityForResult(intent, REQUEST_BT_DISCOVER);
			}
			break;
		case REQUEST_BT_DISCOVER:
			if (resultCode == RESULT_OK) {
				Log.e(TAG, "REQUEST_BT_DISCOVER....Activity.RESULT_OK");
				String sBtnmae = data.getExtras().getString("NAME");
				Log.e(TAG, "sBtname...." + sBtnmae);
				edt_btconfig.setText(sBtnmae);

			}

		}
	}

	/**
	 * Inflates fragment_main with no further setup.
	 */
	public static class PlaceholderFragment extends Fragment {
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}

	/**
	 * Returning false reports list navigation events as not handled; the bar runs in tab mode
	 * after onCreate.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	/**
	 * Tab taps drive the pager; onTabReselected does the same so a tap on the current tab still
	 * moves to it.
	 */
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {

	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Applies the drawer-dependent visibility at once instead of waiting for the next menu
		// refresh.
		onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Hides the connect item while the drawer is open; needs the drawer views that onCreate
		// sets up.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		menu.findItem(R.id.action_settings).setVisible(!drawerOpen);

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * A state adapter makes a new fragment whenever getItem is asked, and it can drop and rebuild
	 * page state as pages move away and back.
	 */
	public class TapFragmentManager extends FragmentStatePagerAdapter {

		public TapFragmentManager(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Positions follow tabsNameArr; with eight names, positions 0 to 7 are all covered, and
		 * any other position gets the peripherals page.
		 */
		@Override
		public Fragment getItem(int tab_position) {
			Fragment fragment;

			switch (tab_position) {

			case 0:
				fragment = new Frag_SelectPeripherels();
				break;

			case 1:
				fragment = new Frag_Printer();
				break;

			case 2:
				fragment = new Frag_FPS();
				break;

			case 3:
				fragment = new Frag_Magnetic();
				break;

			case 4:
				fragment = new Frag_Smart();
				break;

			case 5:
				fragment = new Frag_SerialportNew();
				break;
			case 6:
				fragment = new Frag_Clscr();
				break;
			case 7:
				fragment = new Frag_SAM();
				break;

			default:
				fragment = new Frag_SelectPeripherels();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return tabsNameArr.length;
		}
	}

	/* The click listner for ListView in the navigation drawer */
	class SlideitemListener implements ListView.OnItemClickListener {

		/**
		 * selectedpositoin is stored first so the title set when the drawer closes matches the new
		 * choice.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.e(TAG, "======= SlideitemListener onItemClick");

			selectedpositoin = position;
			// The pager gets a fresh adapter. setSelectedNavigationItem below then moves it to the
			// chosen page through onTabSelected, or onTabReselected when its tab is already selected.
			fragmentManger = new TapFragmentManager(getSupportFragmentManager());
			viewPager.setAdapter(fragmentManger);

			mDrawerLayout.closeDrawer(mDrawerList);
			switch (position) {

			case 0:
				Frag_SelectPeripherels select_peripherels = new Frag_SelectPeripherels();

				break;

			case 1:
				Frag_Printer printer = new Frag_Printer();

				break;

			case 2:
				Frag_FPS fps = new Frag_FPS();

				break;
			case 3:
				Frag_Magnetic mag = new Frag_Magnetic();

				break;
			case 4:
				Frag_Smart smart = new Frag_Smart();

				break;
			case 5:
				Frag_SerialportNew serial = new Frag_SerialportNew();
				break;
			case 6:
				Frag_Clscr clscr = new Frag_Clscr();
				break;
			case 7:
				Frag_SAM sam = new Frag_SAM();
				break;


			default:
				Frag_SelectPeripherels select_peripher = new Frag_SelectPeripherels();
				break;
			}

			// This tab change, not the switch above, moves the pager to the chosen page.
			actionBar.setSelectedNavigationItem(position);

		}
	}

	/**
	 * Looks in the app's private files directory, the same place openFileInput and openFileOutput
	 * use, so it reports whether a name was ever saved.
	 */
	public boolean fileExistance(String fname) {
		File file = getBaseContext().getFileStreamPath(fname);
		return file.exists();

	}

	/**
	 * Discovery results shared between the receivers, which run on the main thread, and
	 * scanDeviceTask's polling loop, which reads them in the background.
	 */
	private boolean _discoveryFinished = false;
	private boolean _devicefound = false;
	private String DEVICE_NAME = "";

	/**
	 * Called from scanDeviceTask.onPreExecute on the main thread; both receivers are unregistered
	 * again by _finshedReceiver.
	 */
	private void startSearch() {
		Log.e(TAG, "Start search()");

		// Flags are cleared before registering so a result left from an earlier scan cannot end
		// the new wait at once.
		_discoveryFinished = false;
		_devicefound = false;

		// Register for broadcasts when a device is discovered
		IntentFilter discoveryFilter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(_finshedReceiver, discoveryFilter);
		IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(_foundReceiver, foundFilter);

		// Start the discovery
		mBtAdapter.startDiscovery();
	}

	// Listening to discovering event
	private BroadcastReceiver _finshedReceiver = new BroadcastReceiver() {
		// Marks the scan as done and unregisters both receivers; when no matching name was seen it
		// reopens the config dialog so the user can change the name.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "_finshedReceiver Bluetooth scanning is finished");
			_discoveryFinished = true;

			// Unregister the receivers again
			unregisterReceiver(_foundReceiver);
			unregisterReceiver(_finshedReceiver);
			// A match has already been passed on through _devicefound, so only stopping discovery
			// is left here.
			if (_devicefound) {
				Log.d(TAG, "_finshedReceiver Not required as device is found");
				mBtAdapter.cancelDiscovery();
			} else {
				Log.d(TAG, "_finshedReceiver Device NOT Found");
				showConfigFile();

				Toast.makeText(Activity_Main.this, "Device NOT Found",
						Toast.LENGTH_LONG).show();
			}

		}
	};

	private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
		// Runs once per discovered device. It logs MAC, RSSI, class and bond state, waits for the
		// name, then records the MAC when the name equals DEVICE_NAME exactly, case included.
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i(TAG, "_foundReceiver Bluetooth device found :");
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Bundle b = intent.getExtras();

			// Check and print stuff
			Log.d(TAG, "_foundReceiver MAC  : " + device.getAddress());
			Log.d(TAG, "_foundReceiver RSSI : "
					+ b.get(BluetoothDevice.EXTRA_RSSI));
			Log.d(TAG, "_foundReceiver COD  : "
					+ b.get(BluetoothDevice.EXTRA_CLASS));
			if (device.getBondState() == BluetoothDevice.BOND_BONDED)
				Log.d(TAG, "_foundReceiver BOND : Paired");
			else
				Log.d(TAG, "_foundReceiver BOND : NOT Paired");

			// A name can be missing when the device is first reported, so this retries up to 10
			// times with 300 ms sleeps: at most about 3 s on the main thread before giving up with
			// a null name.
			int cntr = 10;
			while (device.getName() == null) {
				Log.i(TAG, "_foundReceiver Try : " + cntr);
				if (cntr == 0) {
					Log.e(TAG,
							"_foundReceiver DEVICE NAME CANNOT BE IDENTIFIED for MAC : "
									+ device.getAddress());
					break;
				}
				SystemClock.sleep(300);
				cntr--;
			}

			String sIdentifiedDevName = device.getName();
			Log.e(TAG, "_foundReceiver Device Name is " + sIdentifiedDevName
					+ " for MAC : " + device.getAddress());

			// A null name never matches, because equals with null returns false; if two devices
			// share the name, the later report overwrites DEVICE_MAC.
			if (DEVICE_NAME.equals(sIdentifiedDevName)) {
				Log.d(TAG, "_foundReceiver Device Identified");
				DEVICE_MAC = device.getAddress();

				_devicefound = true;

			}

		}
	};

	/**
	 * Closes the link and turns the adapter off; exceptions such as a null btcomm before any
	 * connect are swallowed so destruction always reaches the superclass.
	 */
	@Override
	protected void onDestroy() {
		try {
			Log.e(TAG, "ON DESTROY");
			btcomm.closeConn();
			mBtAdapter.disable();
			Log.e(TAG, "before super.ondestroy0");
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Back asks for confirmation through dlgExit instead of closing the screen; returning true
	 * stops the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			dlgExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirm closes the link, turns Bluetooth off and finishes; onDestroy then repeats the close
	 * inside its own try. No returns to the first page.
	 */
	public void dlgExit() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle("Leopard Demo Application");

		// set dialog message
		alertDialogBuilder
				.setMessage("Do you want to exit from Leopard Demo application");
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// if this button is clicked, close
						// current activity
						try {
							btcomm.closeConn();
							mBtAdapter.disable();
						} catch (NullPointerException e) {

						}
						System.gc();
						finish();
					}
				});

		alertDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						viewPager.setCurrentItem(0);
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Simple non-cancelable alert with one OK button; the handler's MESSAGE_BOX case uses it.
	 */
	public void showdialog(String str) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle("Leopard Demo Application");

		// set dialog message
		alertDialogBuilder.setMessage(str).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Only the site text gets LinkMovementMethod, so its link opens on tap; the support and
	 * feedback texts use HTML just for link styling, and their click listeners open the email
	 * dialog with a preset address instead.
	 */
	public void dlgInformationBox() {
		final Dialog alert = new Dialog(context);
		alert.getWindow();
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(R.layout.informationbox);
		TextView site_tv = (TextView) alert.findViewById(R.id.site_tv);

		String str_links = "<a href='http://www.vendor.example'>www.vendor.example</a><br />";
		TextView supportteam_tv = (TextView) alert
				.findViewById(R.id.supportteam_tv);
		String supportteam_links = "<a href='http://supportteam'>Support team</a>";
		supportteam_tv.setText(Html.fromHtml(supportteam_links));

		supportteam_tv.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dlgSupportEmail("support@vendor.example");
				alert.cancel();
			}
		});

		TextView feedbck_tv = (TextView) alert.findViewById(R.id.feedbck_tv);
		String feedback_links = "<a href='http://feedback'>Feedback</a>";
		feedbck_tv.setText(Html.fromHtml(feedback_links));

		feedbck_tv.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dlgSupportEmail("sales@vendor.example");
				alert.cancel();
			}
		});

		site_tv.setLinksClickable(true);

		site_tv.setMovementMethod(LinkMovementMethod.getInstance());
		site_tv.setText(Html.fromHtml(str_links));

		alert.show();

	}

	private EditText edtTo;
	private EditText edtSubject;
	private EditText edtMessage;
	private String sTo;
	private String sSubject;
	private String sMessage;

	/**
	 * Prefills the recipient and stretches that field to the display width; Send passes the three
	 * fields to ACTION_SEND through a chooser and closes the dialog.
	 */
	public void dlgSupportEmail(String stEmailId) {

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		dlgSupport = new Dialog(context);
		dlgSupport.getWindow();
		dlgSupport.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgSupport.setContentView(R.layout.bdteamsupport);
		edtTo = (EditText) dlgSupport.findViewById(R.id.editTextTo);
		edtTo.setText(stEmailId);
		edtTo.setWidth(width);
		edtSubject = (EditText) dlgSupport.findViewById(R.id.editTextSubject);
		edtMessage = (EditText) dlgSupport.findViewById(R.id.editTextMessage);
		Button buttonSend = (Button) dlgSupport
				.findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sTo = edtTo.getText().toString();
				sSubject = edtSubject.getText().toString();
				sMessage = edtMessage.getText().toString();
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { sTo });
				email.putExtra(Intent.EXTRA_SUBJECT, sSubject);
				email.putExtra(Intent.EXTRA_TEXT, sMessage);

				// need this to prompts email client only
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email,
						"Choose an Email client :"));
				dlgSupport.cancel();

			}
		});

		dlgSupport.show();

	}

	/**
	 * Only exact multiples of 10 from 10 to 100 change the icon; any other value, e.g. 45 or an
	 * error code, leaves the current icon in place.
	 */
	public void BatteryStatus(int batval) {
		switch (batval) {
		case 10:
			actionBar.setIcon(R.drawable.battery_10);
			break;

		case 20:
			actionBar.setIcon(R.drawable.battery_20);
			break;

		case 30:
			actionBar.setIcon(R.drawable.battery_30);
			break;

		case 40:
			actionBar.setIcon(R.drawable.battery_40);
			break;

		case 50:
			actionBar.setIcon(R.drawable.battery_50);
			break;
		case 60:
			actionBar.setIcon(R.drawable.battery_60);
			break;

		case 70:
			actionBar.setIcon(R.drawable.battery_70);
			break;

		case 80:
			actionBar.setIcon(R.drawable.battery_80);
			break;

		case 90:
			actionBar.setIcon(R.drawable.battery_90);
			break;
		case 100:
			actionBar.setIcon(R.drawable.battery_100);
			break;

		}

	}

	/**
	 * First step of the connect chain. It decides, from the saved name and the connection flag,
	 * whether a scan is needed, and on the main thread starts scanDeviceTask when it is.
	 */
	private class connSocketTask extends AsyncTask<String, String, Integer> {

		private static final int IGNORECASE = 4;
		private static final int CONN_SUCCESS = 2;
		private static final int CONN_FAIL = 1;
		private static final int CONN_NO_DEVICE = 3;

		private ProgressDialog mpd = null;

		public void onPreExecute() {
			Log.e(TAG, "connSocketTask onPreExecute");
			mpd = new ProgressDialog(context);
			mpd.setMessage(getString(R.string.actMain_msg_device_connecting));
			mpd.setCancelable(false);
			mpd.setCanceledOnTouchOutside(false);
			mpd.show();
		}

		/**
		 * Returns CONN_NO_DEVICE for a missing or empty name, IGNORECASE when already connected,
		 * and 0 when a scan should start; DEVICE_NAME is set only in that last case.
		 */
		protected Integer doInBackground(String... arg0) {

			Log.e(TAG, "connSocketTask doInBackground");

			int iRet;

			if (fileExistance("mytextfile.txt")) {
				Log.e(TAG, "file exists");
				try {
					FileInputStream fileIn = openFileInput("mytextfile.txt");

					InputStreamReader InputRead = new InputStreamReader(fileIn);

					char[] inputBuffer = new char[READ_BLOCK_SIZE];

					Sbtname = "";
					int charRead;

					while ((charRead = InputRead.read(inputBuffer)) > 0) {
						// char to string conversion
						String readstring = String.copyValueOf(inputBuffer, 0,
								charRead);
						Sbtname += readstring;

					}
					InputRead.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (Sbtname == null || Sbtname.length() == 0) {
					iRet = CONN_NO_DEVICE;
				} else {

					if (Sbtname != null || Sbtname != null) {
						Log.e(TAG, "s!==null");

					}

					if (BluetoothComm.BTconnected == true) {

						Log.e(TAG, ">>>>> Its already connected.........");
						iRet = IGNORECASE;

					} else {
						Log.e(TAG, ">>>>> Its NOT connected.........");
						DEVICE_NAME = Sbtname;

						Log.e(TAG, "ConnectsocketTask.....DEVICENAME.."
								+ DEVICE_NAME + "..DeviceMac....." + DEVICE_MAC);

						// 0 matches none of this task's constants, so onPostExecute reaches its
						// final branch and starts the scan.
						iRet = 0;
					}

				}

			} else {

				Log.d(TAG,
						"connSocketTask doInBackground NO Name in shared Pref");
				iRet = CONN_NO_DEVICE;
			}
			return iRet;
		}

		/**
		 * The progress dialog is non-cancelable, so it is dismissed on every path here before
		 * anything else is shown.
		 */
		public void onPostExecute(Integer result) {
			Log.e(TAG, "connSocketTask onPostExecute" + result);
			mpd.dismiss();

			if (CONN_NO_DEVICE == result) {
				mpd.dismiss();
				if (help)
					Log.e(TAG, ">>>>> CONN_NO_DEVICE Bletooth No device is set");
				showConfigFile();
			} else if (IGNORECASE == result) {
				mpd.dismiss();
				if (help)
					Log.e(TAG, ">>>>> IGNORECASE");
			} else if (CONN_FAIL == result) {
				mpd.dismiss();
				if (help)
					Log.e(TAG, ">>>>> CONN_FAIL 11111Bletooth connection fail");
				dlgMessage(getString(R.string.actMain_msg_device_connect_fail));
			} else {
				// The name is handed over through DEVICE_NAME, which _foundReceiver compares
				// against; the execute argument is not read by scanDeviceTask.
				new scanDeviceTask().execute(DEVICE_NAME);
			}

		}
	}

	/**
	 * Builds the battery dialog and stores its spinner area, battery area, image and OK button in
	 * fields; BattryAsync.onPostExecute and the handler's code 2 work on these views, so this must
	 * run first, as BattryAsync.onPreExecute does.
	 */
	protected void dlgShowCustom(Context context1, String Message) {

		dlgCustomdialog = new Dialog(context1);
		dlgCustomdialog.setTitle("Leopard Demo App");
		dlgCustomdialog.setCancelable(false);
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgCustomdialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dlgCustomdialog.setContentView(R.layout.progressdialog_battery);

		TextView title_tv = (TextView) dlgCustomdialog
				.findViewById(R.id.tvTitle);
		title_tv.setWidth(500);
		TextView message_tv = (TextView) dlgCustomdialog
				.findViewById(R.id.tvMessage);
		message_tv.setText(Message);

		llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);

		llbattery = (LinearLayout) dlgCustomdialog
				.findViewById(R.id.llbattery);
		ProgressBar pbDialog = (ProgressBar) dlgCustomdialog
				.findViewById(R.id.pbDialog);

		img_battery = (ImageView) dlgCustomdialog
				.findViewById(R.id.img_battery);
		btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgCustomdialog.dismiss();

			}
		});

		dlgCustomdialog.show();

	}

	/**
	 * Exactly one radio button is enabled: the change option while select1152_RadioBtn is true,
	 * otherwise the "Reset to 9600" option. Both start unchecked and each click starts its task.
	 */
	public void vShowBaudRateDlg() {

		final Dialog dialog = new Dialog(this);
		// Feature 1 is Window.FEATURE_NO_TITLE.
		dialog.requestWindowFeature(1);
		dialog.setContentView(R.layout.dlg_bardrate);

		RadioButton radioBtn9600 = (RadioButton) dialog
				.findViewById(R.id.radio9600);
		if (select1152_RadioBtn) {
			radioBtn9600.setClickable(false);
			radioBtn9600.setFocusable(false);
			radioBtn9600.setEnabled(false);
			radioBtn9600.setChecked(false);
		} else if (!select1152_RadioBtn) {
			radioBtn9600.setClickable(true);
			radioBtn9600.setFocusable(true);
			radioBtn9600.setEnabled(true);
			radioBtn9600.setChecked(false);
			radioBtn9600.setText("Reset to 9600");

			radioBtn9600.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					Log.e("Baurd Rate", "Selected........>"
							+ select1152_RadioBtn);

					// A reset does not need an open link: when disconnected it turns the adapter
					// on if needed, blocking the main thread 2 s, and BaudResetTask1 connects to
					// DEVICE_MAC by itself.
					if (BluetoothComm.BTconnected) {

						try {
							Activity_Main.mGP = (GlobalPool) getApplicationContext();
							new BaudResetTask1().execute("");
						} catch (Exception e) {
							Log.e(TAG, "Reset Exception");
							e.printStackTrace();
						}

					} else if (BluetoothComm.BTconnected == false) {
						if (!mBtAdapter.isEnabled()) {
							mBtAdapter.enable();
							SystemClock.sleep(2000);
						}
						Activity_Main.mGP = (GlobalPool) getApplicationContext();
						new BaudResetTask1().execute("");
					}
					dialog.dismiss();

				}
			});

		}

		RadioButton radioBtn1152 = (RadioButton) dialog
				.findViewById(R.id.radio11520);

		if (!select1152_RadioBtn) {
			radioBtn1152.setClickable(false);
			radioBtn1152.setFocusable(false);
			radioBtn1152.setEnabled(false);
			radioBtn1152.setChecked(false);
		} else if (select1152_RadioBtn) {
			radioBtn1152.setClickable(true);
			radioBtn1152.setFocusable(true);
			radioBtn1152.setEnabled(true);
			radioBtn1152.setChecked(false);

			radioBtn1152.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					Activity_Main.mGP = (GlobalPool) getApplicationContext();
					Log.e(TAG, "radiobtn1152... DeviceMAC.." + DEVICE_MAC);
					// BaudChangeTask1 acts only on an open link; when disconnected it ends with
					// CONN_FAIL and the connect-fail message.
					new BaudChangeTask1().execute(DEVICE_MAC);
				}
			});

		}

		dialog.show();
	}

	/**
	 * Resets the peripheral side first over the current link, then drops and reopens the link to
	 * the same MAC and resets the Bluetooth side over the new streams. The sleeps give the device
	 * time to settle between steps.
	 */
	private class BaudResetTask1 extends AsyncTask<String, String, Integer> {
		private ProgressDialog mpd = null;
		private static final int CONN_SUCCESS = 2;
		private static final int CONN_FAIL = 1;
		private static final int CONN_NO_DEVICE = 3;

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "BaudChangeTask1 onPreExecute");
			mpd = new ProgressDialog(Activity_Main.this.context);
			mpd.setMessage("Please Wait...");
			mpd.setCancelable(false);
			mpd.setCanceledOnTouchOutside(false);
			mpd.show();
		}

		@Override
		protected Integer doInBackground(String... params) {

			Log.d(TAG, "BaudResetTask1 doInBackground");

			int iRet;
			try {

				if (fileExistance("mytextfile.txt")) {

					Log.e(TAG, "file exists");

				}
				Log.e(TAG, "baudchangereset task.... arg[0]" + params);

				// Connects first when no link is open; a failed connect ends the task with
				// CONN_FAIL.
				if (BluetoothComm.BTconnected == false) {

					btcomm = new BluetoothComm(DEVICE_MAC);

					boolean bRetVal = btcomm.createConn1();

					if (!bRetVal) {
						iRet = CONN_FAIL;
						return iRet;
					}

					Log.e(TAG, "Bluetoothcomm... bRetval......" + bRetVal);

				}

				bdchange = new BaudChange(insSetup, BluetoothComm.mosOut,
						BluetoothComm.misIn);

				iRetVal = bdchange.iResetPeripheral9600();

				// Any result other than BC_SUCCESS skips the rest and falls to CONN_FAIL at the
				// end.
				if (iRetVal == BaudChange.BC_SUCCESS) {

					SystemClock.sleep(2000);

					// The shared stream references are cleared before closing so the dropped
					// streams are not picked up anywhere else.
					BluetoothComm.mosOut = null;
					BluetoothComm.misIn = null;

					btcomm.closeConn();
					SystemClock.sleep(3000);

					if (mBtAdapter != null) {
						mBtAdapter.cancelDiscovery();
					}
					SystemClock.sleep(3000);

					// Reconnection happens only when BluetoothComm.BTconnected reads false at this
					// point.
					if (BluetoothComm.BTconnected == false) {

						btcomm = new BluetoothComm(DEVICE_MAC);

						boolean bRetVal = btcomm.createConn1();

						if (!bRetVal) {
							iRet = CONN_FAIL;
							return iRet;
						}

						Log.e(TAG, "Bluetoothcomm... bRetval......" + bRetVal);

					}
					Log.e(TAG, "BaudChange.BC_SUCCESS    2");

					SystemClock.sleep(3000);

					// Sent over the reopened link's streams, so it must follow the reconnect.
					bdchange.iResetBT9600(BluetoothComm.mosOut,
							BluetoothComm.misIn);

					select1152_RadioBtn = true;

					iRet = CONN_SUCCESS;
					return iRet;
				}

			} catch (Exception e) {
				e.printStackTrace();
				iRet = CONN_FAIL;
				return iRet;
			}

			iRet = CONN_FAIL;
			return iRet;
		}

		/**
		 * On success every peripheral object is rebuilt over the new streams, since the ones made
		 * before hold the streams that were dropped.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "BaudResetTask1 onPostExecute");

			if (CONN_SUCCESS == result) {

				try {

					Activity_Main.output = BluetoothComm.mosOut;
					Activity_Main.input = BluetoothComm.misIn;

					Activity_Main.insPrinter = new Printer(
							Activity_Main.insSetup, output, input);

					Activity_Main.intFps = new FPS(Activity_Main.insSetup,
							output, input);

					Activity_Main.insMagcard = new MagCard(
							Activity_Main.insSetup, output, input);

					Activity_Main.insSmartcard = new SmartCard(
							Activity_Main.insSetup, output, input);

					Activity_Main.insSerialPort1 = new SerialPort1(
							Activity_Main.insSetup, output, input);
					Activity_Main.insSerialPort2 = new SerialPort2(
							Activity_Main.insSetup, output, input);

					Activity_Main.clscr = new Clscr(Activity_Main.insSetup,
							output, input);
					Activity_Main.sam = new SAM(Activity_Main.insSetup, output,
							input);

					mpd.dismiss();
					dlgMessage("Reset Successful");
				} catch (Exception e) {
					Log.d(TAG,
							"BaudResetTask1 onPostExecute Initialisation Exception");
					e.printStackTrace();
				}

			} else if (CONN_NO_DEVICE == result) {
				mpd.dismiss();

				if (help)
					Log.e(TAG, "Bletooth No device is set");
				dlgMessage("Please do BT Config in Menu");

			} else {
				mpd.dismiss();
				dlgMessage(getString(R.string.actMain_msg_device_connect_fail));
			}

		}

	}

	/**
	 * Mirrors BaudResetTask1 in the other direction but needs a saved name and an open link: a
	 * missing file gives CONN_NO_DEVICE, and a closed link falls through to CONN_FAIL.
	 */
	private class BaudChangeTask1 extends AsyncTask<String, String, Integer> {
		private ProgressDialog mpd = null;
		private static final int CONN_SUCCESS = 2;
		private static final int CONN_FAIL = 1;
		private static final int CONN_NO_DEVICE = 3;

		@Override
		protected void onPreExecute() {

			Log.d(TAG, "BaudChangeTask1 onPreExecute");
			mpd = new ProgressDialog(Activity_Main.this.context);
			mpd.setMessage(getString(R.string.actMain_msg_device_connecting));
			mpd.setCancelable(false);
			mpd.setCanceledOnTouchOutside(false);
			mpd.show();

		}

		@Override
		protected Integer doInBackground(String... params) {
			Log.d(TAG, "BaudChangeTask1 doInBackground");
			int iRet;
			try {

				if (fileExistance("mytextfile.txt")) {

					Log.e(TAG, "file exists");
					if (BluetoothComm.BTconnected) {
						Log.e(TAG, "Bluetootcom.btconnected=true");

						bdchange = new BaudChange(insSetup,
								BluetoothComm.mosOut, BluetoothComm.misIn);

						iRetVal = bdchange.iSwitchPeripheral1152();
						Log.e(TAG, "switch peripherals.." + iRetVal);

						// When the result is not 10, the task ends with CONN_FAIL and the
						// Bluetooth side keeps its rate.
						if (iRetVal == BaudChange.BC_SUCCESS) {
							Log.e(TAG, "BaudChange.BC_SUCCESS");
							SystemClock.sleep(2000);

							BluetoothComm.mosOut = null;
							BluetoothComm.misIn = null;
							btcomm.closeConn();
							SystemClock.sleep(3000);
							if (mBtAdapter != null) {
								mBtAdapter.cancelDiscovery();

							}
							SystemClock.sleep(3000);
							Log.e(TAG, "baudchangereset task.... arg[0]"
									+ params);

							if (BluetoothComm.BTconnected == false) {

								btcomm = new BluetoothComm(DEVICE_MAC);

								boolean bRetVal = btcomm.createConn1();

								if (!bRetVal) {
									iRet = CONN_FAIL;
									return iRet;
								}

								Log.e(TAG,
										"Bluetoothcomm... bRetval......"
												+ bRetVal);

							}
							Log.e(TAG, "BaudChange.BC_SUCCESS    2");
						} else {
							iRet = CONN_FAIL;
							return iRet;
						}
						// Waits after reopening before the Bluetooth-side switch, which must use
						// the new streams.
						SystemClock.sleep(3000);

						bdchange.iSwitchBT1152(BluetoothComm.mosOut,
								BluetoothComm.misIn);
						// The dialog then offers only the reset option.
						select1152_RadioBtn = false;
						iRet = CONN_SUCCESS;
						return iRet;
					} else {
						Log.e(TAG, "Bluetootcom.btconnected=false");
					}

				} else {
					Log.d(TAG,
							"connSocketTask doInBackground NO Name in shared Pref");
					iRet = CONN_NO_DEVICE;
					return iRet;
				}

			} catch (Exception e) {
				e.printStackTrace();
				iRet = CONN_FAIL;
				return iRet;
			}
			iRet = CONN_FAIL;
			return iRet;
		}

		/**
		 * Same rebuild of the peripheral objects as after a reset, because the link was reopened.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Log.e(TAG, "baud change onpost execute result." + result);
			Log.d(TAG, "BaudChangeTask1 onPostExecute");

			if (CONN_SUCCESS == result) {

				try {

					Activity_Main.output = BluetoothComm.mosOut;
					Activity_Main.input = BluetoothComm.misIn;

					Activity_Main.insPrinter = new Printer(
							Activity_Main.insSetup, output, input);

					Activity_Main.intFps = new FPS(Activity_Main.insSetup,
							output, input);

					Activity_Main.insMagcard = new MagCard(
							Activity_Main.insSetup, output, input);

					Activity_Main.insSmartcard = new SmartCard(
							Activity_Main.insSetup, output, input);

					Activity_Main.insSerialPort1 = new SerialPort1(
							Activity_Main.insSetup, output, input);
					Activity_Main.insSerialPort2 = new SerialPort2(
							Activity_Main.insSetup, output, input);

					Activity_Main.clscr = new Clscr(Activity_Main.insSetup,
							output, input);
					Activity_Main.sam = new SAM(Activity_Main.insSetup, output,
							input);

					mpd.dismiss();
					dlgMessage("Baud Change Successful");
				} catch (Exception e) {
					Log.d(TAG,
							"BaudChangeTask1 onPostExecute Initialisation Exception");
					e.printStackTrace();
				}

			} else if (CONN_NO_DEVICE == result) {
				mpd.dismiss();

				if (help)
					Log.e(TAG, "Bletooth No device is set");
				dlgMessage("Please do BT Config in Menu");

			} else {
				mpd.dismiss();
				dlgMessage(getString(R.string.actMain_msg_device_connect_fail));
			}

		}

	}

	/**
	 * Created during field setup on the main thread, so handleMessage runs there and may touch
	 * views whichever thread posts to it.
	 */
	@SuppressLint("HandlerLeak")
	Handler hander = new Handler() {

		// Code 2 replaces the text in the custom battery dialog; if that dialog was never built,
		// the exception is printed and ignored. Code 3 shows a short toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MESSAGE_BOX:
				String str = (String) msg.obj;
				showdialog(str);
				// no break: also updates the custom dialog message

			case 2:
				try {
					TextView message_tv = (TextView) dlgCustomdialog
							.findViewById(R.id.tvMessage);
					message_tv.setText("" + msg.obj);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 3:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Waits for _foundReceiver or _finshedReceiver while discovery runs; onPostExecute then
	 * connects when a match was found.
	 */
	private class scanDeviceTask extends AsyncTask<String, String, Integer> {

		private static final int RET_BLUETOOTH_NOT_START = 1;
		private static final int RET_SCAN_DEVICE_FINISHED = 2;
		private static final int miWATI_TIME = 20;
		private static final int miSLEEP_TIME = 100;

		private ProgressDialog mpd = null;

		/**
		 * startSearch runs here on the main thread, so the receivers are registered and discovery
		 * has started before the background wait begins.
		 */
		@Override
		public void onPreExecute() {
			Log.e(TAG, "scanDeviceTask   onPreExecute....");
			mpd = new ProgressDialog(context);
			mpd.setMessage("Searching Device...." + DEVICE_NAME);
			mpd.setCancelable(false);
			mpd.setCanceledOnTouchOutside(false);
			mpd.show();

			try {
				startSearch();

			} catch (Exception e1) {

				e1.printStackTrace();
				Log.e(TAG, "Exception...." + e1);
			}

		}

		@Override
		protected Integer doInBackground(String... params) {
			Log.e(TAG, "scanDeviceTask   doInBackground....");

			int iRetVal;

			if (mBtAdapter.isEnabled()) {

				// Polls every 100 ms for at most 20000 ms: after 200 passes with neither flag set,
				// iWait reaches 0 and the loop ends.
				int iWait = 20000;

				while (iWait > 0) {
					if (_discoveryFinished || _devicefound) {
						// Discovery finished or the right device found
						iRetVal = RET_SCAN_DEVICE_FINISHED;
						return iRetVal;
					}

					iWait = iWait - miSLEEP_TIME;

					SystemClock.sleep(miSLEEP_TIME);
				}

				if (iWait == 0) {
					Log.e(TAG,
							"scanDeviceTask Returning due to timeout...");
				}

				// Success and timeout return the same code; onPostExecute tells them apart by the
				// flags.
				iRetVal = RET_SCAN_DEVICE_FINISHED;
				return iRetVal;

			} else {
				iRetVal = RET_BLUETOOTH_NOT_START;
			}

			return iRetVal;
		}

		@Override
		public void onPostExecute(Integer result) {
			Log.e(TAG, "ScanDeviceTask...OnPostExecute....");
			if (mpd.isShowing()) {
				mpd.dismiss();
			}

			// Stops discovery still running after a match or a timeout.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}

			// When discovery finished without a match, _finshedReceiver has already reopened the
			// config dialog; on a timeout with neither flag set, nothing further happens.
			if (RET_SCAN_DEVICE_FINISHED == result) {
				// connect bt
				if (_devicefound) {
					Log.e(TAG, "ScanDevicTask Device found......"
							+ _devicefound);

					new connSocketTask1().execute(DEVICE_MAC);

				} else if (_discoveryFinished) {
					Log.e(TAG, "Discovery finished...." + _discoveryFinished);
					Log.e(TAG,
							" We must start a RE-SCAN but i am not sure yet.....");
				}
			} else if (RET_BLUETOOTH_NOT_START == result) {

				Toast.makeText(Activity_Main.this, "BT is OFF",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Opens the link to the MAC it is given and, on the main thread, builds every peripheral
	 * object over the new streams, then reads battery level and firmware through the printer.
	 */
	private class connSocketTask1 extends AsyncTask<String, String, Integer> {

		private static final int IGNORECASE = 4;
		private static final int CONN_SUCCESS = 2;
		private static final int CONN_FAIL = 1;
		private static final int CONN_NO_DEVICE = 3;

		private ProgressDialog mpd = null;
		boolean bRetVal = false;

		public void onPreExecute() {
			Log.e(TAG, "ConnectSocketTaskl..... OnPreExecute...");
			mpd = new ProgressDialog(context);
			mpd.setMessage("Connecting....");
			mpd.setCancelable(false);
			mpd.setCanceledOnTouchOutside(false);
			mpd.show();

		}

		/**
		 * Returns only CONN_SUCCESS or CONN_FAIL; an exception from createConn1 leaves bRetVal
		 * false and so counts as a failure.
		 */
		protected Integer doInBackground(String... arg0) {
			int iRet;

			Log.e(TAG, "ConnectSocketTask1....doinBackground..");
			Log.e(TAG, "connSocketTask Dev to Connect : " + arg0[0]);

			// An already open link is closed first so two connections are never left open through
			// btcomm.
			if (btcomm != null && btcomm.isConnect()) {
				btcomm.closeConn();
			}

			btcomm = new BluetoothComm(arg0[0]);

			try {

				bRetVal = btcomm.createConn1();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception Occuredd...." + e);

			}

			if (bRetVal) {
				Log.e(TAG, "Bluetoothcomm... bRetval......" + bRetVal);
				iRet = CONN_SUCCESS;
			} else {
				Log.e(TAG, "Bluetoothcomm...bRetval......" + bRetVal);
				iRet = CONN_FAIL;
			}

			return iRet;
		}

		public void onPostExecute(Integer result) {

			if (CONN_SUCCESS == result) {

				if (help)
					Log.e(TAG, "Bluetooth connected Successfully");

				try {

					// Blocks the main thread 2 s before the streams are taken and the first
					// commands are sent.
					Thread.sleep(2000);
					output = BluetoothComm.mosOut;
					input = BluetoothComm.misIn;

					insPrinter = new Printer(insSetup, output, input);

					intFps = new FPS(insSetup, output, input);

					insMagcard = new MagCard(insSetup, output, input);

					insSmartcard = new SmartCard(insSetup, output, input);

					insSerialPort1 = new SerialPort1(insSetup, output, input);
					insSerialPort2 = new SerialPort2(insSetup, output, input);
					Log.e(TAG, "insserrioport2 is instantiated");

					clscr = new Clscr(insSetup, output, input);
					Log.e(TAG, "clscr is instantiated");
					sam = new SAM(insSetup, output, input);
					Log.e(TAG, "sam is instantiated");
					// The battery value updates the action bar icon through BatteryStatus, and
					// only exact multiples of 10 change it.
					int iBatteryVal = insPrinter.iGetBatteryStatus();
					Log.e(TAG, "Battery Value.........: " + iBatteryVal);

					String sFirmware = insPrinter.sGetFirmwareVersion();
					Log.e(TAG, "sFIRMWARE VERSION...." + sFirmware);

					BatteryStatus(iBatteryVal);
					// A fresh connection makes the baud dialog offer the change option.
					select1152_RadioBtn = true;
					mpd.dismiss();
					dlgMessage(getString(R.string.actMain_msg_device_connect_succes));

				} catch (Exception e) {
					mpd.dismiss();
					e.printStackTrace();
				}

			} else if (CONN_NO_DEVICE == result) {
				mpd.dismiss();
				if (help)
					Log.e(TAG, ">>>>> CONN_NO_DEVICE Bletooth No device is set");
				dlgMessage("Pleaseee do BT Config in Menu");
			} else if (CONN_FAIL == result) {
				Log.e(TAG, ">>>>> CONN_FAIL 11111Bletooth connection fail");
				mpd.dismiss();
			} else if (IGNORECASE == result) {
				mpd.dismiss();
				if (help)
					Log.e(TAG, ">>>>> IGNORECASE");
			} else {
				mpd.dismiss();
				if (help)
					Log.e(TAG, ">>>>> else Bletooth connection fail");
			}

		}

	}

	/**
	 * Replaces prgDialog with a new indeterminate, non-cancelable dialog and shows it; closing it
	 * is up to the caller.
	 */
	public static void ProgressDialog(Context contexts, String smsg) {

		prgDialog = new ProgressDialog(contexts);
		prgDialog.setMessage(smsg);
		prgDialog.setIndeterminate(true);
		prgDialog.setCancelable(false);
		prgDialog.show();

	}

	/**
	 * Reads the battery level through insPrinter and shows it in the dialog built by
	 * dlgShowCustom.
	 */
	public class BattryAsync extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			dlgShowCustom(context, "Please wait ...");

			super.onPreExecute();
		}

		/**
		 * Before any connection insPrinter is null, and the NullPointerException is turned into
		 * DEVICE_NOTCONNECTED.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				iRetVal = insPrinter.iGetBatteryStatus();
				Log.e("ACT MAIN", "--------->" + iRetVal);
			} catch (NullPointerException e) {
				iRetVal = DEVICE_NOTCONNECTED;
				return iRetVal;
			}

			return iRetVal;
		}

		/**
		 * Hides the spinner, shows OK, then chooses the message from iRetVal. Any value not
		 * listed, e.g. 45, leaves the text at "Please wait ..." and hides the battery area.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			Log.e("ACT MAIN", "---------1>" + iRetVal);
			if (iRetVal == DEVICE_NOTCONNECTED) {
				hander.obtainMessage(2, "Device not connected").sendToTarget();
			} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE) {
				hander.obtainMessage(2, "Printer Leopard voltage").sendToTarget();
			} else if (iRetVal == Printer.PR_PARAM_ERROR) {
				hander.obtainMessage(2, "Printer param error").sendToTarget();
			} else if (iRetVal == Printer.PR_NO_RESPONSE) {
				hander.obtainMessage(2, "No response from Leopard device")
						.sendToTarget();

			} else if (iRetVal == Printer.PR_DEMO_VERSION) {
				hander.obtainMessage(2, "Library is in demo version")
						.sendToTarget();
			} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID) {
				hander.obtainMessage(2,
						"Connected  device is not license authenticated.")
						.sendToTarget();
			} else if (iRetVal == Printer.PR_ILLEGAL_LIBRARY) {
				hander.obtainMessage(2, "Library not valid").sendToTarget();

			} else if (iRetVal == 10) {
				hander.obtainMessage(2, "Battery status").sendToTarget();

				llbattery.setVisibility(View.VISIBLE);

				Bitmap backgroundImage = BitmapFactory.decodeResource(
						Activity_Main.this.getResources(),
						R.drawable.battery_10);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(
						getResources(), backgroundImage);
				img_battery.setBackground(bitmapDrawable);
				actionBar.setIcon(R.drawable.battery_10);

			} else if (iRetVal == 20) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				llbattery.setVisibility(View.VISIBLE);
				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_20);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(
						getResources(), backgroundImage);
				img_battery.setBackground(bitmapDrawable);
				actionBar.setIcon(R.drawable.battery_20);

			} else if (iRetVal == 30) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				llbattery.setVisibility(View.VISIBLE);
				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_30);
				img_battery.setImageBitmap(backgroundImage);
				actionBar.setIcon(R.drawable.battery_30);

			} else if (iRetVal == 40) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				llbattery.setVisibility(View.VISIBLE);
				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_40);
				img_battery.setImageBitmap(backgroundImage);
				actionBar.setIcon(R.drawable.battery_40);

			} else if (iRetVal == 50) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				llbattery.setVisibility(View.VISIBLE);
				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_50);
				img_battery.setImageBitmap(backgroundImage);
				actionBar.setIcon(R.drawable.battery_50);
			}

			else if (iRetVal == 60) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				llbattery.setVisibility(View.VISIBLE);
				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_60);
				img_battery.setImageBitmap(backgroundImage);

				actionBar.setIcon(R.drawable.battery_60);
			}

			else if (iRetVal == 70) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				Log.e("ACT MAIN", "---------3>" + iRetVal);
				llbattery.setVisibility(View.VISIBLE);

				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_70);
				img_battery.setImageBitmap(backgroundImage);
				actionBar.setIcon(R.drawable.battery_70);

			} else if (iRetVal == 80) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				llbattery.setVisibility(View.VISIBLE);
				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_80);
				img_battery.setImageBitmap(backgroundImage);
				actionBar.setIcon(R.drawable.battery_80);
			} else if (iRetVal == 90) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				llbattery.setVisibility(View.VISIBLE);
				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_90);
				img_battery.setImageBitmap(backgroundImage);
				actionBar.setIcon(R.drawable.battery_90);
			} else if (iRetVal == 100) {
				hander.obtainMessage(2, "Battery status").sendToTarget();
				llbattery.setVisibility(View.VISIBLE);
				Bitmap backgroundImage = null;
				backgroundImage = BitmapFactory
						.decodeResource(Activity_Main.this.getResources(),
								R.drawable.battery_100);
				img_battery.setImageBitmap(backgroundImage);
				actionBar.setIcon(R.drawable.battery_100);
			} else if (iRetVal == Printer.PR_NO_RESPONSE) {
				hander.obtainMessage(2, "Battery status Failure")
						.sendToTarget();
			} else if (iRetVal == Printer.PR_FAIL) {
				hander.obtainMessage(2, "No Response form the Device")
						.sendToTarget();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Each call builds a new non-cancelable dialog with one dismiss button, so several calls in a
	 * row stack their dialogs.
	 */
	public void dlgMessage(String msg) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dlg_message);
		dialog.setCancelable(false);
		TextView title_tv = (TextView) dialog.findViewById(R.id.tv_title1);
		title_tv.setWidth(400);
		TextView tv_Meaasge = (TextView) dialog.findViewById(R.id.tv_Meaasge);
		tv_Meaasge.setText(msg);
		Button btn_Yes = (Button) dialog.findViewById(R.id.btn_Yes);
		btn_Yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}

		});
		dialog.show();
	}

}
