/*
 * Supported terminal languages, each carrying a two-letter code and a three-letter code; UNKNOWN
 * stores the word "unknown" for both.
 */
package terminal;

public enum LanguageCode {
    CS("cs", "ces"),
    DA("da", "dan"),
    DE("de", "deu"),
    EL("el", "ell"),
    EN("en", "eng"),
    ES("es", "spa"),
    FI("fi", "fin"),
    FR("fr", "fra"),
    HU("hu", "hun"),
    IT("it", "ita"),
    NL("nl", "nld"),
    NO("no", "nor"),
    PL("pl", "pol"),
    PT("pt", "por"),
    SK("sk", "slk"),
    SL("sl", "slv"),
    SV("sv", "swe"),
    TR("tr", "tur"),
    UNKNOWN("unknown", "unknown");

    private String code;
    private String iso3Code;

    private LanguageCode(final String code, final String iso3Code) {
        this.code = code;
        this.iso3Code = iso3Code;
    }

    /**
     * Returns the two-letter code, so DE gives "de".
     */
    public final String getCode() {
        return this.code;
    }
}
