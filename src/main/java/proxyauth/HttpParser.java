/*
 * Static cursor helpers for parsing header text: each scanner returns the index where it stopped,
 * and the integer parser clamps out-of-range values instead of overflowing.
 */
package proxyauth;

public abstract class HttpParser
{
  public static int parseIntOrDefault(String string, int defaultValue)
  {
    try
    {
      // Parsing as long lets "3000000000" clamp to Integer.MAX_VALUE and "-5" clamp to 0; text
      // that is not a number yields defaultValue.
      long result = Long.parseLong(string);
      if (result > 2147483647L) {
        return Integer.MAX_VALUE;
      }
      if (result < 0L) {
        return 0;
      }
      return (int)result;
    }
    catch (NumberFormatException e) {}
    return defaultValue;
  }

  /**
   * Returns input.length() when none of the listed characters occurs from pos onward.
   */
  public static int skipUntilAny(String input, int pos, String charOrChars)
  {
    int end = input.length();
    int i = pos;
    for (; i < end; i++)
    {
      char character = input.charAt(i);
      if (charOrChars.indexOf(character) != -1) {
        break;
      }
    }
    return i;
  }

  public static int skipWhitespace(String input, int pos)
  {
    int end = input.length();
    int i = pos;
    for (; i < end; i++)
    {
      char character = input.charAt(i);
      if ((character != ' ') && (character != '\t')) {
        break;
      }
    }
    return i;
  }
}
