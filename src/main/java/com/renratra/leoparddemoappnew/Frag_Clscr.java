/*
 * Fragment with a four-row list of contactless reader operations. Tapping a row runs an AsyncTask
 * that calls the shared reader object Activity_Main.clscr on a background thread. Each task opens
 * the custom progress dialog in onPreExecute and stores the reader's return code in iRetVal. In
 * onPostExecute it hides the spinner, shows the OK button and posts a status text to clscrhandler,
 * which writes it into the dialog. Get ATQ stores a UID in strUID, which Send Recv APDU later
 * appends to its command, so the APDU row depends on an earlier Get ATQ.
 */
package com.renratra.leoparddemoappnew;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdetra.api.Clscr;
import com.evdetra.api.HexString;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Frag_Clscr extends Fragment {
	/**
	 * Row order must match the positions 0 to 3 handled in onItemClick, because reordering these
	 * strings changes which task a row launches.
	 */
	private String[] titles = new String[] { "[1]Initialization", "[2]Get ATQ",
			"[3]Send Recv APDU", "[4]Power Down" };
	private static final int DEVICE_NOTCONNECTED = -100;
	/**
	 * Must hold at least as many entries as titles, because onCreateView indexes both arrays with
	 * the same i.
	 */
	private static final String[] descriptions = new String[] { "", "", "", "" };
	private static String TAG = "CLSCR";
	List<GenRowItem1> lRowItems; // list of rows
	Context context;
	InputStream inputstream;
	OutputStream outputStream;
	/**
	 * Static and reassigned on every dlgShowCustom call, so it always refers to the spinner in the
	 * most recently built dialog.
	 */
	private static ProgressBar pbProgress;
	static ProgressDialog dlgpd;
	private Button btnOk;
	/**
	 * Width in pixels applied to the dialog's title TextView through setWidth.
	 */
	private int iWidth = 500;// this can be changed
	ListView clscrListView;
	private LinearLayout llprog;
	static ProgressDialog dlgCustom;
	/**
	 * Shared by all four tasks: written in doInBackground on a worker thread and read back in
	 * onPostExecute on the UI thread, instead of using the result parameter.
	 */
	private int iRetVal;
	Clscr clscr;
	/**
	 * Both strings are filled by GetAtqAsync; strUID is then read by SendrecvAsync to build its
	 * command.
	 */
	String strHexstring = null;
	String strUID = null;
	/**
	 * Replaced by each dlgShowCustom call; handler message 2 looks up tvMessage in whichever
	 * dialog was built last.
	 */
	public static Dialog dlgCustomdialog;
	
	@SuppressLint("HandlerLeak")
	Handler clscrhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String message = (String) msg.obj;
				// What 1 pops a separate AlertDialog built from the context field.
				ShowDialog(message);
				break;
			case 2:
			    // What 2 assumes dlgShowCustom has already run; it overwrites the "Please Wait"
			    // text with the result.
			    TextView tv_Message= (TextView)dlgCustomdialog.findViewById(R.id.tvMessage);
				tv_Message.setText("" + msg.obj);
				break;
			}
		}
	};


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.frag_clscr, container, false);
		lRowItems = new ArrayList<GenRowItem1>();
		for (int i = 0; i < titles.length; i++) {
			GenRowItem1 item = new GenRowItem1(titles[i], descriptions[i]);
			lRowItems.add(item);
		}
		
		clscrListView = (ListView) view.findViewById(R.id.explist_clscr);
		Adapter_MagBase adapter = new Adapter_MagBase(getActivity(), lRowItems);
	
		clscrListView.setAdapter(adapter);
		// Position equals the index into titles, so each case below starts one operation.
		clscrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				// Initialization
				case 0:
					if (Activity_Main.help)
						Log.v("Prow LeoApp Main ", "Initialization clicked");
					// The clicked row's context is stored before execute, because onPreExecute
					// builds the dialog from this field.
					context = view.getContext();
					Log.e("", "initialization");
					InitializationAsync initiaize = new InitializationAsync();
					// The argument 0 is passed through but never read by doInBackground.
					initiaize.execute(0);

					break;
				// Get ATQ
				case 1:
					context = view.getContext();
					Log.e("", "get atq");
					GetAtqAsync getatqasync = new GetAtqAsync();
					getatqasync.execute(0);
					break;
				// Send Recv APDU
				case 2:
					context = view.getContext();
					Log.e("", "send recv apdu");
					SendrecvAsync sendrecvasync = new SendrecvAsync();
					sendrecvasync.execute(0);

					break;
				// Power Down
				case 3:
					context = view.getContext();
					Log.e("", "power down");
					PowerdownAsync powerdwnasync = new PowerdownAsync();
					powerdwnasync.execute(0);
					break;

				}
			}
		});
		return view;
	}

	/**
	 * To display the custom progress dialog
	 * 
	 * @param dialogContext
	 * @param message
	 *            ,message for progress dialog
	 * */
	
	protected void dlgShowCustom(Context dialogContext, String message) {
		// A new dialog is created on each call; the static field then points at it, and the
		// previous one stays open until it is dismissed.
		dlgCustomdialog = new Dialog(dialogContext);
		dlgCustomdialog.setTitle("Leopard Demo App");
		// Not cancelable, so back presses do not close it; only the OK button dismisses it.
		dlgCustomdialog.setCancelable(false);
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of the content layout.
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ColorDrawable(0) is fully transparent, so only the inflated layout draws the dialog's
		// look.
		dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dlgCustomdialog.setContentView(R.layout.progressdialog);

		TextView title_tv = (TextView) dlgCustomdialog
				.findViewById(R.id.tvTitle);
		title_tv.setWidth(iWidth);

		TextView message_tv = (TextView) dlgCustomdialog
				.findViewById(R.id.tvMessage);
		message_tv.setText(message);
		llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
		pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
		// Opaque red multiplied onto the indeterminate drawable tints the spinner red.
		pbProgress.getIndeterminateDrawable().setColorFilter(0xFFFF0000,
				PorterDuff.Mode.MULTIPLY);
		// Each onPostExecute makes this button visible; tapping it dismisses the dialog.
		btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgCustomdialog.dismiss();
			}
		});
		dlgCustomdialog.show();

	}

	/**
	 * To display the progress dialog
	 * 
	 * @param context
	 * @param msg
	 *            ,message for progress dialog
	 * */

	public static void progressDialog(Context context, String msg) {
		// Indeterminate and not cancelable, and the static field keeps only the latest instance.
		dlgCustom = new ProgressDialog(context);
		dlgCustom.setMessage(msg);
		dlgCustom.setIndeterminate(true);
		dlgCustom.setCancelable(false);
		dlgCustom.show();
	}

	public void ShowDialog(String message) {
		// Uses the context field, which is set only when a row is clicked.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);
		alertDialogBuilder.setTitle("Leopard Demo Application");
		alertDialogBuilder.setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/* ContactlessInitialization */

	public class InitializationAsync extends AsyncTask<Integer, Integer, Integer> {

		protected void onPreExecute() {

			super.onPreExecute();
			Log.e(TAG, "on preexecute");
			dlgShowCustom(context, "Please Wait");
		}

		/**
		 * Any exception from iInitialize, not just a null reader, is turned into the not-connected
		 * code.
		 */
		protected Integer doInBackground(Integer... params) {
			try {
				iRetVal = Activity_Main.clscr.iInitialize();
				Log.e(TAG, "iInitialize...iretval...." + iRetVal);
			} catch (Exception e) {
				// DEVICE_NOTCONNECTED makes onPostExecute report "Device not connected".
				iRetVal = DEVICE_NOTCONNECTED;
				e.printStackTrace();
			}
			return iRetVal;
		}

		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so the spinner row and button can be changed
			// directly.
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);

			Log.e(TAG, "iRetval...." + iRetVal);
			if (iRetVal == DEVICE_NOTCONNECTED) {
				// The text reaches the dialog through the handler, so it appears on the next
				// message loop pass.
				clscrhandler.obtainMessage(2, "Device not connected")
						.sendToTarget();
			} else if (iRetVal == Clscr.SUCCESS) {
				clscrhandler.obtainMessage(2, "Succes").sendToTarget();
			
			} else if (iRetVal == Clscr.DEMO_VERSION) {
				clscrhandler.obtainMessage(2, "Demo version").sendToTarget();
			} else if (iRetVal == Clscr.FAILURE) {
				clscrhandler.obtainMessage(2, "Failure").sendToTarget();
			} else if (iRetVal == Clscr.ILLEGAL_LIBRARY) {
				clscrhandler.obtainMessage(2, "Illegal Library").sendToTarget();
			} else if (iRetVal == Clscr.INACTIVE_PERIPHERAL) {
				clscrhandler.obtainMessage(2, "Inactive Peripheral")
						.sendToTarget();
			} else if (iRetVal == Clscr.INVALID_DEVICE_ID) {
				clscrhandler.obtainMessage(2, "Invalid Device ID").sendToTarget();
			} else if (iRetVal == Clscr.PARAM_ERROR) {
				clscrhandler.obtainMessage(2, "Param Error").sendToTarget();
			} else if (iRetVal == Clscr.READ_TIME_OUT) {
				clscrhandler.obtainMessage(2, "Read Time Out").sendToTarget();
			} else
				clscrhandler.obtainMessage(2, "Card not present Out")
						.sendToTarget();

			super.onPostExecute(result);

		}

	}

	/* ContactlessGet ATQ */

	public class GetAtqAsync extends AsyncTask<Integer, Integer, Integer> {

		protected void onPreExecute() {
			super.onPreExecute();
			Log.e(TAG, "on preexecute");
			dlgShowCustom(context, "Please Wait");
		}

		protected Integer doInBackground(Integer... params) {
			try {
				byte[] bAtq = Activity_Main.clscr.bGetATQ();
				// The return code is read after bGetATQ, so it reflects that call.
				iRetVal = Activity_Main.clscr.iGetReturnCode();
				Log.e(TAG, "atq response.." + bAtq);
				// Negative codes skip UID extraction, leaving strHexstring and strUID from any
				// earlier run.
				if (iRetVal >= 0)
				{
				strHexstring = HexString.bufferToHex(bAtq);
				// Slicing hex characters 16 to 24 gives response bytes 8 to 11 (two characters per
				// byte), a 4-byte UID. This needs at least 12 bytes of ATQ; a shorter response
				// throws StringIndexOutOfBoundsException, which is caught below and reported as a
				// failure (-3). strUID then keeps its previous value, null before any successful
				// read.
				strUID = strHexstring.substring(16, 24);
				}
				Log.e(TAG, "value of byte converted to string..." + strHexstring);
				Log.e(TAG, "substring  value.." + strUID);
			} catch (NullPointerException e) {
				// A NullPointerException, such as when Activity_Main.clscr is null, is mapped to
				// the not-connected code.
				iRetVal = DEVICE_NOTCONNECTED;
				e.printStackTrace();
			}

			catch (StringIndexOutOfBoundsException e) {
				iRetVal = Clscr.FAILURE;
				e.printStackTrace();
				Log.e(TAG, "StringIndexOutOfBoundsException");
			}
			return iRetVal;
		}

		/**
		 * No final else here, so a code that matches none of the branches leaves "Please Wait" as
		 * the dialog text.
		 */
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if (iRetVal == DEVICE_NOTCONNECTED) {
				clscrhandler.obtainMessage(2, "Device not connected").sendToTarget();
			} else if (iRetVal == Clscr.SUCCESS) {
				// Shows the UID sliced out in doInBackground.
				clscrhandler.obtainMessage(2, "Succes..UID is.." + strUID).sendToTarget();
			} else if (iRetVal == Clscr.DEMO_VERSION) {
				clscrhandler.obtainMessage(2, "Demo version").sendToTarget();
			} else if (iRetVal == Clscr.FAILURE) {
				clscrhandler.obtainMessage(2, "Failure").sendToTarget();
			} else if (iRetVal == Clscr.ILLEGAL_LIBRARY) {
				clscrhandler.obtainMessage(2, "Illegal Library").sendToTarget();
			} else if (iRetVal == Clscr.INACTIVE_PERIPHERAL) {
				clscrhandler.obtainMessage(2, "Inactive Peripheral").sendToTarget();
			} else if (iRetVal == Clscr.INVALID_DEVICE_ID) {
				clscrhandler.obtainMessage(2, "Invalid Device ID").sendToTarget();
			} else if (iRetVal == Clscr.PARAM_ERROR) {
				clscrhandler.obtainMessage(2, "Param Error").sendToTarget();
			} else if (iRetVal == Clscr.READ_TIME_OUT) {
				clscrhandler.obtainMessage(2, "Read Time Out").sendToTarget();
			}

			super.onPostExecute(result);
		}
	}

	/* ContactlessSend Recieve APDU */

	public class SendrecvAsync extends AsyncTask<Integer, Integer, Integer> {

		protected void onPreExecute() {
			super.onPreExecute();
			dlgShowCustom(context, "Please Wait");
		}

		protected Integer doInBackground(Integer... params) {
			try {
				
				// command prefix followed by the card UID read in Get ATQ
				String sUIDauth = "6032FFFFFFFFFFFF" + strUID;
				byte[] bApduCmd = HexString.hexToBuffer(sUIDauth);
				byte[] bRespBuffer = Activity_Main.clscr
						.bSendRecvAPDU(bApduCmd);
				iRetVal = Activity_Main.clscr.iGetReturnCode();

				byte[] sw = new byte[] { 0x41, 0x14 };
				// Only a response exactly equal to these two bytes is forced to FAILURE; any other
				// response keeps the code from iGetReturnCode.
				if (Arrays.equals(sw, bRespBuffer)) {
					iRetVal = Clscr.FAILURE;
					return iRetVal;
				} else {
					Log.e(TAG, "it resulted succes...authetication");
					Log.e(TAG, "brespbuffer..." + HexString.bufferToHex(bRespBuffer));
					return iRetVal;
				}
			} catch (Exception e) {
				e.printStackTrace();
				iRetVal = DEVICE_NOTCONNECTED;
				return iRetVal;
			}

		}

		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if (iRetVal == DEVICE_NOTCONNECTED) {
				clscrhandler.obtainMessage(2, "Device not connected")
						.sendToTarget();
			} else if (iRetVal == Clscr.SUCCESS) {
				clscrhandler.obtainMessage(2, "Succes").sendToTarget();
			} else if (iRetVal == Clscr.DEMO_VERSION) {
				clscrhandler.obtainMessage(2, "Demo version").sendToTarget();
			} else if (iRetVal == Clscr.FAILURE) {
				clscrhandler.obtainMessage(2, "Failure").sendToTarget();
			} else if (iRetVal == Clscr.ILLEGAL_LIBRARY) {
				clscrhandler.obtainMessage(2, "Illegal Library").sendToTarget();
			} else if (iRetVal == Clscr.INACTIVE_PERIPHERAL) {
				clscrhandler.obtainMessage(2, "Inactive Peripheral")
						.sendToTarget();
			} else if (iRetVal == Clscr.INVALID_DEVICE_ID) {
				clscrhandler.obtainMessage(2, "Invalid Device ID")
						.sendToTarget();
			} else if (iRetVal == Clscr.PARAM_ERROR) {
				clscrhandler.obtainMessage(2, "Param Error").sendToTarget();
			} else if (iRetVal == Clscr.READ_TIME_OUT) {
				clscrhandler.obtainMessage(2, "Read Time Out").sendToTarget();
			}

			super.onPostExecute(result);
		}

	}

	/* Contactless Power Down */

	public class PowerdownAsync extends AsyncTask<Integer, Integer, Integer> {

		protected void onPreExecute() {
			super.onPreExecute();
			dlgShowCustom(context, "Please Wait");
		}

		protected Integer doInBackground(Integer... params) {

			try {
				// Only NullPointerException is mapped to DEVICE_NOTCONNECTED; other exceptions
				// from iPowerdown are not caught here.
				iRetVal = Activity_Main.clscr.iPowerdown();
				Log.e(TAG, "iret value of Power Down..." + iRetVal);
			} catch (NullPointerException e) {
				e.printStackTrace();
				iRetVal = DEVICE_NOTCONNECTED;
				return iRetVal;
			}
			return iRetVal;

		}

		/**
		 * Same code-to-text mapping as the other tasks, with no final else, so unmatched codes
		 * leave the dialog text unchanged.
		 */
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);

			if (iRetVal == DEVICE_NOTCONNECTED) {
				clscrhandler.obtainMessage(2, "Device not connected")
						.sendToTarget();
			} else if (iRetVal == Clscr.SUCCESS) {
				clscrhandler.obtainMessage(2, "Succes").sendToTarget();
			}
			else if (iRetVal == Clscr.DEMO_VERSION) {
				clscrhandler.obtainMessage(2, "Demo version").sendToTarget();
			} else if (iRetVal == Clscr.FAILURE) {
				clscrhandler.obtainMessage(2, "Failure").sendToTarget();
			} else if (iRetVal == Clscr.ILLEGAL_LIBRARY) {
				clscrhandler.obtainMessage(2, "Illegal Library").sendToTarget();
			} else if (iRetVal == Clscr.INACTIVE_PERIPHERAL) {
				clscrhandler.obtainMessage(2, "Inactive Peripheral")
						.sendToTarget();
			} else if (iRetVal == Clscr.INVALID_DEVICE_ID) {
				clscrhandler.obtainMessage(2, "Invalid Device ID")
						.sendToTarget();
			} else if (iRetVal == Clscr.PARAM_ERROR) {
				clscrhandler.obtainMessage(2, "Param Error").sendToTarget();
			} else if (iRetVal == Clscr.READ_TIME_OUT) {
				clscrhandler.obtainMessage(2, "Read Time Out").sendToTarget();
			}
			super.onPostExecute(result);
		}
	}
}
