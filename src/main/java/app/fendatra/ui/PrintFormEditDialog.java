/*
 * Shows a dialog for editing a print form's source text, with an HTML preview of the result in a
 * WebView. Callers set the form, sample print data, the Printer and the source text. setSourceText
 * fills the editor and renders once, and each later edit schedules a re-render one second after
 * typing stops, through the shared Handler and refreshTask. The close, back, cancel and reset
 * paths record result codes 1, 1, 3 and 2 before dismissing, and the caller reads them through
 * getResult together with getText. The print button sends the current text, formatted against the
 * most recent receipt, straight to the printer's driver.
 */
package app.fendatra.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.model.Printer;
import app.model.Receipt;

import app.devices.printing.ContextManager;


import app.ui2.ActionDialog;
import app.ui2.BaseActivity;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

public class PrintFormEditDialog extends ImmersiveDialog {
    private final EditText editor;
    private final WebView preview;
    private com.brideto.cashbox.model.fendatra.PrintForm printForm;
    private com.brideto.devicedriverlib.printer.PrintDataMap printData;
    private Printer receipt;
    /**
     * Stays 0 unless a button or the back key records a code, and is read through getResult after
     * the dialog is dismissed.
     */
    private int result = 0;
    /**
     * Baseline text from setSourceText, which is put back into the editor when a cancel is
     * confirmed.
     */
    private String sourceText;
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance lets removeCallbacks find and drop a refresh that is still
     * pending.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateScreen();
        }
    };

    public PrintFormEditDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // If inflating the layout fails, the exception class and message are shown as a toast and
        // dismiss is requested.
        try {
            setContentView(R.layout.activity_printform_edit);
        } catch (Exception e) {
            ToastHelper.showMessageText(context, e.getClass().toString() + " " + e.getMessage());
            dismiss();
        }

        // The window resizes when the soft keyboard opens, so the editor stays above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        editor = findViewById(R.id.printFormEditText);
        preview = findViewById(R.id.printFormPreview);

        // The context is cast to BaseActivity, so the dialog must be created from one. On tablets
        // the preview is hidden.
        BaseActivity baseActivity = (BaseActivity) context;
        if (baseActivity != null && baseActivity.isTablet()) {
            setPreviewVisible(false);
        }
        if (preview != null) {
            // Pins the WebView text zoom at 100 percent.
            preview.getSettings().setTextZoom(100);
        }

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remove all previous callbacks.
                handler.removeCallbacks(refreshTask);

                // Debounce. For example, five characters typed within one second leave a single
                // pending refresh, which runs one second after the last keystroke.
                handler.postDelayed(refreshTask, 1000);
            }
        });
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                dismiss();
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActionDialog dialog = new ActionDialog(context);
                dialog.setMessageRes(R.string.lbl_cancelQuestion);
                dialog.setActionButtonTextRes(R.string.lbl_continue);
                dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Only result code 3 from the confirmation dialog restores the text and
                        // closes. Any other dismissal leaves the editor as it is.
                        if (dialog.getResultCode() == 3) {
                            // cancel & restore text
                            editor.setText(sourceText);
                            setResult(3);
                            dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });
        findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActionDialog dialog = new ActionDialog(context);
                dialog.setMessageRes(R.string.txt_printFormEditReset);
                dialog.setActionButtonTextRes(R.string.lbl_reset);
                dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog.getResultCode() == 3) {
                            // Reset empties the editor before reporting result 2, so getText()
                            // then returns an empty string.
                            editor.setText("");
                            setResult(2);
                            dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });
        findViewById(R.id.printBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Newlines are stripped, as in updateScreen, so line breaks typed in the editor
                // never reach printForm.print.
                String printFormText = editor.getText().toString();
                printFormText = printFormText.replace("\n", "");
                // The latest stored receipt is used, not the data given through setPrintData, so a
                // test print and the preview can rest on different data. setReceipt and
                // setPrintForm must already have been called.
                Receipt currentReceipt = Receipt.findLast();
                PrintDataMap printData = new PrintDataMap();
                printData.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, currentReceipt);
                receipt.getDriverInstance().writeData(receipt, printData,
                        printForm.print(receipt, printData, printFormText));
            }
        });
    }

    /**
     * GONE lets the editor take the freed space. Nothing happens when the layout has no preview
     * view.
     */
    public void setPreviewVisible(boolean visible) {
        if (preview != null) {
            if (visible) {
                preview.setVisibility(View.VISIBLE);
            } else {
                preview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty after a reset, and the original source text after a confirmed cancel.
     */
    public String getText() {
        return editor.getText().toString();
    }

    public int getResult() {
        return result;
    }

    public void setPrintForm(com.brideto.cashbox.model.fendatra.PrintForm printForm) {
        this.printForm = printForm;
    }

    /**
     * Besides the direct render, editor.setText fires afterTextChanged, which queues a second
     * refresh one second later. setReceipt must be called first, and setPrintForm too whenever
     * print data is set.
     */
    public void setSourceText(String text) {
        this.sourceText = text;
        editor.setText(sourceText);
        updateScreen();
    }

    public void setPrintData(PrintDataMap printData) {
        this.printData = printData;
    }

    public void setReceipt(Printer receipt) {
        this.receipt = receipt;
    }

    private void setResult(int result) {
        this.result = result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Records 1, the same code the close button uses.
        setResult(1);
        dismiss();
    }

    /**
     * Newlines are removed first. With print data, the form is run against the printer and that
     * data. Without it, a fixed no-preview message built from string resources is used. The text
     * is then converted to HTML for this printer and loaded into the WebView.
     */
    public void updateScreen() {
        String printFormText = editor.getText().toString();
        printFormText = printFormText.replace("\n", "");

        String html;
        String s;
        if (printData != null) {
            s = printForm.print(this.receipt, printData, printFormText);
        } else {
            s = ContextManager.getString(R.string.lbl_printFormCustomNoPreview) + " " + ContextManager.getString(R.string.lbl_receiptNone) + ".";
        }
        html = new com.brideto.devicedriverlib.printer.FormatHelperHTML().convertToHTML(this.receipt, s, true, false);
        if (preview != null) {
            // Nothing is loaded when the layout lacks the preview view.
            preview.loadDataWithBaseURL("fake-url", html, "text/html", "utf-8", null);
        }
    }
}
