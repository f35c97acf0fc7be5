/*
 * Books and removes product variants in a receipt position's text. Depending on the variant, it
 * reads and writes either the memo text or the short position text. Plain variants appear as bare
 * names separated by spaces or newlines. When the edition level is 2 and the license is at least
 * VERSION_3_4, deposit voucher variants are kept as counted entries instead, and variants that
 * share a sort order other than -1 form a group in which at least one must be booked. Each change
 * goes through normalizeText and then createResult, whose Message is returned.
 */
package app.payment;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ReceiptPosition;
import app.util.Message;
import app.util.Utility;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VariantHelper {


    /**
     * A counted variant has its count raised by one, or gets a new entry with count 1. A plain
     * variant is appended once; adding it again returns Message.empty() and leaves the text as it
     * is.
     */
    public static Message addVariant(ReceiptPosition position, Product.ProductVariant variant) {
        boolean newVariantDisplayEnabled = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);
        if (variant.isPrintOnDepositVoucher() && newVariantDisplayEnabled) {
            // counted variants are kept in the text as "<amount>x <name>"
            String oldVariantText1 = variant.getName();
            String oldVariantText2 = " ";
            // A name starting with a newline marks an entry that goes on its own line: the newline
            // is dropped from the name and used as the separator instead of a space.
            if (oldVariantText1.startsWith("\n")) {
                oldVariantText1 = variant.getName().substring(1);
                oldVariantText2 = "\n";
            }
            // Finds the first count followed by the trimmed name anywhere in the text, with no
            // word boundary; the count may be negative.
            String regex1 = "(\\-?\\d+)x " + Pattern.quote(oldVariantText1.trim());
            Pattern p1 = Pattern.compile(regex1, Pattern.DOTALL);
            Matcher m1 = p1.matcher(getReceiptText(position, variant));
            if (m1.find() && m1.group(1) != null) {
                try {
                    // Example: 'Menu 2x Ketchup' becomes 'Menu ' + ' 3x Ketchup ', which
                    // normalizeText turns into 'Menu 3x Ketchup '. A count of -1 reaches 0 here,
                    // and its entry is removed instead.
                    int depict = Integer.parseInt(m1.group(1)) + 1;
                    StringBuffer sb1 = new StringBuffer();
                    if (depict == 0) m1.appendReplacement(sb1, "");
                    else m1.appendReplacement(sb1, oldVariantText2 + depict + "x " + oldVariantText1 + " ");
                    m1.appendTail(sb1);
                    return createResult(position, variant, normalizeText(sb1.toString()));
                } catch(Exception e) {
                    AppLog.errorTagged("Speedy", "addVariant: " + e.getClass() + " " + e.getMessage());
                    return Message.newError();
                }
            } else  return createResult(position, variant, normalizeText(getReceiptText(position, variant) + oldVariantText2 + "1x " + oldVariantText1 + " "));
        } else {
            if (isVariantBooked(position, variant)) return Message.empty();
            else return createResult(position, variant, normalizeText(getReceiptText(position, variant) + " " + variant.getName()));
        }
    }

    /**
     * Strips spaces after newlines and at the start, then one leading and one trailing newline,
     * then collapses runs of newlines and of spaces; trailing spaces stay. Example: ' A \n  B\n'
     * becomes 'A \nB'.
     */
    private static String normalizeText(String text) {
        text = text.replaceAll("\n *", "\n");
        text = text.replaceAll("^ *", "");
        text = text.replaceAll("^\n", "");
        text = text.replaceAll("\n$", "");
        text = text.replaceAll("\n+", "\n");
        text = text.replaceAll(" +", " ");
        return text;
    }

    /**
     * Each variant with a sort order other than -1 is checked against every variant that shares
     * that order. The first group with none booked returns an error whose text replaces $1 with
     * the group's names, one per line. Without the new display, every selection passes.
     */
    public static Message validateSelection(ReceiptPosition position) {
        boolean newVariantDisplayEnabled = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);
        if (newVariantDisplayEnabled) {
            List<Product.ProductVariant> variants = position.getProduct().getVariants();
            for (Product.ProductVariant variant1 : variants) {
                if (variant1.getSortOrder() != -1L) {
                    StringBuilder textBuilder = new StringBuilder();
                    boolean selected = false;
                    for (Product.ProductVariant variant2 : variants) {
                        if (variant2.getSortOrder() == variant1.getSortOrder()) {
                            textBuilder.append("\n");
                            textBuilder.append(Utility.replaceNewlines(variant2.getName()));
                            if (isVariantBooked(position, variant2)) selected = true;
                        }
                    }
                    if (!selected) return Message.newError().setText(ContextManager.getString(R.string.lbl_selectPlease).replace("$1", "\n" + textBuilder));
                }
            }
            return Message.newSuccess();
        } else  return Message.newSuccess();
    }

    /**
     * Reads the count of the first matching counted entry, whatever the license. Returns 0 when
     * there is no entry or the number does not fit an int.
     */
    public static int getBookedVariantAmount(ReceiptPosition position, Product.ProductVariant variant) {
        String oldVariantText1 = variant.getName();
        if (oldVariantText1.startsWith("\n")) oldVariantText1 = variant.getName().substring(1);
        String regex1 = "(\\-?\\d+)x " + Pattern.quote(oldVariantText1.trim());
        Pattern p1 = Pattern.compile(regex1, Pattern.DOTALL);
        Matcher m1 = p1.matcher(getReceiptText(position, variant));
        if (m1.find() && m1.group(1) != null) {
            try {
                return Integer.parseInt(m1.group(1));
            } catch(Exception e) {
                AppLog.errorTagged("Speedy", "getBookedVariantAmount: " + e.getClass() + " " + e.getMessage());
            }
        }
        return 0;
    }



    /**
     * createResult writes the field chosen by this same flag, so a change always lands where the
     * text was read.
     */
    private static String getReceiptText(ReceiptPosition position, Product.ProductVariant variant) {
        if (variant.isPrintOnVoucher()) return position.getMemoText();
        else return position.getPosTextShort();
    }

    public static boolean isVariantBooked(ReceiptPosition position, Product.ProductVariant variant) {
        // The name must sit between start, space or newline and space, newline or end, so 'Cola'
        // is not found inside 'Colazero'. For deposit variants a count must come directly before
        // it, as in 'Menu 2x Ketchup'.
        String regex1 = "(^| |\n)" + (variant.isPrintOnDepositVoucher() ? "(\\-?\\d+)x " : "") + Pattern.quote(variant.getName().trim()) + "(\n| |$)";
        return Pattern.compile(regex1, Pattern.DOTALL).matcher(getReceiptText(position, variant)).find();
    }



    /**
     * removeAll sets the count straight to 0; otherwise the count drops by one. With
     * enableNegative the count may go below zero, and a missing counted entry is booked as '-1x'.
     * Without it, counts stop at 0 and the entry is removed.
     */
    public static Message removeVariant(ReceiptPosition position, Product.ProductVariant variant, boolean removeAll, boolean enableNegative) {
        boolean newVariantDisplayEnabled = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);
        if (variant.isPrintOnDepositVoucher() && newVariantDisplayEnabled) {
            String oldVariantText1 = variant.getName();
            String oldVariantText2 = " ";
            if (oldVariantText1.startsWith("\n")) {
                oldVariantText1 = variant.getName().substring(1);
                oldVariantText2 = "\n";
            }
            String regex1 = "(\\-?\\d+)x " + Pattern.quote(oldVariantText1.trim());
            Pattern p1 = Pattern.compile(regex1, Pattern.DOTALL);
            Matcher m1 = p1.matcher(getReceiptText(position, variant));
            if (m1.find() && m1.group(1) != null) {
                try {
                    int depict = Integer.parseInt(m1.group(1));
                    if (removeAll) depict = 0;
                    else  depict = depict - 1;
                    if (depict < 0 && !enableNegative) depict = 0;
                    StringBuffer sb1 = new StringBuffer();
                    if (depict == 0) m1.appendReplacement(sb1, "");
                    else m1.appendReplacement(sb1, oldVariantText2 + depict + "x " + oldVariantText1 + " ");
                    m1.appendTail(sb1);
                    return createResult(position, variant, normalizeText(sb1.toString()));
                } catch(Exception e) {
                    AppLog.errorTagged("Speedy", "removeVariant: " + e.getClass() + " " + e.getMessage());
                    return Message.newError();
                }
            } else {
                // With nothing booked, and with either removeAll or no negatives allowed, there is
                // nothing to change, so Message.empty() is returned.
                if (removeAll) return Message.empty();
                else {
                    if (!enableNegative) return Message.empty();
                    else return createResult(position, variant, normalizeText(getReceiptText(position, variant) + oldVariantText2 + "-1x " + oldVariantText1 + " "));
                }
            }
        } else {
            if (!isVariantBooked(position, variant)) return Message.empty();
            // Every bounded occurrence is removed and its delimiters are put back: 'A Cola B'
            // becomes 'A  B', then 'A B' after normalizeText.
            String regex1 = "(^| |\n)" + Pattern.quote(variant.getName().trim()) + "(\n| |$)";
            return createResult(position, variant, normalizeText(getReceiptText(position, variant).replaceAll(regex1, "$1$2")));
        }
    }

    public static void clearOtherVariants(ReceiptPosition position, Product.ProductVariant variant, List<Product.ProductVariant> variants) {
        boolean newVariantDisplayEnabled = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);
        // A variant with sort order -1 belongs to no group, so nothing is cleared; the same
        // happens without the new display.
        if (variant.getSortOrder() == -1 || !newVariantDisplayEnabled) return;
        for (Product.ProductVariant otherVariant : variants) {
            // Other variants are compared by reference and each is removed completely; the Message
            // from removeVariant is discarded.
            if (otherVariant.getSortOrder() == variant.getSortOrder() && otherVariant != variant) {
                removeVariant(position, otherVariant, true, otherVariant.isEnabled());
            }
        }
    }

    private static Message createResult(ReceiptPosition position, Product.ProductVariant variant, String newText) {
        if (variant.isPrintOnVoucher()) return ReceiptPositionUtils.setMemoText(position, newText);
        else return ReceiptPositionUtils.setPositionName(position, newText);
    }



}
