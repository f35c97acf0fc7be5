/*
 * Defines the orderings offered for voucher printing, each pairing a label resource with a
 * comparator over ReceiptPosition objects. Each constant creates its comparator once, and that
 * object is shared by every caller, including any state it holds. KeywordComparator keeps a
 * printer's keyword list, which getComparator reloads before handing it out, so a sort uses
 * whatever keywords the most recent getComparator call loaded. findByName falls back to AS_BOOKED
 * for unknown names.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.model.Printer;
import app.model.ReceiptPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public enum VoucherSorting {
	AS_BOOKED(R.string.lbl_voucherPrintSorting_AsBooked, new AsBookedComparator()),
	AS_BOOKED_BY_PRODUCTGROUP(R.string.lbl_voucherPrintSorting_AsBookedByProductGroup, new ProductGroupComparator()),
	BY_PRODUCTGROUP_AND_PRODUCT(R.string.lbl_voucherPrintSorting_ByProductGroupAndProduct, new ProductGroupAndProductComparator()),
	BY_KEYWORD(R.string.lbl_voucherPrintSorting_ByKeyword, new KeywordComparator());

	
	private final int labelResId;
	/**
	 * Raw Comparator: every compare method casts both arguments to ReceiptPosition, so the sorted
	 * list must hold only receipt positions or a ClassCastException follows.
	 */
	private final Comparator comparator;
	
	// Konstruktor
	private VoucherSorting(int labelResId, Comparator comparator) {
		this.labelResId = labelResId;
		this.comparator = comparator;
	}

	public static VoucherSorting findByName(String name) {
		VoucherSorting voucherSortings[] = VoucherSorting.values();
		for(VoucherSorting voucherSorting: voucherSortings) {
			// Matches the constant name, such as BY_KEYWORD, not the label; null or an unknown
			// name yields AS_BOOKED.
			if(voucherSorting.name().equals(name)) {
				return voucherSorting;
			}
		}
		return AS_BOOKED;
	}

	
	public String getLabel() {
		return ContextManager.getString(labelResId);
	}
	
	public Comparator getComparator(Printer printer) {
		// Only the keyword ordering depends on the printer; its keywords are replaced on every
		// call, so the returned comparator reflects this printer until the next call.
		if(comparator instanceof KeywordComparator) {
			((KeywordComparator)comparator).loadKeywords(printer);
		}
		return comparator;
	}
	
	@Override
	public String toString() {
		// String conversion yields the localized label rather than the constant name.
		return getLabel();
	}

	
	
	// Comparison helper classes
	public static class AsBookedComparator implements Comparator {
		/**
		 * Sort index first, then id, so positions with equal index still get a fixed order; for
		 * example indexes 2 and 2 with ids 7 and 5 put id 5 first.
		 */
		public int compareAsBooked(ReceiptPosition rp1, ReceiptPosition rp2) {
			if(rp1.getSortIndex() < rp2.getSortIndex()) return -1;
			if(rp1.getSortIndex() > rp2.getSortIndex()) return 1;
			return Long.compare(rp1.getId(), rp2.getId());
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return compareAsBooked((ReceiptPosition) o1, (ReceiptPosition) o2);
		}
	}

	
	public static class ProductGroupComparator implements Comparator {
		public int compareByProductGroup(ReceiptPosition rp1, ReceiptPosition rp2) {
			// Product group sort index is the primary key; within a group the as-booked order
			// applies. Every position needs a product with a product group, or this throws a
			// NullPointerException.
			int nProductGroupSequence1 = rp1.getProduct().getProductGroup().getSortIndex();
			int nProductGroupSequence2 = rp2.getProduct().getProductGroup().getSortIndex();
			if(nProductGroupSequence1 < nProductGroupSequence2) return -1;
			if(nProductGroupSequence1 > nProductGroupSequence2) return 1;

			if(rp1.getSortIndex() < rp2.getSortIndex()) return -1;
			if(rp1.getSortIndex() > rp2.getSortIndex()) return 1;
			return Long.compare(rp1.getId(), rp2.getId());
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return compareByProductGroup((ReceiptPosition) o1, (ReceiptPosition) o2);
		}
	}

	
	public static class ProductGroupAndProductComparator implements Comparator {
		public int compareByProductGroupAndProduct(ReceiptPosition rp1, ReceiptPosition rp2) {
			int nProductGroupSequence1 = rp1.getProduct().getProductGroup().getSortIndex();
			int nProductGroupSequence2 = rp2.getProduct().getProductGroup().getSortIndex();
			if(nProductGroupSequence1 < nProductGroupSequence2) return -1;
			if(nProductGroupSequence1 > nProductGroupSequence2) return 1;

			// Within one group the product sort index decides, then the short text ignoring case;
			// two positions of the same product compare as 0.
			int nProductSequence1 = rp1.getProduct().getSortIndex();
			int nProductSequence2 = rp2.getProduct().getSortIndex();
			if(nProductSequence1 < nProductSequence2) return -1;
			if(nProductSequence1 > nProductSequence2) return 1;

			return rp1.getProduct().getTextShort().compareToIgnoreCase(rp2.getProduct().getTextShort());
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return compareByProductGroupAndProduct((ReceiptPosition) o1, (ReceiptPosition) o2);
		}
	}


	public static class KeywordComparator implements Comparator {
		private final List keywords;
		
		public KeywordComparator() {
			keywords = new ArrayList();
		}
		
		/**
		 * Each position takes the index of the last keyword found in its lowercased short text or
		 * memo text, so later keywords win over earlier ones. Keywords are not lowercased here, so
		 * one containing uppercase letters never matches. Example: keywords [drink, *, food]; a
		 * position mentioning food gets 2, one mentioning nothing gets the wildcard index 1 and
		 * sorts before it.
		 */
		public int compareByKeyword(ReceiptPosition rp1, ReceiptPosition rp2) {
			int nPos1 = -1;
			int nPos2 = -1;
			String sKeyword;
			// Stays -1 when the list has no "*" entry.
			int nPosWildcard = keywords.indexOf("*");
			
			for(int i=0; i<keywords.size(); i++) {
				sKeyword = (String) keywords.get(i);
				// The wildcard is not searched for in the text; it only supplies the fallback
				// index below.
				if(!sKeyword.equals("*")) {
					if(rp1.getPosTextShort().toLowerCase().contains(sKeyword) || rp1.getMemoText().toLowerCase().contains(sKeyword)) {
						nPos1 = i;
					}
					if(rp2.getPosTextShort().toLowerCase().contains(sKeyword) || rp2.getMemoText().toLowerCase().contains(sKeyword)) {
						nPos2 = i;
					}
				} 
			}

			// Positions with no keyword match move to the wildcard slot, or keep -1 when there is
			// no wildcard.
			if(nPos1 == -1) nPos1 = nPosWildcard;
			if(nPos2 == -1) nPos2 = nPosWildcard;
			
			// A position with a slot comes before one without, so unmatched positions without a
			// wildcard go last.
			if(nPos1 >= 0 && nPos2 == -1) return -1;
			if(nPos1 == -1 && nPos2 >= 0) return +1;

			if(nPos1 >= 0 && nPos2 >= 0) {
				if(nPos1 < nPos2) return -1;
				if(nPos1 > nPos2) return +1;
			}
			
			// Equal slots, or both without a slot, fall back to the same order as
			// ProductGroupComparator.
			int nProductGroupSequence1 = rp1.getProduct().getProductGroup().getSortIndex();
			int nProductGroupSequence2 = rp2.getProduct().getProductGroup().getSortIndex();
			if(nProductGroupSequence1 < nProductGroupSequence2) return -1;
			if(nProductGroupSequence1 > nProductGroupSequence2) return 1;

			if(rp1.getSortIndex() < rp2.getSortIndex()) return -1;
			if(rp1.getSortIndex() > rp2.getSortIndex()) return 1;
			return Long.compare(rp1.getId(), rp2.getId());
		}
		
		public void loadKeywords(Printer printer) {
			// the comparator is shared, so keywords of an earlier printer must not remain
			keywords.clear();
			keywords.addAll(printer.getKeywords(true));
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return compareByKeyword((ReceiptPosition) o1, (ReceiptPosition) o2);
		}
	}
	

}
