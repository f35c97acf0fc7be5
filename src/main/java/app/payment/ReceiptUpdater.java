/*
 * Moves receipt positions, whole or in part, from one receipt to another, and splits a receipt by
 * amount or by number of parties. transferAmount is the core step. It looks for a compatible
 * target position through findMatchingPosition, where PositionMatcher filters first and
 * AmountMatcher second, or else builds an emptied copy, and then shifts quantity and
 * voucher-printed counts across. moveReceiptPosition moves a single position. movePositions and
 * splitPositions both go through movePositionsInternal, which validates the receipts, writes a
 * protocol entry on each and lets distributeAmount pick positions until the remaining amount
 * reaches zero. Each successful path ends with DbManager.postProcessData.
 */
package app.payment;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;
import app.model.Discount;
import app.model.Product;
import app.model.ProtocolEntry;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;
import app.model.RecordType;
import app.model.Setting;
import app.ui2.ToastHelper;
import app.util.Utility;

import java.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

public abstract class ReceiptUpdater {

    /**
     * Accepts a target position whose sales price equals what the source position would cost under
     * the target tax mode and target customer discount.
     */
    private static class AmountMatcher implements Predicate {
        private final Discount sourceDiscount;
        private final Discount targetDiscount;
        private final ReceiptPosition sourcePosition;
        private final int targetTaxMode;

        public AmountMatcher(ReceiptPosition sourcePos, Discount srcDiscount, Discount tgtDiscount, int tgtTaxMode) {
            this.sourcePosition = sourcePos;
            this.sourceDiscount = srcDiscount;
            this.targetDiscount = tgtDiscount;
            this.targetTaxMode = tgtTaxMode;
        }

        public boolean matches(ReceiptPosition targetPos) {
            if (targetPos == null) return false;

            // Starts from the source unit price, recalculated for the target position's quantity
            // and the target tax mode.
            double targetPrice = ReceiptPositionUtils.calcUnitPrice(sourcePosition, targetPos.getQuantity(), targetTaxMode);

            // discount id -2: all discounts of the position are dropped
            if (targetDiscount.getId() != -2) {
                // Removes the source customer's discount first and then applies the target
                // customer's percentage, so a position priced under another customer discount can
                // still match.
                targetPrice = ReceiptPositionUtils.reverseDiscountPrice(sourcePosition, sourceDiscount, targetPrice);
                targetPrice = ReceiptPositionUtils.applyDiscountPercent(targetPrice, targetDiscount.getPercentage());
            } else {
                // In this branch the discounts reversed are those the source position carries, not
                // the customer discount.
                for (ReceiptPositionDiscount posDiscount : sourcePosition.getDiscounts()) {
                    targetPrice = ReceiptPositionUtils.reverseDiscountPrice(sourcePosition, posDiscount.getDiscount(), targetPrice);
                }
            }

            // Both prices are rounded to six decimals before comparing, so tiny floating-point
            // differences do not block a match.
            double roundedTargetPrice = Utility.roundDouble(targetPrice, 6);
            double roundedCompareAmount = Utility.roundDouble(targetPos.getSalesPrice(), 6);

            return Utility.compareDoubles(roundedCompareAmount, roundedTargetPrice) == 0;
        }

        @Override
        public boolean test(Object obj) {
            return matches((ReceiptPosition) obj);
        }
    }

    /**
     * Accepts a target position that equals the source in type, product, balance, status, unit,
     * short text, memo, price level, tax rate on the target, and set of active discounts.
     */
    private static class PositionMatcher implements Predicate {
        private final boolean checkValid;
        private final Set<Discount> discountList;
        private final ReceiptPosition position;
        private final double targetTaxPercentage;

        public PositionMatcher(ReceiptPosition pos, Set<Discount> discounts, double taxPercentage, boolean validate) {
            this.position = pos;
            this.discountList = discounts;
            this.targetTaxPercentage = taxPercentage;
            this.checkValid = validate;
        }

        public boolean matches(ReceiptPosition targetPos) {
            if (targetPos == null) return false;

            // When checkValid is true, the isValid test is skipped; only when it is false must the
            // target be valid. areEquivalent runs removeIf on the collection returned by
            // getDiscounts and on the discountList shared by every target tested.
            return targetPos.getPosType() == position.getPosType() &&
                    targetPos.getProductId() == position.getProductId() &&
                    targetPos.getBalanceId() == position.getBalanceId() &&
                    targetPos.getStatus() == position.getStatus() &&
                    targetPos.getQuantityUnit().equals(position.getQuantityUnit()) &&
                    targetPos.getPosTextShort().equals(position.getPosTextShort()) &&
                    targetPos.getMemoText().equals(position.getMemoText()) &&
                    targetPos.getPriceLevel() == position.getPriceLevel() &&
                    Utility.compareDoubles(targetPos.getTaxPercentage(), targetTaxPercentage) == 0 &&
                    (checkValid || targetPos.isValid()) &&
                    ReceiptUpdater.areEquivalent(targetPos.getDiscounts(), discountList);
        }

        @Override
        public boolean test(Object obj) {
            return matches((ReceiptPosition) obj);
        }
    }

    /**
     * Any status other than ACTIVE counts as inactive.
     */
    public static boolean isInactive(Discount discount) {
        return discount.getStatus() != ObjectStatus.ACTIVE;
    }

    public static boolean isDeleted(ReceiptPositionDiscount posDiscount) {
        return posDiscount.getStatus() == ReceiptStatus.DELETED;
    }

    /**
     * Treats the two collections as matching when, after deleted position discounts and inactive
     * discounts are removed, they have the same size and every position discount id appears among
     * the discounts. The check runs one way only: ids {1,1} against discounts {1,2} still match.
     */
    static boolean areEquivalent(Collection<ReceiptPositionDiscount> posDiscounts, Collection<Discount> discounts) {
        // Both removals change the collections that were passed in.
        posDiscounts.removeIf(new DeletedItemFilter());
        discounts.removeIf(new InactiveItemFilter());

        if (posDiscounts.size() != discounts.size()) {
            return false;
        }

        for (ReceiptPositionDiscount posDiscount : posDiscounts) {
            boolean found = false;
            for (Discount activeDiscount : discounts) {
                if (posDiscount.getDiscountId() == activeDiscount.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new target position from a copy of the source, with quantity and voucher-printed
     * counts set to zero, so that transferAmount can add the moved quantity to it.
     */
    private static ReceiptPosition copyPositionShell(AppContext appContext, ReceiptPosition sourcePosition, Receipt targetReceipt, Discount sourceDiscount, Discount targetDiscount) {
        ReceiptPosition newPosition = ReceiptCopyProcedure.createCopy(appContext, sourcePosition, targetReceipt.getId());
        newPosition.setVoucherPrintedQuantity(0.0d);
        newPosition.setDepositVoucherPrintedQuantity(0.0d);
        ReceiptPositionUtils.changeQuantity(newPosition, 0.0d, false);
        // Discount id -2 removes every discount from the copy. A different customer discount
        // replaces the source one through a linked discount. Equal ids leave the discounts as they
        // are.
        if (targetDiscount.getId() == -2) {
            for (ReceiptPositionDiscount discountItem : newPosition.getDiscounts()) {
                ReceiptPositionUtils.removeDiscountFor(newPosition, discountItem.getDiscount());
            }
        } else if (sourceDiscount.getId() != targetDiscount.getId()) {
            ReceiptPositionUtils.removeDiscountFor(newPosition, sourceDiscount);
            ReceiptPositionUtils.applyLinkedDiscount(newPosition, targetDiscount);
        }
        return newPosition;
    }

    /**
     * Moves transferQuantity from sourcePosition to targetReceipt and returns the position that
     * received it. When findLinkedPos is true, candidate positions must pass isValid.
     */
    public static ReceiptPosition transferAmount(AppContext appContext, ReceiptPosition sourcePosition, Receipt targetReceipt, double transferQuantity, boolean findLinkedPos) {
        Receipt sourceReceipt = sourcePosition.getReceipt();
        Discount sourceDiscount = sourceReceipt.getCustomer().getDiscount();
        Discount targetDiscount = targetReceipt.getCustomer().getDiscount();
        int targetTaxMode = targetReceipt.getTaxModeValue();
        Optional<ReceiptPosition> foundPosition = findMatchingPosition(sourcePosition, targetReceipt.getPositions(), sourceDiscount, targetDiscount, sourceReceipt.getTaxModeValue(), targetTaxMode, findLinkedPos);
        // An existing matching position accumulates the quantity; otherwise a zero-quantity copy
        // is created.
        ReceiptPosition resultPosition = foundPosition.isPresent() ? foundPosition.get() : copyPositionShell(appContext, sourcePosition, targetReceipt, sourceDiscount, targetDiscount);

        // The target gains exactly what the source loses; a negative transferQuantity moves
        // quantity back the other way.
        ReceiptPositionUtils.changeQuantity(resultPosition, resultPosition.getQuantity() + transferQuantity, false);
        ReceiptPositionUtils.changeQuantity(sourcePosition, sourcePosition.getQuantity() - transferQuantity, false);
        // Applies the target receipt's tax mode to the discounts of the receiving position.
        ReceiptPositionUtils.applyDiscountMode(resultPosition, targetTaxMode);

        // Voucher-printed quantity moves along with the quantity, but never more than the source
        // has. If the source printed 3 and 2 are moved, the target gains 2 and the source keeps 1.
        // If the source printed 1 and 2 are moved, the target gains 1 and the source drops to 0.
        if (Math.abs(sourcePosition.getVoucherPrintedQuantity()) >= Math.abs(transferQuantity)) {
            resultPosition.setVoucherPrintedQuantity(resultPosition.getVoucherPrintedQuantity() + transferQuantity);
            sourcePosition.setVoucherPrintedQuantity(sourcePosition.getVoucherPrintedQuantity() - transferQuantity);
        } else {
            resultPosition.setVoucherPrintedQuantity(resultPosition.getVoucherPrintedQuantity() + sourcePosition.getVoucherPrintedQuantity());
            sourcePosition.setVoucherPrintedQuantity(0.0d);
        }

        // Deposit-voucher printed quantity follows the same rule.
        if (Math.abs(sourcePosition.getDepositVoucherPrintedQuantityValue()) >= Math.abs(transferQuantity)) {
            resultPosition.setDepositVoucherPrintedQuantity(resultPosition.getDepositVoucherPrintedQuantityValue() + transferQuantity);
            sourcePosition.setDepositVoucherPrintedQuantity(sourcePosition.getDepositVoucherPrintedQuantityValue() - transferQuantity);
        } else {
            resultPosition.setDepositVoucherPrintedQuantity(resultPosition.getDepositVoucherPrintedQuantityValue() + sourcePosition.getDepositVoucherPrintedQuantityValue());
            sourcePosition.setDepositVoucherPrintedQuantity(0.0d);
        }

        return resultPosition;
    }

    /**
     * Returns the first position whose total equals targetAmount exactly, or else the candidate
     * with the smallest absolute difference, or null when there is none. Positions of opposite
     * sign, or with a zero total, are always candidates. Same-sign positions are candidates only
     * when smaller in magnitude (direction <= 0) or larger (direction >= 0). For target 10 with
     * totals 4, 12 and 7 at direction -1, the 12 is excluded and 7 wins with a difference of 3.
     */
    private static ReceiptPosition findClosestPosition(int direction, double targetAmount, List<ReceiptPosition> positions) {
        ReceiptPosition bestMatch = null;
        double minDifference = 0.0d;

        for (ReceiptPosition pos : positions) {
            double posValue = pos.getTotalGrossWithDeposit();

            if (Utility.compareDoubles(posValue, targetAmount) == 0) {
                return pos;
            }

            double currentDifference = Math.abs(targetAmount - posValue);

            // Comparing the signs means a zero target or a zero total always takes this branch.
            if (Utility.compareDoubles(Math.signum(targetAmount), Math.signum(posValue)) != 0) {
                if (bestMatch == null || Utility.compareDoubles(currentDifference, minDifference) < 0) {
                    bestMatch = pos;
                    minDifference = currentDifference;
                }
            } else {
                boolean isCloser = false;
                if (direction <= 0 && Utility.compareDoubles(Math.abs(posValue), Math.abs(targetAmount)) < 0) {
                    isCloser = true;
                }
                if (direction >= 0 && Utility.compareDoubles(Math.abs(posValue), Math.abs(targetAmount)) > 0) {
                    isCloser = true;
                }

                if (isCloser && (bestMatch == null || Utility.compareDoubles(currentDifference, minDifference) < 0)) {
                    bestMatch = pos;
                    minDifference = currentDifference;
                }
            }
        }
        return bestMatch;
    }

    /**
     * Tax rate the position will carry on the target receipt: unchanged when the tax modes match,
     * otherwise the product's second rate for mode 2 and its first rate for any other mode.
     */
    private static double getTargetValue(ReceiptPosition sourcePosition, int sourceTaxMode, int targetTaxMode) {
        if (sourceTaxMode == targetTaxMode) {
            return sourcePosition.getTaxPercentage();
        }
        Product productEntry = sourcePosition.getProduct();
        return targetTaxMode == 2
                ? productEntry.getTaxPercentage2()
                : productEntry.getTaxPercentage();
    }

    /**
     * Returns the first target position, in list order, that passes both matchers.
     */
    private static Optional<ReceiptPosition> findMatchingPosition(ReceiptPosition sourcePos, List<ReceiptPosition> targetPositions, Discount sourceDiscount, Discount targetDiscount, int sourceTaxMode, int targetTaxMode, boolean validateMatch) {
        Set<Discount> discountSet = new HashSet<>();
        // The expected discounts are the source's non-deleted discounts other than the source
        // customer discount, plus the target customer discount. With target id -2 the set stays
        // empty, so only positions without active discounts match.
        if (targetDiscount.getId() != -2) {
            for (ReceiptPositionDiscount posDiscount : sourcePos.getDiscounts()) {
                if (!posDiscount.isDeleted() && posDiscount.getDiscountId() != sourceDiscount.getId()) {
                    discountSet.add(posDiscount.getDiscount());
                }
            }
            // A target customer discount with a negative id adds nothing.
            if (targetDiscount.getId() >= 0) {
                discountSet.add(targetDiscount);
            }
        }
        double matchingTax = getTargetValue(sourcePos, sourceTaxMode, targetTaxMode);
        return targetPositions.stream()
                .filter(new PositionMatcher(sourcePos, discountSet, matchingTax, validateMatch))
                .filter(new AmountMatcher(sourcePos, sourceDiscount, targetDiscount, targetTaxMode))
                .findFirst();
    }

    /**
     * Checks that the source total after the transfer plus the moved part of the target, each
     * rounded to cents, adds up to the source total before the transfer. If not, it moves a small
     * quantity from the target back to the source.
     */
    private static void handleRoundingErrors(ReceiptPosition sourceReceiptPosition, ReceiptPosition targetReceiptPosition, double expectedQuantity, double expectedAmount) {
        double totalTargetAmount;
        double sourcePositionAmount = sourceReceiptPosition.getTotalGrossWithDeposit();
        double targetPositionAmount = targetReceiptPosition.getTotalGrossWithDeposit();
        double targetPositionQuantity = targetReceiptPosition.getQuantity();

        // If the target already held quantity, only the moved share is counted. A target of 3
        // units worth 30, of which 2 were just moved, gives 30 × 2/3 = 20.
        if (Utility.compareDoubles(targetReceiptPosition.getQuantity(), expectedQuantity) != 0 && Utility.compareDoubles(targetPositionQuantity, 0.0d) != 0) {
            totalTargetAmount = targetPositionAmount * (expectedQuantity / targetPositionQuantity);
        } else {
            totalTargetAmount = targetPositionAmount;
        }

        double roundedExpectedAmount = Utility.roundDouble(expectedAmount, 2);
        double roundedSourceAmount = Utility.roundDouble(sourcePositionAmount, 2);
        double roundedTargetAmount = Utility.roundDouble(totalTargetAmount, 2);

        if (Utility.compareDoubles(roundedSourceAmount + roundedTargetAmount, roundedExpectedAmount) != 0 && Utility.compareDoubles(totalTargetAmount, 0.0d) != 0) {
            // This is the sub-cent remainder lost by rounding; for 3.3333 rounded to 3.33 it is
            // 0.0033.
            double unroundedTargetAmount = totalTargetAmount - roundedTargetAmount;

            // For remainders below 0.01, negative ones included, the quantity is scaled by
            // remainder/total. With 3.3333, a remainder of 0.0033 and 1 unit, about 0.001 units go
            // back to the source.
            if (Utility.compareDoubles(unroundedTargetAmount, 0.01d) < 0) {
                double adjustmentFactor = unroundedTargetAmount / totalTargetAmount;
                double adjustmentValue = targetReceiptPosition.getQuantity() * adjustmentFactor;

                ReceiptPositionUtils.changeQuantity(targetReceiptPosition, targetReceiptPosition.getQuantity() - adjustmentValue, false);
                ReceiptPositionUtils.changeQuantity(sourceReceiptPosition, sourceReceiptPosition.getQuantity() + adjustmentValue, false);
            } else {
                // A remainder of 0.01 or more is only logged, and no quantity is changed.
                AppLog.warn("Procedure_ReceiptUpdate.handleRoundingErrors: diffTarget > 0.1");
            }
        }
    }

    /**
     * Moves one position from src to dest and returns the position that received it, or null when
     * the move is rejected.
     */
    public static ReceiptPosition moveReceiptPosition(AppContext appContext, Receipt src, Receipt dest, long positionId, boolean isSingleItemMove, double itemQuantity) {
        if (src.getId() == dest.getId()) {
            AppLog.warn("Procedure_ReceiptUpdate.moveReceiptPosition: source and target receipt are the same, reject.");
            return null;
        }
        // Id -1 marks a receipt that is not open; the user sees a short toast.
        if (src.getId() == -1 || dest.getId() == -1) {
            ToastHelper.showMessageTextWithDuration(appContext, appContext.getString(R.string.txt_receiptOpenNone), 900);
            AppLog.warn("Procedure_ReceiptUpdate.moveReceiptPosition: no open receipt, reject.");
            return null;
        }
        if (!src.canBeChanged() || !dest.canBeChanged()) {
            ToastHelper.showMessageTextWithDuration(appContext, appContext.getString(R.string.txt_receiptReadonly).replace("$1", dest.getReceiptNumber()), 900);
            AppLog.warn("Procedure_ReceiptUpdate.moveReceiptPosition: target receipt is readonly, reject.");
            return null;
        }
        // A returned position with id -1 means no position with that id exists on src.
        ReceiptPosition sourcePosition = ReceiptPosition.findPosition(src.getId(), positionId);
        if (sourcePosition.getId() == -1) {
            AppLog.warn("Procedure_ReceiptUpdate.moveReceiptPosition: invalid ID for position on receipt '" + src.getId() + "', reject.");
            return null;
        }
        ReceiptPosition targetPosition = null;
        // A single-item move transfers itemQuantity as given.
        if (isSingleItemMove) {
            double originalQuantity = sourcePosition.getQuantity();
            targetPosition = transferAmount(appContext, sourcePosition, dest, itemQuantity, true);

            // Compared at six decimals so that 2.0000001 and 2 count as equal; the source is
            // released only when its full quantity moved.
            if (Double.compare(Utility.roundDouble(originalQuantity, 6), Utility.roundDouble(itemQuantity, 6)) == 0) {
                sourcePosition.release();
            }
        } else {
            // Whole quantities above 1 move one unit (3 leaves 2), and those below -1 move -1. A
            // fractional quantity such as 2.5, or one between -1 and 1, moves entirely and the
            // source is released.
            boolean isNotWholeAmount = Utility.roundDouble(sourcePosition.getQuantity(), 6) % 1.0d != 0.0d;
            if (!isNotWholeAmount && sourcePosition.getQuantity() > 1.0d) {
                targetPosition = transferAmount(appContext, sourcePosition, dest, 1.0d, true);
            } else if (!isNotWholeAmount && sourcePosition.getQuantity() < -1.0d) {
                targetPosition = transferAmount(appContext, sourcePosition, dest, -1.0d, true);
            } else {
                targetPosition = transferAmount(appContext, sourcePosition, dest, sourcePosition.getQuantity(), true);
                sourcePosition.release();
            }
        }
        // Reached only after a move; none of the early rejections call it.
        DbManager.postProcessData();
        return targetPosition;
    }

    /**
     * Moves open positions of type 0 from sourceReceipt until their moved gross reaches
     * targetAmount. Returns true when the remainder hits zero or a proportional part is moved, and
     * false when no candidate is left. The stages run in fixed order, and positions are taken out
     * of the working lists as they are used.
     */
    private static boolean distributeAmount(AppContext appContext, Receipt sourceReceipt, Receipt targetReceipt, double targetAmount, double itemCount) {
        List<ReceiptPosition> wholePositions = new ArrayList();
        List<ReceiptPosition> fractionalPositions = new ArrayList();
        double totalRemainingAmount = targetAmount;
        Iterator<ReceiptPosition> sourceReceiptIterator = sourceReceipt.getPositions().iterator();
        while (sourceReceiptIterator.hasNext()) {
            ReceiptPosition position = sourceReceiptIterator.next();
            if (position.getPosType() == 0 && position.getStatus() == ReceiptStatus.OPEN) {
                // Positions are sorted into whole and fractional by absolute quantity at six
                // decimals, so 2.0000001 counts as whole.
                double positionQuantity = Utility.roundDouble(Math.abs(position.getQuantity()), 6);
                if (positionQuantity % 1.0d != 0.0d) {
                    fractionalPositions.add(position);
                } else {
                    wholePositions.add(position);
                }
            }
        }
        // First move whole positions whose quantity is a multiple of the item count
        if (Utility.compareDoubles(itemCount, 0.0d) > 0) {
            ListIterator wholePositionIterator = wholePositions.listIterator();
            while (wholePositionIterator.hasNext()) {
                ReceiptPosition position2 = (ReceiptPosition) wholePositionIterator.next();
                // A quantity that divides evenly by the party count moves one party's share:
                // quantity 6 with 3 parties moves 2, while quantity 4 with 3 parties gives 1.333
                // and is skipped.
                double quotientOfQuantity = position2.getQuantity() / itemCount;
                if (Utility.compareDoubles(Math.abs(quotientOfQuantity) % 1.0d, 0.0d) == 0) {
                    double positionGross = position2.getTotalGrossWithDeposit();
                    totalRemainingAmount -= position2.getGrossWithDeposit() * quotientOfQuantity;
                    // The source total from before the transfer serves as the expected amount for
                    // the rounding check.
                    handleRoundingErrors(position2, transferAmount(appContext, position2, targetReceipt, quotientOfQuantity, true), quotientOfQuantity, positionGross);
                    if (Utility.compareDoubles(position2.getQuantity(), 0.0d) == 0) {
                        position2.release();
                    }
                    if (Utility.compareDoubles(totalRemainingAmount, 0.0d) == 0) {
                        return true;
                    }
                    // Removed from the list so later stages do not move it again.
                    wholePositionIterator.remove();
                }
            }
        }
        ReceiptPosition wrapPositionNegative;
        // Moves whole positions entirely, each time picking the one closest to the remainder
        // without exceeding it in magnitude. Opposite-sign positions can also be picked. Each pick
        // leaves the list, so the loop ends.
        do {
            wrapPositionNegative = findClosestPosition(-1, totalRemainingAmount, wholePositions);
            if (wrapPositionNegative != null) {
                wholePositions.remove(wrapPositionNegative);
                totalRemainingAmount -= wrapPositionNegative.getTotalGrossWithDeposit();
                transferAmount(appContext, wrapPositionNegative, targetReceipt, wrapPositionNegative.getQuantity(), true);
                wrapPositionNegative.release();
                if (Utility.compareDoubles(totalRemainingAmount, 0.0d) == 0) {
                    return true;
                }
            }
        } while (wrapPositionNegative != null);
        // Over the whole positions still left, moves the largest number of units that stays below
        // the remainder. With remainder 25 and a unit gross of 10, the count stops at 2 because 3
        // × 10 ≥ 25, which leaves 5. Negative quantities count downward in the same way.
        for (ReceiptPosition fractionalPosition : wholePositions) {
            if (Utility.compareDoubles(Math.signum(fractionalPosition.getTotalGrossWithDeposit()), Math.signum(totalRemainingAmount)) == 0 && Utility.compareDoubles(Math.abs(totalRemainingAmount), Math.abs(fractionalPosition.getGrossWithDeposit())) > 0) {
                int multiplier;
                if (Math.signum(fractionalPosition.getQuantity()) < 0.0d) {
                    int iMultiplier = 0;
                    while (true) {
                        multiplier = iMultiplier;
                        if (Utility.compareDoubles(Math.abs(totalRemainingAmount), Math.abs((multiplier - 1) * fractionalPosition.getGrossWithDeposit())) <= 0) {
                            break;
                        }
                        iMultiplier = multiplier - 1;
                    }
                } else {
                    int iMultiplier2 = 0;
                    while (true) {
                        multiplier = iMultiplier2;
                        if (Utility.compareDoubles(Math.abs(totalRemainingAmount), Math.abs((multiplier + 1) * fractionalPosition.getGrossWithDeposit())) <= 0) {
                            break;
                        }
                        iMultiplier2 = multiplier + 1;
                    }
                }
                totalRemainingAmount -= (double) multiplier * fractionalPosition.getGrossWithDeposit();
                transferAmount(appContext, fractionalPosition, targetReceipt, (double) multiplier, true);
                if (Utility.compareDoubles(totalRemainingAmount, 0.0d) == 0) {
                    return true;
                }
            }
        }
        // Next, fractional positions are moved entirely, chosen the same way.
        do {
            wrapPositionNegative = findClosestPosition(-1, totalRemainingAmount, fractionalPositions);
            if (wrapPositionNegative != null) {
                fractionalPositions.remove(wrapPositionNegative);
                totalRemainingAmount -= wrapPositionNegative.getTotalGrossWithDeposit();
                transferAmount(appContext, wrapPositionNegative, targetReceipt, wrapPositionNegative.getQuantity(), true);
                wrapPositionNegative.release();
                if (Utility.compareDoubles(totalRemainingAmount, 0.0d) == 0) {
                    return true;
                }
            }
        } while (wrapPositionNegative != null);
        // Then the closest fractional position at or above the remainder gives up a proportional
        // quantity. A remainder of 3 from a total of 12 for 2.5 units moves 0.625.
        ReceiptPosition fractionalPositionPositive = findClosestPosition(1, totalRemainingAmount, fractionalPositions);
        // A zero total is skipped to avoid dividing by zero.
        if (!(fractionalPositionPositive == null || Utility.compareDoubles(fractionalPositionPositive.getTotalGrossWithDeposit(), 0.0d) == 0)) {
            double positiveFractionQuantity = (totalRemainingAmount / fractionalPositionPositive.getTotalGrossWithDeposit()) * fractionalPositionPositive.getQuantity();
            if (Utility.compareDoubles(positiveFractionQuantity, 0.0d) != 0) {
                double originalGross = fractionalPositionPositive.getTotalGrossWithDeposit();
                handleRoundingErrors(fractionalPositionPositive, transferAmount(appContext, fractionalPositionPositive, targetReceipt, positiveFractionQuantity, true), positiveFractionQuantity, originalGross);
                return true;
            }
        }
        // As a last resort, the same proportional move is made from a whole position; if none
        // qualifies, the target amount is not reached.
        ReceiptPosition wholePositionPositive = findClosestPosition(1, totalRemainingAmount, wholePositions);
        if (wholePositionPositive == null || Utility.compareDoubles(wholePositionPositive.getTotalGrossWithDeposit(), 0.0d) == 0) {
            return false;
        }
        // A remainder of 5 from a total of 20 for 4 units moves 1 unit.
        double positiveWholeQuantityMultiplier = totalRemainingAmount / wholePositionPositive.getTotalGrossWithDeposit();
        double positiveWholeQuantity = positiveWholeQuantityMultiplier * wholePositionPositive.getQuantity();
        if (Utility.compareDoubles(positiveWholeQuantity, 0.0d) == 0) {
            return false;
        }
        double originalGross2 = wholePositionPositive.getTotalGrossWithDeposit();
        handleRoundingErrors(wholePositionPositive, transferAmount(appContext, wholePositionPositive, targetReceipt, positiveWholeQuantity, true), positiveWholeQuantity, originalGross2);
        return true;
    }

    /**
     * Passing -1 as the item count skips the first stage of distributeAmount, which runs only for
     * a positive count. The success flag is not returned.
     */
    public static void movePositions(AppContext appContext, Receipt sourceReceipt, Receipt targetReceipt, double targetAmount) {
        movePositionsInternal(appContext, sourceReceipt, targetReceipt, targetAmount, -1.0d);
    }

    /**
     * Moves one party's share of the receipt's net sum: a net of 90 with 3 parties moves 30. A
     * count of zero or less returns false and changes nothing.
     */
    public static boolean splitPositions(AppContext appContext, Receipt sourceReceipt, Receipt targetReceipt, double itemCount) {
        if (Utility.compareDoubles(itemCount, 0.0d) > 0) {
            return movePositionsInternal(appContext, sourceReceipt, targetReceipt, sourceReceipt.getAmountSumNetValue() / itemCount, itemCount);
        }
        return false;
    }

    private static boolean movePositionsInternal(AppContext appContext, Receipt sourceReceipt, Receipt targetReceipt, double totalAmount, double savedItemCount) {
        // A zero amount, the same receipt on both sides, a receipt id of -1 or a read-only receipt
        // all return false before any protocol entry is written.
        if (Utility.compareDoubles(totalAmount, 0.0d) == 0) {
            return false;
        }
        if (sourceReceipt.getId() == targetReceipt.getId()) {
            AppLog.warn("Procedure_ReceiptUpdate.moveReceiptPositionsInternal: source and target receipt are the same, reject.");
            return false;
        }
        if (sourceReceipt.getId() == -1 || targetReceipt.getId() == -1) {
            ToastHelper.showMessageTextWithDuration(appContext, appContext.getString(R.string.txt_receiptOpenNone), 900);
            AppLog.warn("Procedure_ReceiptUpdate.moveReceiptPositionsInternal: source or target receipt is invalid, reject.");
            return false;
        }
        if (!sourceReceipt.canBeChanged() || !targetReceipt.canBeChanged()) {
            ToastHelper.showMessageTextWithDuration(appContext, appContext.getString(R.string.txt_receiptReadonly).replace("$1", targetReceipt.getReceiptNumber()), 900);
            AppLog.warn("Procedure_ReceiptUpdate.moveReceiptPositionsInternal: source or target receipt is readonly, reject.");
            return false;
        }
        // Each receipt gets a protocol entry with the amount, currency and item count, written
        // before distribution so that it exists even when the amount is not reached.
        ProtocolEntry.insert3(RecordType.RECEIPT, sourceReceipt.getId(), "", String.format(Locale.getDefault(), "%s: %s >> %s, %s %f %s (%f %s)",
                appContext.getString(R.string.lbl_protocolReceiptSplitSource),
                sourceReceipt.getReceiptNumber(),
                targetReceipt.getReceiptNumber(),
                appContext.getString(R.string.lbl_protocolReceiptSplitReason),
                Double.valueOf(totalAmount),
                Setting.CURRENCY.getValue(),
                Double.valueOf(savedItemCount),
                appContext.getString(R.string.lbl_receiptSplitParties)));

        ProtocolEntry.insert3(RecordType.RECEIPT, targetReceipt.getId(), "", String.format(Locale.getDefault(), "%s: %s >> %s, %s %f %s (%f %s)",
                appContext.getString(R.string.lbl_protocolReceiptSplitTarget),
                sourceReceipt.getReceiptNumber(),
                targetReceipt.getReceiptNumber(),
                appContext.getString(R.string.lbl_protocolReceiptSplitReason),
                Double.valueOf(totalAmount),
                Setting.CURRENCY.getValue(),
                Double.valueOf(savedItemCount),
                appContext.getString(R.string.lbl_receiptSplitParties)));
        boolean areWePartying = distributeAmount(appContext, sourceReceipt, targetReceipt, totalAmount, savedItemCount);
        if (!areWePartying) {
            AppLog.warn("Procedure_ReceiptUpdate.moveReceiptPositionsInternal: did not reach target amount " + totalAmount + ".");
        }
        // Runs whether or not distributeAmount reached the target, since positions may have been
        // moved either way.
        DbManager.postProcessData();
        return areWePartying;
    }
}
