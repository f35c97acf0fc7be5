package app.payment;

import app.core.AppLog;
import app.devices.printing.ReceiptStatus;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.util.Utility;

import java.util.List;

/**
 * Static lookups of positions within one receipt.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ReceiptPositionLookup {
    /**
     * @param pos current position
     * @param status limited to a status (e.g. settled) or UNKNOWN if it does not matter
     * @return a position that is 'identical' to the given position
     */
    public static ReceiptPosition findMatchingPosition(Receipt receipt, ReceiptPosition pos, ReceiptStatus status) {
        // versuche, eine möglichst identische Position zu finden
        // - die gefundene Position sollte nicht zufällig die übergebene Position selbst sein
        // - Position vom selben Typ
        // - Position, die exakt diesselbe Artikelnummer hat
        // - Position mit identischem Verkaufpreis einschließlich der Pfandbepreisung
        // - Position mit identischem Steuersatz
        // - Position mit identischem Positionsfließtext
        // - Position mit identischem Artikelmengeneinheit
        ReceiptPosition resultPos = null;
        // Returns the first matching position in receipt order, or null if none matches. Doubles
        // are compared with compareDoubles. Texts are trimmed but compared case-sensitively, and
        // the quantity unit is compared untrimmed. UNKNOWN accepts any status.
        for(ReceiptPosition readPos : receipt.getPositions()) {
            if(readPos.getId() != pos.getId() &&
                readPos.getPosType() == pos.getPosType() &&
                readPos.getProductId() == pos.getProductId() &&
                Utility.compareDoubles(readPos.getSalesPrice(), pos.getSalesPrice()) == 0 &&
                Utility.compareDoubles(readPos.getDepositPricePerUnit(), pos.getDepositPricePerUnit()) == 0 &&
                Utility.compareDoubles(readPos.getTaxPercentage(), pos.getTaxPercentage()) == 0 &&
                readPos.getPosTextShort().trim().equals(pos.getPosTextShort().trim()) &&
                readPos.getMemoText().trim().equals(pos.getMemoText().trim()) &&
                readPos.getQuantityUnit().equals(pos.getQuantityUnit()) &&
                (status == ReceiptStatus.UNKNOWN || readPos.getStatus() == status)) {
                // auf Basis der Eigenschaften soll die Position identifiziert werden
                resultPos = readPos;
                break;
            }
        }
        return resultPos;
    }

    /**
     * Liefert die Position in diesem Beleg, die zur sachlogischen Zusammengehörigkeit dem übergebenen Positionsobjekt entspricht
     * und eine Warenausgabe bzw. Wareneingang ist.
     * @param pos ReceiptPosition
     * @return ReceiptPosition oder null
     */
    public static ReceiptPosition findWarehouseComplementaryPosition(ReceiptPosition pos) {
        Receipt receipt = pos.getReceipt();
        // Only receipts of type 12 have a complementary position. All others return null without a
        // warning.
        if(receipt.getReceiptType() != 12) {
            return null;
        }
        // Ware verbrauchen oder auffüllen (zugehörige Position muss ungleich der derzeit lokalen Position sein)
        ReceiptPosition correspondingPos = null;
        // Suche die Lager-Buchungs-Position (Lagerbewegung)
        for(ReceiptPosition receiptPos : receipt.getPositions()) {
            // The first OPEN position of type 10 with the same product id and a different id wins.
            // If none exists, a warning is logged and null is returned.
            if(receiptPos.getPosType() == 10 &&
                receiptPos.getStatus() == ReceiptStatus.OPEN && receiptPos.getProductId() == pos.getProductId() && receiptPos.getId() != pos.getId()) {
                correspondingPos = receiptPos;
                break;
            }
        }
        if(correspondingPos == null) {
            AppLog.warnTagged("Speedy", "Procedure_ReceiptPositionGet.getWarehouseMovementComplementaryPosition: " +
              "no matching position found! (receiptID " + receipt.getId() + ", posID " + pos.getId() + ")");
        }
        return correspondingPos;
    }
}
