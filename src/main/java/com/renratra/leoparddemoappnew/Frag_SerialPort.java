/*
 * Shows a two-row menu that writes typed text to a serial port or reads a scan back from it. Both
 * actions run through `Activity_Main.insSerialPort1`. Row 0 opens an input dialog, and
 * `SendDataAsyc` then converts the text to hex and sends it; row 1 starts `ScanBarcodAsyc`, which
 * calls `stScanBarCode`. Each task first opens the shared status dialog in `onPreExecute` and
 * stores its return code in the shared field `iRetVal`. `onPostExecute` then hides the progress
 * row, shows OK and posts the matching message to `serialHandler`, which writes it into that
 * dialog.
 */
package com.renratra.leoparddemoappnew;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdetra.api.HexString;
import com.evdetra.api.SerialPort1;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Frag_SerialPort extends Fragment{
	ListView serialListView;
	List<GenRowItem1> lRowItems;
	Context context;
	OutputStream outputStream;
	InputStream inputStream;
	/**
	 * Read by index alongside `titles` in `onCreateView`, so it needs at least as many entries as
	 * `titles`.
	 */
	private static final String[] descriptions = {"",""};
	public static final String[] titles = {"[1]Write Data","[2]Read Data" };
	/**
	 * Local codes kept in `iRetVal` beside `SerialPort1` codes; `DEVICE_NOTCONNECTED` is tested
	 * first in `onPostExecute`, so a library code equal to -100 would also read as not connected.
	 */
	private static final int SP_ENTERSOMEDATE	=	-101;
	private String scanBuffer;
	public static final int DEVICE_NOTCONNECTED = -100;
	/**
	 * Static, and replaced on each `dlgShowCustom` call; `serialHandler` always writes into the
	 * most recently built dialog.
	 */
	private static Dialog dlgCustomdialog;


	/**
	 * Filled on the background thread and read in `onPostExecute` to build the success message.
	 */
	private String scanebarcodedata = null; 
	int iWidth = 500;
	EditText edt_Entetext;

	LinearLayout llprog;
	Button btnOk;
	ProgressBar pbProgress;
	/**
	 * Shared by both tasks: `doInBackground` sets it and `onPostExecute` branches on this field
	 * rather than on its result parameter, which holds the same value.
	 */
	int iRetVal;

	/**
	 * Built with no looper argument, so messages run on the thread that creates the fragment; only
	 * `what == 1` is handled, with `obj` as the text for the status dialog.
	 */
	Handler serialHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
					// String concatenation turns a null `obj` into the text "null"; if no status
					// dialog exists yet, the lookup throws and the empty catch drops the message.
					message_tv.setText(msg.obj+"");    		
				} catch (Exception e) {
				}
				break;
			} 
		} 
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View serialView = inflater.inflate(R.layout.frag_serial, container, false);
		lRowItems = new ArrayList<GenRowItem1>();
		// One row per title, paired with the description at the same index.
		for (int i = 0; i < titles.length; i++) {
			GenRowItem1 item = new GenRowItem1(titles[i], descriptions[i]);
			lRowItems.add(item);
		}

		serialListView = (ListView)serialView.findViewById(R.id.serialLisView);

		Adapter_MagBase adapter = new Adapter_MagBase(getActivity(), lRowItems);
		serialListView.setAdapter(adapter);

		serialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Positions match the `titles` order: 0 writes, 1 reads.
				switch (position) {
				case 0:
						// Saved so the dialogs built later in `ShowSendData` and the tasks'
						// `onPreExecute` have a `Context`.
						context = view.getContext();
						ShowSendData();
					break;
				case 1:
						context = view.getContext();
						// Cleared so a result from an earlier scan is not shown if this one fails
						// before assigning it.
						scanebarcodedata = "";
						ScanBarcodAsyc scanbarcodAsyc = new ScanBarcodAsyc();
						scanbarcodAsyc.execute(0);
					break;
			
				default:
					break;
				}
			}
		});

		return serialView;
	}

	/**
	 * Besides showing the dialog, sets the fields `llprog`, `pbProgress` and `btnOk` that
	 * `onPostExecute` later changes, so it must run before any task finishes. Not cancelable, so
	 * only the OK button closes it.
	 */
	protected void dlgShowCustom(Context context, String sMessage){

		dlgCustomdialog = new Dialog(context);
		dlgCustomdialog.setTitle("Leopard Demo App");
		dlgCustomdialog.setCancelable(false);
		// Android requires window features to be requested before `setContentView`; called later,
		// it throws.
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A fully transparent background lets the layout draw its own frame.
		dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dlgCustomdialog.setContentView(R.layout.progressdialog);

		TextView tvColour = (TextView)dlgCustomdialog.findViewById(R.id.tvTitle);
		tvColour.setWidth(500);

		TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
		message_tv.setText(sMessage);

		llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
		pbProgress = (ProgressBar)dlgCustomdialog.findViewById(R.id.pbDialog);
		pbProgress.getIndeterminateDrawable().setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.MULTIPLY);

		btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dlgCustomdialog.dismiss();
			}
		}); 
		dlgCustomdialog.show();
	}

	/**
	 * The `EditText` is kept in the field `edt_Entetext` because `SendDataAsyc` reads the text
	 * from it again after this dialog is dismissed.
	 */
	public void ShowSendData() 
	{
		final Dialog addline_dailog = new Dialog(context);
		addline_dailog.setTitle("Line Printing");
		addline_dailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		addline_dailog.setContentView(R.layout.dlg_serial);

		TextView tvColour = (TextView)addline_dailog.findViewById(R.id.tvTitel);
		tvColour.setWidth(500);
		edt_Entetext = (EditText) addline_dailog.findViewById(R.id.edt_Entetext);
		edt_Entetext.setText("Renratra System");

		Button btn_AddLine =(Button)addline_dailog.findViewById(R.id.btn_sendData);
		btn_AddLine.setWidth(iWidth);
		btn_AddLine.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String addstr = edt_Entetext.getText().toString();
				// Empty input keeps the dialog open and posts "Enter Text" to the status dialog
				// handler; if no status dialog has been shown yet, the handler's catch drops it.
				if (addstr.length()==0)
				{
					serialHandler.obtainMessage(1,"Enter Text").sendToTarget();
				}else if (addstr.length()>0)
				{ 
					// Closed before the task starts, since `onPreExecute` opens the status dialog
					// on top.
					addline_dailog.dismiss();
					SendDataAsyc senddataAsyc = new SendDataAsyc();
					senddataAsyc.execute(0);
				}
			}
		});
		addline_dailog.show();
	}

	/**
	 * Sends the dialog text on a background thread and reports the serial port's return code in
	 * the status dialog.
	 */
	public class SendDataAsyc extends AsyncTask<Integer, Integer, Integer> {
		@Override 
		protected void onPreExecute() {
			// Runs on the UI thread before `doInBackground`, so `llprog` and `btnOk` point at this
			// task's dialog by the time `onPostExecute` runs.
			dlgShowCustom(context, "Please Wait");
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Integer... aurl) {
			try {
				String text  = edt_Entetext.getText().toString();
				// `getBytes()` with no argument uses the platform default charset.
				final byte[] pBuffer	=	text.getBytes();
			
				// Text of length 0 or 1 is not sent; for example "A" gives -101, which
				// `onPostExecute` shows as "Please Enter Text".
				if (text.length() <= 1) {
                    iRetVal = SP_ENTERSOMEDATE;

                    if (Activity_Main.help) {
                        Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val" + iRetVal);
                    }
                    return iRetVal;
                }
                // The bytes become a hex string via `HexString.bufferToHex`, and that string is
                // what `vSendData` receives.
                String stBinaryData = HexString.bufferToHex(pBuffer);
                Activity_Main.insSerialPort1.vSendData(stBinaryData);
                iRetVal=0;
                // The outcome of `vSendData` comes only from `iGetReturnCode`, so the 0 assigned
                // just above is always overwritten.
                iRetVal  = Activity_Main.insSerialPort1.iGetReturnCode();
                if (Activity_Main.help) {
                    Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val" + iRetVal);
                }
            } catch (Exception ex) {
                // Any exception, including a null `insSerialPort1`, is reported as not connected.
                iRetVal = DEVICE_NOTCONNECTED;
                if (Activity_Main.help) {
                    Log.e("Prow LeoApp Main ", "LEOPARD serial EXP Val" + iRetVal);
                }
                return iRetVal;
            }
			return iRetVal;
		}

		@Override 
		protected void onPostExecute(Integer result) {
			// Swaps the spinner row for the OK button so the user can close the dialog.
			llprog.setVisibility(View.GONE); 
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help){
				Log.e("Prow LeoApp Main ", "LEOPARD Serial onPostExecute Val" +iRetVal);  
			}
			// Maps the code to a message; a code matching no branch posts nothing and leaves
			// "Please Wait" showing.
			if (iRetVal == DEVICE_NOTCONNECTED) {
				serialHandler.obtainMessage(1,"Device not connected").sendToTarget();
			} else if (iRetVal == SP_ENTERSOMEDATE) {
				serialHandler.obtainMessage(1,"Please Enter Text").sendToTarget();
			} else if (iRetVal == DEVICE_NOTCONNECTED) {
				serialHandler.obtainMessage(1,"Device not Connected").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_SUCCESS) {
				serialHandler.obtainMessage(1,"Successful Operation").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_FAILED) {
				serialHandler.obtainMessage(1,"Unsuccessful Operation").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_NO_DATA) {
				serialHandler.obtainMessage(1,"Data not available").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_TIME_OUT) {
				serialHandler.obtainMessage(1,"Time out").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_PARAM_ERROR) {
				serialHandler.obtainMessage(1,"Parameter error").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_ILLEGAL_LIBRARY) {
				serialHandler.obtainMessage(1,"Illegal library").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_DEMO_VERSION) {
				serialHandler.obtainMessage(1,"Serial port in Demo version").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_INACTIVE_PERIPHERAL) {
				serialHandler.obtainMessage(1,"Inactive peripheral").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_INVALID_DEVICE_ID) {
				serialHandler.obtainMessage(1,"Device is not license authenticated").sendToTarget();
			}
			super.onPostExecute(result);
		} 
	} 

	/**
	 * Reads from the serial port through `stScanBarCode` in the background and shows the text
	 * received or the error for its return code.
	 */
	public class ScanBarcodAsyc extends AsyncTask<Integer, Integer, Integer> {

		@Override 
		protected void onPreExecute() {
			dlgShowCustom(context, "Please Wait...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... aurl) {
			scanBuffer = "";
			try
			{
				scanebarcodedata = "";
				// The result is kept in the field so `onPostExecute` can show it on success.
				scanebarcodedata = Activity_Main.insSerialPort1.stScanBarCode(10000L);
				iRetVal = Activity_Main.insSerialPort1.iGetReturnCode(); 
				if(Activity_Main.help){
					Log.e("Prow LeoApp Main ", "LEOPARD Serial doInBackground Val" +iRetVal);  
				}
			} catch (Exception e) {
				iRetVal = DEVICE_NOTCONNECTED;
				if(Activity_Main.help){
					Log.e("Prow LeoApp Main ", "LEOPARD Serial EXP Val" +iRetVal);  
				}
				return iRetVal;
			}
			return iRetVal;
		}

		@Override 
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE); 
			btnOk.setVisibility(View.VISIBLE);
			if(Activity_Main.help){
				Log.e("Prow LeoApp Main ", "LEOPARD Serial onPostExecute Val" +iRetVal);  
			}
			// Same code-to-message mapping as the write task, without the `SP_ENTERSOMEDATE` case
			// that only the write path produces.
			if (iRetVal == DEVICE_NOTCONNECTED) {
				serialHandler.obtainMessage(1,"Device not Connected").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_SUCCESS) {
				// On success the received text follows the "Data Received:" heading on a new line.
				serialHandler.obtainMessage(1,"Data Received:\n" +scanebarcodedata).sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_FAILED) {
				serialHandler.obtainMessage(1,"Unsuccessful Operation").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_NO_DATA) {
				serialHandler.obtainMessage(1,"Data not available").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_TIME_OUT) {
				serialHandler.obtainMessage(1,"Time out").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_PARAM_ERROR) {
				serialHandler.obtainMessage(1,"Parameter error").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_ILLEGAL_LIBRARY) {
				serialHandler.obtainMessage(1,"Illegal library").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_DEMO_VERSION) {
				serialHandler.obtainMessage(1,"Serial port in Demo version").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_INACTIVE_PERIPHERAL) {
				serialHandler.obtainMessage(1,"Inactive peripheral").sendToTarget();
			} else if (iRetVal == SerialPort1.SP1_INVALID_DEVICE_ID) {
				serialHandler.obtainMessage(1,"Device is not license authenticated").sendToTarget();
			}
			super.onPostExecute(result);
		} 
	}


}
