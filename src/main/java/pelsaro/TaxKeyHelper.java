/*
 * Maps receipt positions onto export categories. classify labels a position with a booking type
 * string, an optional description and a balance id, or marks it ignored. taxKey turns a position's
 * tax percentage into a numeric key. Both methods are static and keep no state, and the class is
 * abstract, so it is used only through them.
 */
package pelsaro;

import app.core.AppLog;
import app.model.DaldaFen;
import app.model.ReceiptPosition;
import app.util.Utility;

public abstract class TaxKeyHelper {
    /**
     * For sales, coupons split on the sign of the net total (zero counts as a purchase) and on
     * whether the tax is 0. Customer credit uses the same purchase/redemption split but never
     * looks at tax. Sale positions with any other product type return an empty type with ignored
     * still false; only position types other than 0, 2 and 4 set ignored.
     */
    public static Classification classify(DaldaFen daldaFen, ReceiptPosition position) {
        final Classification classification = new Classification();
        
        // position types: 0 = sale, 2 = cash in/out, 4 = claim settlement
        switch (position.getPosType()) {
        case 0:
            switch (position.getProductType()) {
            case COUPON:
                if (position.getNetTotal() >= 0) {
                    if (position.getTaxPercentage() == 0) {
                        classification.type = "MehrzweckgutscheinKauf";
                    } else {
                        classification.type = "EinzweckgutscheinKauf";
                    }
                } else {
                    if (position.getTaxPercentage() == 0) {
                        classification.type = "MehrzweckgutscheinEinloesung";
                    } else {
                        classification.type = "EinzweckgutscheinEinloesung";
                    }
                }
                // -1 marks a position without a balance, in which case id stays an empty string.
                if (position.getBalanceId() != -1) {
                        classification.id = Long.toString(position.getBalanceId());
                }
                break;
            case CUSTOMER_CREDIT:
                if (position.getNetTotal() >= 0) {
                        classification.type = "MehrzweckgutscheinKauf";
                        classification.description = "Aufbuchung Kundenguthaben";
                } else {
                    classification.type = "MehrzweckgutscheinEinloesung";
                    classification.description = "Abbuchung Kundenguthaben";
                }
                if (position.getBalanceId() != -1) {
                        classification.id = Long.toString(position.getBalanceId());
                }
                break;
            case PRODUCT_STANDARD:
            case PRODUCT_WITH_WAREHOUSE:
                classification.type = "Umsatz";
                break;
            default:
                break;
            }
            break;
        case 2:
            // This is checked before the sign, so a position on the run's final payment receipt is
            // "Geldtransit" whether its total is positive or negative. A net total of exactly 0
            // otherwise counts as "Einzahlung".
            if (daldaFen.getFinalPaymentReceiptId() == position.getReceiptId()) {
                classification.type = "Geldtransit";
            } else if (position.getNetTotal() >= 0) {
                classification.type = "Einzahlung";
            } else {
                classification.type = "Auszahlung";
            }
            break;
        case 4:
            classification.type = "Forderungsaufloesung";
            break;
        default:
            classification.ignored = true;
            break;
        }


        return classification;
    }
    
    /**
     * Result holder whose fields are package-private and default to empty strings and false, so
     * callers can read them without null checks.
     */
    public static class Classification {
        String type = "";
        String description = "";
        String id = "";
        boolean ignored = false;
    }
    
    /**
     * Example: 16.0 gives 1, 5.5 gives 4, 0 gives 6, and an unlisted rate such as 13 is logged and
     * gives 7. Key 5 is never returned here, which leaves it free for the tip rows in
     * TransactionsVatExport.
     */
    public static int taxKey(ReceiptPosition position) {
        // All comparisons below are exact == on this value from Utility.roundDouble with 2 places,
        // so a rate maps to a key only if it equals one of the listed literals after that call.
        final double taxPercentage = Utility.roundDouble(position.getTaxPercentage(), 2);
        
        if (taxPercentage == 19 || taxPercentage == 16) {
            return 1;
        } else if (taxPercentage == 7 || taxPercentage == 5) {
            return 2;
        } else if (taxPercentage == 10.7) {
            return 3;
        } else if (taxPercentage == 5.5) {
            return 4;
        } else if (taxPercentage == 0) {
            return 6;
        } else {
            AppLog.warnTagged("Speedy", "PelsaRoExport_Helper.determineTaxKey: receiptID " + position.getReceiptId() + " posID " + position.getId() + " contains an unsupported tax percentage " + position.getTaxPercentage());
            return 7;
        }
    }
}
