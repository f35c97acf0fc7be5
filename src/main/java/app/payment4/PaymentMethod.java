package app.payment4;

/**
 * The possible payment method that have been used to perform a transaction
 */
public enum PaymentMethod {

    /**
     * GermanDebitELV payment method definition
     */
    GERMAN_DEBIT_ELV("GermanDebitELV"),

    /**
     * GermanDebitOLV payment method definition
     */
    GERMAN_DEBIT_OLV("GermanDebitOLV"),

    /**
     * GermanDebitPOZ payment method definition
     */
    GERMAN_DEBIT_POZ("GermanDebitPOZ"),

    /**
     * GermanDebitEcCash payment method definition
     */
    GERMAN_DEBIT_EC_CASH("GermanDebitEcCash"),

    /**
     * NationalDebit payment method definition
     */
    NATIONAL_DEBIT("NationalDebit"),

    /**
     * girocardELV payment method definition
     */
    GIRO_CARD_ELV("girocardELV"),

    /**
     * girocardOLV payment method definition
     */
    GIRO_CARD_OLV("girocardOLV"),

    /**
     * girocard payment method definition
     */
    GIRO_CARD("girocard"),

    /**
     * Geldkarte payment method definition
     */
    GELDKARTE("Geldkarte"),
    /**
     * These card scheme constants carry no documentation; their label is what toString returns.
     */
    EURO_CARD("EuroCard"),
    MASTER_CARD("MasterCard"),
    AMEX("Amex"),
    VISA("VISA"),
    VPAY("VPAY"),
    DINERS("Diners"),
    JCB("JCB"),
    CUP("CUP"),
    MAESTRO("Maestro"),

    /**
     * Payback payment method definition
     */
    PAYBACK("Payback"),

    /**
     * ComfortCard payment method definition
     */
    COMFORT_CARD("ComfortCard"),

    /**
     * Yapital payment method definition
     */
    YAPTIAL("Yapital"),

    /**
     * Cash payment method definition
     */
    CASH("Cash"),

    /**
     * Alipay payment method definition
     */
    ALIPAY("Alipay"),

    /**
     * Bar payment method definition
     */
    BAR("Bar"),

    /**
     * PBPAY payment method definition
     */
    PBPAY("PBPAY"),

    /**
     * MyCard4u payment method definition
     */
    MY_CARD_4U("MyCard4u"),

    /**
     * PontosGiftCard payment method definition
     */
    PONTOS_GIFT_CARD("PontosGiftCard"),

    /**
     * TeleCashGiftCard payment method definition
     */
    TELE_CASH_GIFT_CARD("TeleCashGiftCard"),

    /**
     * EpayGiftCard payment method definition
     */
    EPAY_GIFT_CARD("EpayGiftCard"),

    /**
     * DKV payment method definition
     */
    DKV("DKV"),

    /**
     * Novofleet payment method definition
     */
    NOVOFLEET("Novofleet"),

    /**
     * UTA payment method definition
     */
    UTA("UTA"),

    /**
     * UTA Full Select payment method definition
     */
    UTA_FULL_SELECT("UTA Ful Select"),

    /**
     * Routex payment method definition
     */
    ROUTEX("Routex"),

    /**
     * LogPay payment method definition
     */
    LOG_PAY("LogPay"),

    /**
     * Roadrunner payment method definition
     */
    ROADRUNNER("Roadrunner"),
    /**
     * These labels are lower case, and String.equals comparisons against them are case sensitive.
     */
    VIEL("viel"),
    MAES("maes"),
    ECMC("ecmc"),
    DC("dc"),

    GERMAN_EC_CARD("GermanECcard"),
    GELD_KARTE("Geldkarte"),
    AKZENTA("Akzenta"),
    ALL_CASH("Allcash"),
    ALLIANZCARD("Allianzcard"),
    BAY_WA("BayWa"),
    BOECKER("Boecker"),
    BREUNINGER_EXTERN("BreuningerExtern"),
    BREUNINGER("Breuninger"),
    BSW("BSW"),
    BWE("BWE"),
    CARD_PAY_BONUS("CardPayBonus"),
    CARD_TECH("CardTech"),
    CAST("CAST"),
    CAST_BONUS("CASTBonus"),
    CONRAD("Conrad"),
    DANKORT("Dankort"),
    DOUGLAS("Douglas"),
    DRESDNER_PLUS("DresdnerPlus"),
    EAPS("EAPS"),
    EURO_SHELL_CRT("euroShell CRT"),
    EURO_SHELL_PRIVAT("euroShell Privat"),
    E_VOUCHER("EVoucher"),
    FAMILY_DENT("Family dent"),
    FRAENKY_NORIS("Fraenky-Noris"),
    GDP("GDP"),
    HAGEBAU("Hagebau"),
    HAPPY_DIGIT("HappyDigit"),
    HEM("HEM"),
    HERKULES("Herkules"),
    HORNBACH("Hornbach"),
    HORNBACH_GUTSCHEINKARTE("HornbachGutscheinkarte"),
    HORNBACH_PROFI_CARD("HornbachProfiCard"),
    HORNBACH_PROJEKT_WELTKARTE("HornbachProjektWeltkarte"),
    IKEA_FAMILY_PLUS("IKEAFamilyPlus"),
    INTERNETCARD_CARD("IntercardCard"),
    POLO("Polo"),
    PRAESENTCARD("Praesentcard"),
    RATENZ("RATENZ"),
    RUEFACH("RUEFACH"),
    SG_CARD("SGCard"),
    SHOPPING_PLUS("ShoppingPlus"),
    S_OLIVER("SOliver"),
    TAX_FREE("TaxFree"),
    VISA_ELEKTRON("VISAElektron"),
    VISA_ELECTRON("VISA electron"),
    VW_KUNDENCLUB("VWKundenclub"),
    WESTFALEN("Westfalen"),
    BANK_TRANSFER("BankTransfer"),

    /**
     * Definition of Fallbacks
     */
    GERMAN_DEBIT_ELV_FALLBACK("GermanDebitELVFallback"),
    /**
     * Each fallback label is its base label with Fallback appended, e.g. girocardELV becomes
     * girocardELVFallback.
     */
    GIRO_CARD_ELV_FALLBACK("girocardELVFallback"),

    EURO_CARD_FALLBACK("EuroCardFallback"),
    MASTER_CARD_FALLBACK("MasterCardFallback"),
    AMEX_FALLBACK("AmexFallback"),
    VISA_FALLBACK("VISAFallback"),
    DINERS_FALLBACK("DinersFallback"),
    JCB_FALLBACK("JCBFallback"),

    /**
     * Unknown payment method definition
     */
    UNKNOWN("Unknown"),

    OTHER("Other");

    /**
     * Set only in the constructor and never changed afterwards.
     */
    private String label;

    PaymentMethod(String label) {
        this.label = label;
    }

    /**
     * Final, so no constant can override it. Returns the label, not the name, so
     * valueOf(toString()) throws wherever the two differ, e.g. GIRO_CARD prints girocard. Labels
     * must be matched exactly, spaces and case included.
     */
    @Override
    public final String toString() {
        return label;
    }

}
