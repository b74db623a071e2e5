/*
 * Drives a fingerprint sensor from a four-row list, where each row starts an AsyncTask that
 * captures minutiae, verifies them, or reads a compressed or uncompressed finger image through
 * Activity_Main.intFps. Every task follows one pattern: onPreExecute opens the custom dialog
 * through dlgShowCustom, doInBackground calls the sensor and stores a code in the shared iRetVal,
 * and onPostExecute hides the progress row, shows the OK button and posts a text for that code to
 * fpsHandler, which writes it into the dialog. The capture and image tasks leave a template in
 * bufvalue and set verifyfinger on success. The verify task checks that flag before matching
 * bufvalue, and the image tasks also decode a BMP into imgCapture.
 */
package com.renratra.leoparddemoappnew;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdetra.api.FPS;
import com.evdetra.api.FpsConfig;
import com.evdetra.api.FpsImageAPI;

import java.util.ArrayList;
import java.util.List;

public class Frag_FPS extends Fragment {

	ListView fpsListView;
	/**
	 * One row per entry of titles, paired by index with descriptions, so both arrays must keep the
	 * same length (four each).
	 */
	List<GenRowItem1> lRowItems;
	/**
	 * Local code for a NullPointerException during a sensor call; it is checked first in every
	 * onPostExecute, so it takes priority over the FPS codes.
	 */
	private static final int DEVICE_NOTCONNECTED = -100;
	private static ProgressDialog dlgProgress ;
	/**
	 * Replaced by every dlgShowCustom call, so fpsHandler and the tasks always act on the most
	 * recently opened dialog.
	 */
	public static Dialog dlgCustomdialog;
	private String[] titles ={"[1]Capture Finger",
		  					  "[2]Verify Finger",
		  					  "[3]Image Compressed",
		  					  "[4]Image Uncompressed"};

	private static final String[] descriptions = { "", "", "", "" };
	/**
	 * Shared by all four task classes: doInBackground writes it and onPostExecute reads the field
	 * rather than its result argument. The two match unless another task has written the field in
	 * between.
	 */
	private int	iRetVal;

	//holds the title width of the custom dialog
	private int iWidth = 500;
	private static ProgressBar pbProgress;
	private Button btnOk;
	private LinearLayout llprog;
	FpsConfig fpsconfig = new FpsConfig();
	/**
	 * Minutiae template from the last capture or image read; the verify task passes it to
	 * iFpsVerifyMinutiae. A failed image read returns before reassigning it, so it keeps the
	 * previous template.
	 */
	private byte[] bufvalue = new byte[0];
	private byte[] image=new byte[0];
	private byte[] image1=new byte[0];
	/**
	 * Set by a successful capture or image read and cleared only when a capture starts; while
	 * false, verification is refused with the -1000 marker.
	 */
	private boolean verifyfinger = false;
	/**
	 * Filled only by the compressed task, in order: compressed data from the sensor, then the
	 * uncompressed raw data, then BMP bytes that onPostExecute decodes.
	 */
	byte[] bBmpData,bCmpData,bUncmpData;
	/**
	 * Taken from the clicked row just before each task starts, because onPreExecute needs it to
	 * build the dialog.
	 */
	Context context;
	private ImageView imgCapture ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.frag_fps, container, false);

		// The list is rebuilt on every onCreateView, so rows never accumulate across view
		// recreation.
		lRowItems = new ArrayList<GenRowItem1>();
		for (int i = 0; i < titles.length; i++) {
			GenRowItem1 item = new GenRowItem1(titles[i], descriptions[i]);
			lRowItems.add(item);
		}

		imgCapture= (ImageView) view.findViewById(R.id.captureimge);
		fpsListView = (ListView) view.findViewById(R.id.fpsListView);



		// The adapter sees the same list object, so rows come out in titles order and list
		// position n maps to titles[n].
		Adapter_MagBase adapter = new Adapter_MagBase(getActivity(), lRowItems);

		fpsListView.setAdapter(adapter);

		fpsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions 0 to 3 map to capture, verify, compressed image and uncompressed
				// image; any other position does nothing.
				switch (position) {
				case 0: // capture finger

					if (Activity_Main.help) {
						Log.v("Dev LeoApp Main ", "CaptureFinger clicked");
					}
					context = view.getContext();
					// The previous fingerprint image is hidden; only a successful image task makes
					// it visible again.
					imgCapture.setVisibility(View.INVISIBLE);
					CaptureFingerAsyn template = new CaptureFingerAsyn();
					// The integer argument is not read by doInBackground; a new task object is
					// needed per click because an AsyncTask runs at most once.
					template.execute(0);

					break;
				case 1: //Verify Finger
					{
						
						context = view.getContext();
						imgCapture.setVisibility(View.INVISIBLE);
						VerifyTempleAsync verifyTemp = new VerifyTempleAsync();
						verifyTemp.execute(0);
					}
					break;
				case 2: //Image Compressed

					context = view.getContext();
					imgCapture.setVisibility(View.INVISIBLE);
					FpsImagecompressed imageCompressed = new FpsImagecompressed();
					imageCompressed.execute(0);

					break;
				case 3: //Image Uncompressed
					context = view.getContext();
					imgCapture.setVisibility(View.INVISIBLE);
					UncompressedImage uncompressImage = new UncompressedImage();
					uncompressImage.execute(0);

					break;
				}
			}
		});

		return view;
	}

	//Captures the finger minutiae
	public class CaptureFingerAsyn extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Place your finger on FPS ...");
			// The capture replaces bufvalue, so verification waits for it to succeed again.
			verifyfinger=false;
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			try 
			{
				// This preallocated array is replaced by the capture call's return value on the
				// next line.
				bufvalue = new byte[3500];
				fpsconfig =new FpsConfig(0, (byte)15 );
				//Capture Minutiae Data
				bufvalue = Activity_Main.intFps.bFpsCaptureMinutiae(fpsconfig);
				// The return code is read separately from the returned buffer, so success is
				// judged by this code even when bufvalue comes back null.
				iRetVal = Activity_Main.intFps.iGetReturnCode();
				if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","LEOPARD FPS Capture doInBackground Val"+iRetVal );

				// A null buffer only skips the length log; the return code is still reported in
				// onPostExecute.
				if(bufvalue != null)
				{
					byte[] bMinutiaeData = Activity_Main.intFps.bGetMinutiaeData();
					if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","FPS Capture Temp bufval"+bufvalue );
					//Success with template; the log gets its length, never the template itself
					Log.i("Capture", "Finger Data: " + bMinutiaeData.length + " bytes");
				}
				if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","FPS Capture Temp fpsconfig"+fpsconfig );
			}
			catch (NullPointerException exception)
			{
				// Any NullPointerException in the sensor calls, for example when
				// Activity_Main.intFps is null, is reported as DEVICE_NOTCONNECTED (-100).
				iRetVal=DEVICE_NOTCONNECTED;
				if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","LEOPARD FPS Capture EXP"+iRetVal );
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// llprog and btnOk belong to the dialog built in onPreExecute, so they exist by the
			// time this runs.
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Frag_Printer.help)	Log.e("Dev LeoApp Main ","LEOPARD FPS Capture onPostExecute Val"+iRetVal );
			// Each code maps to one message; a code that matches none of the branches updates the
			// buttons but leaves the dialog text unchanged.
			if(iRetVal == DEVICE_NOTCONNECTED)
			{
				fpsHandler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if(iRetVal==FPS.SUCCESS)
			{
				verifyfinger=true;
				Log.e("Capture", "FPS Finger....>" + verifyfinger);
				fpsHandler.obtainMessage(1, "Capture finger success").sendToTarget();
			}
			else if(iRetVal == FPS.FPS_INACTIVE_PERIPHERAL)
			{
				fpsHandler.obtainMessage(1, "Peripheral is inactive").sendToTarget();
			}
				else if (iRetVal == FPS.TIME_OUT) {
				fpsHandler.obtainMessage(1, "Capture finger time out").sendToTarget();
			}
			else if (iRetVal == FPS.FAILURE) {
				fpsHandler.obtainMessage(1, "Capture finger failed").sendToTarget();
			}
			else if (iRetVal == FPS.PARAMETER_ERROR) {
				fpsHandler.obtainMessage(1, "Parameter error").sendToTarget();
			}
			else if (iRetVal == FPS.FPS_INVALID_DEVICE_ID) {
				fpsHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}
			else if(iRetVal == FPS.FPS_ILLEGAL_LIBRARY)
			{
				fpsHandler.obtainMessage(1,"Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}
	}

	//Captures a compressed finger image
	public class FpsImagecompressed extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Please Place your Finger on FPS and \n wait for the response...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try 
			{
				image = new byte[3500];
				iRetVal = Activity_Main.intFps.iGetFingerImageCompressed(image,new FpsConfig(1, (byte)15 ));
				if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","LEOPARD FPS ImgComp doInBackground Val"+iRetVal );

				// A negative code returns at once, so the image fields and bufvalue keep their
				// values from any earlier run.
				if(iRetVal <0)
				{
					return iRetVal;
				}
				
				//Image Compressed
				bCmpData=Activity_Main.intFps.bGetImageData();
				//Minutiae
				bufvalue = Activity_Main.intFps.bGetMinutiaeData();
				Log.i("Minutiae", "Image Compressed Data: " + bufvalue.length + " bytes");
				
				//Image UnCompressed
				bUncmpData  = FpsImageAPI.bGetUncompressedRawData(bCmpData);
				//Convert BMP
				bBmpData    = FpsImageAPI.bConvertRaw2bmp(bUncmpData);

			}
			catch (NullPointerException exception)
			{
				iRetVal=DEVICE_NOTCONNECTED;
				if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","LEOPARD FPS ImgComp EXP Val"+iRetVal );
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Frag_Printer.help)	Log.e("Dev LeoApp Main ","LEOPARD FPS ImgComp onPostExecute Val"+iRetVal );
			if(iRetVal == DEVICE_NOTCONNECTED)
			{
				fpsHandler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if(iRetVal>0)
			{
				fpsHandler.obtainMessage(1, "Get Compressed Image data success").sendToTarget();

				verifyfinger=true;
				imgCapture.setVisibility(View.VISIBLE);
				// decodeByteArray returns null for bytes it cannot decode, in which case the
				// ImageView shows no image.
				Bitmap bmpfinalnew = BitmapFactory.decodeByteArray(bBmpData, 0,bBmpData.length);
				imgCapture.setImageBitmap(bmpfinalnew);

			}
			else if (iRetVal == FPS.FPS_INACTIVE_PERIPHERAL) {
				fpsHandler.obtainMessage(1, "Peripheral is inactive").sendToTarget();
			}
				else if (iRetVal == FPS.TIME_OUT) {
				fpsHandler.obtainMessage(1, "Capture finger time out").sendToTarget();
			}
			else if(iRetVal == FPS.FPS_ILLEGAL_LIBRARY)
			{
				fpsHandler.obtainMessage(1,"Illegal library").sendToTarget();
			}
			else  if (iRetVal == FPS.FAILURE) {
				fpsHandler.obtainMessage(1, "Comm Failure").sendToTarget();
			}
			else if (iRetVal == FPS.PARAMETER_ERROR) {
				fpsHandler.obtainMessage(1, "Parameter error").sendToTarget();
			}
			else if (iRetVal == FPS.FPS_DEMO_VERSION) {
				fpsHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == FPS.FPS_INVALID_DEVICE_ID) {
				fpsHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}
			else if(iRetVal == FPS.FPS_ILLEGAL_LIBRARY)
			{
				fpsHandler.obtainMessage(1,"Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}
	}

	//Captures an uncompressed finger image
	public class UncompressedImage extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * BMP bytes built in onPostExecute from the device's image data for display.
		 */
		byte[] value;
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Please Place your Finger on FPS and \nwait for the response...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {

					//Image UnCompressed
					image1 = new byte[3500];
					iRetVal = Activity_Main.intFps.iGetFingerImageUnCompressed(image1, new FpsConfig(1,(byte)15));
					// Posted from the worker thread; fpsHandler applies it on its own looper, and
					// the result message from onPostExecute later replaces it.
					fpsHandler.obtainMessage(1, "Please wait for the response...").sendToTarget();
					Log.i("", "new"+image1);				
					// As in the compressed task, a negative code skips reading the minutiae, so
					// bufvalue keeps its previous contents.
					if(iRetVal < 0)
					{
						return iRetVal;
					}
					//Minutiae
					bufvalue = Activity_Main.intFps.bGetMinutiaeData();
					Log.i("Minutiae", "Image UnCompressed Data: " + bufvalue.length + " bytes");
					if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","LEOPARD FPS ImgComp doInBackground Val"+iRetVal );

				} 
			catch (NullPointerException exception)
			{
				iRetVal=DEVICE_NOTCONNECTED;
				if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","LEOPARD FPS ImgComp EXP Val"+iRetVal );
				exception.printStackTrace();
				return iRetVal;
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Frag_Printer.help)	Log.e("Dev LeoApp Main ","LEOPARD FPS UnComp onPostExecute Val"+iRetVal );
			if(iRetVal == DEVICE_NOTCONNECTED)
			{
				fpsHandler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if(iRetVal > 0)
			{
				fpsHandler.obtainMessage(1, "Get unCompressed image data success").sendToTarget();

				verifyfinger=true;
				// Reads the image held by the device object after the uncompressed capture, then
				// wraps the raw data as a BMP before decoding.
				byte[] imageBytes = Activity_Main.intFps.bGetImageData();
				value = FpsImageAPI.bConvertRaw2bmp(imageBytes);
				Bitmap bmpfinalnew = BitmapFactory.decodeByteArray(value, 0,value.length);
				imgCapture.setVisibility(View.VISIBLE);
				imgCapture.setImageBitmap(bmpfinalnew);

			}
			else if (iRetVal == FPS.FPS_INACTIVE_PERIPHERAL) {
				fpsHandler.obtainMessage(1, "Peripheral is inactive").sendToTarget();
			}
				else if (iRetVal == FPS.TIME_OUT) {
				fpsHandler.obtainMessage(1, "Capture finger time out").sendToTarget();
			}
			else if (iRetVal == FPS.FAILURE) {
				fpsHandler.obtainMessage(1, "Capture UncompressedImage is Failure").sendToTarget();
			}
			else if (iRetVal == FPS.PARAMETER_ERROR) {
				fpsHandler.obtainMessage(1, "Parameter error").sendToTarget();
			}

			else if (iRetVal == FPS.FPS_DEMO_VERSION) {
				fpsHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == FPS.FPS_INVALID_DEVICE_ID) {
				fpsHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}
			else if(iRetVal == FPS.FPS_ILLEGAL_LIBRARY)
			{
				fpsHandler.obtainMessage(1,"Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	//Verifies the captured minutiae
	public class VerifyTempleAsync extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Place your finger on FPS ...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Log.e("Capture", "FPS Finger....>" + verifyfinger);

			// Without a successful earlier capture or image read, no sensor call is made.
			if(!verifyfinger){
				// This runs on the background thread, so the view is changed on the UI thread.
				llprog.post(new Runnable() {
					public void run() {
						llprog.setVisibility(View.GONE);
					}
				});
				// Private marker, not an FPS code, that onPostExecute turns into the capture-first
				// message.
				iRetVal=-1000;
			}
			else if(verifyfinger)
			{
				try
				{
					//Verify the Minutiae Data
					iRetVal = Activity_Main.intFps.iFpsVerifyMinutiae(bufvalue,new FpsConfig(1, (byte)15));
					if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","LEOPARD FPS VerifyTemp doInBackground Val"+iRetVal );
				}
				catch (NullPointerException exception)
				{
					iRetVal=DEVICE_NOTCONNECTED;
					if(Frag_Printer.help)		Log.e("Dev LeoApp Main ","LEOPARD FPS VerifyTemp EXP Val"+iRetVal );
					return iRetVal;
				}
			}
			return iRetVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if(Frag_Printer.help)	Log.e("Dev LeoApp Main ","LEOPARD FPS VerifyTemp onPostExecute Val"+iRetVal );
			// DEVICE_NOTCONNECTED and -1000 are checked before the FPS codes, so these local
			// markers win over any library code with an equal value.
			if(iRetVal == DEVICE_NOTCONNECTED)
			{
				fpsHandler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if(iRetVal==-1000)
			{
				fpsHandler.obtainMessage(1, "Please capture finger and then verify").sendToTarget();
			}
			else if (iRetVal == FPS.SUCCESS) {
				fpsHandler.obtainMessage(1, "Captured template verification is success").sendToTarget();
			}
			else if (iRetVal == FPS.FPS_INACTIVE_PERIPHERAL) {
				fpsHandler.obtainMessage(1, "Peripheral is inactive").sendToTarget();
			}
				else if (iRetVal == FPS.TIME_OUT) {
			fpsHandler.obtainMessage(1, "Capture finger time out").sendToTarget();
		}
		else if(iRetVal == FPS.FPS_ILLEGAL_LIBRARY)
		{
			fpsHandler.obtainMessage(1,"Illegal library").sendToTarget();
		}
			else if (iRetVal == FPS.FAILURE) {
				fpsHandler.obtainMessage(1, "Captured template verification is failed,\nWrong finger placed"	).sendToTarget();
			}
			else if (iRetVal == FPS.PARAMETER_ERROR) {
				fpsHandler.obtainMessage(1, "Parameter error").sendToTarget();
			}

			else if (iRetVal == FPS.FPS_DEMO_VERSION) {
				fpsHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if (iRetVal == FPS.FPS_INVALID_DEVICE_ID) {
				fpsHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}
			else if (iRetVal == FPS.FPS_ILLEGAL_LIBRARY) {
				fpsHandler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Shows a non-cancelable indeterminate ProgressDialog, kept in the static dlgProgress, with
	 * the given text.
	 */
	public void ProgressDailog(Context con,String str)
	{
		dlgProgress =new ProgressDialog(con);
		dlgProgress.setMessage(str);
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(false);
		dlgProgress.show();			
		
	}
	
	//Custom dialog for show various messages
	protected void dlgShowCustom(Context context,String Message) {
		// A new dialog is built on every call, and llprog, pbProgress and btnOk are reassigned
		// from it so the task's onPostExecute can reach them.
		dlgCustomdialog = new Dialog(context);
		dlgCustomdialog.setTitle("Leopard Demo App");
		// Back and outside taps cannot close it, so the OK button wired below is the only way to
		// dismiss it.
		dlgCustomdialog.setCancelable(false);
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A color of 0 is fully transparent, so only the inflated layout's own background shows.
		dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dlgCustomdialog.setContentView(R.layout.progressdialog);
		TextView title_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
		title_tv.setWidth(iWidth);
		TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
		message_tv.setText(Message);
		llprog =(LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
		pbProgress=(ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
		// MULTIPLY with red tints the indeterminate spinner red.
		pbProgress.getIndeterminateDrawable().setColorFilter(Color.RED,PorterDuff.Mode.MULTIPLY);
		btnOk=(Button) dlgCustomdialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// Dismisses the static dialog, which is the most recent one opened.
				dlgCustomdialog.dismiss();
			}
		});
		dlgCustomdialog.show();
	}

	//Handler to show messages in the custom dialog
	@SuppressLint("HandlerLeak")
	Handler fpsHandler = new Handler() 
					{
				        @Override
				        public void handleMessage(Message msg) 
						{
				        	switch (msg.what) 
				        	{
				        	// Only what == 1 is handled: its obj becomes the dialog's message
				        	// text, and a null obj shows as the text null.
				        	case 1:
				        		try
				        		{
				        			TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
				        			message_tv.setText(""+msg.obj);
				        		}
				        		catch(Exception exception)
				        		{
				        			
				        		}
				        		break;
				        	}
				        }
					 };

	
	Bitmap bitmapimage = null;
}
