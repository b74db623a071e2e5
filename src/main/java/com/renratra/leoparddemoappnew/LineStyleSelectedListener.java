/*
 * Turns the line-style spinner's selection into a Printer font constant held in the adapter's
 * instance field bAddLineSyle. The sixteen cases use the same order as the font-style listener.
 * The value lands on this adapter instance rather than a static field, so each adapter keeps its
 * own line style.
 */
package com.renratra.leoparddemoappnew;

import android.view.View;
import android.widget.AdapterView;

import com.evdetra.api.Printer;

/**
 * Line-style spinner. Position i becomes bAddLineSyle i + 1 for positions 0 to 15, so position 0
 * gives style 1.
 */
class LineStyleSelectedListener implements AdapterView.OnItemSelectedListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        LineStyleSelectedListener(Frag_Printer.Adapter_Printer1 adapter) {
            this.adapter = adapter;
        }

        /**
         * The case order must match the spinner's entries. A mismatch silently gives a row a
         * different style.
         */
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            switch (position) {
                // Position 3, for example, picks PR_FONTSMALLBOLD, the fourth constant in the
                // order.
                case 0:
                    adapter.bAddLineSyle = Printer.PR_FONTLARGENORMAL;
                    return;
                case 1:
                    adapter.bAddLineSyle = Printer.PR_FONTLARGEBOLD;
                    return;
                case 2:
                    adapter.bAddLineSyle = Printer.PR_FONTSMALLNORMAL;
                    return;
                case 3:
                    adapter.bAddLineSyle = Printer.PR_FONTSMALLBOLD;
                    return;
                case 4:
                    adapter.bAddLineSyle = Printer.PR_FONTULLARGENORMAL;
                    return;
                case 5:
                    adapter.bAddLineSyle = Printer.PR_FONTULLARGEBOLD;
                    return;
                case 6:
                    adapter.bAddLineSyle = Printer.PR_FONTULSMALLNORMAL;
                    return;
                case 7:
                    adapter.bAddLineSyle = Printer.PR_FONTULSMALLBOLD;
                    return;
                // Positions 8 to 15 take the 180 constants, and from 12 they also carry UL.
                case 8:
                    adapter.bAddLineSyle = Printer.PR_FONT180LARGENORMAL;
                    return;
                case 9:
                    adapter.bAddLineSyle = Printer.PR_FONT180LARGEBOLD;
                    return;
                case 10:
                    adapter.bAddLineSyle = Printer.PR_FONT180SMALLNORMAL;
                    return;
                case 11:
                    adapter.bAddLineSyle = Printer.PR_FONT180SMALLBOLD;
                    return;
                case 12:
                    adapter.bAddLineSyle = Printer.PR_FONT180ULLARGENORMAL;
                    return;
                case 13:
                    adapter.bAddLineSyle = Printer.PR_FONT180ULLARGEBOLD;
                    return;
                case 14:
                    adapter.bAddLineSyle = Printer.PR_FONT180ULSMALLNORMAL;
                    return;
                case 15:
                    adapter.bAddLineSyle = Printer.PR_FONT180ULSMALLBOLD;
                    return;
                // Positions above 15 keep the previous style. Unlike the font spinner, no position
                // is recorded here.
                default:
                    return;
            }
        }

        /**
         * When nothing is selected, the current line style stays.
         */
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
