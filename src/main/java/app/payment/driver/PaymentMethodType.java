/*
 * Lists the payment providers the app knows, each bound to one PaymentDriver instance, a label and
 * description string resource, and flags for legacy, terminal, void and tip support. A provider is
 * chosen from a stored setting: fromConfig parses the setting text as JSON, fromJson reads its
 * "provider" text, and ofName matches that text against the constant names. An empty or null
 * setting gives CASH, and text that cannot be parsed or named gives GENERIC, so fromConfig and
 * fromJson always return a constant and never null.
 */
package app.payment.driver;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Constructor arguments in order: label resource, description resource (0 when there is none),
 * driver, isLegacy, isTerminal, supportsVoid, supportsTip, showsTip. Each driver object is created
 * once with its constant and shared by every caller of getDriver.
 */
public enum PaymentMethodType {
    GENERIC(R.string.lbl_noValue, 0, new PaymentDriverGeneric(), false, false, false, false, false),
    CASH(R.string.lbl_paymentMethodCash, R.string.lbl_paymentMethodCash, new ImmediatePaymentDriver(), false, false, false, false, false),
    SUMUP(R.string.txt_paymentMethodDriver_sumup, R.string.txt_paymentMethodDriver_sumup_description, new PaymentDriverSumup(), false, false, false, false, false),
    OPTIPAY(R.string.txt_paymentMethodDriver_optipay, R.string.txt_paymentMethodDriver_optipay_description, new PaymentDriverOptipay(), false, false, false, false, false),
    ZVT(R.string.txt_paymentMethodDriver_zvt, R.string.txt_paymentMethodDriver_zvt_description, new PaymentDriverZvt(), false, true, true, true, true),
    EVIS(R.string.txt_paymentMethodDriver_evis, R.string.txt_paymentMethodDriver_evis_description, new EvisPaymentDriver(), false, false, false, false, false),
    SIGNATURE(R.string.txt_paymentMethodDriver_signature, R.string.txt_paymentMethodDriver_signature_description, new SignaturePaymentDriver(), false, false, false, false, false),
    SOFTPAY(R.string.txt_paymentMethodDriver_softpay, R.string.txt_paymentMethodDriver_softpay_description, new SoftpayPaymentDriver(), false, false, false, false, false),
    NATIVE_A920(R.string.txt_paymentMethodDriver_a920, 0, new PaymentDriverNativeA920(), false, false, false, false, false),
    EVRONIX(R.string.txt_paymentMethodDriver_evronix, R.string.txt_paymentMethodDriver_evronix_description, new PaymentDriverEvronix(), false, false, false, false, false),
    PHONE_POS(R.string.txt_paymentMethodDriver_phonepos, 0, new PhonePosPaymentDriver(), false, true, true, false, false),
    SPOS(R.string.txt_paymentMethodDriver_spos_softpos, R.string.txt_paymentMethodDriver_spos_description, new PaymentDriverSPOS(), false, true, true, true, true),
    GPTOM(R.string.txt_paymentMethodDriver_gptom_softpos, R.string.txt_paymentMethodDriver_gptom_description, new PaymentDriverGPTOM(), true, false, true, true, true),
    BEYOND(R.string.txt_paymentMethodDriver_beyond_softpos, R.string.txt_paymentMethodDriver_beyond_description, new BeyondPaymentDriver(), false, false, true, false, false);

    private int labelResId;
    private int descriptionResId;
    private PaymentDriver driver;
    private boolean isLegacy;
    private boolean isTerminal;
    private boolean supportsVoid;
    private boolean supportsTip;
    private boolean showsTip;

    PaymentMethodType(int labelResId, int descriptionResId, PaymentDriver driver, boolean isLegacy, boolean isTerminal, boolean supportsVoid, boolean supportsTip, boolean showsTip) {
        this.labelResId = labelResId;
        this.descriptionResId = descriptionResId;
        this.driver = driver;
        this.isLegacy = isLegacy;
        this.isTerminal = isTerminal;
        this.supportsVoid = supportsVoid;
        this.supportsTip = supportsTip;
        this.showsTip = supportsTip;
    }

    /**
     * Case is ignored by upper-casing with Locale.ROOT, so "zvt" and "Zvt" both give ZVT whatever
     * the device language. Unknown names give GENERIC; a null name throws NullPointerException,
     * which fromJson turns into GENERIC.
     */
    public static PaymentMethodType ofName(String name) {
        name = name.toUpperCase(Locale.ROOT);
        for (PaymentMethodType type : PaymentMethodType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return GENERIC;
    }


    /**
     * Example: {"provider":"sumup"} gives SUMUP, {"provider":"foo"} gives GENERIC, and text that
     * is not JSON makes the constructor throw, which also gives GENERIC.
     */
    public static PaymentMethodType fromConfig(String settingValue) {
        if (settingValue == null || settingValue.length() == 0) {
            return CASH;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(settingValue);
                return PaymentMethodType.fromJson(jsonObject);
            } catch (Exception e) {
                return GENERIC;
            }
        }
    }


    /**
     * A missing "provider" key makes getString throw, which gives GENERIC rather than CASH.
     */
    public static PaymentMethodType fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return CASH;
        } else {
            try {
                return ofName(jsonObject.getString("provider"));
            } catch (Exception e) {
                return GENERIC;
            }
        }
    }

    /**
     * 0 for GENERIC, NATIVE_A920 and PHONE_POS, which have no description resource.
     */
    public int getDescriptionResId() {
        return descriptionResId;
    }

    public PaymentDriver getDriver() {
        return driver;
    }

    /**
     * Resolves the label resource, not descriptionResId; a label id of 0 gives an empty string
     * without a resource lookup.
     */
    public String getDescription() {
        return labelResId == 0 ? "" : ContextManager.getString(labelResId);
    }

    /**
     * True for ZVT, SPOS and GPTOM.
     */
    public boolean isSupportsTip() {
        return supportsTip;
    }


    /**
     * Only GPTOM is marked legacy.
     */
    public boolean isLegacy() {
        return isLegacy;
    }

    /**
     * True only for ZVT, PHONE_POS and SPOS.
     */
    public boolean isTerminal() {
        return isTerminal;
    }
}
