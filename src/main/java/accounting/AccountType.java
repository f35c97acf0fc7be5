/*
 * Defines the ledger account types, each tied to an AccountGroup and a display label, and holds a
 * user account number per type that takes precedence over the number from the active
 * AccountingSystem provider. User numbers are read from the ACCOUNTING_DEFAULT_ACCOUNTS setting as
 * "name;number" lines and written back in the same form. The shared initialized flag makes loading
 * happen once per cycle and lets saving run only after a load. A listener on the setting clears
 * that flag and reloads whenever the setting changes, so the static state follows the stored text.
 */
package accounting;

import app.core.AppLog;
import app.model.Setting;

import java.util.ArrayList;
import java.util.List;

public enum AccountType {
	// Finanzkonten
	CASH(AccountGroup.FINANCIAL_ACCOUNTS, "Bar-Zahlungen (Kasse)"),
	NON_CASH(AccountGroup.FINANCIAL_ACCOUNTS, "Unbare Zahlungen"),

	// Erlöskonten
	REVENUES_0_PERCENT(AccountGroup.REVENUE_ACCOUNTS, "Erlöse 0% MwSt"),
	REVENUES_7_PERCENT(AccountGroup.REVENUE_ACCOUNTS, "Erlöse 7% MwSt"),
	REVENUES_16_PERCENT(AccountGroup.REVENUE_ACCOUNTS, "Erlöse 16% MwSt"),
	REVENUES_19_PERCENT(AccountGroup.REVENUE_ACCOUNTS, "Erlöse 19% MwSt"),
	REVENUES_OTHER_PERCENT(AccountGroup.REVENUE_ACCOUNTS, "Erlöse sonstige MwSt"),

	// Entnahmen
	PAYMENT_OUT_0_PERCENT(AccountGroup.EXPENSE_ACCOUNTS, "Entnahmen 0% MwSt"),
	PAYMENT_OUT_7_PERCENT(AccountGroup.EXPENSE_ACCOUNTS, "Entnahmen 7% MwSt"),
	PAYMENT_OUT_16_PERCENT(AccountGroup.EXPENSE_ACCOUNTS, "Entnahmen 16% MwSt"),
	PAYMENT_OUT_19_PERCENT(AccountGroup.EXPENSE_ACCOUNTS, "Entnahmen 19% MwSt"),
	PAYMENT_OUT_OTHER_PERCENT(AccountGroup.EXPENSE_ACCOUNTS, "Entnahmen sonstige MwSt"),
	
	// Wertbon- und Verbindlichkeitskonten
	COUPONANDPAYABLES_0_PERCENT(AccountGroup.COUPONANDPAYABLES_ACCOUNTS, "Einlösungen/Aufwertungen 0% MwSt"),
	COUPONANDPAYABLES_7_PERCENT(AccountGroup.COUPONANDPAYABLES_ACCOUNTS, "Einlösungen/Aufwertungen 7% MwSt"),
	COUPONANDPAYABLES_19_PERCENT(AccountGroup.COUPONANDPAYABLES_ACCOUNTS, "Einlösungen/Aufwertungen 19% MwSt"),
	COUPONANDPAYABLES_OTHER_PERCENT(AccountGroup.COUPONANDPAYABLES_ACCOUNTS, "Einlösungen/Aufwertungen sonstige MwSt"),
	
	// sonstige Konten
	PAYMENT_IN(AccountGroup.OTHER_ACCOUNTS, "Einlagen"),

	//Trinkgelder
	TIPS(AccountGroup.OTHER_ACCOUNTS, "Trinkgelder"),

	//Abschöpfungen
	PAYMENT_OUT_FINAL(AccountGroup.OTHER_ACCOUNTS, "Abschöpfungen bei Endabrechnungen"),

	//Zählinfos
	BALANCE_DIFF(AccountGroup.OTHER_ACCOUNTS, "Zähldifferenzen bei Endabrechnungen") ;

	/**
	 * Guards loadAccountNumbers so the setting is parsed once until something clears the flag;
	 * saveAccountNumbers writes nothing while it is false.
	 */
	private static boolean initialized = false;
	/**
	 * Source of default numbers for types with no positive user number; starts as NONE until
	 * setProvider is called.
	 */
	private static AccountingSystem provider = AccountingSystem.NONE;
	private static Setting.SettingListener listener = new Setting.SettingListener() {
		@Override
		public void onSettingChanged() {
			AccountType.setInitialized(false);
			AccountType.reloadFromStore();
		}
	};


	static {
		// Runs when the enum class is first initialized, so setting changes are tracked before any
		// load.
		Setting.ACCOUNTING_DEFAULT_ACCOUNTS.addChangeListener(listener);
	}

	static void setInitialized(boolean value) {
		initialized = value;
	}

	static void reloadFromStore() {
		loadAccountNumbers();
	}


	/**
	 * Current numbers are persisted before being cleared, so the stored setting keeps them while
	 * each type in memory falls back to the provider default until the next load.
	 */
	public static void resetAllAccountNumbers() {
		saveAccountNumbers();

		for(AccountType type : values()) {
			type.resetAccountNumber();
		}
		setInitialized(false);
	}

	/**
	 * Input is upper-cased, so the lower-case names saveAccountNumbers writes, such as "cash",
	 * match CASH; null or unknown names give null.
	 */
	public static AccountType fromName(String text) {
		if (text == null) {
			return null;
		}
		text = text.toUpperCase();
		for (AccountType type : values()) {
			if (type.name().equals(text)) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new list in declaration order; a null group matches no type and gives an empty
	 * list.
	 */
	public static List getByGroup(AccountGroup group) {
		List<AccountType> accountTypes = new ArrayList<AccountType>();
		for (AccountType a : values()) {
			if (a.group == group) {
				accountTypes.add(a);
			}
		}
		return accountTypes;
	}
	
	
	public static void setProvider(AccountingSystem provider) {
		AccountType.provider = provider;
		// Has no effect on user numbers if they are already loaded, because loadAccountNumbers
		// returns early while initialized.
		loadAccountNumbers();
	}
	
	private static void loadAccountNumbers() {
		if(initialized) return;

		String accountMap = Setting.ACCOUNTING_DEFAULT_ACCOUNTS.getValue();

		// An empty setting leaves every number as it is but still marks the state as loaded.
		if(accountMap.length() > 0) {
			String[] accountTypes = accountMap.split("\n");
			for(int i = 0; i < accountTypes.length; i++) {
				// Limit 2 splits only at the first ';': "cash;1000" gives ["cash","1000"], and a
				// line with no ';' gives one element and is skipped.
				String[] s = accountTypes[i].split(";",2);
				if(s.length < 2) {
					AppLog.warnTagged("Speedy", "AccountTypeEnum.loadAllFromDB: ignore invalid data row '" + accountTypes[i] + "'");
					continue;
				}

				AccountType type = AccountType.fromName(s[0]);
				if(type == null) {
					AppLog.warnTagged("Speedy", "AccountTypeEnum.loadAllFromDB: ignore invalid account type '" + s[0] + "'");
					continue;
				}

				try {
					// A value that is not a plain integer leaves this type's previous number
					// unchanged.
					type.accountNumber = Integer.parseInt(s[1]);
				} catch(Exception e) {
					AppLog.warnTagged("Speedy", "AccountTypeEnum.loadAllFromDB: accountNumber NaN! Ignore invalid account number " + s[1]);
				}

			}
		}

		// Set even when rows were skipped, so bad rows are not retried until the flag is cleared.
		initialized = true;
	}

	//valid only when initialized
	public static void saveAccountNumbers() {
		if(!initialized) return;

		StringBuilder builder = new StringBuilder();
		String terminator = ";";

		for (AccountType type : values()) {
			int acno = type.accountNumber;
			// Only positive numbers are written, so unset types (-1) are omitted; CASH with 1000
			// produces "cash;1000\n".
			if(acno > 0) {
				builder.append(type.name().toLowerCase());
				builder.append(terminator);
				builder.append(type.accountNumber);
				builder.append("\n");
			}
		}

		Setting.ACCOUNTING_DEFAULT_ACCOUNTS.setValue(builder.toString());
	}


	public static void detachAndReset() {
		// The listener is removed around clearing the setting so the empty value does not trigger
		// a reload, then added back.
		Setting.ACCOUNTING_DEFAULT_ACCOUNTS.removeChangeListener(listener);
		Setting.ACCOUNTING_DEFAULT_ACCOUNTS.setValue("");
		Setting.ACCOUNTING_DEFAULT_ACCOUNTS.addChangeListener(listener);

		for(AccountType type : values()) {
			type.resetAccountNumber();
		}

		initialized = false;
	}


	private AccountGroup group;
	private String label;
	/**
	 * -1 marks "not set"; getAccountNumber treats any value of 0 or less the same way.
	 */
	private int accountNumber = -1;
	
	private AccountType(AccountGroup group, String label) {
		this.group = group;
		this.label = label;
	}

	public void resetAccountNumber() {
		accountNumber = -1;
	}
	
	public int getAccountNumber() {
		// A user number of 0 or -1 falls through to the provider, so only positive values override
		// the default.
		return (accountNumber > 0)?accountNumber:getDefaultAccountNumber();
	}

	public int getDefaultAccountNumber() {
		return provider.getAccountNumber(this);
	}

	/**
	 * Returns the raw stored value, which is -1 when no user number is set.
	 */
	public int getUserAccountNumber() {
		AppLog.debugTagged("Speedy", "AccountTypeEnum.getAccountNumber_userConfigured: " + name() + ", value: " + accountNumber);
		return accountNumber;
	}
	



	

	public String getLabel() {
		return label;
	}
	
	public void setAccountNumber(int id) {
		this.accountNumber = id;
	}

}
