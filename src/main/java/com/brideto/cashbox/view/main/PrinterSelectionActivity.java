/*
 * Lets the user pick one invoice printer for a receipt, then prints to it and closes. Receipt,
 * preview and print flags come from intent extras. The list shows only printers with invoice
 * printing enabled, from those PrintManager returns for the receipt's payment method. A tap trims
 * the full printer list to the chosen printer plus all printers without invoice printing. It then
 * prints addon text or the invoice to that list and shows PrintManager's last status if it is a
 * problem.
 */
package com.brideto.cashbox.view.main;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.dialogs.BaseThemedActivity;
import app.model.Printer;
import app.model.Receipt;
import app.ui2.ToastHelper;
import app.ui3.TextListAdapter;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrinterSelectionActivity extends BaseThemedActivity {
    private Receipt receipt = null;
    private boolean preview = false;
    private boolean printInvoice = true;
    private boolean printAddonText = false;
    /**
     * Holds the full list from PrintManager. The item-click handler removes entries from this same
     * list object before printing.
     */
    List printers = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private TextView titleView;
    private ListView listView;
    private ButtonWithScaledImage closeBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.enableThemeOverlay();
        super.onCreate(savedInstanceState);

        // Defaults when extras are missing: receiptID -1, preview false, printInvoice true,
        // printAddonText false.
        receipt = Receipt.findById(getIntent().getLongExtra("receiptID", -1));
        preview = getIntent().getBooleanExtra("isPreview", false);
        printInvoice = getIntent().getBooleanExtra("printInvoice", true);
        printAddonText = getIntent().getBooleanExtra("printAddonText", false);
        
        setContentView(R.layout.activity_printerselection);
        
        titleView = findViewById(R.id.titleTextView);
        listView = findViewById(R.id.selectionListView);
        closeBtn = findViewById(R.id.closeBtn);
        
        // The full list is kept in printers, but only its invoice-enabled entries go to the
        // adapter.
        printers = PrintManager.getInvoicePrinters(receipt.getPaymentMethod());
        List<Printer> tmpPrinters = new ArrayList<>();
        for(Printer printer : (List<Printer>)printers) {
            if(printer.isInvoicePrintEnabled()) {
                tmpPrinters.add(printer);
            }
        }
        
        titleView.setText(getString(R.string.lbl_selectSomething).replace("$1", getString(R.string.lbl_printer)));
        titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.printer), null, null, null);
        closeBtn.setText(R.string.lbl_cancel);
        
        listView.setAdapter(new TextListAdapter(this, tmpPrinters));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Printer printer = (Printer)listView.getAdapter().getItem(position);
                if(printer != null) {
                    // Removes every other invoice-enabled printer. The chosen one and all printers
                    // with invoice printing disabled stay in the list handed to PrintManager.
                    Iterator it = printers.iterator();
                    while(it.hasNext()) {
                        Printer pr = (Printer)it.next();
                        if(pr.isInvoicePrintEnabled() && pr != printer) {
                            it.remove();
                        }
                    }
                    // Only addon text is printed when printInvoice is false and printAddonText is
                    // true. Every other combination prints the invoice, passing printAddonText
                    // along.
                    if(!printInvoice && printAddonText) {
                        PrintManager.printAddonTextToPrinters(receipt, printers);
                    }
                    else {
                        PrintManager.printInvoiceOnPrinters(receipt, preview, printAddonText, printers);
                    }
                    
                    // The status is read from PrintManager after printing. The activity finishes
                    // whether or not a problem was reported.
                    if(PrintManager.getLastStatus().isProblem()) {
                        ToastHelper.showMessageText(PrinterSelectionActivity.this, PrintManager.getLastStatus().getText());
                    }
                    finish();
                }
            }
        });
        
    }
}
