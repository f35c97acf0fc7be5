package util.number;

/**
 * Parses decimal numbers sent by the card terminal host; a comma is taken as decimal point.
 */
public final class NumberParser {
    private NumberParser() {
    }

    public static Double parseDouble(String text) {
        return Double.valueOf(text.trim().replace(',', '.'));
    }
}
