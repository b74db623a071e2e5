/*
 * Starts the adapter's Qrcode task from the QR input's print button once edt_qrcode has text.
 * length() counts the characters currently in the field, so a field holding only spaces still
 * passes.
 */
package com.renratra.leoparddemoappnew;

import android.view.View;
import android.widget.Toast;

/**
 * Print button of the QR-code input. It refuses to start the task while the field is empty.
 */
class QrCodePrintClickListener implements View.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        QrCodePrintClickListener(Frag_Printer.Adapter_Printer1 adapter) {
            this.adapter = adapter;
        }

        public void onClick(View v) {
            if (adapter.edt_qrcode.length() == 0) {
                // Uses contextAda, so a menu click must have set it before this runs.
                Toast.makeText(adapter.contextAda, "Please Enter text to print Qrcode", Toast.LENGTH_LONG).show();
                return;
            }
            adapter.new Qrcode().execute(0);
        }
    }
