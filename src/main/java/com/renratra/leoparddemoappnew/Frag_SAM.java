/*
 * Shows a list of three SAM card actions: power up, card status and power down. Tapping a row
 * saves the tapped view's context and starts an AsyncTask. The task opens a "Please Wait" dialog,
 * calls the shared Activity_Main.sam object on a background thread, and then turns the return code
 * into a message that SamHandler writes into that dialog. The fields iRetVal, context,
 * dlgCustomdialog, llprog and btnOk are shared by every task. Each task relies on dlgShowCustom
 * having run in onPreExecute before its onPostExecute runs. A power-up that returns a positive
 * code opens samcardbox, where a fixed APDU can be sent to the card.
 */
package com.renratra.leoparddemoappnew;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

import com.evdetra.api.HexString;
import com.evdetra.api.SAM;

import java.util.ArrayList;
import java.util.List;

public class Frag_SAM extends Fragment {
	
	/**
	 * Row titles; their order must match the case numbers in onItemClick. Position 0 is power-up,
	 * 1 is card status and 2 is power down.
	 */
	private String []titles = new String[]{"[1]Initialization", "[2]Card Status", "[3]Power Down"};
	/**
	 * The descriptions are read by the same index as titles, so this array needs at least
	 * titles.length entries.
	 */
	private static final String[] descriptions = new String[] {"", "", "", ""};
	
	List<GenRowItem1> lRowItems;
	ListView samlistview;
	
	SAM sam;
	/**
	 * Return code of the most recent SAM call. It is written in doInBackground and read in
	 * onPostExecute, and all three task types share it.
	 */
	private int iRetVal;
	private static final boolean bLog = true;
	
	private int iWidth = 500;
	public static Dialog dlgCustomdialog;
	private LinearLayout llprog;
	private Button btnOk;
	/**
	 * Set only by progressDialog; nothing else in this file reads it.
	 */
	static ProgressDialog dialog;

	private static ProgressBar pbProgress;
	/**
	 * Code used in place of a library result when a call throws NullPointerException, for example
	 * when Activity_Main.sam is null.
	 */
	private static final int DEVICE_NOTCONNECTED = -100;
	private static String TAG = "CLSCR";
	/**
	 * Context of the last tapped row. dlgShowCustom, ShowDialog and samcardbox all build their
	 * dialogs from it.
	 */
	Context context;
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,	Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.frag_sam, container, false);
		
		// Builds one row item per title, so the list always has exactly titles.length rows.
		lRowItems = new ArrayList<GenRowItem1>();
		for (int i = 0; i < titles.length; i++) {
			GenRowItem1 item = new GenRowItem1(titles[i], descriptions[i]);
			lRowItems.add(item);
		}

		samlistview = (ListView) view.findViewById(R.id.sam_lstvw);
		Adapter_MagBase adapter = new Adapter_MagBase(getActivity(),
				lRowItems);

		samlistview.setAdapter(adapter);

		samlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					if (Activity_Main.help) {
						Log.v("Prow LeoApp Main ", "CaptureFinger clicked");
					}
					// The context must be stored before execute, because the task's onPreExecute
					// passes it to dlgShowCustom.
					context = view.getContext();
					Log.e("","initialization");	
					InitiallizeAsync initializeasync = new InitiallizeAsync();
					// The Integer argument is not read by doInBackground; it only satisfies the
					// AsyncTask signature.
					initializeasync.execute(0);	
					
					break;

				case 1:
					context = view.getContext();
					
					Log.e("", "send recv apdu");					
					CardStatusAsync cardstatusasync = new CardStatusAsync();
					cardstatusasync.execute(0);	
					

					break;
				case 2:
					context = view.getContext();
					Log.e("", "send recv apdu");
					PowerDwnAsync pwrdwnasync = new PowerDwnAsync();
					pwrdwnasync.execute(0);	
					
					
					break;
				

				}
			}
		});
		return view;

	}	
	/**
	 * Creates a new dialog on every call and replaces dlgCustomdialog, llprog, pbProgress and
	 * btnOk. Later code and handler messages with what 2 therefore act on the newest dialog.
	 */
	protected void dlgShowCustom(Context context1, String Message) {

		dlgCustomdialog = new Dialog(context1);
		dlgCustomdialog.setTitle("Leopard Demo App");
		// The dialog cannot be cancelled, so it closes only through the OK button or an explicit
		// dismiss, as samcardbox's caller does.
		dlgCustomdialog.setCancelable(false);
		// requestWindowFeature must come before setContentView, which is why it runs here, ahead
		// of the layout being set.
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlgCustomdialog.setContentView(R.layout.progressdialog);
		TextView title_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
		title_tv.setWidth(iWidth);
		TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
		message_tv.setText(Message);
		llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
		pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
		pbProgress.getIndeterminateDrawable().setColorFilter(0xFFFF0000,PorterDuff.Mode.MULTIPLY);
		btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlgCustomdialog.dismiss();
			}
		});

		dlgCustomdialog.show();
	}

	// what 1: show an alert with the text; what 2: update the progress dialog's message
	@SuppressLint("HandlerLeak")
	Handler SamHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			{
				String message =(String) msg.obj;
				ShowDialog(message);
				break;
			}
			case 2:
			{
				// Looks up the message view on the current dlgCustomdialog. A message with what 2
				// therefore needs dlgShowCustom to have run first.
				TextView tv_Message = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
				tv_Message.setText(""+msg.obj);
			break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Builds a non-cancellable alert from the stored context; only its OK button closes it.
	 */
	public void ShowDialog(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Leopard Demo Application");
		alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("OK",	new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,	int id) {
			dialog.dismiss();			
		}
	});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Creates an indeterminate, non-cancellable progress dialog and keeps it in the static dialog
	 * field.
	 */
	public static void progressDialog(Context context, String msg) {

		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}
	/**
	 * Powers up the SAM card on a background thread and reports the result in the custom dialog.
	 */
	private class InitiallizeAsync extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * This starting buffer is replaced by whatever bPowerUpCommand returns, which may be null.
		 */
		byte[] respbuff = new byte[260];
		
		
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context, "Please Wait");			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Log.e(TAG, "iInitalize do in background");
			// Level argument for the power-up command, passed through as is.
			byte blevel = 0x00;

			try {
				
			 respbuff =  Activity_Main.sam.bPowerUpCommand(blevel);
				if (respbuff != null) {
					Log.e(TAG, "respbuf..." + HexString.bufferToHex(respbuff));

				} else {
					Log.e(TAG, "resp error");
				}
				// The result code is read only after the command returns, so it belongs to this
				// power-up call.
				iRetVal = Activity_Main.sam.iGetReturnCode();
				Log.e(TAG, "iInitialize iretval...." + iRetVal);
			} catch (NullPointerException e1) {
				e1.printStackTrace();
				Log.e(TAG, "Null pointer exception.." + e1);
				// The exception is turned into a code so that onPostExecute can show a message
				// instead of the task failing.
				iRetVal =   DEVICE_NOTCONNECTED;
					
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so it can touch the dialog's views directly.
			Log.e(TAG,"Power up"+ iRetVal);
			// Hides the spinner and shows OK so the user can close the dialog after the outcome is
			// displayed.
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			
			// Branch order matters. A positive code opens the SAM box first. Next, any non-empty
			// response counts as success, even when the code is zero or negative. The error codes
			// below are tested only when the response is null or empty. For example, a code of 0
			// with a 10-byte response shows "SamCard Powerup Success".
			if (iRetVal == DEVICE_NOTCONNECTED) {
				SamHandler.obtainMessage(2,	"DEVICE_NOTCONNECTED").sendToTarget();
			} 
			else if(iRetVal>0){
				samcardbox();
				// Closes the waiting dialog once the SAM box is on screen, leaving the box as the
				// only dialog.
				dlgCustomdialog.dismiss();
			
			}
			else if (respbuff!= null &&respbuff.length > 0) {
				SamHandler.obtainMessage(2,	"SamCard Powerup Success").sendToTarget();
				
			} 
		
			else if (iRetVal == SAM.DEMO_VERSION) {
				SamHandler.obtainMessage(2,	"Library is in demo version").sendToTarget();
			} else if (iRetVal == SAM.INVALID_DEVICE_ID) {
				SamHandler.obtainMessage(2, "Connected  device is not license authenticated.").sendToTarget();
			} else if (iRetVal == SAM.ILLEGAL_LIBRARY) {
				SamHandler.obtainMessage(2, "Library not Activated").sendToTarget();
			} else if (iRetVal == SAM.FAILURE) {
				SamHandler.obtainMessage(2, "Operation failed").sendToTarget();
			} else if (iRetVal == SAM.CARD_REMOVED) {
				SamHandler.obtainMessage(2, "Sam Card  removed").sendToTarget();
			} else if (iRetVal == SAM.READ_TIME_OUT) {
				SamHandler.obtainMessage(2, "Upon time out for read expires")
						.sendToTarget();
			} else if (iRetVal == SAM.PARAM_ERROR) {
				SamHandler.obtainMessage(2, "Upon incorrect number of parameters has been sent")
						.sendToTarget();
			}else if (iRetVal == SAM.NOT_INSERTED) {
				SamHandler.obtainMessage(2, "Sam card not present")
						.sendToTarget();
			}else {
				SamHandler.obtainMessage(2, "Unsuccessful operation").sendToTarget();
				// For a code not matched above, the spinner is shown again next to the OK button.
				llprog.setVisibility(View.VISIBLE);
				btnOk.setVisibility(View.VISIBLE);
				
			}

			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Asks the library for the card's status and maps the returned code to a message.
	 */
	private class CardStatusAsync extends AsyncTask<Integer, Integer, Integer> {
		

		@Override
		protected void onPreExecute() {
			dlgShowCustom(context, "Please Wait");
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				
				// Any NullPointerException in this call, for example when Activity_Main.sam is
				// null, is reported as DEVICE_NOTCONNECTED.
				iRetVal = Activity_Main.sam.iGetCardStatus();
				Log.e(TAG, "card Status async.... iRetval..."	+ iRetVal);

			} catch (NullPointerException e) {
				Log.e(TAG, "Exception.. " + e);
				iRetVal = DEVICE_NOTCONNECTED;
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			
			// A code that matches none of these branches leaves the dialog text at "Please Wait",
			// with only the OK button shown.
			if (iRetVal == DEVICE_NOTCONNECTED) {
				SamHandler.obtainMessage(2, "Device not Connected").sendToTarget();
			} else if(iRetVal == SAM.FAILURE) {
				SamHandler.obtainMessage(2, "Card Status Failed").sendToTarget();
			}
			else if(iRetVal == SAM.CARD_ABORTED) {
				// CARD_ABORTED is reported here as a card being present; power down reports the
				// same code as aborted.
				SamHandler.obtainMessage(2, "Sam Card is present").sendToTarget();
			}
			else if (iRetVal == SAM.READ_TIME_OUT) {
				SamHandler.obtainMessage(2, "Upon time out for read expires")
						.sendToTarget();
			} else if (iRetVal == SAM.PARAM_ERROR) {
				SamHandler.obtainMessage(2, "Upon incorrect number of parameters has been sent")
						.sendToTarget();
			} else if (iRetVal == SAM.NOT_INSERTED) {
				SamHandler.obtainMessage(2, "Please insert sam card")
						.sendToTarget();
			} else if (iRetVal == SAM.DEMO_VERSION) {
				SamHandler.obtainMessage(2,	"Library is in demo version").sendToTarget();
			} else if (iRetVal == SAM.INVALID_DEVICE_ID) {
				SamHandler.obtainMessage(2, "Connected  device is not license authenticated.").sendToTarget();
			} else if (iRetVal == SAM.INSERTED_AND_POWERED) {
				SamHandler.obtainMessage(2, "SAM card inserted and powerd up").sendToTarget();
			}

			super.onPostExecute(result);
		}
	}
	
	/**
	 * Powers down the SAM card and reports the outcome in the custom dialog.
	 */
	private class PowerDwnAsync extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context, "Please Wait");
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				
				// Same null handling as the other tasks: a NullPointerException becomes
				// DEVICE_NOTCONNECTED.
				iRetVal = Activity_Main.sam.iPowerDown();
			} catch (NullPointerException e) {
				iRetVal = DEVICE_NOTCONNECTED;
				return iRetVal;
			}
			return iRetVal;
		}
		@Override
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
		
			if (iRetVal == DEVICE_NOTCONNECTED) {
				SamHandler.obtainMessage(2, "Device not Connected").sendToTarget();
			} 
			else if(iRetVal == SAM.FAILURE) {
				SamHandler.obtainMessage(2, "Operation Failed").sendToTarget();
			}else if(iRetVal == SAM.CARD_ABORTED) {
				SamHandler.obtainMessage(2, "Sam Card is aborted").sendToTarget();
			}else if (iRetVal == SAM.BYTE_READING_ERR) {
				SamHandler.obtainMessage(2, "Sam Card Reader Error").sendToTarget();
			}else if (iRetVal == SAM.UNKNOWN_READER_CMD) {
				SamHandler.obtainMessage(2, "Unknown reader command").sendToTarget();
			}else if (iRetVal == SAM.READ_TIME_OUT) {
				SamHandler.obtainMessage(2, "Time Out").sendToTarget();
			} else if (iRetVal == SAM.PARAM_ERROR) {
				SamHandler.obtainMessage(2, "Upon incorrect number of parameters has been sent")
						.sendToTarget();
			}  else if (iRetVal == SAM.NOT_INSERTED) {
				SamHandler.obtainMessage(2, "Please insert sam card")
						.sendToTarget();
			} else if (iRetVal == SAM.DEMO_VERSION) {
				SamHandler.obtainMessage(2,	"Library is in demo version").sendToTarget();
			} else if (iRetVal == SAM.INVALID_DEVICE_ID) {
				SamHandler.obtainMessage(2, "Connected  device is not license authenticated.").sendToTarget();
			} else if (iRetVal == SAM.ILLEGAL_LIBRARY) {
				SamHandler.obtainMessage(2, "Library not Activated").sendToTarget();
			} else if (iRetVal == SAM.SUCCESS) {
				// Only an exact SUCCESS code gives the success text. Codes not listed leave
				// "Please Wait" in place.
				SamHandler.obtainMessage(2, "Power down success").sendToTarget();
			}
			   super.onPostExecute(result);
		}
	}
	/**
	 * Opens a cancellable dialog whose button sends one fixed APDU and shows the response as hex.
	 */
	public void samcardbox() {
	
		// Uses the stored context from the row tap, so it must be called after onItemClick has set
		// that context.
		final Dialog smartdialog = new Dialog(context);
		smartdialog.setContentView(R.layout.customsam);
		smartdialog.setTitle("Sam Card");
		smartdialog.setCancelable(true);

		final TextView sendapdu_tv = (TextView) smartdialog.findViewById(R.id.sendapdu_tv1);
		TextView view1 = (TextView) smartdialog	.findViewById(R.id.textView18);
		Button sendapdu_but = (Button) smartdialog.findViewById(R.id.sendapdu_but1);
		sendapdu_but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "sendapdu button onclick");
				// The button is disabled before the exchange and is not enabled again here, so
				// each box sends the command once.
				v.setEnabled(false);
				// The card exchange blocks, so it runs off the UI thread and its text is set back
				// on it.
				AsyncTask.execute(new Runnable() {
					public void run() {
						String selectMf = "";
						try {
							Log.e(TAG, "inside try");

							// Fixed command string, sent as is to bSendReceiveApduCmd.
							String apdu = "8060000000";
							Log.e(TAG, "1");
							byte[] responsebuf = Activity_Main.sam.bSendReceiveApduCmd(apdu);
							Log.e(TAG, "2");
							Log.e(TAG, "respnsebuff...");

							Log.e(TAG, "response buf...." + HexString.bufferToHex(responsebuf));

							// The return code is used as the number of valid response bytes.
							int sendapdu3 = Activity_Main.sam.iGetReturnCode();
							Log.e(TAG, "3");

							Log.e(TAG, "return value...." + sendapdu3);
							Log.d(TAG, "Response 3 Data three" + sendapdu3);

							String selectDf = "";
							// Example: a code of 4 turns the first 4 bytes of the response into
							// hex. A code of 0 or less leaves selectDf empty.
							if (sendapdu3 > 0) {
						
								selectDf = HexString.bufferToHex(responsebuf, 0, sendapdu3);
							}
							Log.d(TAG, "App Select MF :\n" + selectMf	+ "\nSelect DF 7000 :\n" + selectDf + "\n");
							// selectMf stays empty, so the outcome depends only on selectDf. An
							// empty selectDf sends the "secured" alert through SamHandler (what
							// 1), which shows it on the handler's thread.
							if ((selectMf.equals("")) & (selectDf.equals(""))) {
								SamHandler.obtainMessage(1,"Sam Card is secured.Please Insert another card").sendToTarget();

							} else {
						
								final String shown = "Select MF :\n" + selectMf + "\nSelect DF 7000 :\n" + selectDf + "\n";
								// View changes must happen on the UI thread, so the text is posted
								// to the TextView instead of set from this background thread.
								sendapdu_tv.post(new Runnable() {
									public void run() {
										sendapdu_tv.setText(shown);
									}
								});
							}
						} catch (Exception e1) {
							// Any failure, including a null response buffer, is only logged, and
							// the text view keeps its old content.
							Log.e(TAG, "Exception....." + e1);
						}
					}
				});
			}

		});
		// Shown right away; the APDU runs only when the button is pressed.
		smartdialog.show();

	}
	
	
}
