/*
 * Drives a small LCD through the native Cminilcd wrapper, keeping one instance plus an opened flag
 * that each drawing method checks first. Until open succeeds, showText and fillScreen return -1.
 * showText derives a language code and text encoding from the default locale and converts ARGB
 * colors to RGB565 before drawing. fillScreen maps a fixed set of ARGB colors to native codes.
 * close may be called at any time.
 */
package display;

import android.pt.Cminilcd;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class MiniLcdDisplay {

	Cminilcd lcd = null;
	boolean opened = false;
	
	/**
	 * Returns -1 when not opened and -3 for sizes outside 1 to 8; otherwise it returns whatever
	 * setFontSize returns.
	 */
	private int applyFontSize(int fontSize) {

		if ( opened == false )
			return -1;
		
		if ( fontSize < 1 || fontSize > 8 )
			return -3;
		
		return lcd.setFontSize(fontSize);
	}
	
	/**
	 * Returns 0 whether or not the display was open, so repeated calls are harmless; open relies
	 * on this to reset state.
	 */
	public int close() {
		
		if (opened == false )
			return 0;
		
		lcd.close();
		opened = false;
		lcd = null;
		return 0;
	}
	

	public int showText(int x, int y, int frontColor, int backColor, String str,
			int fontSize) {

		int langage;
		int langageSwitchResult;

		if (opened == false) {
			return -1;
		}

		// Only upper bounds are checked: x above 480 or y above 320 is rejected with -3.
		if (x > 480 || y > 320)
			return -3;

		byte itstr[];

		// Only -3 aborts here; any other result from setFontSize, including a negative native
		// result, lets drawing continue.
		if (applyFontSize(fontSize) == -3)
			return -3;


		Locale loc = Locale.getDefault();
		String language = loc.getLanguage();
		String country = loc.getCountry();

		// Each branch needs both country and language to match, so a locale such as plain de with
		// no country falls through to the default.
		if (country.equals("PK") && language.equals("ur")) {
			langage = 1;
		} else if (country.equals("EG") && language.equals("ar")) {
			langage = 2;
		} else if (country.equals("IR") && language.equals("fa")) {
			langage = 3;
		} else if (country.equals("ID") && language.equals("in")) {
			langage = 4;
		} else if (country.equals("MY") && language.equals("ms")) {
			langage = 5;
		} else if (country.equals("ES") && language.equals("ca")) {
			langage = 6;
		} else if (country.equals("CZ") && language.equals("cs")) {
			langage = 7;
		} else if (country.equals("DK") && language.equals("da")) {
			langage = 8;
		} else if (country.equals("DE") && language.equals("de")) {
			langage = 9;
		} else if (country.equals("AT") && language.equals("de")) {
			langage = 10;
		} else if (country.equals("EE") && language.equals("et")) {
			langage = 11;
		} else if (country.equals("GB") && language.equals("en")) {
			langage = 12;
		} else if (country.equals("US") && language.equals("en")) {
			langage = 13;
		} else if (country.equals("ES") && language.equals("es")) {
			langage = 14;
		} else if (country.equals("US") && language.equals("es")) {
			langage = 15;
		} else if (country.equals("PH") && language.equals("fil")) {
			langage = 16;
		} else if (country.equals("FR") && language.equals("fr")) {
			langage = 17;
		} else if (country.equals("HR") && language.equals("hr")) {
			langage = 18;
		} else if (country.equals("IT") && language.equals("it")) {
			langage = 19;
		} else if (country.equals("LV") && language.equals("lv")) {
			langage = 20;
		} else if (country.equals("LT") && language.equals("lt")) {
			langage = 21;
		} else if (country.equals("HU") && language.equals("hu")) {
			langage = 22;
		} else if (country.equals("NL") && language.equals("nl")) {
			langage = 23;
		} else if (country.equals("NO") && language.equals("nb")) {
			langage = 24;
		} else if (country.equals("PL") && language.equals("pl")) {
			langage = 25;
		} else if (country.equals("BR") && language.equals("pt")) {
			langage = 26;
		} else if (country.equals("PT") && language.equals("pt")) {
			langage = 27;
		} else if (country.equals("RO") && language.equals("ro")) {
			langage = 28;
		} else if (country.equals("SK") && language.equals("sk")) {
			langage = 29;
		} else if (country.equals("SI") && language.equals("sl")) {
			langage = 30;
		} else if (country.equals("FI") && language.equals("fi")) {
			langage = 31;
		} else if (country.equals("SE") && language.equals("sv")) {
			langage = 32;
		} else if (country.equals("VN") && language.equals("vi")) {
			langage = 33;
		} else if (country.equals("TR") && language.equals("tr")) {
			langage = 34;
		} else if (country.equals("GR") && language.equals("el")) {
			langage = 35;
		} else if (country.equals("BG") && language.equals("bg")) {
			langage = 36;
		} else if (country.equals("KZ") && language.equals("kk")) {
			langage = 37;
		} else if (country.equals("RU") && language.equals("ru")) {
			langage = 38;
		} else if (country.equals("RS") && language.equals("sr")) {
			langage = 39;
		} else if (country.equals("UA") && language.equals("uk")) {
			langage = 40;
		} else if (country.equals("AM") && language.equals("hy")) {
			langage = 41;
		} else if (country.equals("IL") && language.equals("iw")) {
			langage = 42;
		} else if (country.equals("IN") && language.equals("hi")) {
			langage = 43;
		} else if (country.equals("IN") && language.equals("bn")) {
			langage = 44;
		} else if (country.equals("TH") && language.equals("th")) {
			langage = 45;
		} else if (country.equals("MM") && language.equals("my")) {
			langage = 46;
		} else if (country.equals("KH") && language.equals("km")) {
			langage = 47;
		} else if (country.equals("KR") && language.equals("ko")) {
			langage = 48;
		} else if (country.equals("CN") && language.equals("zh")) {
			langage = 49;
		} else if (country.equals("TW") && language.equals("zh")) {
			langage = 50;
		} else if (country.equals("HK") && language.equals("zh")) {
			langage = 51;
		} else if (country.equals("JP") && language.equals("ja")) {
			langage = 52;
		}  else {
			langage = 13;
		}

		
		langageSwitchResult = lcd.setLangage(langage);
		
		// A negative setLangage result is returned unchanged before any text is encoded.
		if ( langageSwitchResult < 0 )
			return langageSwitchResult;

		try {

			// The encoding follows the chosen code: KSC5601 for ko-KR and GBK for the three
			// Chinese locales. Everything else uses big-endian UTF-16 without a byte-order mark,
			// where each Java char becomes two bytes.
			if (langage == 48) {
				itstr = str.getBytes("KSC5601");
			} else if (langage == 49 || langage == 50 || langage == 51) {
				itstr = str.getBytes("GBK");
			} else {
				itstr = str.getBytes("UnicodeBigUnmarked");

			}
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			// A charset name the platform does not support ends the call with -1.
			return -1;
		}

		// ARGB colors are converted to RGB565 for the display
		int bred = (frontColor & 0x00ff0000) >> 16;

		int bgreen = (frontColor & 0x0000ff00) >> 8;

		int bblue = (frontColor & 0x000000ff);

		int tred = (backColor & 0x00ff0000) >> 16;

		int tgreen = (backColor & 0x0000ff00) >> 8;

		int tblue = (backColor & 0x000000ff);

		// Dividing by 8, 4 and 8 keeps the top 5, 6 and 5 bits, and the alpha byte was already
		// masked off. For 0xFFFF8040: red 255/8=31, green 128/4=32, blue 64/8=8, giving
		// (31<<11)|(32<<5)|8 = 0xFC08.
		bred = bred / 8;
		bgreen = bgreen / 4;
		bblue = bblue / 8;

		int dFrontColor = (bred << 11) | (bgreen << 5) | bblue;

		tred = tred / 8;
		tgreen = tgreen / 4;
		tblue = tblue / 8;

		int dBackColor = (tred << 11) | (tgreen << 5) | tblue;

		// The length passed is the byte count of the encoded text, not the character count.
		return lcd.displayString(x, y, dFrontColor, dBackColor, itstr,
				itstr.length);
	}

	public int fillScreen(int color) {

		if (opened == false) {
			return -1;
		}

		int c;

		// Colors must match exactly, including a full 0xff alpha byte. Any other value, even the
		// same RGB with another alpha, returns -3 without touching the display.
		if (color == 0xffff0000) {
			c = 1;
		} else if (color == 0xff00ff00) {
			c = 2;
		} else if (color == 0xff0000ff) {
			c = 3;
		} else if (color == 0xffffffff) {
			c = 4;
		} else if (color == 0xff000000) {
			c = 5;
		} else if (color == 0xffffff00) {
			c = 10;
		} else if (color == 0xff888888) {
			c = 8;
		} else if (color == 0xffcccccc) {
			c = 9;
		} else if (color == 0xff444444) {
			c = 6;
		}

		else
			return -3;

		return lcd.fullScreen(c);
	}

	public int open() {

		// Calling close first means a second open shuts down the earlier instance before creating
		// a new one.
		close();

		lcd = new Cminilcd();

		int openResult = lcd.open();

		// On failure opened stays false, so the drawing methods keep returning -1. On success the
		// non-negative native result is returned.
		if (openResult < 0) {
			return -1;
		}

		opened = true;

		return openResult;
	}



}
