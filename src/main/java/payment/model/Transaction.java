/*
 * Abstract base that keeps the fields every transaction shares: header, label, description,
 * reference, the item, tax and discount lists, payment method and instrument, signatures and the
 * approval flag. Only the header has a getter.
 */
package payment.model;

import java.util.List;

import app.payment.meta.Header;
import app.payment.config.Config;
import app.payment.config.Custom;
import app.payment.method.PaymentInstrument;
import app.payment.method.PaymentMethod;
import app.payment.limits.Limit;
import app.payment.flags.Flag;
import app.payment.flags.Other;
import app.payment.flags.Result;
import app.payment.flags.Tag;

public abstract class Transaction {
    Header header;
    String label;
    String description;
    String reference;
    List items;
    List taxes;
    List discounts;
    PaymentMethod paymentMethod;
    PaymentInstrument paymentInstrument;
    List signatures;
    Boolean approved;

    /**
     * Of the eighteen arguments, seven (limit, tag, other, config, custom, flag, result) are not
     * stored, so callers may pass null for them. The lists are kept by reference, not copied.
     */
    public Transaction(Header header, String label, String description, Limit limit, String reference, Tag tag, List items, List taxes, List discounts, Other other, Config config, Custom custom, Flag flag, PaymentMethod paymentMethod, PaymentInstrument paymentInstrument, List signatures, Result result, Boolean approved) {
        this.header = header;
        this.label = label;
        this.description = description;
        this.reference = reference;
        this.items = items;
        this.taxes = taxes;
        this.discounts = discounts;
        this.paymentMethod = paymentMethod;
        this.paymentInstrument = paymentInstrument;
        this.signatures = signatures;
        this.approved = approved;
    }

    public Header getHeader() {
        return header;
    }
}
