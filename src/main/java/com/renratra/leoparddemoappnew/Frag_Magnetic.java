/*
 * A fragment whose list has one entry; tapping it reads a magnetic card and shows the outcome in a
 * dialog. The click stores the view's context and starts ReadMagcardAsyc, whose onPreExecute opens
 * the dialog and binds its views to fields. doInBackground then blocks on the shared card reader
 * and stores its return code in iRetVal. onPostExecute turns that code into a message, and on
 * success it wires three buttons that fetch each track's data on demand. Message text always
 * reaches the dialog's tvMessage through magHandler.
 */
package com.renratra.leoparddemoappnew;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

import com.evdetra.api.MagCard;

public class Frag_Magnetic extends Fragment {

    /**
     * Built by pairing titles[i] with descriptions[i], so descriptions needs at least as many
     * entries as titles or the loop in onCreateView throws ArrayIndexOutOfBoundsException.
     */
    List<GenRowItem1> lRowItems;
    ListView magListView;
    /**
     * Static and replaced on every read, so magHandler and the button listeners always act on the
     * dialog created most recently.
     */
    public static Dialog dlgCustomdialog;

    /**
     * An entry's index is its list position, and the click switch only acts on position 0.
     */
    public static final String[] titles = new String[] { "[1]Read Magcard Data" };

    private static final String[] descriptions = new String[] { "" };
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute, which tests this
     * field rather than its result argument; both hold the same value because doInBackground
     * returns it.
     */
    private int iRetVal;
    private Button btnOk;
    private Button btnCancel;
    private Button btn_track1Data;
    private Button btn_track2Data;
    private Button btn_track3Data;
    /**
     * This and the other dialog view fields stay null until dlgShowCustom binds them;
     * onPostExecute dereferences them without checks.
     */
    private LinearLayout llprog;
    private LinearLayout lltrack;
    Context context;

    private ProgressBar pbProgress;

    /**
     * Code of our own, kept outside the MagCard constants, for a reader that is missing.
     */
    private static final int DEVICE_NOTCONNECTED = -100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View magView = (View) inflater.inflate(R.layout.frag_magnetic, container, false);
        lRowItems = new ArrayList<GenRowItem1>();
        for (int i = 0; i < titles.length; i++) {
            GenRowItem1 item = new GenRowItem1(titles[i], descriptions[i]);
            lRowItems.add(item);
        }
        magListView = (ListView) magView.findViewById(R.id.magListView);
        Adapter_MagBase adapter = new Adapter_MagBase(getActivity(), lRowItems);
        magListView.setAdapter(adapter);
        magListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemInfoPosition = position;
                switch (itemInfoPosition) {
                case 0:
                    // Saved to a field because onPreExecute needs a context for the dialog and has
                    // no other way to receive one.
                    context = view.getContext();
                    ReadMagcardAsyc magcard = new ReadMagcardAsyc();
                    // The argument 0 is never read by doInBackground.
                    magcard.execute(0);
                    break;
                default:
                    break;
                }
            }
        });
        return magView;
    }

    @SuppressLint("HandlerLeak")
    Handler magHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                TextView tv_Message;
                tv_Message = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
                tv_Message.setText("" + msg.obj);
                break;
            default:
                break;
            }
        }
    };

    protected void dlgShowCustom(Context context, String Message) {
        // Being non-cancelable, back or an outside touch won't close it; only the Ok and Cancel
        // listeners below dismiss it.
        dlgCustomdialog = new Dialog(context);
        dlgCustomdialog.setTitle("Leopard Demo App");
        dlgCustomdialog.setCancelable(false);
        // Android requires requestWindowFeature before setContentView; in the other order it
        // throws AndroidRuntimeException.
        dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlgCustomdialog.setContentView(R.layout.progressdialog_mag);
        TextView tv_Title = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
        tv_Title.setWidth(500);
        TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
        message_tv.setText(Message);
        llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
        lltrack = (LinearLayout) dlgCustomdialog.findViewById(R.id.proglay31);
        pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
        // Tints the spinner red by multiplying its drawable's colours with opaque red.
        pbProgress.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        btn_track1Data = (Button) dlgCustomdialog.findViewById(R.id.btn_track1Data);
        btn_track2Data = (Button) dlgCustomdialog.findViewById(R.id.btn_track2);
        btn_track3Data = (Button) dlgCustomdialog.findViewById(R.id.btn_track3);
        btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlgCustomdialog.dismiss();
            }
        });
        btnCancel = (Button) dlgCustomdialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlgCustomdialog.dismiss();
            }
        });
        dlgCustomdialog.show();
    }

    /**
     * Android calls onPreExecute and onPostExecute on the UI thread, and doInBackground on a
     * worker thread, so only the blocking read runs off the UI thread.
     */
    public class ReadMagcardAsyc extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {

            // Building the dialog here, before the background work starts, means every view field
            // is bound by the time onPostExecute uses it.
            dlgShowCustom(context, "Please swipe the card...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Blocks until the reader returns, passing 10000L to it; the outcome comes from
                // iGetReturnCode afterwards, not from this call.
                Activity_Main.insMagcard.vReadMagCardData(10000L);
                iRetVal = Activity_Main.insMagcard.iGetReturnCode();
                if(Activity_Main.help)
                Log.e("Prow LeoApp Main ", "LEOPARD FPS ReadMag doInBackground Val" + iRetVal);
            } catch (NullPointerException e) {
                // A NullPointerException becomes DEVICE_NOTCONNECTED, so the user sees "Device
                // not connected".
                iRetVal = DEVICE_NOTCONNECTED;
                if(Activity_Main.help)
                Log.e("Prow LeoApp Main ", "LEOPARD FPS ReadMag EXP Val" + iRetVal);
                return iRetVal;
            }
            return iRetVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The spinner gives way to Ok for every outcome; the success branch hides Ok again and
            // shows the track buttons instead.
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            if(Activity_Main.help)
            Log.e("Prow LeoApp Main ", "LEOPARD FPS ReadMag onPostExecute Val" + iRetVal);
            // The first matching branch wins. A code that matches none sends no message, so the
            // dialog keeps "Please swipe the card..." with only Ok showing.
            if (iRetVal == DEVICE_NOTCONNECTED) {
                magHandler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (iRetVal == MagCard.MC_TRACK1_FAILED) {
                magHandler.obtainMessage(1, "Track1 data read failed").sendToTarget();
            } else if (iRetVal == MagCard.MC_TRACK2_FAILED) {
                magHandler.obtainMessage(1, "Track2 data read failed").sendToTarget();
            } else if (iRetVal == MagCard.MC_SUCCESS || iRetVal == MagCard.MC_TRACK3_FAILED) {
                btnOk.setVisibility(View.GONE);
                magHandler.obtainMessage(1, "Magnetic Card read data Successful").sendToTarget();
                lltrack.setVisibility(View.VISIBLE);
                // Attached only after a good read; each listener asks insMagcard for its track
                // when clicked, so it shows whatever the reader holds at that moment.
                btn_track1Data.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(Activity_Main.help)
                        Log.e("Prow LeoApp Main ", "Mag Track1 Data requested");
                        String track1 = Activity_Main.insMagcard.sGetTrack1Data();
                        // Null and an empty string both give the fallback text, so the message is
                        // never blank.
                        if (track1 != null && track1.length() > 0) {
                            magHandler.obtainMessage(1, track1).sendToTarget();
                        } else {
                            magHandler.obtainMessage(1, "Track 1 Data Not Avalable").sendToTarget();
                        }
                    }
                });
                btn_track2Data.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(Activity_Main.help)
                        Log.e("Prow LeoApp Main ", "Mag Track2 Data requested");
                        String track2 = Activity_Main.insMagcard.sGetTrack2Data();
                        if (track2 != null && track2.length() > 0) {
                            magHandler.obtainMessage(1, track2).sendToTarget();
                        } else {
                            magHandler.obtainMessage(1, "Track 2 Data Not Avalable").sendToTarget();
                        }
                    }
                });
                btn_track3Data.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(Activity_Main.help)
                        Log.e("Prow LeoApp Main ", "Mag Track3 Data requested");

                        String track3 = Activity_Main.insMagcard.sGetTrack3Data();
                        if (track3 != null && track3.length() > 0) {
                            magHandler.obtainMessage(1, track3).sendToTarget();
                        } else {
                            magHandler.obtainMessage(1, "Track 3 Data Not Avalable").sendToTarget();
                        }
                    }
                });
            } else if (iRetVal == MagCard.MC_FAILED) {
                magHandler.obtainMessage(1, "MagCard Read Error").sendToTarget();
            } else if (iRetVal == MagCard.MC_LRC_ERROR) {
                magHandler.obtainMessage(1, "LRC Error").sendToTarget();
            } else if (iRetVal == MagCard.MC_IMPROPER_SWIPE) {
                magHandler.obtainMessage(1, "IMPROPER SWIPE").sendToTarget();
            } else if (iRetVal == MagCard.MC_ILLEGAL_LIBRARY) {
                magHandler.obtainMessage(1, "Illegal Library").sendToTarget();
            } else if (iRetVal == MagCard.MC_DEMO_VERSION) {
                magHandler.obtainMessage(1, "API not supported for demo version").sendToTarget();
            } else if (iRetVal == MagCard.MC_TIME_OUT) {
                magHandler.obtainMessage(1, "Swipe Card TimeOut").sendToTarget();
            } else if (iRetVal == MagCard.MC_INACTIVE_PERIPHERAL) {
                magHandler.obtainMessage(1, "Peripheral is inactive").sendToTarget();
            } else if (iRetVal == MagCard.MC_PARAM_ERROR) {
                magHandler.obtainMessage(1, "Passed incorrect parameter").sendToTarget();
            } else if (iRetVal == MagCard.MC_DEMO_VERSION) {
                magHandler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (iRetVal == MagCard.MC_INVALID_DEVICE_ID) {
                magHandler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (iRetVal == MagCard.MC_ILLEGAL_LIBRARY) {
                magHandler.obtainMessage(1, "Library not valid").sendToTarget();
            }
            // Calls the base AsyncTask method last, once the message has been posted to
            // magHandler.
            super.onPostExecute(result);
        }
    }
}
