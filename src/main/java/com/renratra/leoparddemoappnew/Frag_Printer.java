/*
 * Shows printer tests as an expandable list and holds the dialogs and background tasks that run
 * them on insPrinter, the printer object taken from Activity_Main. Frag_Printer fills five group
 * labels and five matching child lists for the nested Adapter_Printer1, which builds the rows and
 * gives each child row a click listener. The adapter's dialogs keep their input, such as text,
 * font, barcode type or language, in fields, then start an AsyncTask that calls the printer on a
 * worker thread and stores the status in a shared field. onPostExecute maps that status to a
 * message for ptrHandler, which shows an alert and closes the progress dialog opened in
 * onPreExecute.
 */
package com.renratra.leoparddemoappnew;

import static com.renratra.leoparddemoappnew.Activity_Main.insPrinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.qrimage.QRCodeGenerator;
import com.renratra.textimage.TextGenerator;
import com.evdetra.api.HexString;
import com.evdetra.api.Printer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the list's child-click listener, but onChildClick only logs; each child row also
 * carries its own click listener, set in getChildView.
 */
public class Frag_Printer extends Fragment implements OnChildClickListener
{
	/**
	 * Log tag for the fragment; the adapter's tasks name it as Frag_Printer.TAG because the
	 * adapter declares a TAG of its own.
	 */
	public static String TAG = "Acme LeoApp Main Printer";
	/**
	 * When true, the tasks write their extra progress lines to the log; a few Log.e calls in the
	 * tasks run whatever its value.
	 */
	public static boolean help = true;
	/**
	 * Reassigned to the attached activity in onCreateView before it is handed to the adapter.
	 */
	Context context = getActivity();
	InputStream input;
	OutputStream output;
	static Boolean beditprint = false;

	private static int selecpostion;
	private ExpandableListView explvEsc;
	// Expandable list data for the printer tests
	ArrayList<String> groupItem = new ArrayList<String>();
	ArrayList<Object> childItem = new ArrayList<Object>();
	static int counter = 0;
	/**
	 * Screen width in pixels, written in onCreateView; the adapter's dialogs do not read it,
	 * because the adapter's own iWidth field hides this one inside that class.
	 */
	public static int iWidth;
	private Button btnOk;
	private Button btnUnicode11;
	private static Button btnconfirm;
	/**
	 * These static views and bConfirm are set each time Unicode() builds its dialog, and are read
	 * by that dialog's listeners and by UnicodeASync, so they point at the most recently built
	 * Unicode dialog.
	 */
	public static Button cust_btn;
	public static Boolean bConfirm = false;
	public static EditText cust_edt;
	static LinearLayout linrlayout;
	static LinearLayout linrtxtvw;

	/**
	 * Bound to the looper of the thread that creates the fragment; a message with what 1 opens
	 * Activity_BMPPrintActivity for a result with request code 420, and any other what is ignored.
	 */
	@SuppressLint("HandlerLeak")
	public Handler pFragHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
			{
				Intent bmpprint = new Intent(getActivity(), Activity_BMPPrintActivity.class);
				// Started from the fragment, so its result comes back to this fragment's
				// onActivityResult with code 420.
				startActivityForResult(bmpprint, 420);
				break;
			}
			default:
				break;
			}
		}
	};

//=======================================================================================================

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.e(TAG, "======= ON CREATE VIEW");
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.frag_printer, container, false);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Width in pixels of the default display, kept in the static iWidth.
		iWidth = display.getWidth();

		explvEsc = (ExpandableListView) v.findViewById(R.id.explist_lv);
		// Makes the list an accordion: opening a group closes the one opened before it, so only
		// the latest opened group stays open. For example, opening group 1 and then group 3
		// collapses group 1 and leaves previousGroup at 3.
		explvEsc.setOnGroupExpandListener(new OnGroupExpandListener()
		{
			// Starts at -1, meaning this listener has not seen any group open yet.
			int previousGroup = -1;

			@Override
			public void onGroupExpand(int groupPosition)
			{
				// Expanding the group already recorded skips the collapse, so it stays open.
				if (groupPosition != previousGroup)
					explvEsc.collapseGroup(previousGroup);
				previousGroup = groupPosition;
			}
		});
		explvEsc.setDividerHeight(2);
		// With the default arrow removed, getGroupView shows whether a group is open through the
		// row's checked state instead.
		explvEsc.setGroupIndicator(null);
		explvEsc.setClickable(true);
		// Group i pairs with child list i. Both lists must keep the same length and order, or
		// getChildrenCount and getChildView index past the end.
		// The fragment keeps its lists when its view is made again, so they are refilled from empty.
		groupItem.clear();
		childItem.clear();
		setGroupData();
		setChildGroupData();

		/*
		 * Here we have create an object of the adapter class and passed
		 * ArrayList, that contains the Groups names and the Child names. We
		 * also passed the Activity's context.
		 * 
		 */

		context = getActivity();
		// The constructor stores these same list objects, not copies, so later changes to
		// groupItem or childItem show up in the adapter.
		final Adapter_Printer1 prnAdapter = new Adapter_Printer1(groupItem, childItem, context);
		// Must run before the list asks for rows: getGroupView and getChildView inflate every row
		// through this inflater, and ShowImagDialog starts the image picker on this activity.
		prnAdapter.setInflater((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), getActivity());

		// Works together with isChildSelectable returning true, which a child click needs before
		// it can reach onChildClick.
		explvEsc.setOnChildClickListener(this);
		explvEsc.setAdapter(prnAdapter);

		return v;
	}

//=======================================================================================================

	public void setGroupData()
	{
		// Labels are shown as given, bracketed numbers included; the label at position k pairs
		// with the k-th list added in setChildGroupData, so both methods must change together.
		groupItem.add("[1]  Data Print");
		groupItem.add("[2]  Barcode Print");
		groupItem.add("[3]  BMP Print");
		groupItem.add("[4]  Settings");
		groupItem.add("[5]  Unicode Print");
	}

//=======================================================================================================	
	public void setChildGroupData()
	{
		/*
		 * Create a new list to hold the child data of each group and then add
		 * that list to the ArrayList
		 */

		ArrayList<String> child1 = new ArrayList<String>();

		// The groups get 3, 2, 3, 2 and 1 rows in turn; getChildrenCount reports these sizes and
		// getChildView shows these labels.
		child1.add("[i]Test Print");
		child1.add("[ii]Custom Text Print");
		child1.add("[iii]Line Print");
		childItem.add(child1);

		ArrayList<String> child2 = new ArrayList<String>();
		child2.add("[i]Barcode Data Print");
		child2.add("[ii]QR-code Print");
		childItem.add(child2);

		ArrayList<String> child3 = new ArrayList<String>();
		child3.add("[i]Example Corp Logo Print");

		child3.add("[ii]Custom Image Print");
		child3.add("[iii]GrayScale Image Print");
		childItem.add(child3);

		ArrayList<String> child4 = new ArrayList<String>();
		child4.add("[i]Paper feed");
		child4.add("[ii]Diagnostics");
		childItem.add(child4);

		// Fifth child list, paired with the fifth group label, Unicode Print.
		ArrayList<String> child6 = new ArrayList<String>();
		child6.add("[i]Unicode Print");
		childItem.add(child6);

	}

//=======================================================================================================	
	@Override
	public void onStart()
	{
		Log.e(TAG, "======= ON START");
		// Closes every group each time the fragment starts, so the list comes back collapsed;
		// explvEsc was set in onCreateView, which runs before onStart.
		for (int x = 0; x < groupItem.size(); x++)
		{
			explvEsc.collapseGroup(x);
		}
		super.onStart();
	}

//=======================================================================================================	
	@Override
	public void onDetach()
	{
		Log.e(TAG, "======= ON DETACH");
		// Closes all groups, as onStart does, when the fragment leaves its activity.
		for (int x = 0; x < groupItem.size(); x++)
		{
			explvEsc.collapseGroup(x);
		}
		super.onDetach();
	}

	/**
	 * Receives results of requests the fragment itself started, such as code 420 from
	 * pFragHandler, and only logs them. The image picker in ShowImagDialog is started on the
	 * activity, so its result goes to the activity's onActivityResult rather than here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e(TAG, "======= Frag Prn onActivityResult " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returning true marks the click as handled so the list does nothing more with it; the child
	 * position is only written to the log.
	 */
	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id)
	{
		Log.e(TAG, "Outside Childposition : " + childPosition);
		return true;
	}

	/**
	 * Fragment has no key callback of its own, so this runs only when something calls it directly.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back moves the main ViewPager to its first page before the key is passed on.
			Activity_Main.viewPager.setCurrentItem(0);
		}
		// The key is handed to the activity's onKeyDown, and that result becomes this method's
		// result.
		return super.getActivity().onKeyDown(keyCode, event);
	}

//======================================================================================================= 
	/**
	 * Adapter for the printer test list
	 */
	static class Adapter_Printer1 extends BaseExpandableListAdapter
	{
		/**
		 * Adapter_Printer1 is static, so it reaches the fragment only through Frag_Printer's
		 * static fields and the context and activity handed to it. DEVICE_NOTCONNECTED is the
		 * status the tasks store when their printer call throws one of the exceptions they catch;
		 * every task's onPostExecute tests for it first and reports Device not connected.
		 */
		private static final int DEVICE_NOTCONNECTED = -100;
		/**
		 * Hides Frag_Printer.TAG inside the adapter, so the bare TAG in the Unicode print button's
		 * log line is this one.
		 */
		private static final String TAG = "Acme Adapter Printer";
		private Activity activity;
		private ArrayList<String> alGroup_Item;
		/**
		 * This empty list is replaced by the constructor's childItem argument.
		 */
		private ArrayList<Object> alChild_Item = new ArrayList<Object>();
		private LayoutInflater liInflater;
		ArrayList<String> alTempChild;
		/**
		 * llprog, pbProgress and btnOk belong to the progress dialog last built by dlgShowCustom;
		 * every call repoints them, so each task's onPostExecute hides llprog and shows btnOk on
		 * the latest dialog.
		 */
		private LinearLayout llprog;
		private static ProgressBar pbProgress;
		private Button btnOk;
		/**
		 * Status of the last printer call made by any task. Most onPostExecute methods test this
		 * field rather than their result argument, so it must be written before doInBackground
		 * returns.
		 */
		private int iRetVal;
		EditText edt_Text;
		EditText edt_BarCode;
		EditText edt_AddLine;
		/**
		 * Width in pixels given to dialog titles and some buttons; being fixed at 500, it does not
		 * follow the screen width that Frag_Printer.iWidth holds.
		 */
		private int iWidth = 500;
		Context contextAda;
		/**
		 * Spinner position + 1 is the Printer's font, 1–16 (Printer.PR_FONT...). For example,
		 * position 9, "FONT 180LARGE BOLD", gives 10. Reordering this array changes which font
		 * each label sends.
		 */
		private String[] sEnterTextFont =
		{ "FONT LARGE NORMAL", "FONT LARGE BOLD", "FONT SMALL NORMAL", "FONT SMALL BOLD", "FONT ULLARGE NORMAL", "FONT ULLARGE BOLD",
				"FONT ULSMALL NORMAL", "FONT ULSMALL BOLD", "FONT 180LARGE NORMAL", "FONT 180LARGE BOLD", "FONT 180SMALL NORMAL",
				"FONT 180 SMALLBOLD", "FONT 180ULLARGE NORMAL", "FONT 180ULLARGE BOLD", "FONT 180ULSMALL NORMAL", "FONT 180ULSMALL BOLD" };

		/**
		 * Spinner position + 1 is the barcode type, 1–5 (Printer.BARCODE2OF5COMPRESSED ...).
		 */
		private String[] sBarCodeStyle = { "BARCODE 2OF5 COMPRESSED", "BARCODE 2OF5 UNCOMPRESSED", "BARCODE 3OF9 COMPRESSED",
				"BARCODE 3OF9 UNCOMPRESSED", "EAN13/UPC-A" };
		private Button print;
		private ImageView imgGalery;
		Dialog dialog1;
		Dialog dlgImg;
		LinearLayout llImage;
		Button btn_Print;
		/**
		 * Font code that EnterTextTask passes to iPrinterAddData; static, so the last choice holds
		 * for every adapter instance until it is changed.
		 */
		static byte bFontstyle;
		String sAddData;
		String sQrcode;
		String sBarCode;
		/**
		 * Request code 10, sent with the image picker intent in ShowImagDialog.
		 */
		public static int RESULT_LOAD_IMAGE = 10;
		/**
		 * Path of the image file PrintBitmap prints; when it is null or empty the task prints the
		 * logo1 drawable instead, and a successful print sets it back to empty.
		 */
		String sPicturePath;
		private LinearLayout ll;
		/**
		 * Barcode type that BarCodeTask sends; the barcode spinner sets it for positions 0 to 4.
		 */
		static byte bBarcodestyle;
		int bacodepostion;
		int smallerDimension;
		Button btn_3dgraphic;
		private Dialog dialog;
		EditText edt_qrcode;
		/**
		 * EnterTextTask compares this with 14 and 15 to decide whether blank lines follow the
		 * printed text.
		 */
		int clickposition;
		/**
		 * Copied from the Barcode2D entry on the UI thread, so AsyncTask2D reads plain text on its
		 * worker thread instead of a view.
		 */
		String qrInputText;
		Bitmap bitmap2d;
		byte[] bBmpFileData;
		EditText edt_3dgraphics;
		/**
		 * Font file path picked by the language spinner in Unicode(); UnicodeASync writes it to
		 * the log.
		 */
		public static String str;
		/**
		 * Justification chosen in Unicode() and passed to TextGenerator.bmpDrawText by
		 * UnicodeASync; static, so it carries over from one dialog to the next.
		 */
		public static TextGenerator.Justify justfypostion;
		TextView tv_selectLang;
		Spinner sp_SelectLanguage;
		Spinner sp_SelectPosition;

		/**
		 * Keeps the passed lists and context as they are; setInflater must still be called before
		 * any row is built.
		 */
		public Adapter_Printer1(ArrayList<String> grList, ArrayList<Object> childItem, Context context)
		{
			alGroup_Item = grList;
			alChild_Item = childItem;
			contextAda = context;
		}

//=======================================================================================================
		public void setInflater(LayoutInflater mInflater, Activity act)
		{
			// liInflater inflates every row; activity is the one startActivityForResult is called
			// on in ShowImagDialog.
			liInflater = mInflater;
			activity = act;
		}

//=======================================================================================================
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// Returns null for every child; the row views read their labels straight from
			// alChild_Item.
			return null;
		}

//=======================================================================================================
		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Every id is 0, which fits hasStableIds returning false.
			return 0;
		}

//=======================================================================================================
		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// alTempChild is a shared field overwritten on every bind. The click listener below
			// reads the clicked row's own label, so it does not depend on this field.
			alTempChild = (ArrayList<String>) alChild_Item.get(groupPosition);
			// A recycled row is reused as it is; only its label and click listener are replaced
			// below.
			if (convertView == null)
			{
				convertView = liInflater.inflate(R.layout.childrow, null);
			}

			final TextView text = (TextView) convertView.findViewById(R.id.tvTitel);
			text.setText(alTempChild.get(childPosition));

			// A new listener replaces the one from the row's earlier use; it receives the adapter
			// and the child position but not the group position.
			convertView.setOnClickListener(new PrinterRowClickListener(this, childPosition));

			return convertView;
		}

//=======================================================================================================
		@Override
		public int getChildrenCount(int groupPosition)
		{
			// For the five groups set up in the fragment this gives 3, 2, 3, 2 and 1; a group
			// index with no matching child list throws IndexOutOfBoundsException.
			return ((ArrayList<String>) alChild_Item.get(groupPosition)).size();
		}

//=======================================================================================================
		@Override
		public Object getGroup(int groupPosition)
		{
			return null;
		}

//=======================================================================================================
		@Override
		public int getGroupCount()
		{
			// Five here, the number of labels setGroupData adds.
			return alGroup_Item.size();
		}

//=======================================================================================================
		@Override
		public void onGroupCollapsed(int groupPosition)
		{
			super.onGroupCollapsed(groupPosition);

		}

//=======================================================================================================
		@Override
		public void onGroupExpanded(int groupPosition)
		{
			super.onGroupExpanded(groupPosition);

		}

//=======================================================================================================
		@Override
		public long getGroupId(int groupPosition)
		{
			return 0;
		}

//=======================================================================================================
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// Only a newly inflated row gets the background color; recycled rows keep theirs. The
			// casts need the root view of grouprow to be a CheckedTextView, whose checked state
			// then mirrors whether the group is open, since the group indicator is turned off.
			if (convertView == null)
			{

				convertView = liInflater.inflate(R.layout.grouprow, null);
				CheckedTextView trview = (CheckedTextView) convertView.findViewById(R.id.tvTitel);
				// Opaque color: alpha 255, red 67, green 198, blue 219.
				trview.setBackgroundColor(Color.argb(255, 67, 198, 219));
			}

			((CheckedTextView) convertView).setText(alGroup_Item.get(groupPosition));
			((CheckedTextView) convertView).setChecked(isExpanded);

			return convertView;
		}

//=======================================================================================================
		@Override
		public boolean hasStableIds()
		{
			// False tells the list that the ids above cannot be used to follow rows across data
			// changes.
			return false;
		}

//=======================================================================================================
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			// Every child row is selectable; returning false would stop child clicks from reaching
			// onChildClick.
			return true;
		}

//=======================================================================================================......QR code
		private void Qrcodeprint()
		{
			// Opens the QR text dialog; edt_qrcode is kept in a field because the Qrcode task
			// reads its text later.
			Log.e("", "++++++++Qrcode dialog++");
			final Dialog dlgqrcode = new Dialog(contextAda);
			// requestWindowFeature has to come before setContentView, which is why it is called
			// first.
			dlgqrcode.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Log.e("", "++++++++Qrcode dialog++");
			dlgqrcode.setContentView(R.layout.dlg_qrcode);
			Log.e("", "++++++++Qrcode dialog++");
			// With the no-title feature requested, this window title is not shown.
			dlgqrcode.setTitle("QRCODE");
			dlgqrcode.setCancelable(true);

			edt_qrcode = (EditText) dlgqrcode.findViewById(R.id.edt_qrcode);
			Button but_qrcodeprint = (Button) dlgqrcode.findViewById(R.id.but_qrcodeprnt);
			but_qrcodeprint.setOnClickListener(new QrCodePrintClickListener(this));

			dlgqrcode.show();
		}

//=======================================================================================================
		static Dialog dlgCustomdialog;

		/**
		 * Builds a new progress dialog on every call and stores it in the static dlgCustomdialog,
		 * replacing any earlier one without closing it. It stays up until dismissed, which
		 * ptrHandler does on a what-1 message.
		 */
		protected void dlgShowCustom(Context context, String Message)
		{
			dlgCustomdialog = new Dialog(context);
			dlgCustomdialog.setTitle("Leopard Demo App");
			// Not cancelable, so the back key and outside touches leave it open.
			dlgCustomdialog.setCancelable(false);
			// Must come before setContentView below; Android rejects window features requested
			// after content is set.
			dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			dlgCustomdialog.setContentView(R.layout.progressdialog);

			TextView title_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
			title_tv.setWidth(iWidth);

			TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
			message_tv.setText(Message);
			// The tasks' onPostExecute hides this progress section and shows btnOk once the
			// printer call has returned.
			llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);

			pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
			// MULTIPLY with red tints the drawable of the spinning indicator.
			pbProgress.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

			btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new ProgressOkClickListener(this));
			dlgCustomdialog.show();

		}

//=======================================================================================================
		public void dlgDhowdialog(String str)
		{
			// Each call makes a new alert that cannot be cancelled, so it closes only through its
			// OK button.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextAda);
			alertDialogBuilder.setTitle("Leopard Demo Application");
			alertDialogBuilder.setMessage(str).setCancelable(false)
					.setPositiveButton("OK", new AlertOkClickListener(this));

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

//=======================================================================================================
		public void EnterText()
		{
			// Builds the text entry dialog; edt_Text stays in a field because EnterTextTask reads
			// it on its worker thread.
			final Dialog dlgEnterText = new Dialog(contextAda);
			dlgEnterText.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlgEnterText.setContentView(R.layout.genentertext);
			dlgEnterText.setTitle("Enter Text to Print");
			dlgEnterText.setCancelable(true);

			TextView tvTitel = (TextView) dlgEnterText.findViewById(R.id.tvTitel);
			tvTitel.setWidth(iWidth);

			edt_Text = (EditText) dlgEnterText.findViewById(R.id.edtText);
			edt_Text.setText("Example Corp");

			// The spinner rows come from sEnterTextFont, so the selected position is an index into
			// that array.
			Spinner sp_FontStyle = (Spinner) dlgEnterText.findViewById(R.id.spGFontsty);
			final ArrayAdapter<String> arrFontStyle = new ArrayAdapter<String>(contextAda, android.R.layout.select_dialog_item, sEnterTextFont);

			arrFontStyle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_FontStyle.setAdapter(arrFontStyle);
			sp_FontStyle.setOnItemSelectedListener(new FontStyleSelectedListener(this));

			Button dlgOk = (Button) dlgEnterText.findViewById(R.id.btnGOk);
			dlgOk.setOnClickListener(new EnterTextOkClickListener(this, dlgEnterText));

			dlgEnterText.show();
		}

//==================================================================================================================
		byte bAddLineSyle;

		/**
		 * Builds the line dialog; the entry starts as A, and AddLineAsyc uses only the first
		 * character of whatever it holds. The style spinner lists the same sEnterTextFont labels
		 * as the text dialog.
		 */
		public void AddLinebox()
		{

			final Dialog addline_dailog = new Dialog(contextAda);

			addline_dailog.setTitle("Line Printing");
			addline_dailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			addline_dailog.setContentView(R.layout.dlg_line);

			TextView tvTitel = (TextView) addline_dailog.findViewById(R.id.tvTitel);
			tvTitel.setWidth(iWidth);

			edt_AddLine = (EditText) addline_dailog.findViewById(R.id.addline_edt);
			edt_AddLine.setText("A");

			Spinner sp_AddLine = (Spinner) addline_dailog.findViewById(R.id.addline_sp);
			final ArrayAdapter<String> arryFontStyle = new ArrayAdapter<String>(contextAda, android.R.layout.select_dialog_item, sEnterTextFont);

			arryFontStyle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_AddLine.setAdapter(arryFontStyle);

			sp_AddLine.setOnItemSelectedListener(new LineStyleSelectedListener(this));

			Button btn_AddLine = (Button) addline_dailog.findViewById(R.id.btn_Addline);
			btn_AddLine.setWidth(iWidth);
			btn_AddLine.setOnClickListener(new AddLineOkClickListener(this, addline_dailog));

			addline_dailog.show();
		}

//=======================================================================================================

		/**
		 * Method printing barcode
		 */

		private Dialog dlgBarCode;

		/**
		 * Builds the barcode dialog; dlgBarCode is kept in a field so BarCodeTask can close it
		 * before printing.
		 */
		public void BarCodeDialog()
		{
			dlgBarCode = new Dialog(contextAda);
			dlgBarCode.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlgBarCode.setTitle("Enter Data to Print Barcode");
			dlgBarCode.setContentView(R.layout.genbarcodedialog);

			TextView tvTitel = (TextView) dlgBarCode.findViewById(R.id.tvTitel);
			tvTitel.setWidth(iWidth);

			// Kept in a field because BarCodeTask reads the digits on its worker thread; the entry
			// starts as 123456789.
			edt_BarCode = (EditText) dlgBarCode.findViewById(R.id.barcode_edt);
			edt_BarCode.setText("123456789");

			Spinner sp_BarCode = (Spinner) dlgBarCode.findViewById(R.id.barcode_sp);
			final ArrayAdapter<String> arryBarCode = new ArrayAdapter<String>(contextAda, android.R.layout.select_dialog_item, sBarCodeStyle);

			arryBarCode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_BarCode.setAdapter(arryBarCode);
			sp_BarCode.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					// Each case must match the label at that index in sBarCodeStyle; a position
					// outside 0 to 4 leaves bBarcodestyle unchanged.
					switch (pos)
					{
					case 0:
						bBarcodestyle = Printer.BARCODE2OF5COMPRESSED;

						break;
					case 1:
						bBarcodestyle = Printer.BARCODE2OF5UNCOMPRESSED;

						break;
					case 2:
						bBarcodestyle = Printer.BARCODE3OF9COMPRESSED;

						break;
					case 3:
						bBarcodestyle = Printer.BARCODE3OF9UNCOMPRESSED;

						break;
					case 4:
						// Position 4, labelled EAN13/UPC-A, sends BARCODEEAN13STANDARD.
						bBarcodestyle = Printer.BARCODEEAN13STANDARD;

						break;

					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{

				}
			});

			edt_BarCode.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
				}
			});
			Button btn_BarCode = (Button) dlgBarCode.findViewById(R.id.btn_BarCode);
			btn_BarCode.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// A new task on every press, since an AsyncTask instance can run only once.
					new BarCodeTask().execute();

				}

			});

			dlgBarCode.show();
		}// end of barcode

//=======================================================================================================
		public void ShowImagDialog()
		{

			// dialog1 stays in a field because ptrHandler closes it on a what-2 message.
			dialog1 = new Dialog(contextAda);
			dialog1.setTitle("BMP File");
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog1.setContentView(R.layout.genbitmapdialog);

			TextView tvTitel = (TextView) dialog1.findViewById(R.id.tvTitel);
			tvTitel.setWidth(iWidth);

			print = (Button) dialog1.findViewById(R.id.Print_but);
			imgGalery = (ImageView) dialog1.findViewById(R.id.galery_img_g);

			// The preview shows a different drawable from the logo1 that PrintBitmap prints when
			// no path is set.
			imgGalery.setImageResource(R.drawable.evoluteogo);
			ll = (LinearLayout) dialog1.findViewById(R.id.imaglay);

			Button selectimage_but = (Button) dialog1.findViewById(R.id.selectimage_but);
			selectimage_but.setOnClickListener(new OnClickListener()
			{

				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					// Started on the activity with code 10, so the picked image comes back to the
					// activity's onActivityResult, not to this adapter.
					activity.startActivityForResult(intent, RESULT_LOAD_IMAGE);

				}
			});
			print.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new PrintBitmap().execute();

				}
			});

			dialog1.show();
		}

//=======================================================================================================

		public void Barcode2D()
		{
			// Builds the 2D code dialog; the entry starts filled in, and its text is copied out
			// before the task starts.
			final Dialog dlg2dbarcode = new Dialog(contextAda);
			dlg2dbarcode.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg2dbarcode.setContentView(R.layout.activity_3dbarcode);
			dlg2dbarcode.setTitle("Enter Text to Print");
			dlg2dbarcode.setCancelable(true);

			TextView tvTitel = (TextView) dlg2dbarcode.findViewById(R.id.tv_3dbarcode);

			edt_3dgraphics = (EditText) dlg2dbarcode.findViewById(R.id.edt_3dgraphics);
			edt_3dgraphics.setText("Example Corp");

			final Button btn_3dgraphic = (Button) dlg2dbarcode.findViewById(R.id.btn_3dgraphic);
			btn_3dgraphic.setOnClickListener(new OnClickListener()
			{

				public void onClick(View v)
				{
					// The text is read here on the UI thread into qrInputText before the dialog is
					// cancelled, since AsyncTask2D runs on a worker thread and uses only the
					// field.
					qrInputText = edt_3dgraphics.getText().toString();
					dlg2dbarcode.cancel();
					// execute runs onPreExecute at once on this thread, so the progress dialog
					// opens right as this dialog closes.
					new AsyncTask2D().execute();

				}

			});

			dlg2dbarcode.show();
		}

//=======================================================================================================

		class Qrcode extends AsyncTask<Integer, Integer, Integer>
		{
			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait....");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				// Reads the QR entry, draws a QR bitmap 2 inches wide, turns it into BMP file
				// bytes and sends them to the printer as a stream; the printer's status becomes
				// iRetVal.
				sQrcode = edt_qrcode.getText().toString();
				Log.e(">>QR", "in method...>>");
				try
				{

					Bitmap bmpDrawQRCode = QRCodeGenerator.bmpDrawQRCode(TextGenerator.ImageWidth.Inch_2, sQrcode);
					Log.e(">>QR", "before api");

					byte bBmpFileData[] = TextGenerator.bGetBmpFileData(bmpDrawQRCode);
					// Logs the whole BMP in hex at debug level, so this log line grows with the
					// image size.
					Log.d("leg", "byte data...." + HexString.bufferToHex(bBmpFileData));
					ByteArrayInputStream bis = new ByteArrayInputStream(bBmpFileData);
					iRetVal = insPrinter.iBmpPrint(bis);
					Log.e("QR", "result" + iRetVal);

				} catch (IllegalArgumentException iae)
				{
					iae.printStackTrace();
					return null;
				} catch (Exception e)
				{
					// Any exception other than IllegalArgumentException, including the
					// NullPointerException from a missing printer, is reported as device not
					// connected.
					iRetVal = DEVICE_NOTCONNECTED;
					e.printStackTrace();
					return iRetVal;
				}

				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// Every outcome is sent as what 1, so ptrHandler both shows the alert and closes
				// the progress dialog; codes not listed here are shown as an unknown response.
				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Printing Successful").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Platen open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Paper out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer at improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printing failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Parameter error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Legend device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not authenticated.").sendToTarget();
				} else
				{
					ptrHandler.obtainMessage(1, "Unknown Response from Device").sendToTarget();
				}
				// Closes the progress dialog at once; ptrHandler handles the message later on this
				// same thread, finds the field still set, dismisses it again and then clears it.
				dlgCustomdialog.dismiss();

				super.onPostExecute(result);
			}
		}

		/**
		 * Prints the barcode entry with the chosen type, then pushes blank lines through the
		 * buffer after a success.
		 */
		public class BarCodeTask extends AsyncTask<Integer, Integer, Integer>
		{
			@Override
			protected void onPreExecute()
			{

				// Closes the entry dialog first, so only the progress dialog shows while printing.
				if (dlgBarCode.isShowing())
				{
					dlgBarCode.dismiss();
				}

				dlgShowCustom(contextAda, "Please Wait...");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					sBarCode = edt_BarCode.getText().toString();
					Log.e("2 of 5", "edit text:<" + sBarCode + ">, :" + bBarcodestyle);
					// The status kept is this call's; the buffer calls that follow a success do
					// not change iRetVal.
					iRetVal = insPrinter.iPrintBarcode(bBarcodestyle, sBarCode);
					Log.e("2 of 5", "ireturnvalue::" + iRetVal);
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer doInBackground Barcode+++++" + iRetVal);

					if (iRetVal == Printer.PR_SUCCESS)
					{
						insPrinter.iFlushBuf();

						// Six lines, each a space and a newline, printed in the large normal font
						// after the barcode.
						String linespace = " \n" + " \n" + " \n" + " \n" + " \n" + " \n";

						insPrinter.iPrinterAddData(Printer.PR_FONTLARGENORMAL, linespace);
						insPrinter.iStartPrinting(1);
					}
				} catch (NullPointerException exp)
				{
					// Only NullPointerException is turned into device not connected here; this
					// task does not catch other exceptions.
					iRetVal = DEVICE_NOTCONNECTED;

					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer EXP Barcode+++++" + iRetVal);

					return iRetVal;
				}

				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// Runs on the UI thread: hides the spinner section of the latest progress dialog
				// and shows its OK button before sending the result message.
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (help)
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer onPostExecute Barcode+++++" + iRetVal);

				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					dlgBarCode.dismiss();
					ptrHandler.obtainMessage(1, "Print Success").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					// For barcodes, PR_FAIL is shown as an input problem rather than as a print
					// failure.
					ptrHandler.obtainMessage(1, "Please give proper input").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
				} else if (iRetVal == Printer.PR_ILLEGAL_LIBRARY)
				{
					ptrHandler.obtainMessage(1, "Library not valid").sendToTarget();
				} else if (iRetVal == Printer.PR_CHARACTER_NOT_SUPPORTED)
				{
					ptrHandler.obtainMessage(1, "Character not supported").sendToTarget();
				} else if (iRetVal == Printer.PR_LIMIT_EXCEEDED)
				{
					// Codes not matched above send no message, so ptrHandler does not close the
					// progress dialog for them.
					ptrHandler.obtainMessage(1, "Limit Excedded").sendToTarget();
				}

				super.onPostExecute(result);
			}
		}

		/**
		 * Runs the printer's diagnostics call on its own and reports the status like the other
		 * tasks.
		 */
		public class DiagnousTask extends AsyncTask<Integer, Integer, Integer>
		{
			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait ...");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					iRetVal = insPrinter.iPrinterDiagnostics();
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer doInBackground Diagnostics+++++" + iRetVal);

				} catch (NullPointerException exp)
				{
					iRetVal = DEVICE_NOTCONNECTED;
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer EXP Diagnostics+++++" + iRetVal);

					return iRetVal;
				}

				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (help)
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer onPostExecute Diagnostics+++++" + iRetVal);

				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Diagnostics is Success").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printer failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
				} else if (iRetVal == Printer.PR_ILLEGAL_LIBRARY)
				{
					// As in BarCodeTask, codes not matched here send nothing to ptrHandler.
					ptrHandler.obtainMessage(1, "Library not valid").sendToTarget();
				}
				super.onPostExecute(result);
			}
		}

		/**
		 * Prints the text entry in the font held in bFontstyle.
		 */
		public class EnterTextTask extends AsyncTask<Integer, Integer, Integer>
		{
			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait...");

				super.onPreExecute();
			}

			/**
			 * printing normal text
			 * calling AddData() and StartPrinting() for printing data
			 */
			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					// clickposition 14 and 15 print the text exactly as entered; any other value
					// adds six newlines after it. For example, ABC with clickposition 3 is sent as
					// ABC followed by six newline characters.
					if (clickposition == 14)
					{
						sAddData = edt_Text.getText().toString();
						// Each branch clears the buffer, adds the text, then calls
						// iStartPrinting(1); iRetVal holds the iStartPrinting status, and the add
						// call's status is not checked.
						insPrinter.iFlushBuf();
						String linespace = sAddData;

						insPrinter.iPrinterAddData(bFontstyle, linespace);
						iRetVal = insPrinter.iStartPrinting(1);

						if (help)
							Log.e(Frag_Printer.TAG, "+++++1LEOPARD Printer Doinbackground StartPrinting+++++" + iRetVal);

					} else if (clickposition == 15)
					{
						sAddData = edt_Text.getText().toString();
						insPrinter.iFlushBuf();
						String linespace = sAddData;

						insPrinter.iPrinterAddData(bFontstyle, linespace);
						iRetVal = insPrinter.iStartPrinting(1);

						if (help)
							Log.e(Frag_Printer.TAG, "+++++2LEOPARD Printer Doinbackground StartPrinting+++++" + iRetVal);

					}

					else
					{
						sAddData = edt_Text.getText().toString();
						insPrinter.iFlushBuf();

						String linespace = sAddData + "\n" + "\n" + "\n" + "\n" + "\n" + "\n";
						insPrinter.iPrinterAddData(bFontstyle, linespace);
						if (help)
							Log.e(Frag_Printer.TAG, "sAddData....." + sAddData);
						iRetVal = insPrinter.iStartPrinting(1);
						if (help)
							Log.e(Frag_Printer.TAG, "+++++3LEOPARD Printer Doinbackground StartPrinting+++++" + iRetVal);
					}

				} catch (NullPointerException exp)
				{
					iRetVal = DEVICE_NOTCONNECTED;
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer EXP StartPrinting+++++" + iRetVal);
					return iRetVal;
				}

				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (help)
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer onPostExecute StartPrinting+++++" + iRetVal);
				// Same status messages as the other tasks, all sent as what 1 so the progress
				// dialog closes.
				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Print Success").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printer failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
				} else if (iRetVal == Printer.PR_ILLEGAL_LIBRARY)
				{
					ptrHandler.obtainMessage(1, "Library not valid").sendToTarget();
				}
				super.onPostExecute(result);
			}

		}

		/**
		 * Runs the printer's built-in test print; any status not listed in onPostExecute is shown
		 * as an unknown response.
		 */
		class TestPrintAsyc extends AsyncTask<Integer, Integer, Integer>
		{
			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait...");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					iRetVal = insPrinter.iTestPrint();
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer Doinbackground TestPrint+++++" + iRetVal);

				} catch (NullPointerException exp)
				{
					iRetVal = DEVICE_NOTCONNECTED;
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer Exp TestPrint+++++" + iRetVal);
					return iRetVal;
				}

				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (help)
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer onpostExcute TestPrint+++++" + iRetVal);
				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Print Success").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Platen open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Paper out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer at improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printing failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "parameter error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library in demo version").sendToTarget();
				} 

				else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not authenticated").sendToTarget();
				} else
				{
					ptrHandler.obtainMessage(1, "Unknown Response from Device").sendToTarget();
				}
				super.onPostExecute(result);
			}
		}

		/**
		 * Prints the logo from resources
		 * 
		 */

		public class LogPrintTask extends AsyncTask<Integer, Integer, Integer>
		{
			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait ...");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					// The buffer is cleared first; iRetVal keeps the logo3 bitmap call's status,
					// and the four blank lines and iStartPrinting(1) that follow do not change it.
					insPrinter.iFlushBuf();
					iRetVal = insPrinter.iBmpPrint(contextAda, R.drawable.logo3);
					String linespace = " \n" + " \n" + " \n" + " \n";
					insPrinter.iPrinterAddData(Printer.PR_FONTLARGENORMAL, linespace);
					insPrinter.iStartPrinting(1);
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer doInBackground LogoPrint+++++" + iRetVal);
				} catch (NullPointerException exp)
				{
					iRetVal = DEVICE_NOTCONNECTED;
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer EXP LogoPrint+++++" + iRetVal);
					return iRetVal;
				}
				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (help)
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer onPostExecute LogoPrint+++++" + iRetVal);
				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Print Success").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printer failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
				} else if (iRetVal == Printer.PR_ILLEGAL_LIBRARY)
				{
					ptrHandler.obtainMessage(1, "Library not valid").sendToTarget();
				}
				super.onPostExecute(result);
			}

		}

		/**
		 * Prints the selected image file, or the default logo
		 * when no image is selected
		 * 
		 */

		public class PrintBitmap extends AsyncTask<Integer, Integer, Integer>
		{

			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait....");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					// A non-empty sPicturePath prints that file; otherwise a what-3 note is shown
					// and the logo1 drawable is printed.
					if (sPicturePath != null && !sPicturePath.equals(""))
						iRetVal = insPrinter.iBmpPrint(new File(sPicturePath));
					else
					{
						// Sent from the worker thread; ptrHandler handles it on the UI thread and
						// shows the alert without closing the progress dialog, so printing carries
						// on behind it.
						ptrHandler.obtainMessage(3, "No image selected printing default image").sendToTarget();
						iRetVal = insPrinter.iBmpPrint(contextAda, R.drawable.logo1);
					}
				} catch (NullPointerException exp)
				{
					iRetVal = DEVICE_NOTCONNECTED;
					return iRetVal;
				}
				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					// Clearing the path after a success means the next press prints the default
					// image unless a new path is set.
					sPicturePath = "";
					ptrHandler.obtainMessage(1, "Printing Successful").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Platen open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Paper out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer at improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printing failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Parameter error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not authenticated.").sendToTarget();
				} else
				{
					ptrHandler.obtainMessage(1, "Unknown Response from Device").sendToTarget();
				}
				super.onPostExecute(result);
			}

		}

		/**
		 * Asks the printer to feed paper and reports the returned status.
		 */
		public class PaperFeedTask extends AsyncTask<Integer, Integer, Integer>
		{

			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait ...");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					iRetVal = insPrinter.iPaperFeed();
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer doInBackground PaperFeed+++++" + iRetVal);
				} catch (NullPointerException exp)
				{
					iRetVal = DEVICE_NOTCONNECTED;
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer EXP PaperFeed+++++" + iRetVal);
					return iRetVal;
				}
				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (help)
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer onPostExecute  PaperFeed+++++" + iRetVal);
				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Paperfeed is success").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printer failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
				} else if (iRetVal == Printer.PR_ILLEGAL_LIBRARY)
				{
					ptrHandler.obtainMessage(1, "Library not valid").sendToTarget();
				}
				super.onPostExecute(result);
			}

		}

		/**
		 * Prints a line of the entered character in the chosen style,
		 * followed by blank lines
		 */

		public class AddLineAsyc extends AsyncTask<Integer, Integer, Integer>
		{

			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait ...");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{

				try
				{

					// The buffer is cleared, a line of the entered character in bAddLineSyle is
					// added, then four newlines in the large font, and printing is started;
					// iRetVal is the iStartPrinting status.
					insPrinter.iFlushBuf();

					// Only the first character of the entry is used; an entry of ABC passes A.
					Character ch = edt_AddLine.getText().toString().charAt(0);

					insPrinter.iPrinterAddLine(bAddLineSyle, ch);

					String linespace = "\n" + "\n" + "\n" + "\n";

					insPrinter.iPrinterAddData(Printer.PR_FONTLARGENORMAL, linespace);

					iRetVal = insPrinter.iStartPrinting(1);
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer doInBackground AddLine+++++" + iRetVal);
				} catch (NullPointerException exp)
				{
					iRetVal = DEVICE_NOTCONNECTED;
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer EXP AddLine+++++" + iRetVal);
					return iRetVal;
				}
				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (help)
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer onPostExecute AddLine+++++" + iRetVal);
				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Print Success").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printer failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
				} else if (iRetVal == Printer.PR_ILLEGAL_LIBRARY)
				{
					ptrHandler.obtainMessage(1, "Library not valid").sendToTarget();
				}
				super.onPostExecute(result);
			}
		}

		/**
		 * Draws a QR bitmap from qrInputText with the one-argument bmpDrawQRCode, prints it as BMP
		 * bytes, then prints six blank lines; iRetVal holds the bitmap print's status.
		 */
		public class AsyncTask2D extends AsyncTask<Integer, Integer, Integer>
		{
			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please Wait...");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					try
					{

						bitmap2d = QRCodeGenerator.bmpDrawQRCode(qrInputText);

						// bitmap2d and bBmpFileData are adapter fields, so the last image and its
						// bytes remain after the task ends.
						bBmpFileData = TextGenerator.bGetBmpFileData(bitmap2d);
						ByteArrayInputStream bb = new ByteArrayInputStream(bBmpFileData);
						iRetVal = insPrinter.iBmpPrint(bb);

						String linespace = " \n" + " \n" + " \n" + " \n" + " \n" + " \n";

						insPrinter.iPrinterAddData(Printer.PR_FONTLARGENORMAL, linespace);

						insPrinter.iStartPrinting(1);

					} catch (Exception e1)
					{
						// As in Qrcode, a failure here, a missing printer included, is reported as
						// the device not connected.
						iRetVal = DEVICE_NOTCONNECTED;
						e1.printStackTrace();
					}
				} catch (NullPointerException exp)
				{
					iRetVal = DEVICE_NOTCONNECTED;
					if (help)
						Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer EXP StartPrinting+++++" + iRetVal);
					return iRetVal;
				}

				return iRetVal;

			}

			@Override
			protected void onPostExecute(Integer result)
			{
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (help)
					Log.e(Frag_Printer.TAG, "+++++LEOPARD Printer onPostExecute StartPrinting+++++" + iRetVal);
				if (iRetVal == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (iRetVal == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Print Success").sendToTarget();
				} else if (iRetVal == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
				} else if (iRetVal == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
				} else if (iRetVal == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
				} else if (iRetVal == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printer failed").sendToTarget();
				} else if (iRetVal == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
				} else if (iRetVal == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from Leopard device").sendToTarget();
				} else if (iRetVal == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
				} else if (iRetVal == Printer.PR_INVALID_DEVICE_ID)
				{
					ptrHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
				} else if (iRetVal == Printer.PR_ILLEGAL_LIBRARY)
				{
					ptrHandler.obtainMessage(1, "Library not valid").sendToTarget();
				}
				super.onPostExecute(result);
			}

		}

		/**
		 * Builds the Unicode dialog: a language spinner that picks a font path and shows or hides
		 * the custom entry, a justification spinner, a confirm button that copies the entry into
		 * tv_selectLang, and a print button that starts UnicodeASync.
		 */
		public void Unicode()
		{
			final Dialog dlgUnicodeText = new Dialog(contextAda);
			dlgUnicodeText.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlgUnicodeText.setContentView(R.layout.act_unicode);

			TextView tvTitel = (TextView) dlgUnicodeText.findViewById(R.id.tv_unicodecode);

			// cust_btn, cust_edt and the two layouts are Frag_Printer's static fields, so each new
			// dialog takes them over from the previous one.
			cust_btn = (Button) dlgUnicodeText.findViewById(R.id.custom_btn);
			cust_edt = (EditText) dlgUnicodeText.findViewById(R.id.custom_edt);
			linrlayout = (LinearLayout) dlgUnicodeText.findViewById(R.id.linearLayout123);
			linrtxtvw = (LinearLayout) dlgUnicodeText.findViewById(R.id.linearLayout456);

			tvTitel.setWidth(iWidth);

			tv_selectLang = (TextView) dlgUnicodeText.findViewById(R.id.tv_selectLang);

			sp_SelectLanguage = (Spinner) dlgUnicodeText.findViewById(R.id.sp_SelectLanguage);

			List<String> lang = new ArrayList<String>();
			lang.add(" Hindi Text");
			lang.add(" Kannada Text");
			lang.add(" Telugu Text");
			lang.add(" Tamil Text");
			lang.add(" Edit Text");

			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(contextAda, android.R.layout.simple_spinner_item, lang);

			// Drop down layout style - list view with radio
			// button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// attaching data adapter to spinner
			sp_SelectLanguage.setAdapter(dataAdapter);

			// start spinner items
			sp_SelectLanguage.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{

					switch (pos)
					{
					// Positions 0 to 3 hide the custom entry section and show linrtxtvw instead.
					case 0:
					{
						str = "/mnt/sdcard/DATA/VeraMono.ttf";
						linrlayout.setVisibility(View.GONE);
						linrtxtvw.setVisibility(View.VISIBLE);
						break;
					}
					case 1:
					{
						str = "/mnt/sdcard/DATA/kannada.ttf";
						linrlayout.setVisibility(View.GONE);
						linrtxtvw.setVisibility(View.VISIBLE);
						break;
					}
					case 2:
					{
						str = "/mnt/sdcard/DATA/Lohit-Telugu.ttf";
						linrlayout.setVisibility(View.GONE);
						linrtxtvw.setVisibility(View.VISIBLE);
						break;
					}
					case 3:
					{
						str = "/mnt/sdcard/DATA/Lklug.ttf";
						linrlayout.setVisibility(View.GONE);
						linrtxtvw.setVisibility(View.VISIBLE);
						break;
					}
					// Position 4 shows the custom entry and resets it: the entry text, bConfirm
					// and tv_selectLang are all cleared.
					case 4:
					{
						str = "/mnt/sdcard/DATA/tm.ttf";
						linrlayout.setVisibility(View.VISIBLE);
						linrtxtvw.setVisibility(View.GONE);
						cust_edt.getText().clear();
						bConfirm = false;
						tv_selectLang.setText(null);
						break;
					}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			}); // end spinner items

			// The labels are indexed into TextGenerator.Justify.values() by position, so Left,
			// Center and Right must keep the order of the enum's constants.
			Spinner sp_SelectPosition = (Spinner) dlgUnicodeText.findViewById(R.id.sp_SelectPosition);
			List<String> list = new ArrayList<String>();
			list.add(" Left");
			list.add(" Center");
			list.add(" Right");
			ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(contextAda, android.R.layout.simple_spinner_item, list);
			dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_SelectPosition.setAdapter(dataAdapter1);
			sp_SelectPosition.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					// justification of the printed text for the chosen position
					justfypostion = TextGenerator.Justify.values()[pos];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			Log.e("legend", "in try>>>> 0");

			cust_edt.getText().toString();

			Log.e("legend", "in try>>>> 1");

			// Starts tv_selectLang with whatever the entry holds when the dialog opens.
			tv_selectLang.setText(cust_edt.getText().toString());
			Log.e("legend", "in try>>> 2");

			// btnconfirm is looked up by the same id as cust_btn, so both refer to one view.
			btnconfirm = (Button) dlgUnicodeText.findViewById(R.id.custom_btn);

			Log.e("legend", "in try>>> 3");

			cust_btn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// bConfirm is set and the entry is copied to tv_selectLang before the empty
					// check, so an empty confirm still sets bConfirm and clears tv_selectLang.
					bConfirm = true;
					Log.e("", "Truefalse" + bConfirm);
					Log.e("legend", "cust_edt.getText().toString()>>>>>" + cust_edt.getText().toString());
					tv_selectLang.setText(cust_edt.getText().toString());

					if (cust_edt.length() == 0)
					{
						Toast t = Toast.makeText(contextAda, "Pls Enter a Text to Conform", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, Gravity.CENTER, Gravity.CENTER);
						t.show();
					}

				}
			});

			Button btn_unicode = (Button) dlgUnicodeText.findViewById(R.id.btn_unicodeprintttt);
			btn_unicode.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Printing requires text, entered or confirmed (the preset languages hide the
					// entry). The entry dialog is closed before the task starts so it does not sit
					// behind the progress dialog.
					if (cust_edt.length() == 0 && tv_selectLang.length() == 0)
					{

						Toast t = Toast.makeText(contextAda, "Pls Enter a Text to Print", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, Gravity.CENTER, Gravity.CENTER);
						t.show();
					}
					else
					{
						dlgUnicodeText.cancel();
						new UnicodeASync().execute();

						if (help)
							Log.e(TAG, "ON PRINTER CLICK (DLG BUTTON OK)");
						// execute has already run onPreExecute, so btnOk is the new progress
						// dialog's button; it stays hidden until onPostExecute shows it.
						btnOk.setVisibility(View.INVISIBLE);
					}
				}
			});
			dlgUnicodeText.show();

		}

		/**
		 * Prints text as an image: the text comes from the custom entry, or from tv_selectLang
		 * when the entry is empty, and the status is kept in xx rather than in iRetVal.
		 */
		public class UnicodeASync extends AsyncTask<Integer, Integer, Integer>
		{
			int xx = 0;

			@Override
			protected void onPreExecute()
			{
				dlgShowCustom(contextAda, "Please wait..");
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params)
			{
				try
				{
					String newString;
					newString = cust_edt.getText().toString();
					// An empty entry falls back to the text shown in tv_selectLang.
					if (newString.length() == 0)
					{
						Log.e("", "inside if>>>>>");
						newString = tv_selectLang.getText().toString();
					} else
					{
						Log.e("", "else block" + newString);
					}

					// Drawn into a bitmap 2 inches wide with the justification held in
					// justfypostion.
					Bitmap bmpImg1 = TextGenerator.bmpDrawText(TextGenerator.ImageWidth.Inch_2, newString, 30, justfypostion);

					Log.e("Str value", "<<<unicode 3>>>>" + str);
					Log.e("Str value", "<<<unicode 3>>>>" + justfypostion);
					// Converted to a 24-bit bitmap before the BMP file bytes are built from it and
					// streamed to the printer.
					Bitmap bmpfinal = TextGenerator.bmpConvertTo_24Bit(bmpImg1);
					Log.d("bmp", "Result : abt to prn ");
					byte bBmpFileData[] = TextGenerator.bGetBmpFileData(bmpfinal);
					ByteArrayInputStream bis = new ByteArrayInputStream(bBmpFileData);

					xx = insPrinter.iBmpPrint(bis);

					Log.e("", "xx value>>>>>>>>>" + xx);

					Log.d("bmp", "Result : " + xx);

					String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myImage.bmp";

				} catch (NullPointerException exp)

				{
					// A NullPointerException, such as the one from a missing printer, is reported
					// as device not connected.
					xx = DEVICE_NOTCONNECTED;

					return xx;

				}

				return iRetVal;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// Clears the entry and bConfirm after every attempt, success or not, so the next
				// print needs new text.
				cust_edt.setText("");
				bConfirm = false;
				Log.e("DATA ", "+++++TIMER STOPED+++++++");
				llprog.setVisibility(View.GONE);
				btnOk.setVisibility(View.VISIBLE);
				if (xx == DEVICE_NOTCONNECTED)
				{
					ptrHandler.obtainMessage(1, "Device not connected").sendToTarget();
				} else if (xx == Printer.PR_SUCCESS)
				{
					ptrHandler.obtainMessage(1, "Print Success").sendToTarget();
				} else if (xx == Printer.PR_PLATEN_OPEN)
				{
					ptrHandler.obtainMessage(1, "Printer platen is open").sendToTarget();
				} else if (xx == Printer.PR_PAPER_OUT)
				{
					ptrHandler.obtainMessage(1, "Printer paper is out").sendToTarget();
				} else if (xx == Printer.PR_IMPROPER_VOLTAGE)
				{
					ptrHandler.obtainMessage(1, "Printer improper voltage").sendToTarget();
				} else if (xx == Printer.PR_FAIL)
				{
					ptrHandler.obtainMessage(1, "Printer failed").sendToTarget();
				} else if (xx == Printer.PR_PARAM_ERROR)
				{
					ptrHandler.obtainMessage(1, "Printer param error").sendToTarget();
				} else if (xx == Printer.PR_NO_RESPONSE)
				{
					ptrHandler.obtainMessage(1, "No response from device").sendToTarget();
				} else if (xx == Printer.PR_DEMO_VERSION)
				{
					ptrHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
				} else
				{
					// Any other status, including ones the other tasks list separately, is shown
					// as a generic failure.
					ptrHandler.obtainMessage(1, "Failure..").sendToTarget();
				}

				super.onPostExecute(result);
			}

		}

		/**
		 * Created with the adapter in onCreateView, so it belongs to the main looper and
		 * handleMessage runs on the UI thread even when PrintBitmap sends from its worker thread.
		 */
		@SuppressLint("HandlerLeak")
		public Handler ptrHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				// msg.what picks the action: DEVICE_NOTCONNECTED and 3 only show the text, 1 also
				// closes the progress dialog, and 2 also closes the image dialog; any other what
				// does nothing here.
				if (msg.what == DEVICE_NOTCONNECTED)
				{
					String rmsg = (String) msg.obj;
					dlgDhowdialog(rmsg);
				} else if (msg.what == 1)
				{
					String rmsg = (String) msg.obj;
					dlgDhowdialog(rmsg);
					// Cleared after dismissing, so a later what-1 message with no new progress
					// dialog skips the dismiss.
					if (dlgCustomdialog != null)
					{
						dlgCustomdialog.dismiss();
						dlgCustomdialog = null;
					}

				} else if (msg.what == 2)
				{
					String rmsg = (String) msg.obj;
					dlgDhowdialog(rmsg);
					// dialog1 is set only once ShowImagDialog has run.
					dialog1.dismiss();
				} else if (msg.what == 3)
				{
					String rmsg = (String) msg.obj;
					dlgDhowdialog(rmsg);
				}
				super.handleMessage(msg);
			}

		};

	}
}
