/*
 * Carries one transaction request: its type, an amount as payment.model.Money, an authorization
 * code, a receipt number and a reference. All are final, set once in the constructor and not
 * checked for null or range.
 */
package payment.model;

public class TransactionRequest {
    private final TransactionType type;
    private final Money money;
    private final String authCode;
    private final String receiptNumber;
    private final String reference;

    public TransactionRequest(TransactionType type, Money money, String authCode, String receiptNumber, String reference) {
        this.type = type;
        this.money = money;
        this.authCode = authCode;
        this.receiptNumber = receiptNumber;
        this.reference = reference;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public Money getMoney() {
        return money;
    }

    public TransactionType getType() {
        return type;
    }

    public String getReference() {
        return reference;
    }
}
