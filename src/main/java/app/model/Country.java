/*
 * Maps the countries the app supports to an Alpha-2 code, an Alpha-3 code and a localized name
 * resource, with OTHER as the fallback.
 */
package app.model;

import app.devices.printing.ContextManager;

import com.brideto.cashbox.samposone.R;

/**
 * 
 * enum for country implementation out of the ISO-Standard (ISO-3166, Alpha-2)
 */
public enum Country {
	// Alpha-2 / Alpha-3
	OTHER("",R.string.lbl_country_other, ""),
	GERMANY("DE",R.string.lbl_country_germany, "DEU"),
	AUSTRIA("AT",R.string.lbl_country_austria, "AUT"),
	SWITZERLAND("CH",R.string.lbl_country_switzerland, "CHE");	
	
	/**
	 * Set by fromCode on the shared constant, so each call overwrites the value of the last one.
	 */
	private String rawValue = "";
	private final String isocode;
	private final int countryTextResourceId;
	private final String alpha3;
	
	private Country(String isocode, int countryTextResourceId, String alpha3) {
		this.isocode = isocode;
		this.countryTextResourceId = countryTextResourceId;
		this.alpha3 = alpha3;
	}
	
	/**
	 * A null or unmatched code yields OTHER and keeps the raw code. For example, "FR" gives OTHER
	 * with rawValue "FR". An empty string matches OTHER's own code.
	 */
	static public Country fromCode(String code) {
		Country result = null;
		if(code == null){
			result = OTHER;
		}
		
		Country[] countries = Country.values();
		for(Country c: countries) {
			if(c.getCode().equals(code)) {
				result = c;
			}
		}
		if(result == null){
			result = OTHER;
		}
		
		result.rawValue = code;

		return result;
	}
	
	/**
	 * A negative or too-large ordinal throws inside the try block and falls back to OTHER.
	 */
	static public Country fromOrdinal(int ordinal) {
		Country result;
		try {
			result = Country.values()[ordinal];
		} catch (Exception e) {
			result = OTHER;
		}
		return result;
	}
		
	public String getCode() {
		return isocode;
	}
	
	public String getAlpha3() {
		return alpha3;
	}
	
	public String getName() {
		return ContextManager.getString(countryTextResourceId);
	}
	
	/**
	 * For OTHER, shows the last raw code passed to fromCode (e.g. "FR") instead of the generic
	 * label.
	 */
	public String getDisplayName() {
		String result = ContextManager.getString(countryTextResourceId);
		if(this == OTHER && rawValue != null && rawValue.length() > 0) {
			result = rawValue;
		}
		return result;		
	}

	/** gibt den 0-Basierten Index des Landes zurück. */
	public int indexOf() {
		Country values[]=Country.values();
		int valueCount = values.length;
		for(int i=0; i<valueCount; i++) {
			if(values[i] == this) return i;
		}
		return -1;
	}
}
