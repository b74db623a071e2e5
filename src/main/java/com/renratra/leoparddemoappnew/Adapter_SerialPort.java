/*
 * Drives a serial-port demo screen from an expandable list: group rows show headings, and child
 * rows act as buttons that start reads or writes on one of two ports held as static fields of
 * Activity_Main. A child click stores the view's context, then either opens a text-entry dialog
 * whose send button starts SendDataAsyc or SendDataAsyc1, or starts ScanBarcodAsyc or
 * ScanBarcodAsyc1 directly. Each task opens the shared progress dialog in onPreExecute and does
 * the port call in doInBackground. In onPostExecute it hides the progress row, shows OK and posts
 * a status text to serialHandler, which writes it into that dialog. setInflater must be called
 * before the list draws any row.
 */
package com.renratra.leoparddemoappnew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdetra.api.HexString;
import com.evdetra.api.SerialPort1;
import com.evdetra.api.SerialPort2;

import java.util.ArrayList;

public class Adapter_SerialPort extends BaseExpandableListAdapter{
	
	/**
	 * Group headings; index i pairs with the child list at index i of alChild_Item, so both lists
	 * need the same length.
	 */
	public ArrayList<String> alGroup_Item;
	/**
	 * Each element must be an ArrayList<String>, since getChildrenCount and getChildView cast it;
	 * the constructor replaces this initial empty list with its argument.
	 */
	public ArrayList<Object> alChild_Item = new ArrayList<Object>();
	public LayoutInflater liInflater;
	public ArrayList<String> alTempChild;
	/**
	 * Static, so the most recent progress dialog from any adapter instance is the one
	 * serialHandler writes into.
	 */
	public static Dialog dlgCustomdialog;
	private String scanebarcodedata1; 
	private String scanebarcodedata2 = null;
	public Activity activity;
	public static ProgressBar pbProgress;
	/**
	 * Local result code that each doInBackground stores when a port call throws; onPostExecute
	 * maps it to a "Device not connected" text.
	 */
	public static final int DEVICE_NOTCONNECTED  = -100;
	/**
	 * Set by the send tasks when the text to send has fewer than two characters.
	 */
	private static final int SP_ENTERSOMEDATE = -101;
	Button btnOk,sendapdu_but;
	/**
	 * Pixel width passed to setWidth on dialog titles and the send button.
	 */
	int iWidth = 500;
	/**
	 * Shared result slot: each task's doInBackground writes it, and its onPostExecute tests this
	 * field rather than the result argument.
	 */
	int iRetVal ;
	EditText edt_Entetext;
	public Dialog dialog;
	public static int position;
	LinearLayout llprog;
	/**
	 * Context of the last clicked child row; the dialogs and tasks build their windows from it, so
	 * it is set before any of them starts.
	 */
	Context context;
	/**
	 * Bytes from the last port-one read, shown as hex on success or partial data; bdata1 holds the
	 * same for port two.
	 */
	byte[] bdata; 
	byte[] bdata1; 
	
	
	public Adapter_SerialPort(ArrayList<String> grList, ArrayList<Object> childItem) 
	{
		alGroup_Item = grList;
        this.alChild_Item =   childItem;
	}
	
	/**
	 * Must run before the list draws rows, since getGroupView and getChildView inflate through
	 * liInflater.
	 */
	public void setInflater(LayoutInflater mInflater, Activity act) 
    {
		this.liInflater = mInflater;
		activity = act;
	}

	/**
	 * Returns null and id 0; row data is read straight from alChild_Item inside getChildView
	 * instead.
	 */
	public Object getChild(int groupPosition, int childPosition) 
	{
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) 
	{
		return 0;
	}

	/**
	 * Reuses convertView when given, sets its label, and attaches a fresh click listener on every
	 * bind so the listener matches the current group and child.
	 */
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{
		alTempChild =  (ArrayList<String>) alChild_Item.get(groupPosition);
		// alTempChild is shared by all groups, so keep this group's list for the click
		final ArrayList<String> clickedChildren = alTempChild;
		if (convertView == null) 
		{
		convertView = liInflater.inflate(R.layout.childrow, null);
		}
		TextView text = (TextView)convertView.findViewById(R.id.tvTitel);
		text.setText(alTempChild.get(childPosition));
		
		convertView.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				// Labels are compared exactly, so a child whose text matches none of the four
				// strings does nothing on click. Write items open a text-entry dialog; read items
				// start their task right away.
				if (clickedChildren.get(childPosition).equals("[1]Write Data(Port One)")) 
				{
					context = v.getContext();
					// Records the chosen port in the static position field (1 here, 2 for port
					// two) before the dialog opens.
					position=1;
					ShowSendData();
					
				}
				else if (clickedChildren.get(childPosition).equals("[2]Read Data(Port One)")) 
				{
					 
					 context = v.getContext();
					 scanebarcodedata1 = "";
					 ScanBarcodAsyc scanbarcodAsyc = new ScanBarcodAsyc();
			         scanbarcodAsyc.execute(0);
				}
				else if (clickedChildren.get(childPosition).equals("[1]Write Data(Port Two)")) 
				{
					
					context = v.getContext();
					position=2;
					ShowSendData1();
				}
				else if (clickedChildren.get(childPosition).equals("[2]Read Data(Port Two)")) 
				{
					 
					 context = v.getContext();
					 scanebarcodedata2 = "";
					 ScanBarcodAsyc1 scanbarcodAsyc1= new ScanBarcodAsyc1();
					 scanbarcodAsyc1.execute(0);
					 
				}
			}
		});
		
		return convertView;
	}

	/**
	 * Casts the group's entry to a string list; a group index with no entry in alChild_Item throws
	 * IndexOutOfBoundsException.
	 */
	public int getChildrenCount(int groupPosition) 
	{
		return ((ArrayList<String>) alChild_Item.get(groupPosition))
	    .size();
	}

	public Object getGroup(int groupPosition) 
	{
		return null;
	}

	public int getGroupCount() 
	{
		return alGroup_Item.size();
	}

	public void onGroupCollapsed(int groupPosition) 
	{
		super.onGroupCollapsed(groupPosition);
	}

	public void onGroupExpanded(int groupPosition) 
	{
		super.onGroupExpanded(groupPosition);
	}

	public long getGroupId(int groupPosition) 
	{
		return 0;
	}

	/**
	 * Only a freshly inflated row gets its background color; a recycled convertView keeps the
	 * color it already has. The casts below need the grouprow layout root to be a CheckedTextView.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) 
	{
		if (convertView == null) 
		{
		   convertView = liInflater.inflate(R.layout.grouprow, null);
		   CheckedTextView trview =(CheckedTextView)convertView.findViewById(R.id.tvTitel);

		   // groupPosition is never negative, so the two branches cover every row, and both set
		   // the same color.
		   if(groupPosition % 2 == 0)
		   {
		   trview.setBackgroundColor(Color.argb(255, 67, 198, 219));
		   }
		   else if(groupPosition % 2 == 1)
		   {
		   trview.setBackgroundColor(Color.argb(255, 67, 198, 219));
		   }
	  }
	  
	  ((CheckedTextView)convertView).setText(alGroup_Item.get(groupPosition));
	  ((CheckedTextView)convertView).setChecked(isExpanded);
	
	  return convertView;
	}

	public boolean hasStableIds() 
	{
		return false;
	}
	
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return true;
	}
	/**
	 * Creates a new progress dialog on each call and stores it in the static dlgCustomdialog,
	 * replacing any earlier one; llprog, btnOk and pbProgress are re-bound to its views, which
	 * each onPostExecute later toggles.
	 */
	protected void dlgShowCustom(Context context, String Message) 
	{
		dlgCustomdialog = new Dialog(context);
		dlgCustomdialog.setTitle("Leopard Demo App");
		// Not cancelable, so the user can close it only with the OK button.
		dlgCustomdialog.setCancelable(false);
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content is set.
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the layout's own background show instead of the
		// default dialog window background.
		dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dlgCustomdialog.setContentView(R.layout.progressdialog_smart);
		TextView tv_Title = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
		tv_Title.setWidth(iWidth);
		TextView message_tv = (TextView)dlgCustomdialog.findViewById(R.id.tvMessage);
		message_tv.setText(Message);
		
		sendapdu_but =(Button)dlgCustomdialog.findViewById(R.id.sendapdu_but);
		llprog = (LinearLayout)dlgCustomdialog.findViewById(R.id.llProg);
        pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
		btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				dlgCustomdialog.dismiss();

			}
		});
		dlgCustomdialog.show();
	}

	/**
	 * Shows the port-one send dialog prefilled with "Demo Text"; the text field is kept in
	 * edt_Entetext because SendDataAsyc reads it later on its background thread.
	 */
	public void ShowSendData() 
	{

		final Dialog addline_dailog = new Dialog(context);
		addline_dailog.setTitle("Serial Port");
		addline_dailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		addline_dailog.setContentView(R.layout.dlg_serial);
		TextView tv_Title = (TextView) addline_dailog.findViewById(R.id.tvTitel);
		tv_Title.setWidth(iWidth);
		edt_Entetext = (EditText) addline_dailog.findViewById(R.id.edt_Entetext);
		edt_Entetext.setText("Demo Text");
		Button btn_AddLine = (Button) addline_dailog.findViewById(R.id.btn_sendData);
		btn_AddLine.setWidth(iWidth);		
		btn_AddLine.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				String addstr = edt_Entetext.getText().toString();

				// An empty field keeps the dialog open and posts "Enter Text" to serialHandler,
				// which writes it into the last progress dialog if one exists; otherwise the
				// handler's catch absorbs the failure.
				if (addstr.length() == 0)
				{
					serialHandler.obtainMessage(1, "Enter Text")
								.sendToTarget();
				}
				else if (addstr.length() > 0)
				{
					// The entry dialog closes first, but edt_Entetext still refers to its
					// EditText, so the task can read the text after dismissal.
					addline_dailog.dismiss();
					SendDataAsyc sendafirstdData = new SendDataAsyc();
					sendafirstdData.execute(0);
				}
			}
		});
		addline_dailog.show();
	}
	
	/**
	 * Same flow as ShowSendData, but the send button starts SendDataAsyc1 for port two.
	 */
	public void ShowSendData1() 
	{

		final Dialog addline_dailog = new Dialog(context);
		addline_dailog.setTitle("Serial Port");
		addline_dailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		addline_dailog.setContentView(R.layout.dlg_serial);
		TextView tv_Title = (TextView) addline_dailog.findViewById(R.id.tvTitel);
		tv_Title.setWidth(iWidth);
		edt_Entetext = (EditText) addline_dailog.findViewById(R.id.edt_Entetext);
		edt_Entetext.setText("Demo Text");
		Button btn_AddLine = (Button) addline_dailog.findViewById(R.id.btn_sendData);
		btn_AddLine.setWidth(iWidth);		
		btn_AddLine.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				String addstr = edt_Entetext.getText().toString();

				if (addstr.length() == 0)
				{
					serialHandler.obtainMessage(1, "Enter Text")
								.sendToTarget();
				}
				else if (addstr.length() > 0)
				{
					addline_dailog.dismiss();
					SendDataAsyc1 sendainsdData = new SendDataAsyc1();
					sendainsdData.execute(0);
				}
			}
		});
		addline_dailog.show();
	}
	
	/**
	 * Reads from port one: bReadBinaryData fills bdata, then iGetReturnCode gives the status that
	 * onPostExecute turns into a message.
	 */
	public class ScanBarcodAsyc extends AsyncTask<Integer, Integer, Integer>
	{
		@Override
		protected void onPreExecute() {
			// Rebinds llprog and btnOk to the new dialog; onPostExecute depends on that binding.
			dlgShowCustom(context,  "Please Wait...");
			super.onPreExecute();
			 
		}
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			scanebarcodedata1 = "";
			try
			{
					scanebarcodedata1 = "";
					bdata=Activity_Main.insSerialPort1.bReadBinaryData(10000, 50);
					iRetVal = Activity_Main.insSerialPort1.iGetReturnCode();
					// Activity_Main.help gates the debug logging in these tasks.
					if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val : " + iRetVal);}
					
			}
			catch (Exception e) 
			{
				iRetVal = DEVICE_NOTCONNECTED;
				if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial EXP Val" + iRetVal);}

			}
			return iRetVal;
		}
		protected void onPostExecute(Integer result) 
		{
			// Hides the progress row and reveals OK so the user can close the non-cancelable
			// dialog.
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial onPostExecute Val" + iRetVal);}

			// doInBackground sets DEVICE_NOTCONNECTED when the read throws.
			if (iRetVal == DEVICE_NOTCONNECTED) 
			{
				serialHandler.obtainMessage(1, "Device not Connected")
				.sendToTarget();
			} 
			else if (iRetVal == SerialPort1.SP1_SUCCESS || iRetVal == SerialPort1.SP1_PARTIAL_DATA_RECEIVED) 
			{
				
				
				// Success and partial data both show the received buffer as hex through
				// HexString.bufferToHex.
				serialHandler.obtainMessage(1, "Data Received:\n" + HexString.bufferToHex(bdata))
				
				.sendToTarget();
			}
			
			else if (iRetVal == SerialPort1.SP1_FAILED)
			{
				serialHandler.obtainMessage(1, "Unsuccessful Operation")
				.sendToTarget();
			}  
			else if (iRetVal == SerialPort1.SP1_NO_DATA)
			{
				serialHandler.obtainMessage(1, "Data not available")
				.sendToTarget();
			}
			else if (iRetVal == SerialPort1.SP1_TIME_OUT)
			{
				serialHandler.obtainMessage(1, "Time out")
				.sendToTarget();
			}
			else if (iRetVal == SerialPort1.SP1_PARAM_ERROR)
			{
				serialHandler.obtainMessage(1, "Parameter error")
				.sendToTarget();
			}else if (iRetVal == SerialPort1.SP1_ILLEGAL_LIBRARY) {
				serialHandler.obtainMessage(1,
						"Illegal library").sendToTarget();
			}else if (iRetVal == SerialPort1.SP1_DEMO_VERSION) {
				serialHandler.obtainMessage(1,
						"Serial port in Demo version").sendToTarget();
			}else if (iRetVal == SerialPort1.SP1_INACTIVE_PERIPHERAL) {
				serialHandler.obtainMessage(1,
						"Inactive peripheral").sendToTarget();
			}else if (iRetVal == SerialPort1.SP1_INVALID_DEVICE_ID) {
				serialHandler.obtainMessage(1,
						"Device is not license authenticated").sendToTarget();
			}
			// A return code that matches no branch posts nothing, leaving "Please Wait..." as the
			// message while OK is shown.
			super.onPostExecute(result);
		}
	}
	/**
	 * Port-two counterpart of ScanBarcodAsyc, using insSerialPort2, bdata1 and the SerialPort2
	 * codes.
	 */
	public class ScanBarcodAsyc1 extends AsyncTask<Integer, Integer, Integer>
	{
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,  "Please Wait...");
			super.onPreExecute();
			 
		}
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			scanebarcodedata2 = "";
			try
			{
					scanebarcodedata2 = "";
					bdata1=Activity_Main.insSerialPort2.bReadBinaryData(10000, 50);
					// Logs unconditionally; concatenating a byte array prints its type and hash
					// code, not its contents.
					Log.e("Prow LeoApp Main ", "byte data........>" + bdata1);
					iRetVal = Activity_Main.insSerialPort2.iGetReturnCode();
					if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val" + iRetVal);}
					
			}
			catch (Exception e) 
			{
				iRetVal = DEVICE_NOTCONNECTED;
				if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial EXP Val" + iRetVal);}

			}
			return iRetVal;
		}
		protected void onPostExecute(Integer result) 
		{
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial onPostExecute Val" + iRetVal);}

			if (iRetVal == DEVICE_NOTCONNECTED) 
			{
				serialHandler.obtainMessage(1, "Device not Connected")
				.sendToTarget();
			} 
			
			
			else if (iRetVal == SerialPort2.SP2_SUCCESS || iRetVal == SerialPort2.SP2_PARTIAL_DATA_RECEIVED) 
			{
				
				
				// Same mapping as port one, but over bdata1 and the SerialPort2 constants.
				serialHandler.obtainMessage(1, "Data Received:\n" + HexString.bufferToHex(bdata1))
				.sendToTarget();
			}
			else if (iRetVal == SerialPort2.SP2_FAILED)
			{
				serialHandler.obtainMessage(1, "Unsuccessful Operation")
				.sendToTarget();
			}  
			else if (iRetVal == SerialPort2.SP2_NO_DATA)
			{
				serialHandler.obtainMessage(1, "Data not available")
				.sendToTarget();
			}
			else if (iRetVal == SerialPort2.SP2_TIME_OUT)
			{
				serialHandler.obtainMessage(1, "Time out")
				.sendToTarget();
			}
			else if (iRetVal == SerialPort2.SP2_PARAM_ERROR)
			{
				serialHandler.obtainMessage(1, "Parameter error")
				.sendToTarget();
			}else if (iRetVal == SerialPort2.SP2_ILLEGAL_LIBRARY) {
				serialHandler.obtainMessage(1,
						"Illegal library").sendToTarget();
			}else if (iRetVal == SerialPort2.SP2_DEMO_VERSION) {
				serialHandler.obtainMessage(1,
						"Serial port in Demo version").sendToTarget();
			}else if (iRetVal == SerialPort2.SP2_INACTIVE_PERIPHERAL) {
				serialHandler.obtainMessage(1,
						"Inactive peripheral").sendToTarget();
			}else if (iRetVal == SerialPort2.SP2_INVALID_DEVICE_ID) {
				serialHandler.obtainMessage(1,
						"Device is not license authenticated").sendToTarget();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the adapter; messages with what 1 carry a status text in obj.
	 */
	Handler serialHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:
					try 
					{
						// Looks up tvMessage on whichever dialog dlgCustomdialog currently points
						// to; the empty catch drops the message when that reference is null.
						TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
						message_tv.setText("" + msg.obj);
					} 
					catch (Exception e) {
					
					}
				break;
			}
		}
	};
	
	/**
	 * Sends the edit-field text to port one: the text is turned into bytes with the platform
	 * default charset, then into hex through HexString.bufferToHex, and handed to vSendData.
	 */
	public class SendDataAsyc extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			dlgShowCustom(context, "Please Wait");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				String str = edt_Entetext.getText().toString();
				// Needs at least two characters. "A" yields SP_ENTERSOMEDATE and the message
				// "Please Enter Text", while "Hi" is sent, although the entry dialog accepted
				// both.
				if (str.length() > 1) {
					String hexFormatData = HexString.bufferToHex(str.getBytes());
					Activity_Main.insSerialPort1.vSendData(hexFormatData);							
					iRetVal = 0;
					// The status is read separately through iGetReturnCode after the send call.
					iRetVal = Activity_Main.insSerialPort1.iGetReturnCode();
					if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val" + iRetVal);}
				} 
				else
				{
					iRetVal = SP_ENTERSOMEDATE;
					if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val" + iRetVal);}

					return iRetVal;
				}
			} 
			catch (Exception e) 
			{
				iRetVal = DEVICE_NOTCONNECTED;
				if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD serial EXP Val" + iRetVal);}

				return iRetVal;
			} 
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial onPostExecute Val" + iRetVal);}

			// Branches test iRetVal in order: local codes first, then SerialPort1 codes. An
			// unmatched code posts nothing.
			if (iRetVal == DEVICE_NOTCONNECTED)
			{
				serialHandler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if (iRetVal == SP_ENTERSOMEDATE) 
			{
				serialHandler.obtainMessage(1, "Please Enter Text").sendToTarget();
			}
			else if (iRetVal == DEVICE_NOTCONNECTED) 
			{
				serialHandler.obtainMessage(1, "Device not Connected").sendToTarget();
			}
			else if (iRetVal == SerialPort1.SP1_SUCCESS) 
			{
				// For a send, only SP1_SUCCESS is reported as success; partial data has no branch
				// here.
				serialHandler.obtainMessage(1, "Successful Operation").sendToTarget();
			} 
			else if (iRetVal == SerialPort1.SP1_FAILED) 
			{
				serialHandler.obtainMessage(1, "Unsuccessful Operation").sendToTarget();
			}
			else if (iRetVal == SerialPort1.SP1_NO_DATA) {
				serialHandler.obtainMessage(1,
						"Data not available").sendToTarget();
			}
			else if (iRetVal == SerialPort1.SP1_TIME_OUT) 
			{
				serialHandler.obtainMessage(1, "Time out").sendToTarget();
			}
			else if (iRetVal == SerialPort1.SP1_PARAM_ERROR) 
			{
				serialHandler.obtainMessage(1, "Parameter error").sendToTarget();
			}else if (iRetVal == SerialPort1.SP1_ILLEGAL_LIBRARY) {
				serialHandler.obtainMessage(1,
						"Illegal library").sendToTarget();
			}else if (iRetVal == SerialPort1.SP1_DEMO_VERSION) {
				serialHandler.obtainMessage(1,
						"Serial port in Demo version").sendToTarget();
			}else if (iRetVal == SerialPort1.SP1_INACTIVE_PERIPHERAL) {
				serialHandler.obtainMessage(1,
						"Inactive peripheral").sendToTarget();
			}else if (iRetVal == SerialPort1.SP1_INVALID_DEVICE_ID) {
				serialHandler.obtainMessage(1,
						"Device is not license authenticated").sendToTarget();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Port-two counterpart of SendDataAsyc, sending through insSerialPort2 and checking the
	 * SerialPort2 codes.
	 */
	public class SendDataAsyc1 extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			dlgShowCustom(context, "Please Wait");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				String str = edt_Entetext.getText().toString();
				// Same two-character minimum as SendDataAsyc.
				if (str.length() > 1) {
					String hexFormatData = HexString.bufferToHex(str.getBytes());
					Activity_Main.insSerialPort2.vSendData(hexFormatData);							
					iRetVal = 0;
					iRetVal = Activity_Main.insSerialPort2.iGetReturnCode();
					if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val" + iRetVal);}
				} 
				else 
				{
					iRetVal = SP_ENTERSOMEDATE;
					if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val" + iRetVal);}

					return iRetVal;
				}
			} 
			catch (Exception e) 
			{
				iRetVal = DEVICE_NOTCONNECTED;
				if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD serial EXP Val" + iRetVal);}

				return iRetVal;
			} 
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// As in the other tasks, relies on dlgShowCustom having bound llprog and btnOk during
			// onPreExecute.
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help){Log.e("Prow LeoApp Main ", "LEOPARD Serial onPostExecute Val" + iRetVal);}

			if (iRetVal == DEVICE_NOTCONNECTED)
			{
				serialHandler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if (iRetVal == SP_ENTERSOMEDATE) 
			{
				serialHandler.obtainMessage(1, "Please Enter Text").sendToTarget();
			}
			else if (iRetVal == DEVICE_NOTCONNECTED) 
			{
				serialHandler.obtainMessage(1, "Device not Connected").sendToTarget();
			}
			else if (iRetVal == SerialPort2.SP2_SUCCESS) 
			{
				serialHandler.obtainMessage(1, "Successful Operation").sendToTarget();
			} 
			else if (iRetVal == SerialPort2.SP2_FAILED) 
			{
				serialHandler.obtainMessage(1, "Unsuccessful Operation").sendToTarget();
			}
			else if (iRetVal == SerialPort2.SP2_NO_DATA) {
				serialHandler.obtainMessage(1,
						"Data not available").sendToTarget();
			}
			else if (iRetVal == SerialPort2.SP2_TIME_OUT) 
			{
				serialHandler.obtainMessage(1, "Time out").sendToTarget();
			}
			else if (iRetVal == SerialPort2.SP2_PARAM_ERROR) 
			{
				serialHandler.obtainMessage(1, "Parameter error").sendToTarget();
			}else if (iRetVal == SerialPort2.SP2_ILLEGAL_LIBRARY) {
				serialHandler.obtainMessage(1,
						"Illegal library").sendToTarget();
			}else if (iRetVal == SerialPort2.SP2_DEMO_VERSION) {
				serialHandler.obtainMessage(1,
						"Serial port in Demo version").sendToTarget();
			}else if (iRetVal == SerialPort2.SP2_INACTIVE_PERIPHERAL) {
				serialHandler.obtainMessage(1,
						"Inactive peripheral").sendToTarget();
			}else if (iRetVal == SerialPort2.SP2_INVALID_DEVICE_ID) {
				serialHandler.obtainMessage(1,
						"Device is not license authenticated").sendToTarget();
			}
			super.onPostExecute(result);
		}
	}
}
