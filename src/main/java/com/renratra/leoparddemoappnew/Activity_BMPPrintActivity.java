/*
 * Shows either the picked image or the default drawable, and prints it on a background task
 * through the shared printer in Activity_Main. The "CHECK" extra decides greyscale or BMP printing
 * once in onCreate. A pick from the gallery replaces the shown image and becomes the print source.
 * The task's integer result, one of the printer's codes or a local one, is shown in a dialog.
 */
package com.renratra.leoparddemoappnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

import com.evdetra.api.Printer;

/**
 * Shows the image to print, the one picked from the gallery or the default logo1, and prints
 * it: as a BMP with "CHECK" = "bmpprint", in greyscale with "CHECK" = "grayscaleprint".
 */
public class Activity_BMPPrintActivity extends Activity {
	/**
	 * A local result returned when the print task hits a NullPointerException.
	 */
	private static final int DEVICE_NOTCONNECTED = -100;
	/**
	 * Request code that ties the gallery result back to this screen.
	 */
	private static final int RESULT_LOAD_IMAGE = 10;
	private boolean bGreyscale;
	private Uri picked = null;
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any other or missing extra selects BMP printing.
		bGreyscale = "grayscaleprint".equals(getIntent().getStringExtra("CHECK"));
		setTitle(bGreyscale ? "GrayScale Image Print" : "Custom Image Print");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		image = new ImageView(this);
		image.setImageResource(R.drawable.logo1);
		layout.addView(image);
		Button select = new Button(this);
		select.setText("Select image");
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), RESULT_LOAD_IMAGE);
			}
		});
		layout.addView(select);
		Button print = new Button(this);
		print.setText("Print");
		print.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new PrintTask().execute();
			}
		});
		layout.addView(print);
		setContentView(layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty pick keeps the previous image and source.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
			picked = data.getData();
			image.setImageURI(picked);
		}
	}

	/**
	 * The printer calls block, so they run in doInBackground, and the dialog is shown in
	 * onPostExecute on the UI thread.
	 */
	private class PrintTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// With no pick, the resource id itself is passed to the printer, together with
				// this activity as the context.
				if (picked == null) {
					return bGreyscale ? Activity_Main.insPrinter.iGreyscalePrint(Activity_BMPPrintActivity.this, R.drawable.logo1)
							: Activity_Main.insPrinter.iBmpPrint(Activity_BMPPrintActivity.this, R.drawable.logo1);
				}
				// The stream is handed to the printer and not closed here.
				InputStream bmp = getContentResolver().openInputStream(picked);
				return bGreyscale ? Activity_Main.insPrinter.iGreyscalePrint(bmp) : Activity_Main.insPrinter.iBmpPrint(bmp);
			} catch (NullPointerException e) {
				return DEVICE_NOTCONNECTED;
			} catch (Exception e) {
				return Printer.PR_FAIL;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			String message;
			// result is an Integer compared with int constants, so each test unboxes it; a code
			// matching none of them falls through to the unknown-response message.
			if (result == DEVICE_NOTCONNECTED)
				message = "Device not connected";
			else if (result == Printer.PR_SUCCESS)
				message = "Printing Successful";
			else if (result == Printer.PR_PLATEN_OPEN)
				message = "Platen open";
			else if (result == Printer.PR_PAPER_OUT)
				message = "Paper out";
			else if (result == Printer.PR_IMPROPER_VOLTAGE)
				message = "Printer at improper voltage";
			else if (result == Printer.PR_FAIL)
				message = "Printing failed";
			else if (result == Printer.PR_PARAM_ERROR)
				message = "Parameter error";
			else if (result == Printer.PR_NO_RESPONSE)
				message = "No response from Leopard device";
			else if (result == Printer.PR_DEMO_VERSION)
				message = "Library in demo version";
			else if (result == Printer.PR_INVALID_DEVICE_ID)
				message = "Connected  device is not authenticated.";
			else
				message = "Unknown Response from Device";
			// The dialog cannot be cancelled with back, so OK is the only way to dismiss it.
			new AlertDialog.Builder(Activity_BMPPrintActivity.this).setTitle("Leopard Demo Application")
					.setMessage(message).setCancelable(false).setPositiveButton("OK", null).show();
		}
	}
}
