/*
 * Drives a two-level expandable list whose child rows start smart-card operations on one of two
 * readers, and reports each outcome in a modal dialog. getChildView binds each child's label and
 * matches the label text to pick one of six AsyncTask subclasses: power up, card status or power
 * down, either for the reader selected with -32 (labels mentioning Primary) or for the one
 * selected with -33 (labels mentioning Seconday). Each task opens the dialog in onPreExecute,
 * selects the reader and makes its card call through the shared Activity_Main.insSmartcard in
 * doInBackground, and in onPostExecute maps the shared iRetVal to a text posted through
 * smartHandler. After a successful power up or status check, the dialog offers a button that sends
 * two select commands and shows their responses as hex.
 */
package com.renratra.leoparddemoappnew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdetra.api.HexString;
import com.evdetra.api.SmartCard;

import java.util.ArrayList;

/**
 * Group labels come from alGroup_Item, and each group's child labels come from the list at the
 * same index in alChild_Item. The child label text, not its position, decides which card task
 * runs, so a label in the data that matches none of the strings in getChildView makes that row do
 * nothing.
 */
public class Adapter_SmartCard extends BaseExpandableListAdapter{

	/**
	 * Set through setInflater, not the constructor. getChildView and getGroupView inflate with it,
	 * so setInflater must be called before the list first draws, or those calls throw a
	 * NullPointerException.
	 */
	public LayoutInflater liInflater;
	public Activity activity;
	/**
	 * Holds one entry per group, each expected to be an ArrayList<String>; getChildView and
	 * getChildrenCount cast it, so any other type throws ClassCastException. The constructor
	 * replaces this initial empty list with its argument.
	 */
	public ArrayList<Object> alChild_Item=new ArrayList<Object>();
	/**
	 * Group titles; its size is the group count, and its indexes must line up with those of
	 * alChild_Item.
	 */
	public ArrayList<String> alGroup_Item;
	public Dialog dialog;
	/**
	 * Overwritten on every child bind with the list of the group being drawn, so it holds the
	 * group bound last, which need not be the group a later click belongs to.
	 */
	public ArrayList<String> alTempChild;
	/**
	 * Set by each child click just before a task starts, and read by that task's onPreExecute to
	 * build the dialog; a task started any other way would see the previous value or null.
	 */
	Context context;
	/**
	 * Static, so only the most recently built dialog is reachable; smartHandler writes every
	 * message into this one, which means a message from an older task lands in whichever dialog is
	 * newest.
	 */
	public static Dialog dlgCustomdialog;
	/**
	 * Also static, and replaced by each dlgShowCustom call, where its spinner drawable is tinted.
	 */
	public static ProgressBar pbProgress;
	/**
	 * Result shared by all six task classes: doInBackground writes the reader-select result, then
	 * writes the card call's result over it, and onPostExecute reads this field rather than its
	 * result argument. Both hold the same number, because doInBackground returns this field.
	 */
	int iRetVal;
	/**
	 * Stored by the tasks when a NullPointerException escapes the card calls, for example when
	 * Activity_Main.insSmartcard is null, and turned into the device-not-connected message in
	 * onPostExecute.
	 */
	public static final int DEVICE_NOTCONNECTED=-100;
	/**
	 * Power-up response buffers, one per reader, so primary and secondary results are kept apart;
	 * iSCPowerUpCommand fills them, with room for 300 bytes each.
	 */
	byte[] bAtrResp1=new byte[300];
	byte[] bAtrResp2=new byte[300];
	Button btnOk;
	LinearLayout llprog;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the adapter. Messages posted from background threads are handled there,
	 * which is what lets background code change the dialog text.
	 */
	Handler smartHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 1 is the only code used: its obj becomes the dialog message. Concatenating with
			// an empty string turns a null obj into the text null instead of failing.
			case 1:
				try {
					// If dlgCustomdialog is still null or has no tvMessage, the exception is
					// caught below and the message is dropped without notice.
					TextView message_tv = (TextView) dlgCustomdialog
							.findViewById(R.id.tvMessage);
					message_tv.setText("" + msg.obj);

				} catch (Exception e) {
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Send button of the current dialog, looked up in dlgShowCustom and shown only after a
	 * successful power up or status check.
	 */
	Button sendapdu_but;

	/**
	 * Keeps the two lists as given rather than copying them, so later changes by the caller show
	 * up on the next redraw; callers must follow this with setInflater.
	 */
	public Adapter_SmartCard(ArrayList<String> grList,ArrayList<Object> childItem) 
	{
		this.alGroup_Item  = grList;
		this.alChild_Item  = childItem;
	}
	/**
	 * Supplies the inflater used for every group and child row.
	 */
	public void setInflater(LayoutInflater mInflater, Activity act) 
	{
		liInflater = mInflater;
		activity = act;
	}

	/**
	 * Returns null; getChildView reads the label from alChild_Item itself, so binding does not go
	 * through this method.
	 */
	public Object getChild(int groupPosition, int childPosition) 
	{
		return null;
	}
	/**
	 * Every child and group id is 0, which goes with hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) 
	{
		return 0;
	}
	/**
	 * Binds a child row and installs its click action. A new listener is attached on every bind,
	 * because a recycled convertView may have shown another child, and its old listener would hold
	 * the wrong group list and position.
	 */
	public View getChildView(final int groupPosition, final int childPosition,boolean isLastChild, 
			View convertView, ViewGroup parent) 
	{
		// Unchecked cast: the entry at groupPosition must be an ArrayList<String>, and
		// childPosition must be below its size, which getChildrenCount ensures for the positions
		// the list view asks for.
		alTempChild = (ArrayList<String>) alChild_Item.get(groupPosition);
		// alTempChild is shared by all groups, so keep this group's list for the click
		final ArrayList<String> clickedChildren = alTempChild;
		// Inflates only when no recycled row is offered; a reused row already has the childrow
		// layout with tvTitel.
		if(convertView == null)
		{
			convertView = liInflater.inflate(R.layout.childrow, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.tvTitel);
		text.setText(alTempChild.get(childPosition));
		// The final copies of the list and of childPosition let the listener read the right label
		// later, even after other binds change alTempChild.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The label must equal one of six exact strings; a label matching none leaves the
				// click doing nothing. Each branch stores the clicked view's context first,
				// because execute runs the task's onPreExecute on this thread right away, and that
				// method builds the dialog from this.context.
				if(clickedChildren.get(childPosition).equals("[i]Primary Power up"))
				{
					// A new task is created for each click because an AsyncTask instance can be
					// executed only once; tasks started with execute run one after another on the
					// default serial executor.
					Adapter_SmartCard.this.context = v.getContext();
					SmartCardAsyc smartcardasyc = new SmartCardAsyc();
					smartcardasyc.execute(0);
				}
				else if(clickedChildren.get(childPosition).equals("[ii]Primary Card status"))
				{
					Adapter_SmartCard.this.context = v.getContext();
					CardStatusAsync cardstatus = new CardStatusAsync();
					cardstatus.execute(0);
				}
				else if(clickedChildren.get(childPosition).equals("[iii]Primary Power down"))
				{
					Adapter_SmartCard.this.context = v.getContext();
					PowerDownAsyc powerdown = new PowerDownAsyc();
					powerdown.execute(0);
				}


				else if(clickedChildren.get(childPosition).equals("[i]Seconday Power up"))
				{
					// Secondary rows follow the same flow but start the classes ending in 1, which
					// select the reader with -33 and store power-up data in bAtrResp2.
					Adapter_SmartCard.this.context = v.getContext();
					SmartCardAsyc1 smartcardasyc1 = new SmartCardAsyc1();
					smartcardasyc1.execute(0);
				}
				else if(clickedChildren.get(childPosition).equals("[ii]Seconday Card status"))
				{
					Adapter_SmartCard.this.context = v.getContext();
					CardStatusAsync1 cardstatus1 = new CardStatusAsync1();
					cardstatus1.execute(0);
				}
				else if(clickedChildren.get(childPosition).equals("[iii]Seconday Power down"))
				{
					Adapter_SmartCard.this.context = v.getContext();
					PowerDownAsyc1 powerdown1 = new PowerDownAsyc1();
					powerdown1.execute(0);
				}

			}
		});
		return convertView;
	}


	/**
	 * Counts children from the same per-group list that getChildView reads, so both stay in step;
	 * an entry of another type would throw ClassCastException.
	 */
	public int getChildrenCount(int groupPosition) 
	{
		return ((ArrayList<String>) alChild_Item.get(groupPosition)).size();
	}

	public Object getGroup(int groupPosition) 
	{
		return null;
	}

	/**
	 * The group count is the size of the title list; alChild_Item must have at least as many
	 * entries for getChildrenCount to work.
	 */
	public int getGroupCount() 
	{
		return alGroup_Item.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	/**
	 * Binds a group header. Both casts of convertView to CheckedTextView require the root of the
	 * grouprow layout to be a CheckedTextView, and setChecked shows whether the group is expanded.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		// The background is set only when a row is newly inflated; recycled rows keep the color
		// they got then. Both parities pick the same opaque color, so even and odd headers look
		// alike.
		if(convertView == null) 
		{
			convertView = liInflater.inflate(R.layout.grouprow, null);
			CheckedTextView trview = (CheckedTextView) convertView.findViewById(R.id.tvTitel);
			if (groupPosition%2==0)
			{
				trview.setBackgroundColor(Color.argb(255, 67, 198, 219));
			}
			else if(groupPosition%2==1)
			{
				trview.setBackgroundColor(Color.argb(255, 67, 198, 219));	
			}
		}


		((CheckedTextView) convertView).setText(alGroup_Item.get(groupPosition));
		((CheckedTextView) convertView).setChecked(isExpanded);

		return convertView;
	}

	/**
	 * Returning false tells the list view not to rely on the constant 0 ids to keep expansion
	 * state across data changes.
	 */
	public boolean hasStableIds() {
		return false;
	}
	/**
	 * Every child can be selected, so every row receives clicks, including rows whose label
	 * matches no task.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return true;
	}

	/**
	 * Builds and shows the progress dialog for one task, and stores its views in fields that
	 * onPostExecute and smartHandler use. It must run on the UI thread, which holds because every
	 * caller is an onPreExecute.
	 */
	protected void dlgShowCustom(Context context, String Message) {
		// Each call puts a new dialog in the static field; an earlier dialog that is still open is
		// not dismissed here.
		dlgCustomdialog = new Dialog(context);
		dlgCustomdialog.setTitle("Leopard Demo App");
		// Not cancelable, so the user can leave only through btnOk, which onPostExecute reveals;
		// while the card call runs there is no way out of the dialog.
		dlgCustomdialog.setCancelable(false);
		// requestWindowFeature must come before setContentView, so this order matters; with
		// FEATURE_NO_TITLE the title set above is not displayed.
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgCustomdialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dlgCustomdialog.setContentView(R.layout.progressdialog_smart);
		((TextView) dlgCustomdialog.findViewById(R.id.tvTitle)).setWidth(500);
		TextView message_tv = (TextView) dlgCustomdialog
				.findViewById(R.id.tvMessage);
		message_tv.setText(Message);
		// The send button, the progress row and the OK button are stored here and read later by
		// the onPostExecute of whichever task is running.
		sendapdu_but=(Button)dlgCustomdialog.findViewById(R.id.sendapdu_but);
		llprog=(LinearLayout)dlgCustomdialog.findViewById(R.id.llProg);
		pbProgress = (ProgressBar) dlgCustomdialog
				.findViewById(R.id.pbDialog);
		// Tints the indeterminate spinner red using the MULTIPLY blend mode.
		pbProgress.getIndeterminateDrawable().setColorFilter(Color.RED,
				PorterDuff.Mode.MULTIPLY);
		btnOk=(Button) dlgCustomdialog.findViewById(R.id.btnOk);
		// OK only dismisses the dialog; it is hidden during the APDU offer and shown again once
		// the send button is pressed.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dlgCustomdialog.dismiss();
			}
		});
		// Shown at once; since onPreExecute calls this before doInBackground starts, the dialog
		// stays up for the whole card call.
		dlgCustomdialog.show();

	}


	/**
	 * Primary power up: selects reader -32, and if that returns SC_SUCCESS, sends the power-up
	 * command with 0x27 into bAtrResp1. The result decides whether the dialog offers the APDU
	 * exchange.
	 */
	private class SmartCardAsyc extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// dlgShowCustom runs before doInBackground, so the button and progress fields exist by
			// the time onPostExecute reads them.
			Adapter_SmartCard.this.dlgShowCustom(context, "Please Wait ...");
			super.onPreExecute();
		}

		/**
		 * Runs off the UI thread. A select failure is reported at once through smartHandler and
		 * its code stays in iRetVal, so onPostExecute reports it again; that second message is
		 * queued later, so its text replaces the first when the code matches a branch.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			try {

				iRetVal = Activity_Main.insSmartcard
						.iSelectSCReader(-32);
				// Activity_Main.help only gates extra log lines; the logging does not change any
				// result.
				if(Activity_Main.help)
					Log.e("Prow LeoApp Main ", "LEOPARD FPS Smart doInBackground Val"+iRetVal);

				// A select result of SC_SUCCESS is required before the power-up call, whose return
				// then replaces the select code in iRetVal.
				if (iRetVal == SmartCard.SC_SUCCESS) 
				{	
					iRetVal = Activity_Main.insSmartcard
							.iSCPowerUpCommand((byte) 0x27, bAtrResp1);
				}
				else
				{
					smartHandler.obtainMessage(1, "PrimarySCReader Unsuccessfull").sendToTarget();
				}



			} catch (NullPointerException e)
			{
				// A NullPointerException, from a missing card object or a null inside a call,
				// becomes DEVICE_NOTCONNECTED, -100; other exception types are not caught here.
				iRetVal=DEVICE_NOTCONNECTED;
				if(Activity_Main.help)
					Log.e("Prow LeoApp Main ", "LEOPARD FPS Smart EXP Val"+iRetVal);
				return iRetVal;
			}
			return iRetVal;
		}

		/**
		 * Runs on the UI thread once doInBackground returns. The progress row is hidden and OK
		 * shown first, so every outcome leaves a way to close the dialog, and a code that matches
		 * no branch leaves the text at Please Wait ....
		 */
		@Override
		protected void onPostExecute(Integer result) 
		{
			System.out.println("Power up"+iRetVal);
			Log.e("Power value", ">>>>>>>"+iRetVal);

			if(Activity_Main.help)
				Log.e("Prow LeoApp Main ", "LEOPARD FPS SMART  onPostExecute Val"+iRetVal);
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);

			// Any positive value counts as a successful power up; zero and negative values go down
			// the code list. Example: a return of 12 shows the success text and the send button,
			// while -100 shows device not connected.
			if(iRetVal>0) 
			{	
				// OK is hidden, so the dialog can only be left after pressing the send button,
				// which shows OK again.
				btnOk.setVisibility(View.GONE);
				smartHandler.obtainMessage(1,"Smart Card Powerup success").sendToTarget();
				sendapdu_but.setVisibility(View.VISIBLE);

				// Select the MF, then DF 7000, and show both responses
				sendapdu_but.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) 
					{
						// The buttons are swapped before the exchange starts, so each press of
						// send runs the exchange once, and the button does not come back for this
						// dialog.
						sendapdu_but.setVisibility(View.GONE);
						btnOk.setVisibility(View.VISIBLE);

						// The card exchange blocks, so it runs off the UI thread; smartHandler brings its
						// result back.
						AsyncTask.execute(new Runnable() {
							// Two select commands are sent in turn through the same card object;
							// each call returns a response length, and only a positive length is
							// turned into hex, so a failed command leaves its string empty.
							public void run() {
								int sendapdu1,sendapdu3;
								String strkey1="",strkey3="";
								// 500 bytes is the room given for each response, and bufferToHex
								// reads only the first sendapdu1 bytes of it.
								byte[] responsebuf = new byte[500];
								// If either card call throws, the exception is dropped and no
								// message is posted, so the dialog keeps the power-up success
								// text.
								try {
									sendapdu1= Activity_Main.insSmartcard.iSendReceiveApduCommand("00A4000400", responsebuf);
									if (sendapdu1 > 0) {
										strkey1 = HexString.bufferToHex(responsebuf, 0,sendapdu1);
									}
									// A fresh buffer for the second command keeps bytes from the
									// first response out of the second result.
									responsebuf = new byte[500];
									sendapdu3= Activity_Main.insSmartcard.iSendReceiveApduCommand("00A40004027000", responsebuf);
									if (sendapdu3 > 0) {
										strkey3 = HexString.bufferToHex(responsebuf, 0,sendapdu3);
									}
									// Both strings are empty only when neither command returned a
									// positive length, and then the card is reported as secured.
									// Example: lengths 2 and 0 give the hex of the first response
									// and an empty second line instead. The single & evaluates
									// both sides, which makes no difference here because equals
									// has no side effects.
									if(strkey1.equals("")& strkey3.equals(""))
									{
										smartHandler.obtainMessage(1,"Smart Card is secured.Please Insert another card").sendToTarget();
									}
									else
									{
										// Posted through smartHandler because this runs on an
										// executor thread and must not touch the TextView
										// directly.
										smartHandler.obtainMessage(1,"Select MF :\n"+strkey1+"\nSelect DF 7000 :\n"+strkey3+"\n").sendToTarget();
									}

								}catch (Exception e) {
								}
							}
						});
					}
				});
			}
			else if (iRetVal == DEVICE_NOTCONNECTED) {
				// Catches the code set on the NullPointerException path; it is tested before the
				// library codes.
				smartHandler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_FAILURE) {
				smartHandler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
			}
			else if (iRetVal == SmartCard.NOT_IN_SMARTCARD_MODE) {
				smartHandler.obtainMessage(1, "Smart card mode is not selected").sendToTarget();
			}
			else if (iRetVal == SmartCard.READ_TIME_OUT) {
				smartHandler.obtainMessage(1, "Time out for read expires").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARAM_ERROR) {
				smartHandler.obtainMessage(1, "Incorrect number of parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns unknown driver or command").sendToTarget();
			}
			else if (iRetVal == SmartCard.IMPOSSIBLE_OP_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns operation Impossible with this driver").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_ARGUMENTS) {
				smartHandler.obtainMessage(1, "Card returns incorrect number of arguments").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_READER_CMD) {
				smartHandler.obtainMessage(1, "Card returns reader command unknown").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESP_BUFFER_OVERFLOW) {
				smartHandler.obtainMessage(1, "Card returns response exceeds buffer capacity").sendToTarget();
			}
			else if (iRetVal == SmartCard.WRONG_RES_UPON_RESET) {
				smartHandler.obtainMessage(1, "Card returns wrong response upon card reset").sendToTarget();
			}
			else if (iRetVal == SmartCard.MSG_LEN_EXCEEDS) {
				smartHandler.obtainMessage(1, "Card returns message is too long").sendToTarget();
			}
			else if (iRetVal == SmartCard.BYTE_READING_ERR) {
				smartHandler.obtainMessage(1,"Byte reading error").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card powered down").sendToTarget();
			}
			else if (iRetVal == SmartCard.CMD_INCORRECT_PARAM) {
				smartHandler.obtainMessage(1, "Command with an incorrect parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_TCK_BYTE) {
				smartHandler.obtainMessage(1, "TCK check byte is incorrect in a microprocessor card ATR").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_RESET_ERROR) {
				smartHandler.obtainMessage(1, "Card returns error in the card reset response").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_ERROR) {
				smartHandler.obtainMessage(1, "Protocol error").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARITY_ERROR) {
				smartHandler.obtainMessage(1, "Parity error during a microprocessor exchange").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_ABORTED) {
				smartHandler.obtainMessage(1, "Card has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.READER_ABORTED) {
				smartHandler.obtainMessage(1, "Reader has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESYNCH_SUCCESS) {
				smartHandler.obtainMessage(1, "RESYNCH successfully performed").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_PARAM_ERR) {
				smartHandler.obtainMessage(1, "Protocol Parameter Selection Error").sendToTarget();
			}
			else if (iRetVal == SmartCard.ALREADY_CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card already powered on").sendToTarget();
			}
			else if (iRetVal == SmartCard.PCLINK_CMD_NOT_SUPPORTED) {
				smartHandler.obtainMessage(1, "PC-Link command not supported").sendToTarget();
			}
			else if (iRetVal == SmartCard.INVALID_PROCEDUREBYTE) {
				smartHandler.obtainMessage(1, "Invalid 'Procedure byte").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_NOT_INSERTED) {
				// From here the branches cover card presence, licensing and library states; a code
				// equal to none of the tested values posts nothing.
				smartHandler.obtainMessage(1, "Please insert smart card").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_NOT_INSERTED) {
				smartHandler.obtainMessage(1, "Please insert smart card").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_DEMO_VERSION) {
				smartHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INVALID_DEVICE_ID) {
				smartHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();

			}
			else if (iRetVal == SmartCard.SC_ILLEGAL_LIBRARY) {
				smartHandler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			else if (iRetVal == DEVICE_NOTCONNECTED) {
				smartHandler.obtainMessage(1, "Device not Connected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INACTIVE_PERIPHERAL) {
				smartHandler.obtainMessage(1, "Inactive Peripheral").sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Secondary power up: same steps as SmartCardAsyc, but with reader -33 and bAtrResp2. It is
	 * public, yet still depends on context having been set before execute.
	 */
	public class SmartCardAsyc1 extends AsyncTask<Integer, Integer, Integer>
	{

		@Override
		protected void onPreExecute() 
		{

			Adapter_SmartCard.this.dlgShowCustom(context, "Please Wait ...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			try {


				// Only the reader argument and the response buffer differ from the primary task;
				// the power-up parameter 0x27 is the same.
				iRetVal = Activity_Main.insSmartcard
						.iSelectSCReader(-33);

				if(Activity_Main.help)
					Log.e("Prow LeoApp Main ", "LEOPARD Smart CardStatus doInBackground Val"+iRetVal);

				if (iRetVal == SmartCard.SC_SUCCESS) {
					iRetVal = Activity_Main.insSmartcard
							.iSCPowerUpCommand((byte) 0x27, bAtrResp2);
				}
				else
				{
					smartHandler.obtainMessage(1, "PrimarySCReader Unsuccessfull").sendToTarget();
				}
			} catch (NullPointerException e)
			{
				iRetVal=DEVICE_NOTCONNECTED;
				if(Activity_Main.help)
					Log.e("Prow LeoApp Main ", "LEOPARD Smart CardStatus EXP Val"+iRetVal);
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {

			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help)
				Log.e("Prow LeoApp Main ", "LEOPARD Smart onPostExecute Val"+iRetVal);
			// Same positive-means-success rule and APDU offer as the primary task; the two select
			// commands go through the same Activity_Main.insSmartcard object after -33 was
			// selected.
			if(iRetVal>0) {

				btnOk.setVisibility(View.GONE);
				smartHandler.obtainMessage(1,"Smart Card Powerup success").sendToTarget();
				sendapdu_but.setVisibility(View.VISIBLE);
				sendapdu_but.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						sendapdu_but.setVisibility(View.GONE);
						btnOk.setVisibility(View.VISIBLE);

						// The card exchange blocks, so it runs off the UI thread; smartHandler brings its
						// result back.
						AsyncTask.execute(new Runnable() {
							public void run() {
								int sendapdu1,sendapdu3;
								String strkey1="";
								String strkey3="";


								byte[] responsebuf = new byte[500];
								try {
									sendapdu1= Activity_Main.insSmartcard.iSendReceiveApduCommand("00A4000400", responsebuf);
									if (sendapdu1 > 0) {
										strkey1 = HexString.bufferToHex(responsebuf, 0,sendapdu1);
									}
									responsebuf = new byte[500];
									sendapdu3= Activity_Main.insSmartcard.iSendReceiveApduCommand("00A40004027000", responsebuf);
									if (sendapdu3 > 0) {
										strkey3 = HexString.bufferToHex(responsebuf, 0,sendapdu3);
									}
									if(strkey1.equals("")& strkey3.equals(""))
									{
										smartHandler.obtainMessage(1,"Smart Card is secured.Please Insert another card").sendToTarget();
									}
									else
									{
										smartHandler.obtainMessage(1,"Select MF :\n"+strkey1+"\nSelect DF 7000 :\n"+strkey3+"\n").sendToTarget();
									}

								}catch (Exception e) {
								}
							}
						});

					}
				});
			}
			else if (iRetVal == DEVICE_NOTCONNECTED) {
				smartHandler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_FAILURE) {
				smartHandler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
			}
			else if (iRetVal == SmartCard.NOT_IN_SMARTCARD_MODE) {
				smartHandler.obtainMessage(1, "Smart card mode is not selected").sendToTarget();
			}
			else if (iRetVal == SmartCard.READ_TIME_OUT) {
				smartHandler.obtainMessage(1, "Upon time out for read expires").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARAM_ERROR) {
				smartHandler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns unknown driver or command").sendToTarget();
			}
			else if (iRetVal == SmartCard.IMPOSSIBLE_OP_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns operation Impossible with this driver").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_ARGUMENTS) {
				smartHandler.obtainMessage(1, "Card returns incorrect number of arguments").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_READER_CMD) {
				smartHandler.obtainMessage(1, "Card returns reader command unknown").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESP_BUFFER_OVERFLOW) {
				smartHandler.obtainMessage(1, "Card returns response exceeds buffer capacity").sendToTarget();
			}
			else if (iRetVal == SmartCard.WRONG_RES_UPON_RESET) {
				smartHandler.obtainMessage(1, "Card returns wrong response upon card reset").sendToTarget();
			}
			else if (iRetVal == SmartCard.MSG_LEN_EXCEEDS) {
				smartHandler.obtainMessage(1, "Card returns message is too long").sendToTarget();
			}
			else if (iRetVal == SmartCard.BYTE_READING_ERR) {
				smartHandler.obtainMessage(1,"Byte reading error").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card powered down").sendToTarget();
			}
			else if (iRetVal == SmartCard.CMD_INCORRECT_PARAM) {
				smartHandler.obtainMessage(1, "Command with an incorrect parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_TCK_BYTE) {
				smartHandler.obtainMessage(1, "TCK check byte is incorrect in a microprocessor card ATR").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_RESET_ERROR) {
				smartHandler.obtainMessage(1, "Card returns error in the card reset response").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_ERROR) {
				smartHandler.obtainMessage(1, "Protocol error").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARITY_ERROR) {
				smartHandler.obtainMessage(1, "Parity error during a microprocessor exchange").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_ABORTED) {
				smartHandler.obtainMessage(1, "Card has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.READER_ABORTED) {
				smartHandler.obtainMessage(1, "Reader has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESYNCH_SUCCESS) {
				smartHandler.obtainMessage(1, "RESYNCH successfully performed").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_PARAM_ERR) {
				smartHandler.obtainMessage(1, "Protocol Parameter Selection Error").sendToTarget();
			}
			else if (iRetVal == SmartCard.ALREADY_CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card already powered on").sendToTarget();
			}
			else if (iRetVal == SmartCard.PCLINK_CMD_NOT_SUPPORTED) {
				smartHandler.obtainMessage(1, "PC-Link command not supported").sendToTarget();
			}
			else if (iRetVal == SmartCard.INVALID_PROCEDUREBYTE) {
				smartHandler.obtainMessage(1, "Invalid 'Procedure byte").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_NOT_INSERTED) {
				smartHandler.obtainMessage(1, "Please insert smart card").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_NOT_INSERTED) {
				smartHandler.obtainMessage(1, "Please insert smart card").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_DEMO_VERSION) {
				smartHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INVALID_DEVICE_ID) {
				smartHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();

			}
			else if (iRetVal == SmartCard.SC_ILLEGAL_LIBRARY) {
				smartHandler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			else if (iRetVal == DEVICE_NOTCONNECTED) {
				smartHandler.obtainMessage(1, "Device not Connected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INACTIVE_PERIPHERAL) {
				smartHandler.obtainMessage(1, "Inactive Peripheral").sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Primary card status: selects reader -32 and asks iSCGetCardStatus for the card state. Its
	 * onPostExecute treats SC_SUCCESS as the cue to offer the APDU exchange, while the
	 * inserted-and-powered and inserted-but-not-powered codes only post a message.
	 */
	public class CardStatusAsync extends AsyncTask<Integer, Integer, Integer>
	{

		@Override
		protected void onPreExecute() 
		{

			Adapter_SmartCard.this.dlgShowCustom(context, "Please Wait ...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			try {

				iRetVal = Activity_Main.insSmartcard
						.iSelectSCReader(-32);

				if(Activity_Main.help)
					Log.e("Prow LeoApp Main ", "LEOPARD Smart doInBackground Val"+iRetVal);

				// The status query runs only after a successful select; otherwise iRetVal keeps
				// the select code for onPostExecute.
				if (iRetVal == SmartCard.SC_SUCCESS) {
					
					iRetVal = Activity_Main.insSmartcard
							.iSCGetCardStatus();
				}
				else
				{
					smartHandler.obtainMessage(1, "PrimarySCReader Unsuccessfull").sendToTarget();
				}
			} catch (NullPointerException e)
			{
				iRetVal=DEVICE_NOTCONNECTED;
				if(Activity_Main.help)
					Log.e("Prow LeoApp Main ", "LEOPARD Smart EXP Val"+iRetVal);
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {

			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help)
				Log.e("Prow LeoApp Main ", "LEOPARD Smart onPostExecute Val"+iRetVal);

			// Branches are tested in order and the first match wins; here DEVICE_NOTCONNECTED
			// comes first, whereas the power-up tasks test the positive case first.
			if (iRetVal == DEVICE_NOTCONNECTED) {
				smartHandler.obtainMessage(1, "Device not Connected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_FAILURE) {
				smartHandler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
			}
			else if (iRetVal == SmartCard.NOT_IN_SMARTCARD_MODE) {
				smartHandler.obtainMessage(1, "Smart card mode is not selected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INSERTED_BUT_NOT_POWERED) {
				// Status codes that describe the card only post text; only the SC_SUCCESS branch
				// below changes the buttons.
				smartHandler.obtainMessage(1, "Smart Card present but not powered up").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INSERTED_AND_POWERED) {
				smartHandler.obtainMessage(1, "Smart Card is present and powered up").sendToTarget();
			}
			else if (iRetVal == SmartCard.READ_TIME_OUT) {
				smartHandler.obtainMessage(1, "Time out for read expires").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARAM_ERROR) {
				smartHandler.obtainMessage(1, "Incorrect number of parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns unknown driver or command").sendToTarget();
			}
			else if (iRetVal == SmartCard.IMPOSSIBLE_OP_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns operation Impossible with this driver").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_ARGUMENTS) {
				smartHandler.obtainMessage(1, "Card returns incorrect number of arguments").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_READER_CMD) {
				smartHandler.obtainMessage(1, "Card returns reader command unknown").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESP_BUFFER_OVERFLOW) {
				smartHandler.obtainMessage(1, "Card returns response exceeds buffer capacity").sendToTarget();
			}
			else if (iRetVal == SmartCard.WRONG_RES_UPON_RESET) {
				smartHandler.obtainMessage(1, "Card returns wrong response upon card reset").sendToTarget();
			}
			else if (iRetVal == SmartCard.MSG_LEN_EXCEEDS) {
				smartHandler.obtainMessage(1, "Card returns message is too long").sendToTarget();
			}
			else if (iRetVal == SmartCard.BYTE_READING_ERR) {
				smartHandler.obtainMessage(1,"Byte reading error").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card powered down").sendToTarget();
			}
			else if (iRetVal == SmartCard.CMD_INCORRECT_PARAM) {
				smartHandler.obtainMessage(1, "Command with an incorrect parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_TCK_BYTE) {
				smartHandler.obtainMessage(1, "TCK check byte is incorrect in a microprocessor card ATR").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_RESET_ERROR) {
				smartHandler.obtainMessage(1, "Card returns error in the card reset response").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_ERROR) {
				smartHandler.obtainMessage(1, "Protocol error").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARITY_ERROR) {
				smartHandler.obtainMessage(1, "Parity error during a microprocessor exchange").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_ABORTED) {
				smartHandler.obtainMessage(1, "Card has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.READER_ABORTED) {
				smartHandler.obtainMessage(1, "Reader has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESYNCH_SUCCESS) {
				smartHandler.obtainMessage(1, "RESYNCH successfully performed").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_PARAM_ERR) {
				smartHandler.obtainMessage(1, "Protocol Parameter Selection Error").sendToTarget();
			}
			else if (iRetVal == SmartCard.ALREADY_CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card already powered on").sendToTarget();
			}
			else if (iRetVal == SmartCard.PCLINK_CMD_NOT_SUPPORTED) {
				smartHandler.obtainMessage(1, "PC-Link command not supported").sendToTarget();
			}
			else if (iRetVal == SmartCard.INVALID_PROCEDUREBYTE) {
				smartHandler.obtainMessage(1, "Invalid 'Procedure byte").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_NOT_INSERTED) {
				smartHandler.obtainMessage(1, "Please insert smart card").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_SUCCESS) {
				// On SC_SUCCESS the dialog behaves as after a power up: OK is hidden, and the send
				// button appears with the same two select commands.
				btnOk.setVisibility(View.GONE);
				smartHandler.obtainMessage(1, "Smart Card Powerup success").sendToTarget();
				sendapdu_but.setVisibility(View.VISIBLE);
				sendapdu_but.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						sendapdu_but.setVisibility(View.GONE);
						btnOk.setVisibility(View.VISIBLE);

						// The card exchange blocks, so it runs off the UI thread; smartHandler brings its
						// result back.
						AsyncTask.execute(new Runnable() {
							public void run() {
								int sendapdu1,sendapdu3;
								String strkey1="",strkey3="";
								byte[] responsebuf = new byte[500];
								try {
									sendapdu1= Activity_Main.insSmartcard.iSendReceiveApduCommand("00A4000400", responsebuf);
									if (sendapdu1 > 0) {
										strkey1 = HexString.bufferToHex(responsebuf, 0,sendapdu1);
									}
									responsebuf = new byte[500];
									sendapdu3= Activity_Main.insSmartcard.iSendReceiveApduCommand("00A40004027000", responsebuf);
									if (sendapdu3 > 0) {
										strkey3 = HexString.bufferToHex(responsebuf, 0,sendapdu3);
									}
									if(strkey1.equals("")& strkey3.equals(""))
									{
										smartHandler.obtainMessage(1,"Smart Card is secured.Please Insert another card").sendToTarget();
									}
									else
									{
										smartHandler.obtainMessage(1,"Select MF :\n"+strkey1+"\nSelect DF 7000 :\n"+strkey3+"\n").sendToTarget();
									}

								}catch (Exception e) {
								}
							}
						});
					}
				});
			}
			else if (iRetVal == SmartCard.SC_DEMO_VERSION) {
				smartHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INVALID_DEVICE_ID) {
				smartHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();

			}
			else if (iRetVal == SmartCard.SC_ILLEGAL_LIBRARY) {
				smartHandler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Secondary card status, the same as CardStatusAsync but with reader -33. Its doInBackground
	 * logs the select code every time rather than only when Activity_Main.help is set, and the
	 * NullPointerException path writes no log.
	 */
	public class CardStatusAsync1 extends AsyncTask<Integer, Integer, Integer>
	{

		@Override
		protected void onPreExecute() 
		{

			Adapter_SmartCard.this.dlgShowCustom(context, "Please Wait ...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			try {

				// -33 is the reader argument used by all secondary tasks, while -32 is used by the
				// primary ones.
				iRetVal = Activity_Main.insSmartcard
						.iSelectSCReader(-33);

				Log.e("Smart Card", "Value...>"+iRetVal);
				if (iRetVal == SmartCard.SC_SUCCESS) {

					iRetVal = Activity_Main.insSmartcard
							.iSCGetCardStatus();

				}
				else
				{
					smartHandler.obtainMessage(1, "PrimarySCReader Unsuccessfull").sendToTarget();
				}
			} catch (NullPointerException e)
			{
				iRetVal=DEVICE_NOTCONNECTED;
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {

			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);

			// Same mapping as CardStatusAsync: SC_SUCCESS enables the APDU exchange, and the
			// inserted states only post text.
			if (iRetVal == DEVICE_NOTCONNECTED) {
				smartHandler.obtainMessage(1, "Device not Connected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_FAILURE) {
				smartHandler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
			}
			else if (iRetVal == SmartCard.NOT_IN_SMARTCARD_MODE) {
				smartHandler.obtainMessage(1, "Smart card mode is not selected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INSERTED_BUT_NOT_POWERED) {
				smartHandler.obtainMessage(1, "Smart Card present but not powered up").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INSERTED_AND_POWERED) {
				smartHandler.obtainMessage(1, "Smart Card is present and powered up").sendToTarget();
			}
			else if (iRetVal == SmartCard.READ_TIME_OUT) {
				smartHandler.obtainMessage(1, "Time out for read expires").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARAM_ERROR) {
				smartHandler.obtainMessage(1, "Incorrect number of parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns unknown driver or command").sendToTarget();
			}
			else if (iRetVal == SmartCard.IMPOSSIBLE_OP_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns operation Impossible with this driver").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_ARGUMENTS) {
				smartHandler.obtainMessage(1, "Card returns incorrect number of arguments").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_READER_CMD) {
				smartHandler.obtainMessage(1, "Card returns reader command unknown").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESP_BUFFER_OVERFLOW) {
				smartHandler.obtainMessage(1, "Card returns response exceeds buffer capacity").sendToTarget();
			}
			else if (iRetVal == SmartCard.WRONG_RES_UPON_RESET) {
				smartHandler.obtainMessage(1, "Card returns wrong response upon card reset").sendToTarget();
			}
			else if (iRetVal == SmartCard.MSG_LEN_EXCEEDS) {
				smartHandler.obtainMessage(1, "Card returns message is too long").sendToTarget();
			}
			else if (iRetVal == SmartCard.BYTE_READING_ERR) {
				smartHandler.obtainMessage(1,"Byte reading error").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card powered down").sendToTarget();
			}
			else if (iRetVal == SmartCard.CMD_INCORRECT_PARAM) {
				smartHandler.obtainMessage(1, "Command with an incorrect parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_TCK_BYTE) {
				smartHandler.obtainMessage(1, "TCK check byte is incorrect in a microprocessor card ATR").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_RESET_ERROR) {
				smartHandler.obtainMessage(1, "Card returns error in the card reset response").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_ERROR) {
				smartHandler.obtainMessage(1, "Protocol error").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARITY_ERROR) {
				smartHandler.obtainMessage(1, "Parity error during a microprocessor exchange").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_ABORTED) {
				smartHandler.obtainMessage(1, "Card has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.READER_ABORTED) {
				smartHandler.obtainMessage(1, "Reader has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESYNCH_SUCCESS) {
				smartHandler.obtainMessage(1, "RESYNCH successfully performed").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_PARAM_ERR) {
				smartHandler.obtainMessage(1, "Protocol Parameter Selection Error").sendToTarget();
			}
			else if (iRetVal == SmartCard.ALREADY_CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card already powered on").sendToTarget();
			}
			else if (iRetVal == SmartCard.PCLINK_CMD_NOT_SUPPORTED) {
				smartHandler.obtainMessage(1, "PC-Link command not supported").sendToTarget();
			}
			else if (iRetVal == SmartCard.INVALID_PROCEDUREBYTE) {
				smartHandler.obtainMessage(1, "Invalid 'Procedure byte").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_NOT_INSERTED) {
				smartHandler.obtainMessage(1, "Please insert smart card").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_SUCCESS) {
				// The same APDU offer as in the primary status task, sent through the same card
				// object.
				btnOk.setVisibility(View.GONE);
				smartHandler.obtainMessage(1, "Smart Card Powerup success").sendToTarget();
				sendapdu_but.setVisibility(View.VISIBLE);
				sendapdu_but.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						sendapdu_but.setVisibility(View.GONE);
						btnOk.setVisibility(View.VISIBLE);

						// The card exchange blocks, so it runs off the UI thread; smartHandler brings its
						// result back.
						AsyncTask.execute(new Runnable() {
							public void run() {
								int sendapdu1,sendapdu3;
								String strkey1="",strkey3="";
								byte[] responsebuf = new byte[500];
								try {
									sendapdu1= Activity_Main.insSmartcard.iSendReceiveApduCommand("00A4000400", responsebuf);
									if (sendapdu1 > 0) {
										strkey1 = HexString.bufferToHex(responsebuf, 0,sendapdu1);
									}
									responsebuf = new byte[500];
									sendapdu3= Activity_Main.insSmartcard.iSendReceiveApduCommand("00A40004027000", responsebuf);
									if (sendapdu3 > 0) {
										strkey3 = HexString.bufferToHex(responsebuf, 0,sendapdu3);
									}
									if(strkey1.equals("")& strkey3.equals(""))
									{
										smartHandler.obtainMessage(1,"Smart Card is secured.Please Insert another card").sendToTarget();
									}
									else
									{
										smartHandler.obtainMessage(1,"Select MF :\n"+strkey1+"\nSelect DF 7000 :\n"+strkey3+"\n").sendToTarget();
									}

								}catch (Exception e) {
								}
							}
						});
					}
				});
			}
			else if (iRetVal == SmartCard.SC_DEMO_VERSION) {
				smartHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INVALID_DEVICE_ID) {
				smartHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();

			}
			else if (iRetVal == SmartCard.SC_ILLEGAL_LIBRARY) {
				smartHandler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Primary power down: selects reader -32 and calls iSCPowerDown. Its result only posts text;
	 * no branch here shows the send button, so after a power down the dialog always ends with OK
	 * visible.
	 */
	public class PowerDownAsyc extends AsyncTask<Integer, Integer, Integer>
	{

		@Override
		protected void onPreExecute() 
		{

			Adapter_SmartCard.this.dlgShowCustom(context, "Please Wait ...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) 
		{

			try 
			{
				// Selecting the reader again before power down means each task sets the reader
				// itself instead of depending on an earlier task's choice.
				iRetVal = Activity_Main.insSmartcard
						.iSelectSCReader(-32);

				if(Activity_Main.help)	
					Log.e("Prow LeoApp Main ", "LEOPARD Smart PowerDown InBackground Val"+iRetVal);
				// The power down runs only after a successful select; a failed select leaves its
				// own code in iRetVal.
				if (iRetVal == SmartCard.SC_SUCCESS) {
					iRetVal = Activity_Main.insSmartcard
							.iSCPowerDown();

				}
				else
				{
					smartHandler.obtainMessage(1, "PrimarySCReader Unsuccessfull").sendToTarget();
				}
			} catch (NullPointerException e)
			{
				iRetVal=DEVICE_NOTCONNECTED;
				if(Activity_Main.help)	
					Log.e("Prow LeoApp Main ", "LEOPARD Smart EXP Val"+iRetVal);
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help)	
				Log.e("Prow LeoApp Main ", "LEOPARD Smart PowerDown onPostExecute Val"+iRetVal);
			// Mapped like the status task, with SC_SUCCESS meaning the power down worked.
			if (iRetVal == DEVICE_NOTCONNECTED) {
				smartHandler.obtainMessage(1, "Device not Connected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_FAILURE) {
				smartHandler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
			}
			else if (iRetVal == SmartCard.NOT_IN_SMARTCARD_MODE) {
				smartHandler.obtainMessage(1, "Smart card mode is not selected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INSERTED_BUT_NOT_POWERED) {
				smartHandler.obtainMessage(1, "Smart Card present but not powered up").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INSERTED_AND_POWERED) {
				smartHandler.obtainMessage(1, "Smart Card is present and powered up").sendToTarget();
			}
			else if (iRetVal == SmartCard.READ_TIME_OUT) {
				smartHandler.obtainMessage(1, "Time out for read expires").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARAM_ERROR) {
				smartHandler.obtainMessage(1, "Incorrect number of parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns unknown driver or command").sendToTarget();
			}
			else if (iRetVal == SmartCard.IMPOSSIBLE_OP_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns operation Impossible with this driver").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_ARGUMENTS) {
				smartHandler.obtainMessage(1, "Card returns incorrect number of arguments").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_READER_CMD) {
				smartHandler.obtainMessage(1, "Card returns reader command unknown").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESP_BUFFER_OVERFLOW) {
				smartHandler.obtainMessage(1, "Card returns response exceeds buffer capacity").sendToTarget();
			}
			else if (iRetVal == SmartCard.WRONG_RES_UPON_RESET) {
				smartHandler.obtainMessage(1, "Card returns wrong response upon card reset").sendToTarget();
			}
			else if (iRetVal == SmartCard.MSG_LEN_EXCEEDS) {
				smartHandler.obtainMessage(1, "Card returns message is too long").sendToTarget();
			}
			else if (iRetVal == SmartCard.BYTE_READING_ERR) {
				smartHandler.obtainMessage(1,"Byte reading error").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card powered down").sendToTarget();
			}
			else if (iRetVal == SmartCard.CMD_INCORRECT_PARAM) {
				smartHandler.obtainMessage(1, "Command with an incorrect parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_TCK_BYTE) {
				smartHandler.obtainMessage(1, "TCK check byte is incorrect in a microprocessor card ATR").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_RESET_ERROR) {
				smartHandler.obtainMessage(1, "Card returns error in the card reset response").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_ERROR) {
				smartHandler.obtainMessage(1, "Protocol error").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARITY_ERROR) {
				smartHandler.obtainMessage(1, "Parity error during a microprocessor exchange").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_ABORTED) {
				smartHandler.obtainMessage(1, "Card has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.READER_ABORTED) {
				smartHandler.obtainMessage(1, "Reader has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESYNCH_SUCCESS) {
				smartHandler.obtainMessage(1, "RESYNCH successfully performed").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_PARAM_ERR) {
				smartHandler.obtainMessage(1, "Protocol Parameter Selection Error").sendToTarget();
			}
			else if (iRetVal == SmartCard.ALREADY_CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card already powered on").sendToTarget();
			}
			else if (iRetVal == SmartCard.PCLINK_CMD_NOT_SUPPORTED) {
				smartHandler.obtainMessage(1, "PC-Link command not supported").sendToTarget();
			}
			else if (iRetVal == SmartCard.INVALID_PROCEDUREBYTE) {
				smartHandler.obtainMessage(1, "Invalid 'Procedure byte").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_NOT_INSERTED) {
				smartHandler.obtainMessage(1, "Please insert smart card").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_SUCCESS) {

				// The only success text in this task; OK stays visible from the lines above.
				smartHandler.obtainMessage(1, "Power down success").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_DEMO_VERSION) {
				smartHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INVALID_DEVICE_ID) {
				smartHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();

			}
			else if (iRetVal == SmartCard.SC_ILLEGAL_LIBRARY) {
				smartHandler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Secondary power down, the same as PowerDownAsyc but with reader -33, and it logs the select
	 * code every time.
	 */
	public class PowerDownAsyc1 extends AsyncTask<Integer, Integer, Integer>
	{

		@Override
		protected void onPreExecute() 
		{

			Adapter_SmartCard.this.dlgShowCustom(context, "Please Wait ...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			try {

				iRetVal = Activity_Main.insSmartcard
						.iSelectSCReader(-33);

				Log.e("Smart Card", "Value...>"+iRetVal);
				if (iRetVal == SmartCard.SC_SUCCESS) {

					iRetVal = Activity_Main.insSmartcard
							.iSCPowerDown();

				}
				else
				{
					smartHandler.obtainMessage(1, "PrimarySCReader Unsuccessfull").sendToTarget();
				}
			} catch (NullPointerException e)
			{
				iRetVal=DEVICE_NOTCONNECTED;
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Done before any branch, so even a code that matches nothing leaves the dialog
			// closable.
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);

			if (iRetVal == DEVICE_NOTCONNECTED) {
				smartHandler.obtainMessage(1, "Device not Connected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_FAILURE) {
				smartHandler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
			}
			else if (iRetVal == SmartCard.NOT_IN_SMARTCARD_MODE) {
				smartHandler.obtainMessage(1, "Smart card mode is not selected").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INSERTED_BUT_NOT_POWERED) {
				smartHandler.obtainMessage(1, "Smart Card present but not powered up").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INSERTED_AND_POWERED) {
				smartHandler.obtainMessage(1, "Smart Card is present and powered up").sendToTarget();
			}
			else if (iRetVal == SmartCard.READ_TIME_OUT) {
				smartHandler.obtainMessage(1, "Time out for read expires").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARAM_ERROR) {
				smartHandler.obtainMessage(1, "Incorrect number of parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns unknown driver or command").sendToTarget();
			}
			else if (iRetVal == SmartCard.IMPOSSIBLE_OP_DRIVER) {
				smartHandler.obtainMessage(1, "Card returns operation Impossible with this driver").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_ARGUMENTS) {
				smartHandler.obtainMessage(1, "Card returns incorrect number of arguments").sendToTarget();
			}
			else if (iRetVal == SmartCard.UNKNOWN_READER_CMD) {
				smartHandler.obtainMessage(1, "Card returns reader command unknown").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESP_BUFFER_OVERFLOW) {
				smartHandler.obtainMessage(1, "Card returns response exceeds buffer capacity").sendToTarget();
			}
			else if (iRetVal == SmartCard.WRONG_RES_UPON_RESET) {
				smartHandler.obtainMessage(1, "Card returns wrong response upon card reset").sendToTarget();
			}
			else if (iRetVal == SmartCard.MSG_LEN_EXCEEDS) {
				smartHandler.obtainMessage(1, "Card returns message is too long").sendToTarget();
			}
			else if (iRetVal == SmartCard.BYTE_READING_ERR) {
				smartHandler.obtainMessage(1,"Byte reading error").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card powered down").sendToTarget();
			}
			else if (iRetVal == SmartCard.CMD_INCORRECT_PARAM) {
				smartHandler.obtainMessage(1, "Command with an incorrect parameters has been sent").sendToTarget();
			}
			else if (iRetVal == SmartCard.INCORRECT_TCK_BYTE) {
				smartHandler.obtainMessage(1, "TCK check byte is incorrect in a microprocessor card ATR").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_RESET_ERROR) {
				smartHandler.obtainMessage(1, "Card returns error in the card reset response").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_ERROR) {
				smartHandler.obtainMessage(1, "Protocol error").sendToTarget();
			}
			else if (iRetVal == SmartCard.PARITY_ERROR) {
				smartHandler.obtainMessage(1, "Parity error during a microprocessor exchange").sendToTarget();
			}
			else if (iRetVal == SmartCard.CARD_ABORTED) {
				smartHandler.obtainMessage(1, "Card has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.READER_ABORTED) {
				smartHandler.obtainMessage(1, "Reader has aborted chaining").sendToTarget();
			}
			else if (iRetVal == SmartCard.RESYNCH_SUCCESS) {
				smartHandler.obtainMessage(1, "RESYNCH successfully performed").sendToTarget();
			}
			else if (iRetVal == SmartCard.PROTOCOL_PARAM_ERR) {
				smartHandler.obtainMessage(1, "Protocol Parameter Selection Error").sendToTarget();
			}
			else if (iRetVal == SmartCard.ALREADY_CARD_POWERED_DOWN) {
				smartHandler.obtainMessage(1, "Card already powered on").sendToTarget();
			}
			else if (iRetVal == SmartCard.PCLINK_CMD_NOT_SUPPORTED) {
				smartHandler.obtainMessage(1, "PC-Link command not supported").sendToTarget();
			}
			else if (iRetVal == SmartCard.INVALID_PROCEDUREBYTE) {
				smartHandler.obtainMessage(1, "Invalid 'Procedure byte").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_NOT_INSERTED) {
				smartHandler.obtainMessage(1, "Please insert smart card").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_SUCCESS) {
				// The success text for the secondary power down.
				smartHandler.obtainMessage(1, "Power down success").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_DEMO_VERSION) {
				smartHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == SmartCard.SC_INVALID_DEVICE_ID) {
				smartHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();

			}
			else if (iRetVal == SmartCard.SC_ILLEGAL_LIBRARY) {
				smartHandler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

}
