/*
 * Turns the font-style spinner's selection into a Printer font constant held in the static
 * Adapter_Printer1.bFontstyle, and keeps the raw position in the adapter's clickposition. The
 * sixteen cases follow a fixed order: large and small, each normal then bold, then the same four
 * with UL, with 180, and with 180 and UL.
 */
package com.renratra.leoparddemoappnew;

import android.view.View;
import android.widget.AdapterView;

import com.evdetra.api.Printer;

/**
 * Font-style spinner. Spinner position i becomes bFontstyle i + 1 for positions 0 to 15, so
 * position 3 gives style 4.
 */
class FontStyleSelectedListener implements AdapterView.OnItemSelectedListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        FontStyleSelectedListener(Frag_Printer.Adapter_Printer1 adapter) {
            this.adapter = adapter;
        }

        /**
         * Each case assigns its constant and returns at once, so each selection writes only one
         * value. The spinner's entries must stay in this case order; reordering one without the
         * other makes a label select a different style.
         */
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // The position is recorded for every selection, even one outside 0 to 15.
            adapter.clickposition = position;
            switch (position) {
                // For example, position 0 selects PR_FONTLARGENORMAL and position 2 selects
                // PR_FONTSMALLNORMAL.
                case 0:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONTLARGENORMAL;
                    return;
                case 1:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONTLARGEBOLD;
                    return;
                case 2:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONTSMALLNORMAL;
                    return;
                case 3:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONTSMALLBOLD;
                    return;
                // Positions 4 to 7 repeat the pattern of 0 to 3 with the UL variant. Position 5
                // therefore gives PR_FONTULLARGEBOLD.
                case 4:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONTULLARGENORMAL;
                    return;
                case 5:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONTULLARGEBOLD;
                    return;
                case 6:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONTULSMALLNORMAL;
                    return;
                case 7:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONTULSMALLBOLD;
                    return;
                // Positions 8 to 11 repeat it with 180, and 12 to 15 with 180 and UL. Position 15
                // is the last mapped value.
                case 8:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONT180LARGENORMAL;
                    return;
                case 9:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONT180LARGEBOLD;
                    return;
                case 10:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONT180SMALLNORMAL;
                    return;
                case 11:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONT180SMALLBOLD;
                    return;
                case 12:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONT180ULLARGENORMAL;
                    return;
                case 13:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONT180ULLARGEBOLD;
                    return;
                case 14:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONT180ULSMALLNORMAL;
                    return;
                case 15:
                    Frag_Printer.Adapter_Printer1.bFontstyle = Printer.PR_FONT180ULSMALLBOLD;
                    return;
                // Positions above 15 leave bFontstyle at its previous value. It is static, so the
                // choice is shared across adapter instances.
                default:
                    return;
            }
        }

        /**
         * When nothing is selected, bFontstyle and clickposition both keep their last values.
         */
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
