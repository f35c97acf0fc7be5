/*
 * Lists the document categories that each PrintFormType is assigned to.
 */
package com.brideto.cashbox.model.fendatra;

public enum PrintFormCategory {
	NONE,
	TEST,
	INVOICE,
	VOUCHER,
	DEPOSIT_VOUCHER,
	CLOSING_RUN,
	TERMINAL_END_OF_DAY
}
