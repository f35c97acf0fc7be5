/*
 * Enumerates the printable forms, each tying a stored name, an optional label resource, a category
 * and the form class that renders it. findByName maps a stored name back to a constant and falls
 * back to NONE for unknown names. getPrintFormInstance creates the form by reflection on first
 * use, through a constructor taking the PrintFormType. It caches the result on the constant, so
 * every caller of one constant shares the same form object.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;

public enum PrintFormType {
	NONE("", 0, PrintFormCategory.NONE, PrintForm.class),
	TEST("Test", 0, PrintFormCategory.TEST, PrintForm_Test.class),
	INVOICE_SHORT_TEXTS("InvoiceShortTexts", R.string.lbl_printInvoicePrintForm_ShortTexts, PrintFormCategory.INVOICE, PrintForm_Invoice.class),
	INVOICE_LONG_TEXTS("InvoiceLongTexts", R.string.lbl_printInvoicePrintForm_LongTexts, PrintFormCategory.INVOICE, PrintForm_Invoice.class),
	VOUCHER_SINGLE("VoucherSingle", R.string.lbl_printVoucherPrintForm_Single, PrintFormCategory.VOUCHER, PrintForm_Voucher.class),
	VOUCHER_ASBOOKED("VoucherAsBooked", R.string.lbl_printVoucherPrintForm_AsBooked, PrintFormCategory.VOUCHER, PrintForm_Voucher.class),
	VOUCHER_CONDENSED("VoucherCondensed", R.string.lbl_printVoucherPrintForm_Condensed,	PrintFormCategory.VOUCHER, PrintForm_Voucher.class),
	DEPOSIT_VOUCHER("DepositVoucher", 0, PrintFormCategory.DEPOSIT_VOUCHER, PrintForm_DepositVoucher.class),
	CLOSING_RUN_SIM("DaldaFenSimulation", 0, PrintFormCategory.CLOSING_RUN, PrintForm_DaldaFen.class), 
	CLOSING_RUN("DaldaFen", 0, PrintFormCategory.CLOSING_RUN, PrintForm_DaldaFen.class), 
	CLOSING_RUN_COLLECTION("DaldaFenCollection", 0, PrintFormCategory.CLOSING_RUN, PrintForm_DaldaFen.class);

	
	private String name;
	private int labelResId;
	private Class formClass;
	private PrintFormCategory category;
	/**
	 * Stays null until the first successful getPrintFormInstance call, so a failed creation is
	 * attempted again on the next call.
	 */
	private PrintForm printFormInstance;
	
	// Konstruktor
	private PrintFormType(String name, int labelResId, PrintFormCategory category, Class formClass) {
		this.name = name;
		this.labelResId = labelResId;
		this.category = category;
		this.formClass = formClass;
	}

	public static PrintFormType findByName(String name) {
		PrintFormType fendaTra[] = PrintFormType.values();
		for(PrintFormType printForm: fendaTra) {
			// Compares with the stored name, not the enum name(), so the lookup works on the
			// strings passed to the constructor; a null argument matches nothing and yields NONE.
			if(printForm.getName().equals(name)) {
				return printForm;
			}
		}
		return NONE;
	}



	// getter-methods
	public String getLabel() {
		// A zero resource id marks forms without a label, such as TEST and DEPOSIT_VOUCHER; those
		// get an empty string instead of a resource lookup.
		return labelResId == 0 ? "" : ContextManager.getString(labelResId);
	}
	
	public String getName() {
		return name;
	}
	
	public PrintForm getPrintFormInstance() {
		if(printFormInstance == null) {
			try {
				// Each form class needs a public constructor taking a PrintFormType, or this
				// throws and the method returns null. Constants sharing a class, like the three
				// CLOSING_RUN variants, still each get their own instance.
				printFormInstance = (PrintForm)formClass.getConstructor(PrintFormType.class).newInstance(this);
			} catch (Exception exception) {
				AppLog.errorTagged("Speedy", "Error when creating PrintFormInstance from class "+formClass.getName()+". "+exception.getMessage());
				exception.printStackTrace();
				return null;
			}
		}
		
		return printFormInstance;
	}
	
	public PrintFormCategory getCategory() {
		return category;
	}

}
