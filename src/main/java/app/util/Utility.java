package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.net.URLDecoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.core.AppContext;
import app.core.AppLog;
import app.core.KeyboardCodes;
import app.ui2.ActionDialog;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.apache.commons.codec.binary.Base64;



/**
 * A collection of static utility functions.
 *
 * <h2>Topics</h2>
 * <ul>
 *   <li><b>Formatting & parsing:</b> date-time formatters, decimal formats, number, date-time
 *       and color parsing, hex/byte conversions, duration formatting, rounding.</li>
 *   <li><b>Device & system:</b> app/app-version info, notification-permission checks and user
 *       prompts, resource loading, weekday names.</li>
 *   <li><b>String & cryptography:</b> encryption/decryption, padding, BCD handling, wildcard
 *       matching, color transforms, invalid-character checks, boolean text values.</li>
 *   <li><b>Compatibility helpers:</b> broadcast receiver registration with API checks.</li>
 * </ul>
 */
public abstract class Utility {
	 private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols() {{
		    setDecimalSeparator('.');
		    setGroupingSeparator(' ');
		}};
	/** 
	 * Formatter to use for date-time strings, using the dotted date format.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss"); //$NON-NLS-1$
	/** 
	 * Formatter to use for date-time strings with minute precision, using the dotted date format.
	 */
	 public static final DateTimeFormatter DATE_TIME_MINUTES_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm"); //$NON-NLS-1$
	 /** 
		 * Formatter to use for date-time strings without year, using the dotted date format.
		 */
	 public static final DateTimeFormatter DAY_MONTH_TIME_FORMAT = DateTimeFormat.forPattern("dd.MM. HH:mm"); //$NON-NLS-1$
	/** 
	 * Formatter to use for the date, using the dotted date format.
	 */
	public static final DateTimeFormatter DATE_FORMAT_DOTTED = DateTimeFormat.forPattern("dd.MM.yyyy");  //$NON-NLS-1$
	/** 
	 * Formatter to use for ISO date items (e.g. from database etc.). 
	 * This is a date-time format with seconds precision and no timezone offset.
	 */
	public static final DateTimeFormatter ISO_DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
	/** 
	 * Formatter to use for ISO date items (e.g. from database etc.). 
	 * This is a date-time format with milliseconds precision and no timezone offset.
	 */
	public static final DateTimeFormatter ISO_DATE_TIME_MILLIS_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
	/** 
	 * Formatter to use for ISO date items (e.g. from database etc.). 
	 * This is a date-time format with five fractional second digits and no timezone offset.
	 */
	public static final DateTimeFormatter ISO_DATE_TIME_5_FRACTION_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSS"); //$NON-NLS-1$
	/** 
	 * Formatter to use for ISO date items (e.g. from database etc.). 
	 * This is a date-time format with six fractional second digits and no timezone offset.
	 */
	public static final DateTimeFormatter ISO_DATE_TIME_6_FRACTION_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"); //$NON-NLS-1$
	/** 
	 * Formatter to use for ISO date items (e.g. from database etc.). 
	 * This is a pure date format (without time).
	 */
	public static final DateTimeFormatter ISO_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");			 //$NON-NLS-1$
	/** 
	 * Formatter to use for the time (hours, minutes and seconds; hours up to 23). 
	 */
	public static final DateTimeFormatter TIME_FORMAT_SECONDS = DateTimeFormat.forPattern("HH:mm:ss");		 //$NON-NLS-1$
	/** 
	 * Formatter to use for the time (hours and minutes; hours up to 23). 
	 */
	public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm"); //$NON-NLS-1$
	/** 
	 * Formatter to use for ISO UTC date items (e.g. from database etc.). 
	 * This is a date-time format with seconds precision and no timezone offset.
	 */
	public static final DateTimeFormatter UTC_DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC(); //$NON-NLS-1$
	/** 
	 * Formatter to use for ISO UTC date items (e.g. from database etc.). 
	 * This is a date-time format with milliseconds precision and no timezone offset.
	 */
	public static final DateTimeFormatter UTC_DATE_TIME_MILLIS_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC(); //$NON-NLS-1$
	/** 
	 * Formatter to use for ISO UTC date items (e.g. from database etc.). 
	 * This is a date-time format with six fractional second digits and no timezone offset.
	 */
	public static final DateTimeFormatter UTC_DATE_TIME_6_FRACTION_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").withZoneUTC(); //$NON-NLS-1$
	/** 
	 * Compact UTC date-time formatter (MMddHHmmyyyy.ss). 
	 */
	 private static final DateTimeFormatter UTC_COMPACT_DATE_TIME_FORMAT = DateTimeFormat.forPattern("MMddHHmmyyyy.ss").withZoneUTC(); //$NON-NLS-1$
	 /** 
	  * Formatter for date-times used in the creation of file names. 
	  */
	 public static final DateTimeFormatter FILE_DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH-mm-ss"); //$NON-NLS-1$
	 /** 
	  * Formatter for underscore-separated date-times used in the creation of file names. 
	  */
	 public static final DateTimeFormatter FILE_DATE_TIME_UNDERSCORE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd_HH-mm-ss"); //$NON-NLS-1$
	 /** 
	  * Date formatter for date-times but without seconds.
	  */
	 public static final DateTimeFormatter FILE_DATE_TIME_MINUTES_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH-mm"); //$NON-NLS-1$
	/**
	 * Decimal format having no digits past the comma, used for integer fields. 
	 */
	public static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("0"); //$NON-NLS-1$;
	/**
	 * Decimal format having exactly one digit past the comma. 
	 */
	public static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.0"); //$NON-NLS-1$;
	/**
	 * Decimal format having up to one digit past the comma (like ONE_DECIMAL_FORMAT, but strips a trailing decimal zero). 
	 */
	public static final DecimalFormat FLEXIBLE_ONE_DECIMAL_FORMAT = new DecimalFormat("#0.#"); //$NON-NLS-1$;
	/**
	 * Decimal format having two digits past the comma. 
	 */
	public static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.00"); //$NON-NLS-1$;

	/**
	 * Decimal format having two digits past the comma and full stops as the decimal separators instead of commas. 
	 */
	 public static final DecimalFormat TWO_DECIMAL_DOT_FORMAT = new DecimalFormat("0.00",SYMBOLS); //$NON-NLS-1$;
	 /**
	  * Decimal format having two digits past the comma, stripping off trailing zeros. 
	  */
	 public static final DecimalFormat UP_TO_TWO_DECIMAL_FORMAT = new DecimalFormat("0.##"); //$NON-NLS-1$;
	 /**
	  * Decimal format having three digits past the comma.
	  */
	 public static final DecimalFormat THREE_DECIMAL_FORMAT = new DecimalFormat("0.000"); //$NON-NLS-1$;
	 /**
	 * Decimal format having three digits past the comma, stripping off trailing zeros. 
	 */
	public static final DecimalFormat UP_TO_THREE_DECIMAL_FORMAT = new DecimalFormat("0.###"); //$NON-NLS-1$;
	/**
	 * Decimal format having four digits past the comma.
	 */
	public static final DecimalFormat FOUR_DECIMAL_FORMAT = new DecimalFormat("0.0000"); //$NON-NLS-1$;
	/**
	 * Decimal format having four digits past the comma and full stops as the decimal separator instead of comma.
	 */
	public static final DecimalFormat FOUR_DECIMAL_DOT_FORMAT = new DecimalFormat("0.0000", SYMBOLS); //$NON-NLS-1$;
	/**
	 * Decimal format having four digits past the comma, stripping off trailing zeros. 
	 */
	public static final DecimalFormat UP_TO_FOUR_DECIMAL_FORMAT = new DecimalFormat("0.####"); //$NON-NLS-1$;
	 /**
	  * Decimal format having 5 decimal digits.
	  */
	 public static final DecimalFormat FIVE_DECIMAL_FORMAT = new DecimalFormat("0.00000"); //$NON-NLS-1$;
	/**
	 * Decimal format having 6 decimal digits.
	 */
	public static final DecimalFormat SIX_DECIMAL_FORMAT = new DecimalFormat("0.000000"); //$NON-NLS-1$;
	/**
	 * Decimal format having 6 decimal digits and a full stop as the decimal separator.
	 */
	public static final DecimalFormat SIX_DECIMAL_DOT_FORMAT = new DecimalFormat("0.000000", SYMBOLS); //$NON-NLS-1$;
	/**
	 * Decimal format having up to six digits past the comma, stripping off trailing zeros. 
	 */
	public static final DecimalFormat UP_TO_SIX_DECIMAL_FORMAT = new DecimalFormat("0.######"); //$NON-NLS-1$;
	/**
	 * Decimal format having two digits past the comma, padded with spaces. 
	 */
	public static final DecimalFormat SIGNED_TWO_DECIMAL_FORMAT = new DecimalFormat("* #0.00"); //$NON-NLS-1$;
	/**
	 * Decimal format having two to six digits past the comma, padded with spaces. 
	 */
	public static final DecimalFormat SIGNED_SIX_DECIMAL_FORMAT = new DecimalFormat("* #0.00####"); //$NON-NLS-1$;
	 /**
	  * Decimal format having up to two digits past the comma, padded with spaces, stripping off trailing zeros. 
	  */
	 public static final DecimalFormat SIGNED_UP_TO_TWO_DECIMAL_FORMAT = new DecimalFormat("* #0.##"); //$NON-NLS-1$;
	 /**
	  * Decimal format formatting a double value having two to at most six digits past the comma. 
	  */
	public static final DecimalFormat TWO_TO_SIX_DECIMAL_FORMAT = new DecimalFormat("0.00####"); //$NON-NLS-1$;
	/**
	 * Decimal format for a 5-digit number, leading zeros are filled up to five digits (e.g. 00234). 
	 */
	public static final DecimalFormat FIVE_DIGIT_FORMAT = new DecimalFormat("00000"); //$NON-NLS-1$;
	private static String TRUE_TEXT = null;
	private static String TRUE_TEXT_ALT = null;
	private static String FALSE_TEXT = null;
	/**
	 * Regex pattern matching characters other than letters, digits, '-' and '''. 
	 */
	private static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[^-'0-9a-zA-Z]+"); //$NON-NLS-1$
	/** 
	 * Formatter to convert a duration to a hh:mm:ss representation. */
	private static final PeriodFormatter TIME_FORMATTER_LONG =
			new PeriodFormatterBuilder()
			.printZeroAlways()
			.minimumPrintedDigits(2)
			.appendHours().appendSeparator(":")
			.appendMinutes().appendSeparator(":")
			.appendSeconds()
			.toFormatter();
	/** 
	 * Formatter to convert a duration to a hh:mm representation. */
	private static final PeriodFormatter TIME_FORMATTER_SHORT =
			new PeriodFormatterBuilder()
			.printZeroAlways()
			.minimumPrintedDigits(2)
			.appendHours().appendSeparator(":")
			.appendMinutes()
			.toFormatter();

	/**
	 * Formats a duration to the representation hh:mm.
	 * @param duration Duration to be formatted.
	 * @return String representing the duration in readable form.
	 */
	public static String formatHourMinute(Duration duration) {		
		return TIME_FORMATTER_SHORT.print(duration.toPeriod());
	}

	/**
	 * Formats a duration to the representation hh:mm:ss.
	 * @param duration Duration to be formatted.
	 * @return String representing the duration in readable form.
	 */
	public static String formatHourMinuteSecond(Duration duration) {
		return TIME_FORMATTER_LONG.print(duration.toPeriod());
	}
	
	 /**
		 * Encrypts the string given with the given key.
		 * @param unencrypted Unencrypted text to encrypt (e.g. PIN, password).
		 * @param key Encryption key.
		 * @return Encrypted string (base-64) or null on failure.
		 */
		public static String encryptString(String unencrypted, String key) {
			if (unencrypted == null || key == null)
				return null;
			
			byte[] cipherText;
			try {
				final MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
				byte[] keyBytes = digest.digest(key.getBytes("UTF-8")); //$NON-NLS-1$
				keyBytes = Arrays.copyOf(keyBytes, 16); // take only first 16 bytes	    	
				SecretKeySpec sks = new SecretKeySpec(keyBytes, "AES"); //$NON-NLS-1$
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //$NON-NLS-1$
				cipher.init(Cipher.ENCRYPT_MODE, sks);
				cipherText = cipher.doFinal(unencrypted.getBytes("UTF-8")); //$NON-NLS-1$
			} catch (Exception ex) {
				AppLog.errorTagged("Speedy",
					"Utility.encryptStringSHA256 failed with " + ex.getClass() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return null;
			}
			return base64Encode(cipherText,false);
		}

	/**
	 * Formats a double value.
	 * @param value Double value to be formatted (e.g. 3.125).
	 * @param format Decimal format to use.
	 * @return Formatted string.
	 */
	public static String formatDouble(double value, DecimalFormat format) {
		return format.format(value);
	}

	/**
	* Formats a number with a pattern. Unlike {@link DecimalFormat}, no exception will be thrown
	* if the pattern is wrong. Instead a warning will be printed and the value will be passed through unformatted.
	* If the pattern is null or empty, just a call of {@link Long#toString(long)} will be made.
	* @param value Value to format with the pattern.
	* @param pattern Pattern to use - check {@link DecimalFormat} for available options.
	* @return Formatted number or unformatted value (converted to string) if pattern was wrong.
	*/
	public static String formatNumber(long value, String pattern) {
	  try {
	    return pattern == null || pattern.trim().length() <= 0?
	      Long.toString(value) : new DecimalFormat(pattern).format(value);
	  } catch (Exception ex) {
	    AppLog.warnTagged("Speedy", "Utility.formatNumber: pattern '" + pattern + "' has errors!");
	    return Long.toString(value);
	  }
	}

	/**
	* Reads a text string from an asset file.
	* @param context Context to use.
	* @param assetName Name of the asset to read (e.g. '"config/testProject.json"').
	* @return Text content of the asset file or empty string.
	*/
	public static String readAssetText(Context context, String assetName) {
	  InputStream asset;
	  try {
	    asset = context.getAssets().open(assetName);
	  } catch (Exception ex) {
	    AppLog.warnTagged("Speedy", "Utility.getAssetTextFile: open asset failed with " + ex.getClass().toString() + " " + ex.getMessage());
	    return "";
	  }
	  try {
	    int ch;
	    StringBuilder assetTextBuilder = new StringBuilder();
	    Reader reader = new BufferedReader(new InputStreamReader(asset,
	      Charset.forName("UTF-8"))); //$NON-NLS-1$
	    while ((ch = reader.read()) != -1) {
	      assetTextBuilder.append((char)ch);
	    }
	    return assetTextBuilder.toString();
	  } catch (Exception ex) {
	    AppLog.warnTagged("Speedy", "Utility.getAssetTextFile: failed to read stream with " + ex.getClass().toString() + " " + ex.getMessage());
	    return "";
	  } finally {
	    try {
	      asset.close();
	    } catch (Exception ignored) {
	    }
	  }
	}

	/**
	* Returns the current stack trace of the calling thread as a String.
	* @return Current stack trace.
	*/
	public static String getStackTrace() {
	  Throwable throwable = new Throwable();
	  return android.util.Log.getStackTraceString(throwable);
	}
	 /**
   * Returns a hex color string in upper case, optionally with a leading '#'.
   * @param color Int color value.
   * @param compact If true: all bits are written without zero padding; otherwise the 24 RGB bits as six digits.
   * @param useHash If true: Prepend color with '#'.
   * @return Hex color string.
   */
  public static String toHexColor(int color, boolean compact, boolean useHash) {
    if (compact)
      return (useHash? "#":"") + Integer.toHexString(color).toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
    else
      return (useHash? "#":"") + String.format("%06X",color & 0xFFFFFF).toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  }
  /**
	* Creates key events for the characters of a string.
	* @param text Text to be sent as events.
	* @param includeReturn If true a [RETURN] is appended at the end of the string.
	* @return Array of keyboard events.
	*/
	public static KeyEvent[] createKeyEvents(String text, boolean includeReturn) {
    int deviceId = 0;
    int[] deviceIds = InputDevice.getDeviceIds();
    if (deviceIds.length > 0)
      deviceId = deviceIds[0];
    if (includeReturn) {
      return new KeyEvent[] {
          new KeyEvent(SystemClock.uptimeMillis(), text, deviceId, 0),
          new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER),
          new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
      };

    } else {
      return new KeyEvent[] {
         new KeyEvent(SystemClock.uptimeMillis(), text, deviceId, 0)
      };
    }
  }
  /**
	* Creates an array of input key events (ACTION_DOWN and ACTION_UP) for a given key code.
	* @param keyCode Key code (e.g. {@link KeyEvent#KEYCODE_ENTER}.
	* @return Array of key press (DOWN) and key lift (UP) events.
	*/
	public static KeyEvent[] createKeyPressEvents(int keyCode) {
    return new KeyEvent[]{
        new KeyEvent(KeyEvent.ACTION_DOWN, keyCode),
        new KeyEvent(KeyEvent.ACTION_UP, keyCode)
    };

  }

  /**
	* Returns a MIME type suitable for an intent if the file is to be opened by any registered app.
	* @param fileUri Uri to a file that is to be opened by any app registered on the
	*   system for the corresponding file type.
	* @return Determined MIME type, application/octet-stream for unknown extensions or * / * without a path segment.
	*/
	public static String getMimeType(Uri fileUri) {
	  final String MIME_ANY = "*/*"; //$NON-NLS-1$
	  final String MIME_PNG = "image/png"; //$NON-NLS-1$
	  final String MIME_JPG = "image/jpeg"; //$NON-NLS-1$
	  final String MIME_SVG = "image/svg+xml"; //$NON-NLS-1$
	  final String MIME_GIF = "image/gif"; //$NON-NLS-1$
	  final String MIME_TXT = "text/plain"; //$NON-NLS-1$
	  final String MIME_PDF = "application/pdf"; //$NON-NLS-1$
	  final String MIME_CSV = "text/csv"; //$NON-NLS-1$
	  final String MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; //$NON-NLS-1$
	  final String MIME_APK = "application/vnd.android.package-archive"; //$NON-NLS-1$
	  final String MIME_BIN = "application/octet-stream"; //$NON-NLS-1$
	  String path = fileUri.getLastPathSegment();

	  if (path == null)
	    return MIME_ANY;

	  if (path.endsWith(".png")) { //$NON-NLS-1$
	    return MIME_PNG;
	  } else if (path.endsWith(".jpg")) { //$NON-NLS-1$
	    return MIME_JPG;
	  } else if (path.endsWith(".jpeg")) { //$NON-NLS-1$
	    return MIME_JPG;
	  } else if (path.endsWith(".svg")) { //$NON-NLS-1$
	    return MIME_SVG;
	  } else if (path.endsWith(".gif")) { //$NON-NLS-1$
	    return MIME_GIF;
	  } else if (path.endsWith(".txt")) { //$NON-NLS-1$
	    return MIME_TXT;
	  } else if (path.endsWith(".pdf")) { //$NON-NLS-1$
	    return MIME_PDF;
	  } else if (path.endsWith(".csv")) { //$NON-NLS-1$
	    return MIME_CSV;
	  } else if (path.endsWith(".xlsx")) { //$NON-NLS-1$
	    return MIME_XLSX;
	  } else if (path.endsWith(".apk")) { //$NON-NLS-1$
	    return MIME_APK;
	  } else {
	    return MIME_BIN;
	  }
	}

	/**
	* Returns the label of the app or "?" if it cannot be determined.
	* @return App label.
	*/
	public static String getAppLabel() {
    Context context = AppContext.getInstance().getContext();
    try {
      return context.getString(context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes);
    } catch (Exception ex) {

    }
    return "?";
  }
	/**
	* Returns the version code of the app.
	* @return Version code of the app or -1 if the package is not found.
	*/
	public static int getVersionCode() {
	  Context context = AppContext.getInstance().getContext();
	  try {
	    PackageInfo packageInfo = context.getPackageManager()
	        .getPackageInfo(context.getPackageName(), 0);
	    return packageInfo.versionCode;
	  } catch (PackageManager.NameNotFoundException ex) {
	    return -1;
	  }
	}

	/**
	* Returns the version name of the app.
	* @return Version name of the app or "?" on failure.
	*/
	public static String getVersionName() {
	  Context context = AppContext.getInstance().getContext();
	  try {
	    PackageInfo packageInfo = context.getPackageManager()
	        .getPackageInfo(context.getPackageName(), 0);
	    return packageInfo.versionName;
	  } catch (Exception ex) {
	    return "?";
	  }
	}

	/**
	* Returns the name of the weekday belonging to the given date-time.
	* @param time Date / time to get the weekday for.
	* @return Weekday name for the given date.
	*/
	public static String formatDayOfWeek(DateTime time) {
	  return time.dayOfWeek().getAsShortText(Locale.getDefault());
	}

	/**
	* Returns all weekday names using the current display language.
	* @return Weekday names in current locale, indexed by day number 1 - 7.
	*/
	public static String[] getWeekdayNames() {
	  String[] result = new String[8]; // first item not used (to match day numbers)
	  DateTime today = DateTime.now();
	  for (int i = 1; i <= 7; i++) {
	    result[i] = formatDayOfWeek(today.withDayOfWeek(i));
	  }
	  return result;
	}

	/**
	 * @return True if the string contains any character other than letters, digits, '-' and '''.
	 */
	public static boolean hasInvalidChars(String message) {
		Matcher matcher = INVALID_CHARS_PATTERN.matcher(message);
		return matcher.find();
	}
	 /**
  * Returns true if the app holds the notification permission (always true below API 33).
  * @return True if app's notifications are permitted.
  */
	public static boolean hasNotificationPermission(Context context) {
		  return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
		  	|| context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		}
	
	


    /**
     * Converts a hex string to a byte array.
     * Logs an error and returns null in case of an error.
     * @param hexString String to be converted to a byte array.
     * @return Converted byte array.
     */
		public static byte[] hexStringToByteArray(String hexString) {
	  	int len = hexString.length();
	    byte[] data;
	    try {
	    	data = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
	            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
	                                 + Character.digit(hexString.charAt(i+1), 16));
	        }
	    } catch (Exception ex) {
	    	AppLog.errorTagged("Speedy", "Utility.hexStringToByteArray: " + ex.getClass().toString() + " when converting string '" + hexString + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	    	return null;
	    }
		return data;
	}
		
	/**
	 * Converts an int value to a byte array with four bytes.
	 * @param x Unsigned int value to convert.
	 * @return Byte array as four byte integer.
	 */
	public static byte[] intToBytes(int x) {
		return new byte[] {
		    (byte) (x >>> 24),
		    (byte) (x >>> 16),
		    (byte) (x >>> 8),
		    (byte) x};
	}

    /**
     * Converts a the given int value to a hex string of length 2 * numBytes (zero padded).
     * @param value Values to be formatted to String.
     * @param numBytes Desired hex string length in bytes (string length is 2 * numBytes).
     * @return Hex string.
     */
    public static String formatHex(int value, int numBytes) {
        return String.format("%0" + (numBytes * 2) + "x", value);
    }
	/**
	 * Converts an int value to an unsigned long value.
	 * @param intValue Int value to convert.
	 * @return Converted value as unsigned long.
	 */
	public static long unsignedIntToLong(int intValue) {
	    return intValue & 0xffffffffL;
	}
	/**
	 * Case sensitive wildcard string matching with following placeholders:
	 * <ul>
	 * <li>'*' for any sequence of characters (also empty)
	 * <li>'?' for occurrence of exactly one character at the position of the question mark 
	 * </ul> 
	 * @param s Input String.
	 * @param p Pattern.
	 * @return True if pattern matches the string.
	 */
	public static boolean wildcardMatch(String s, String p) {
	  int s_idx = 0, p_idx = 0, match = 0;
	  int starIdx = -1;
	  while (s_idx < s.length()) {
	    if (p_idx < p.length()
	        && (p.charAt(p_idx) == '?' || p.charAt(p_idx) == s.charAt(s_idx))){
	      s_idx++;
	      p_idx++;
	    } else if (p_idx < p.length() && p.charAt(p_idx) == '*') {
	      // If '*' occurs, then save the positions. '*' can represent empty string, so we do not increase s_idx.
	      match = s_idx;
	      starIdx = p_idx;
	      p_idx++;
	    } else if (starIdx != -1) {
	      // If we encountered '*' earlier but the current characters are not equal, we will increase the match.
	      p_idx = starIdx + 1;
	      match++;
	      s_idx = match;
	    } else {
	      // If the characters are not equal and there is no '*' in the pattern, then there is no match.
	      return false;
	    }
	  }
	  // If we reached the end of the string, all the characters at the end of the pattern should be '*'.
	  while (p_idx < p.length() && p.charAt(p_idx) == '*') {
	    p_idx++;
	  }
	  return p_idx == p.length();
	}
	private static void onRationaleDismissed(ActionDialog rationaleDialog, Activity parent, String permission, int requestCode, Consumer action, DialogInterface dialogInterface) {
		if (rationaleDialog.getResultCode() == 3) {
			// Only on dialog result 3 is the system dialog shown again.
			parent.requestPermissions(new String[]{permission}, requestCode);
			action.accept(true); // ongoing
		} else
			action.accept(false);
	}

	/**
	 * Returns true if the given text represents a "true" value: the localized "true" texts, "-1" or "1"
	 * (after trimming).
	 * @param trueText Text source (e.g. "1").
	 * @return True if text represents a "true" value, false otherwise or if the text is null.
	 */
	public static boolean isTrueValue(String trueText) {  
		if (trueText == null)
			return false;
		if (TRUE_TEXT == null)
			TRUE_TEXT = AppContext.getInstance().getContext().getString(KeyboardCodes.TRUE_TEXT);
		if (TRUE_TEXT_ALT == null)
			TRUE_TEXT_ALT = AppContext.getInstance().getContext().getString(KeyboardCodes.TRUE_TEXT_ALT);
		final String trimmed = trueText.trim();
		return trimmed.equals(TRUE_TEXT)
			|| trimmed.equals(TRUE_TEXT_ALT)
			|| trimmed.equals("-1") || trimmed.equals("1");
	}
	
	/**
	 * Returns the color represented by the string or the default passed in.
	 * @param textValue Text to parse (e.g. RRGGBB or AARRGGBB, with or without leading '#').
	 * @param defaultColor Default color to fall back on (e.g. if the color string cannot be parsed).
	 * @return Color as integer value.
	 */
	public static Integer parseColor(String textValue, Integer defaultColor) {
		if (textValue == null || textValue.length() < 6)
			return defaultColor;
		if (!textValue.startsWith("#")) { //$NON-NLS-1$
			textValue = "#" + textValue;
		}
		try {
			return Color.parseColor(textValue);
		} catch (Exception ex) {
			AppLog.warnTagged("Speedy", "Utility.parseColorString failed for '" + textValue
				+ "' with " +  ex.getClass().toString() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return defaultColor;
		}		
	}

	/**
	 * Encodes bytes as a base-64 string without line breaks.
	 * @param srcBytes Byte source to be encoded.
	 * @param useURLSafeCoding True if the URL-safe base-64 alphabet should be used.
	 * @return Encoded base-64 string (empty for null).
	 */
	public static String base64Encode(byte[] srcBytes, boolean useURLSafeCoding) {
		if (srcBytes  == null)
			return "";
		String result = new Base64(useURLSafeCoding).encodeToString(srcBytes
			).replace("\r\n", ""); //$NON-NLS-1$ //$NON-NLS-2$;
		return result;
	}
	/**
	 * Decodes a base-64 string.
	 * @param b64String string to be decoded.
	 * @param useURLSafeCoding True if the URL-safe base-64 alphabet is used.
	 * @return Decoded byte source.
	 */
	public static byte[] base64Decode(String b64String, boolean useURLSafeCoding) {
		return new Base64(useURLSafeCoding).decode(b64String);
		
	}
  public static void registerExportedReceiver(Context context, BroadcastReceiver receiver,
		                                            IntentFilter filter) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		    } else {
		      context.registerReceiver(receiver, filter);
		    }
		  }		
	 public static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver,
		                                               IntentFilter filter) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		    } else {
		      context.registerReceiver(receiver, filter);
		    }
		  }
	/**
	 * Returns a translatable string representing the truth value for a boolean value.
	 * @param value Boolean value to display as "true" or "false".
	 * @return Translatable "true" or "false" value.
	 */
	public static String getTrueOrFalseLabel(boolean value) {
		if (TRUE_TEXT == null)
			TRUE_TEXT = AppContext.getInstance().getContext().getString(KeyboardCodes.TRUE_TEXT);
		if (FALSE_TEXT == null)
			FALSE_TEXT = AppContext.getInstance().getContext().getString(KeyboardCodes.FALSE_TEXT);
		return value? TRUE_TEXT : FALSE_TEXT;
	}
  /**
   * Requests the notification permission if needed, showing a rationale dialog first where the system asks for it.
   * The action receives true if a permission request is ongoing, else false.
   */
  public static void requestNotificationPermission(Activity parent, int requestCode,
                                                   Consumer action) {
    if (hasNotificationPermission(parent)) {
      // Operation has not been started, no "ongoing" result.
      action.accept(false);
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (parent.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
        final ActionDialog rationaleDialog = new ActionDialog(parent);
        rationaleDialog.setMessageRes(KeyboardCodes.PERMISSION_RATIONALE_MESSAGE);
        rationaleDialog.setActionButtonTextRes(KeyboardCodes.PERMISSION_ACTION_TEXT);
        rationaleDialog.setNeutralButtonTextRes(KeyboardCodes.PERMISSION_NEUTRAL_TEXT);
        rationaleDialog.setOnDismissListener(
          dialog -> onRationaleDismissed(rationaleDialog, parent,
            Manifest.permission.POST_NOTIFICATIONS, requestCode, action, dialog));
        rationaleDialog.show();
        // no "ongoing" result as the operation has not been started yet.
      } else {
        // Request the notification permission now.
        parent.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        // Operation is ongoing.
        action.accept(true);
      }
    } else {
      // Operation has not been started, no "ongoing" result.
      action.accept(false);
    }
  }

	/**
	 * Parses a date-time string with the given formatter.
	 * With {@code checkEmpty} a null or empty string and a failed parse yield null, otherwise a failed parse yields date 0.
	 */
	public static DateTime parseDateTime(String dateTimeString, DateTimeFormatter dateTimeFormatter, boolean checkEmpty) {
		try {
			if (!checkEmpty || (dateTimeString != null && dateTimeString.length() != 0))
				return DateTime.parse(dateTimeString, dateTimeFormatter);
			else
				return null;
		} catch (Exception ex) {
			AppLog.warnTagged("Speedy", "Utility.parseDateTime: failed with " + ex.getClass().getName() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (checkEmpty)
				return null;
			else
				return new DateTime(0L);
		}
	}
	/**
	 * Converts a long value to a BCD byte array (two digits per byte, most significant byte first).
	 *  
	 * @param invalue Value to convert.
	 * @param bytesRequired Length of the result; 0 for the minimal length.
	 * @return BCD byte array.
	 */

	public static byte[] longToBcd(long invalue, int bytesRequired) {
		int bytes = bytesRequired;
		long value = invalue;
		int count = 0;
		boolean odd = false;
		long digit;
		while (value != 0) {
			count++;
			value /= 10;
		}
		value = invalue; // restore after counting the digits
		if (bytes == 0) { // derive the length from the digit count
			if (count % 2 == 0)
				bytes = Math.max(1, count / 2);
			else
				bytes = (count + 1) / 2;
		}
		if (count % 2 != 0)
			odd = true;
		else
			odd = false;
		byte b[] = new byte[bytes];
		for (int i = 0; i < count; i++) {
			digit = value % 10;
			if (i == count - 1 && odd == true) {
				b[i / 2] = (byte) digit;
			} else if (i % 2 == 0) {
				b[i / 2] = (byte) digit;
			} else {
				digit <<= 4;
				b[i / 2] |= (byte) digit;
			}
			value /= 10;
		}
		// digits were stored least significant first, so the byte order is reversed
		for (int i = 0; i < bytes / 2; i++) {
			byte tmpByte = b[i];
			b[i] = b[bytes - i - 1];
			b[bytes - i - 1] = tmpByte;
		}
		return b;
	}

 /**
  * Parses parameters from a URL query string into a parameter map.
  * @param query URL query string, containing part after the URL but before the '#' anchor tag.
  * @return Map of URL-decoded parameter name / values (for repeated names the last value is kept).
  */
 public static Map parseQueryString(String query) {
   Map result = new HashMap();
   try {
     String[] params = query.split("&");
     for (String parm : params) {
       int i = parm.indexOf('=');
       if (i >= 1) {
         String name = URLDecoder.decode(parm.substring(0, i), "UTF-8");
         String value = URLDecoder.decode(parm.substring(i + 1), "UTF-8");
         result.put(name, value);
       }
     }
   } catch (Exception e) {
     AppLog.errorThrowable("Utility.parseURLQueryString: error.", e);
   }
   return result;
 }
	/**
	 * Returns a hex representation of a single byte.
	 * @param singleByte Byte to get as hex string.
	 * @return Byte as hex string.
	 */
	public static String byteToHex(byte singleByte) {
		return bytesToHex(new byte[] {singleByte});
	}
	/**
	 * Returns a hex representation of the given byte array.
	 * Conversion takes place with conservation of leading zeros (size in bytes is twice the array size).
	 * @param bytes Bytes to convert to text.
	 * @return Hex representation of the given byte array.
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return "";
		return String.format("%0" + (bytes.length << 1) + "x", new BigInteger(1, bytes));
	}
	/**
	 * Pads the input string with a padding character to a given width.
	 * @param srcValue String to be padded.
	 * @param paddingChar Character to be padded in order to reach the length of {@code paddedLength}.
	 * @param paddedLength Desired string length.
	 * @param truncate True if string should be truncated if the passed in string exceeds the length.
	 * @param leftAligned If true the padding characters are appended to the left (the string value is end-aligned), otherwise
	 *   the padding characters are appended on the right (final string will be left-aligned).
	 * @return String padded to the desired width.
	 */
	public static String padString(String srcValue, char paddingChar, int paddedLength,
	                                 boolean truncate, boolean leftAligned) {
		if (srcValue == null)
			srcValue = "";
		if (srcValue.length() == paddedLength)
			return srcValue;
		if (srcValue.length() > paddedLength)
			return truncate? srcValue.substring(0, paddedLength) :srcValue;
		if (leftAligned) {
			StringBuilder resultBuilder = new StringBuilder(paddedLength);
			for (int i = 0; i < paddedLength - srcValue.length(); i++) {
				resultBuilder.append(paddingChar);
			}
			resultBuilder.append(srcValue);
			return resultBuilder.toString();
		} else { 
			StringBuilder resultBuilder = new StringBuilder(paddedLength);
			resultBuilder.append(srcValue);
			for (int i = 0; i < paddedLength - srcValue.length(); i++) {
				resultBuilder.append(paddingChar);
			}
			return resultBuilder.toString();		
		}
	}
/**
 * Reads a resource file being part of the raw resource folder as text, line by line.
 * The reader is closed and the routine returns null if the resource could not be read.
 * @param context Current application context.
 * @param resourceId Resource ID of the file.
 * @return Text content of the file or null if the resource could not be read.
 */
public static String readRawResource(Context context, int resourceId) {
  StringBuilder buf = new StringBuilder();
  try {
    InputStream inputStream = context.getResources().openRawResource(resourceId);
    BufferedReader reader;
    reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        buf.append(line).append("\n");
      }
    } finally {
      reader.close();
    }
  } catch (Exception ex) {
    AppLog.errorTagged("Speedy", "reading resourceID " + resourceId //$NON-NLS-1$
      + " failed with " + ex.getClass().toString() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    return null;
  }
  return buf.toString();
}
/**
 * Compares two double values. The compared values are "equal" if they differ by less than 1e-8.
 * @param v1 Value to be compared.
 * @param v2 Value to be compared.
 * @return A negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
 */
public static int compareDoubles(double v1, double v2) {
	double error = 1.0E-8;
	if (Math.abs(v1 - v2) < error)
		return 0;
	else
		return Double.compare(v1, v2);
}
/**
 * Returns an unsigned integer value read from two bytes (MSB first).
 * @param uByte1 High byte.
 * @param uByte2 Low byte.
 * @return Unsigned value of the two bytes.
 */
public static int twoBytesToInt(byte uByte1, byte uByte2) {
	return (uByte1 & 0xff) << 8
		| (uByte2 & 0xff);
}
/**
 * Returns an unsigned integer value read from four bytes of an array (MSB first).
 * @param uByte1 Unsigned byte value of the 1st byte.
 * @param uByte2 Unsigned byte value of the 2nd byte.
 * @param uByte3 Unsigned byte value of the 3rd byte.
 * @param uByte4 Unsigned byte value of the 4th byte.
 * @return Unsigned integer value of four successive signed byte values (MSB first).
 */
public static int bytesToInt(byte uByte1, byte uByte2, byte uByte3, byte uByte4) {
	return (uByte1 & 0xff) << 24
		| (uByte2 & 0xff) << 16
		| (uByte3 & 0xff) << 8
		| (uByte4 & 0xff);
}
	/**
	 * Rounds the value half away from zero and formats it.
	 * @param value Value to round and format.
	 * @param decimals Number of decimals to round to.
	 * @param format Decimal format to use.
	 * @return Formatted string.
	 */
	public static String formatRounded(double value, int decimals, DecimalFormat format) {
		return format.format(roundDouble(value, decimals));
	}
	/**
	 * Rounds the value to two decimals and formats it with {@link #TWO_DECIMAL_FORMAT}.
	 * @param value Value to round and format.
	 * @return Formatted string.
	 */
	public static String formatTwoDecimals(double value) {
		return formatRounded(value, 2, TWO_DECIMAL_FORMAT);
	}
	/**
	 * Rounds the value half away from zero to the given number of decimals.
	 * @param value Value to round.
	 * @param decimals Number of decimals.
	 * @return Rounded value.
	 */
	public static double roundDouble(double value, int decimals) {
		// small offset against binary representation errors (e.g. x.xx4999999)
		if (value > 0.0)
			value += 1e-09;
		else if (value < 0.0)
			value -= 1e-09;
		long factor = Math.round(Math.pow(10.0, decimals));
		if (value > 0.0)
			return Math.round(value * factor) / (double) factor;
		if (value < 0.0)
			return -(double) Math.round(-value * factor) / (double) factor;
		return value;
	}
	public static DateTime withHourOfDaySafe(DateTime base, int hour) {
		try {
			return base.withHourOfDay(hour);
		} catch (Exception ex) {
			AppLog.warnTagged("Speedy", "DateIntervalEnum: Joda DateTime.withHourOfDay(" + hour + ") failed with " + ex.getClass().toString() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			return base.plusDays(1).withHourOfDay(hour).minusDays(1);
		}
	}
	
	 /**
   * Replaces new lines in the string with spaces.
   * @param text Text to flatten.
   * @return String with new lines converted to spaces.
   */
	public static String replaceNewlines(String text) {
  	return text.replace("\n", " ");
  }

	public static Object[] concatArrays(Object[] a, Object[] b) {
    Object[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
	/**
	 * Sleeps the current thread for the passed in number of ms. No exception will be thrown in case of an InterruptedException.
	 * @param milliseconds Number of ms to hold back execution.
	 */
	public static void sleepQuietly(long milliseconds) {
		if (milliseconds == 0)
			return;
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException ignored) {
		}
	}

	public static boolean containsIgnoreCase(String searchText, String search) {
    if (searchText == null || search == null || searchText.isEmpty() || search.isEmpty())
    	return false;
    int l = search.length();
    int max = searchText.length() - l;

    for (int i = 0; i <= max; i++) {
      if (searchText.regionMatches(true, i, search, 0, l))
        return true;
    }
    return false;
  }
  
  public static String[] splitIntoChunks(String text, int chunkSize) {
  	if (text == null || text.length() == 0)
  		return new String[]{};

  	List<String> result = new ArrayList<>();
  	int pos = 0;
  	int len = text.length();

  	while (pos < len) {
  		int end = Math.min(len, pos + chunkSize); // end of this chunk
  		result.add(text.substring(pos, end));
  		pos = end; // next chunk
  	}

  	return result.toArray(new String[0]);
  }

  /**
   * Adds a leading '#' and moves the two digits after '#' of longer strings (e.g. the alpha of #AARRGGBB) to the end.
   * @param color Color string.
   * @param defaultColor Value returned for null or too short strings.
   * @return Normalized color string.
   */
  public static String normalizeColor(String color, String defaultColor) {
  	if (color == null)
  		return defaultColor;
  	if (!color.startsWith("#"))
  		color = "#" + color;
  	if (color.length() < 7)
			return defaultColor;
  	else if (color.length() == 7)
  		return color;
  	else
  		return "#" + color.substring(3) + color.substring(1, 3);
	}

	/**
	 * Returns an escaped SQL string (e.g. for the usage at "WHERE CAPTION = ...").
	 * @param sqlString String to be converted for the usage at SQL.
	 * @return Escaped string for the usage in SQL statements (NULL is returned as '').
	 */
	public static String escapeSql(String sqlString) {
		String srcString = sqlString;
		if (srcString == null)
			srcString = ""; //$NON-NLS-1$
		return DatabaseUtils.sqlEscapeString(srcString);
	}


  public static int countLines(String str){
    int lines = 0;
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == '\n')
        lines++;
    }
    return lines + 1;
  }
  public static String formatDateTime(DateTime time, DateTimeFormatter format) {
    return formatDateTimeOrNull(time, format, false);
  }
  
  public static String truncate(String text, int length, boolean flattenNewlines, String ellipsis) {
  	if (flattenNewlines)
  		text = Utility.replaceNewlines(text);
    if (text.length() <= length) {
      return text;
    } else {
    	if (ellipsis == null || ellipsis.isEmpty())
    		return text.substring(0, length);
      int gPos = length - ellipsis.length();
      return text.substring(0, gPos).trim() + ellipsis;
    }
  }
/**
 * Returns the formatted datetime string, or null / empty string if the date is not set.
 * @param time DateTime to format.
 * @param format Date format to use (e.g. Utility.DATE_TIME_MINUTES_FORMAT, ISO_DATE_TIME_FORMAT etc.).
 * @param zeroToNull If true a null date is returned as null instead of an empty string.
 * @return Formatted string.
 */
public static String formatDateTimeOrNull(DateTime time, DateTimeFormatter format, boolean zeroToNull) {
  if (time == null)
		return zeroToNull? null: "";
	return time.toString(format);
}
	/**
	 * Truncates the text to the given length, optionally ending with an ellipsis '\u2026'.
	 * @param text Text to display.
	 * @param length Desired maximum length of the result as the number of characters.
	 * @param flattenNewlines If true new lines are replaced by spaces.
	 * @param useEllipsis If true truncated text ends with an ellipsis sign. 
	 * @return Text for display.
	 */
	public static String truncateWithEllipsis(String text, int length, boolean flattenNewlines,
	                                          boolean useEllipsis ) {
    return Utility.truncate(text, length, flattenNewlines, useEllipsis? "\u2026": null);
  }
 /**
 * Formats the datetime with {@link #ISO_DATE_TIME_MILLIS_FORMAT}.
 * @param value DateTime value to convert.
 * @return Formatted string, empty for null.
 */
	public static String formatDateUtc(DateTime value) {
		if (value == null)
			return "";
	  	return value.toString(ISO_DATE_TIME_MILLIS_FORMAT);
	}

	/**
	 * Converts a big decimal string to a hex string with an even number of digits.
	 * @param val Decimal string to convert.
	 * @return Hex string encoded from input decimal string.
	 */
	public static String decimalToHexString(String val) {
		String stringToConvert = val;

		BigInteger bigInteger = new BigInteger(stringToConvert, 10);
		String convertedString = bigInteger.toString(16);

		if(convertedString.length() % 2 != 0){
			convertedString = "0" + convertedString;
		}

		return convertedString;
	}
	public static String formatUtcDateTime(DateTime value) {
	    if (value == null)
	      return "";
	    return value.toString(UTC_DATE_TIME_MILLIS_FORMAT);
	  }
	/**
	 * Decrypts a base-64 string encrypted with {@link #encryptString(String, String)}.
	 * @return Decrypted string or null on failure or empty input.
	 */
	public static String decryptString(String encrypted, String key) {
		if (encrypted == null || encrypted.length() == 0 || key == null || key.length() == 0)
			return null;
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			byte[] keyBytes = digest.digest(key.getBytes("UTF-8")); //$NON-NLS-1$
			keyBytes = Arrays.copyOf(keyBytes,16); // take only first 16 bytes
			SecretKeySpec sks = new SecretKeySpec(keyBytes, "AES"); //$NON-NLS-1$
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //$NON-NLS-1$
			cipher.init(Cipher.DECRYPT_MODE, sks);
			byte[] cipherText = cipher.doFinal(base64Decode(encrypted, false)); //$NON-NLS-1$
			return new String(cipherText, "UTF-8"); //$NON-NLS-1$
		} catch (Exception ex) {
			AppLog.errorTagged("Speedy", "Utility.encryptStringSHA256 failed with " + ex.getClass() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}
	}
	 /**
	 * Reads an ISO date-time string.
	 * Returns date 0 if the string cannot be parsed.
	 * @param isoDateTimeString Date-time string in ISO format.
	 * @return Date/time built from the ISO date-time string.
	 */
	public static DateTime parseIsoDateTime(String isoDateTimeString) {
		try {
			return ISODateTimeFormat.dateTimeParser().parseDateTime(isoDateTimeString);
		} catch (Exception ex) {
			AppLog.warnTagged("Speedy", "Utility.parseDateTimeISO: failed with " + ex.getClass().getName() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return new DateTime(0L);
		}
	}
	 /**
   * Converts a date-time string in UTC format (yyyy-MM-dd HH:mm:ss.SSS) to a date-time; date 0 if it is missing or invalid.
   * @param value UTC date-time string.
   * @return DateTime value from the given string.
   */
  public static DateTime parseUtcDateTime(String value) {
    return parseUtcDateTimeOptional(value, false);
  }

  /**
   * Converts a date-time string in UTC format (yyyy-MM-dd HH:mm:ss.SSS) to a date-time.
   * Silent if {@code value} is null or empty - then the method returns null (if {@code checkEmpty = true})
   * or date 0. The same applies to invalid strings, which are logged.
   * @param value UTC date-time-string.
   * @return DateTime value from the given string.
   */
  public static DateTime parseUtcDateTimeOptional(String value, boolean checkEmpty) {
    try {
      return value == null || value.isEmpty()?
        checkEmpty? null: new DateTime(0L) :
        DateTime.parse(value, Utility.UTC_DATE_TIME_MILLIS_FORMAT);
    } catch (Exception ex) {
      AppLog.warnTagged("Speedy",
        "Utility.parseDateTimeDBUTC: failed with " + ex.getClass().getName() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    return checkEmpty? null : new DateTime(0L);
  }
	/**
	 * This function converts a byte array representing Binary
	 * coded decimal to long. A high nibble 13 in the first byte marks a negative value.
	 * @param b The byte array as BCD variable (the sign nibble is cleared in place)
	 * @return value The converted long value
	 */

	public static long bcdToLong(byte b[]) {

		/* A high nibble of 13 in the first byte marks a negative value */

		byte prfx = b[0];
		prfx >>>= (byte) 4;
		prfx &= (byte) 0x0F;

		if (prfx == 13) {

			/*
			 * remove the sign nibble from the array before converting the digits
			 */
			b[0] &= 15;

			return -1 * Long.parseLong(bcdToDigitString(b));

		} else {
			return Long.parseLong(bcdToDigitString(b));
		}
	}
	public static long bcdToLongOrDefault(byte b[], long defaultValue) {
		 	try {
		 		byte prfx = b[0];
		 		prfx >>>= (byte) 4;
		 		prfx &= (byte) 0x0F;

		 		if (prfx == 13) {

		 			/*
		 			 * remove the sign nibble from the array before converting the digits
		 			 */
		 			b[0] &= 15;

		 			return -1 * Long.parseLong(bcdToDigitString(b));

		 		} else {
		 			return Long.parseLong(bcdToDigitString(b));
		 		}
		 	} catch (Exception ex) {
		 	  return defaultValue;
		 	}
		}
	/**
	 * Packs a digit string into BCD, two digits per byte with the first digit in the high nibble.
	 * An odd last digit leaves the low nibble 0.
	 */
	public static byte[] digitStringToBcd(String digits) {
		byte[] result = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i++) {
			int nibble = Character.digit(digits.charAt(i), 16);
			result[i / 2] |= (byte) (i % 2 == 0 ? nibble << 4 : nibble);
		}
		return result;
	}
	/**
	 * Unsigned 16-bit value of a high and a low byte.
	 */
	public static int bytesToShort(byte high, byte low) {
		return ((high & 0xff) << 8) | (low & 0xff);
	}
	private static String bcdByteToDigits(byte input) {
		byte MSN; // to hold the high nibble
		byte LSN; // to hold the low nibble

		StringBuilder res = new StringBuilder();

		/* Get the the numbers stored in MSB by right shifting four places */
		MSN = (byte) (input & 240);
		MSN >>>= (byte) 4;
		MSN &= (byte) 0x0F; // Mask to clear extra 1s

		/* LSN is same as input but with MSN cleared*/
		LSN = (byte) (input & 15);

		if (MSN > 14) {
			res.append("");
		} else if (MSN > 9) { // To avoid 0xA - 0xE getting printed
			res.append("0");
		} else {
			res.append(MSN);
		}

		// Avoid 0xA - 0xE
		if (LSN > 14) {
			res.append("");
		} else if (LSN > 9) {
			res.append("0");
		} else {
			res.append(LSN);
		}

		return res.toString();
	}
	/**
	 * This function converts byte array representing Binary
	 * coded decimal to a digit string.
	 *  
	 * @param b The byte array as BCD variable 
	 * @return The converted string of the input byte array 
	 */

	private static String bcdToDigitString(byte b[]) {

		StringBuilder sb = new StringBuilder();

		for (byte ele : b) {

			sb.append(bcdByteToDigits(ele));
		}

		if (sb.length() == 0) {
			AppLog
					.debug("Utility.BCDtoLong: Parsed string " + Arrays.toString(b) + " would be empty. Return 0.");
			return "0";
		} else {
			return sb.toString();
		}
	}
	/**
	 * Parses an integer string; null, empty and invalid strings yield the default value.
	 * @param number String to parse as an integer.
	 * @param stripDigits If true all characters except digits are removed first.
	 * @param defaultValue Value returned for null, empty or invalid input.
	 * @return Integer value from the given string.
	 */
	public static int parseIntOptional(String number, boolean stripDigits, Integer defaultValue) {
	if (number == null || number.length() == 0)
		return defaultValue;
	try {
      return Integer.parseInt(stripDigits? number.replaceAll("[^0-9]", "") : number);
    } catch (Throwable ex) {
      AppLog.warnTagged("Speedy",
        "Utility.parseInt: " + ex.getClass().toString() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return defaultValue;
    }
  }
	/**
	 * Parses an integer string - invalid strings and null lead to the passed in default value.
	 * @param number String to parse as an integer.
	 * @return Integer value from the given string.
	 */
	public static int parseIntOrDefault(String number, Integer defaultValue) {
    return parseIntOptional(number, false, defaultValue);
  }

  /**
   * Reads a double value, even if delimiters are mixed - if invalid text is passed the default value is returned instead.
   * @param value Value text to convert to a double.
   * @return Double value or default value on invalid input text.
   */
  public static Double parseDoubleOrDefault(String value, Double defaultValue) {
    if (value == null || value.length() == 0) {
      return defaultValue;
    }
    try {
      return Double.parseDouble(value.replace(",", ".")); // 123,45
    } catch (NumberFormatException ignored1) {
      try {
        return Double.parseDouble(value.replace(".", "")); //123.456
      } catch (NumberFormatException ignored2) {
        try {
          return Double.parseDouble(value.lastIndexOf(',') > value.lastIndexOf('.')
            ? value.replace(".", "").replace(",", ".") : value.replace(",", "")); //123.456,78 or 123,456.78
        } catch (NumberFormatException ignored3) {
        }
      }
    }
    return defaultValue;
  }	

	public static String bcdByteToStarDigits(byte input) {
		byte MSN; // to hold the high nibble
		byte LSN; // to hold the low nibble

		StringBuilder res = new StringBuilder();

		/* Get the the numbers stored in MSB by right shifting four places */
		MSN = (byte) (input & 240);
		MSN >>>= (byte) 4;
		MSN &= (byte) 0x0F; // Mask to clear extra 1s

		/* LSN is same as input but with MSN cleared*/
		LSN = (byte) (input & 15);

		if (MSN > 14) {
			res.append("");
		} else if (MSN > 9) { // 0xA - 0xE are shown as '*'
			res.append("*");
		} else {
			res.append(MSN);
		}

		// 0xA - 0xE are shown as '*'
		if (LSN > 14) {
			res.append("");
		} else if (LSN > 9) {
			res.append("*");
		} else {
			res.append(LSN);
		}

		return res.toString();
	}
	/**
	 * Similar to bcdToDigitString but returns '*' (e.g. "*37") for digits 0xA - 0xE.
	 * @param b The byte array as BCD variable
	 * @return The converted string of the input byte array
	 */
	public static String bcdToStarString(byte b[]) {
		StringBuilder sb = new StringBuilder();

		for (byte ele : b) {
			sb.append(bcdByteToStarDigits(ele));
		}

		if (sb.length() == 0) {
			AppLog.debug("Utility.BCDtoString: Parsed string" + Arrays.toString(b) + " would be empty. Return 0.");
			return "0";
		} else {
			return sb.toString();
		}
	}
		 
	 /**
	 * Parses a long string, cutting off any fraction after '.' or ',' - invalid strings return the defaultValue.
	 * @param textValue Textual expression of a long integer value.
	 * @return Long integer value from the given string.
	 */
	public static long parseLongOrDefault(String textValue, long defaultValue) {
	  try {
	  	if (textValue == null || textValue.length() == 0)
	  		return defaultValue;
	    if (textValue.contains(".")) { //$NON-NLS-1$
	      textValue = textValue.split("\\.")[0]; //$NON-NLS-1$
	    }
	    return Long.parseLong(textValue.contains(",") ? textValue.split(",")[0] : textValue); //$NON-NLS-1$ //$NON-NLS-2$
	  } catch (Throwable ex) {
	    AppLog.debugTagged("Speedy",
	      "Utility.parseLong: " + ex.getClass().toString() + " " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    return defaultValue;
	  }
	}
}
