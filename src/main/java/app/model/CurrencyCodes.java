package app.model;

import app.core.AppLog;

/**
 * abstrakte Klasse zum Konvertieren und Ermitteln von Währungen 
 *
 */
public abstract class CurrencyCodes {
	public static final String CURRENCY_ISO_USD = "USD";
	public static final String CURRENCY_ISO_EUR = "EUR";

	/** prüft, ob die übergebene Währung in den ISO-Code EUR umgewandelt wird.
	 */
	public static boolean isEuro(String thisCurrency){
		// There is no fallback here, so unknown currencies never count as euro.
		String isoCode = toIsoCurrency(thisCurrency, false);

		return isoCode.equals(CURRENCY_ISO_EUR);
	}

	/** konvertiert die eingegebene Währung in einen ISO-Code
	 * @param useFallback wenn true, wird fuer bisher nicht unterstütze Währungen EUR angenommen, sonst wird umgewandelt, was geht;-)
	 */
	public static String toIsoCurrency(String currency, boolean useFallback) {
		// currency must not be null. Matching ignores case and surrounding spaces, so " eu " and
		// the euro sign both become EUR, and "ch" becomes CHF.
		String result = currency.trim().toUpperCase();

		// für nicht unterstützte Währungen fallen wir auf EUR zurück
		if (result.equals("USD") || result.equals("$") || result.equals("DOLLAR")) {
			result = CurrencyCodes.CURRENCY_ISO_USD;
		} else if (result.equals("EUR") || result.equals("E") || result.equals("EU") || result.equals("EURO") || result.equals("\u20ac")) {
			result = CurrencyCodes.CURRENCY_ISO_EUR;
		} else if (result.equals("CH") || result.equals("CHF")) {
			result = "CHF";
		} else if (result.equals("GBP") || result.equals("SEK") || result.equals("PLN") || result.equals("BRL")) {
			// Britische Pfund, Schwedische Kronen, Polnische Zloty, Brasilianische Real stehen bereits auf ISO-Code
		} else if(useFallback) {
			AppLog.warnTagged("Speedy", "Currency.convertToISOCurrency: unknown currency " + result + ". Fallback to EUR");
			result = CurrencyCodes.CURRENCY_ISO_EUR;
		} else {
			AppLog.warnTagged("Speedy", "Currency.convertToISOCurrency: unknown currency " + result);
		}

		return result;
	}
	
}
