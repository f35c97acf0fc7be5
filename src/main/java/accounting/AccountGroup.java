/*
 * Gives each account group a fixed numeric code; fromValue scans all groups for a code and returns
 * null when no group has it, such as 50.
 */
package accounting;

public enum AccountGroup {
	REVENUE_ACCOUNTS(10),			// Erlöse
	EXPENSE_ACCOUNTS(20),			// Aufwände
	FINANCIAL_ACCOUNTS(30),			// Finanzkonten
	COUPONANDPAYABLES_ACCOUNTS(40),	// Wertbon- und Verbindlichkeitskonten
	OTHER_ACCOUNTS(99);				// andere Konten 
	private int value;
	
	private AccountGroup(int value) {
		this.value = value;
	}
	
	public static AccountGroup fromValue(int value) {
		for (AccountGroup f : values()) {
			if (f.value == value) {
				return f;
			}
		}
		return null;
	}
	
	public int getValue() {
		return this.value;
	}
}
