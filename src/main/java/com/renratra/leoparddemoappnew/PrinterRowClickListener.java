/*
 * Routes a click on a printer-menu child row to an action on the shared Adapter_Printer1: a
 * background task, an input method, or the image-print activity. The label is read from the row's
 * tvTitel view, so every row view must contain that id, or the cast and getText fail.
 * childPosition only feeds the log line and plays no part in choosing the action.
 */
package com.renratra.leoparddemoappnew;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Click handler for one child row of the printer menu. It dispatches on the clicked row's own
 * label.
 */
class PrinterRowClickListener implements View.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;
        private final int childPosition;

        PrinterRowClickListener(Frag_Printer.Adapter_Printer1 adapter, int childPosition) {
            this.adapter = adapter;
            this.childPosition = childPosition;
        }

        public void onClick(View v) {
            // Logged at error level on every click, with the child position given at construction.
            Log.e("Prow Adapter Printer", "INSIDE Childposition : " + this.childPosition);
            // Labels must match exactly, including the roman-numeral prefix. Several share a
            // prefix ("[i]", "[ii]"), so only the full text tells them apart. A label matching no
            // branch makes the click do nothing.
            String label = ((TextView) v.findViewById(R.id.tvTitel)).getText().toString();
            if (label.equals("[i]Test Print")) {
                // Every branch stores the clicked view's context first, because the action it
                // starts reads contextAda.
                adapter.contextAda = v.getContext();
                adapter.new TestPrintAsyc().execute(0);
            } else if (label.equals("[ii]Custom Text Print")) {
                adapter.contextAda = v.getContext();
                // Custom text, line print, barcode, QR-code and Unicode call adapter methods
                // directly instead of starting a task here.
                adapter.EnterText();
            } else if (label.equals("[iii]Line Print")) {
                adapter.contextAda = v.getContext();
                adapter.AddLinebox();
            } else if (label.equals("[i]Barcode Data Print")) {
                adapter.contextAda = v.getContext();
                adapter.BarCodeDialog();
            } else if (label.equals("[i]Example Corp Logo Print")) {
                adapter.contextAda = v.getContext();
                adapter.new LogPrintTask().execute(0);
            }
            else if (label.equals("[ii]Custom Image Print")) {
                // The cast to Activity_Main below requires the row's context to be that activity.
                // Any other context throws ClassCastException.
                adapter.contextAda = v.getContext();
                Log.e("Prow Adapter Printer", ">>>>>> To Activity_BMPPrintActivity");
                // FLAG_ACTIVITY_CLEAR_TOP means that if the activity is already in the task, the
                // activities above it are closed and the intent goes to it. Both image branches
                // use request code 420, so only the CHECK extra tells them apart.
                Intent bmpprint = new Intent(adapter.contextAda, Activity_BMPPrintActivity.class);
                bmpprint.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The same activity serves both image branches, and the "CHECK" extra picks which
                // mode it runs in.
                bmpprint.putExtra("CHECK", "bmpprint");
                ((Activity_Main) adapter.contextAda).startActivityForResult(bmpprint, 420);
            }
            else if (label.equals("[iii]GrayScale Image Print")) {
                adapter.contextAda = v.getContext();
               // Only the grayscale branch shows a long toast before starting the activity.
               Toast.makeText(adapter.contextAda,"grayscale image print",Toast.LENGTH_LONG).show();
                Intent bmpprint = new Intent(adapter.contextAda, Activity_BMPPrintActivity.class);
                bmpprint.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bmpprint.putExtra("CHECK", "grayscaleprint");
                ((Activity_Main) adapter.contextAda).startActivityForResult(bmpprint, 420);

            }
            else if (label.equals("[i]Paper feed")) {
                    // Paper feed and diagnostics start their tasks with the argument 0, the same
                    // way as test print.
                    adapter.contextAda = v.getContext();
                    adapter.new PaperFeedTask().execute(0);
                }
            else if (label.equals("[ii]Diagnostics")) {
                adapter.contextAda = v.getContext();
                adapter.new DiagnousTask().execute(0);
            }
            else if (label.equals("[ii]QR-code Print")) {
                adapter.contextAda = v.getContext();
                adapter.Barcode2D();
            }
            else if (label.equals("[i]Unicode Print")) {
                adapter.contextAda = v.getContext();
                adapter.Unicode();
            }
        }
    }
