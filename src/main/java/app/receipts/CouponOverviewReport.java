/*
 * Builds an in-memory report of coupon balances. loadEntries reads every coupon-type balance and
 * drops those excluded by the selected entities or the search text. For each remaining balance it
 * sums the available amounts of the positions that pass the product filter, keeping a running
 * grand total. The list is then sorted ascending by one of three comparators and reversed for
 * descending order. The constructor fixes the search text, filters, zero handling and sort
 * settings, so loadEntries must run before getTotal or the entries mean anything.
 */
package app.receipts;

import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.PrintForm_ReportingCouponOverview;
import com.brideto.cashbox.samposone.R;

import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.BaseEntity;
import app.model.RecordType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.joda.time.DateTime;

public class CouponOverviewReport extends Report<CouponOverviewReport.CouponEntry> {
  /**
   * Sum of the totals of the entries kept by the last loadEntries call; reset to zero at its
   * start, so it reads 0 until the first load.
   */
  double total;
  
  /**
   * When true, balances whose filtered total is effectively zero still appear as entries.
   */
  boolean includeZero;

  /**
   * The search text is lowercased once here, so a null searchText throws a NullPointerException;
   * the label check later lowercases only the labels.
   */
  public CouponOverviewReport(String searchText, List<BaseEntity> entities, 
                              boolean includeZero, CouponSortField sortField, SortOrder sortOrder) {
    super(searchText.toLowerCase(), null, entities, sortField, sortOrder);
    this.includeZero = includeZero;
  }

  @Override
  public int getFileNameRes() {
    return R.string.lbl_fileNameCouponOverview;
  }

  @Override
  public PrintForm createPrintForm() {
    return new PrintForm_ReportingCouponOverview(PrintFormType.NONE);
  }
  
  @Override
  public int getSubjectRes() {
    return R.string.txt_subject_coupon_overview_report;
  }

  @Override
  public int getMailTextRes() {
    return R.string.txt_mail_text_coupon_overview_report;
  }
  
  @Override
  public boolean isDeferredSort() {
    return false;
  }
  
  public double getTotal() {
    return total;
  }
  
  @SuppressWarnings("rawtypes")
  public void loadEntries() {
    boolean containsBalance, hasBalance;
    boolean containsProduct, hasProduct;
    
    // Clearing entries and total makes repeated calls start fresh instead of appending to the
    // previous result.
    entries.clear();
    total = 0;
    
    List<Balance> balances = Balance.getListByType(AccountType.COUPON);
    for (Balance balance: balances) {
      // Gutscheinmittelkonten filtern
      containsBalance = false; // wurden GS Mittelkonten ausgesucht?
      hasBalance = false;
      // Balance filter: if the selection holds any BALANCE entity, only balances whose id matches
      // one of them pass; with no BALANCE entity selected every balance passes. Example: a
      // selection of balance 3 and product 7 keeps only balance 3.
      for (BaseEntity baseEntity: entities) {
        if (baseEntity.getEntityType() == RecordType.BALANCE) {
          containsBalance = true;
          if ((balance.getId()) == baseEntity.getId()) {
            hasBalance = true;
            break;
          }
        }
      }
      if (containsBalance && !hasBalance) {
        continue;
      }
      
      // Suchtext filtern
      if (searchText != null && searchText.length() > 0) {
        boolean found = false;
        // A non-empty search text keeps the balance only if some label contains it as a
        // case-insensitive substring, e.g. "gift" matches the label "Gift card 12".
        String[] labels = balance.getLabels();
        for (String s: labels) {
          if (s.toLowerCase().contains(searchText)) {
            found = true;
            break;
          }
        }
        if (!found) {
          continue;
        }
      }
      
      CouponEntry row = new CouponEntry();
      row.article = balance;
      
      row.total = 0;
      
      // Product filter per position: with any PRODUCT entity selected, only positions whose
      // product id is among them add to the total; otherwise every position counts.
      for (BalancePosition position: balance.getPositions()) {
        // Artikelfilter
        containsProduct = false; // wurden Artikel ausgesucht?
        hasProduct = false;
        for (BaseEntity baseEntity: entities) {
          if (baseEntity.getEntityType() == RecordType.PRODUCT) {
            containsProduct = true;
            if (position.getProductId() == baseEntity.getId()) {
              hasProduct = true;
              break;
            }
          }
        }
        if (containsProduct && !hasProduct) {
          continue;
        }

        row.total += position.getAvailableAmount(); 
      }

      // Totals within 1e-7 of zero count as zero, so a floating-point remainder such as 0.00000003
      // is dropped unless includeZero is set; only kept rows add to the grand total.
      if (Math.abs(row.total) >= 1e-7 || includeZero) {
        entries.add(row);
        total += row.total;
      }
    }
    
    // Sorting is ascending by the chosen comparator; a sort key that is not a CouponSortField
    // fails the cast with ClassCastException.
    switch ((CouponSortField)sortKey) {
      case NUMBER:
        Collections.sort(entries, new CouponNumberComparator());
        break;
      case VALIDITY_DATE:
        Collections.sort(entries, new CouponValidityComparator());
        break;
      case AMOUNT:
        Collections.sort(entries, new CouponAmountComparator());
        break;
    }

    // Descending order comes from reversing the ascending list, which also reverses the relative
    // order of entries that compare equal.
    if (sortOrder == SortOrder.DESC) {
      Collections.reverse(entries);
    }
  }

  /////////////////////////////////////////////
  // Sortierung
  
  public enum CouponSortField implements SortKey {
    NUMBER,
    VALIDITY_DATE,
    AMOUNT,
  }
  
  /**
   * One report row: the coupon balance and the sum of its positions' available amounts after the
   * product filter.
   */
  public static class CouponEntry {
    public Balance article;
    public double total;
  }
  
  public static class CouponNumberComparator implements Comparator {
    @SuppressWarnings("unchecked")
    public int compare(Object object1, Object object2) {
      int result;
      
      CouponEntry customerEntity1 = (CouponEntry) object1;
      CouponEntry customerEntity2 = (CouponEntry) object2;

      // Orders entries by the natural ordering of their balance numbers.
      result = customerEntity1.article.getNumber().compareTo(customerEntity2.article.getNumber());
      
      return result;
    }
  }
  
  @SuppressWarnings("unchecked")
  public static class CouponValidityComparator implements Comparator {
    public int compare(Object object1, Object object2) {
      int result;
      
      CouponEntry customerEntity1 = (CouponEntry) object1;
      CouponEntry customerEntity2 = (CouponEntry) object2;

      DateTime ts1 = customerEntity1.article.getValidTo(); 
      DateTime ts2 = customerEntity2.article.getValidTo();
      // Entries without a validity date sort before every dated entry in ascending order, and so
      // after them once the list is reversed for DESC.
      if (ts1 == null && ts2 == null) {
        result = 0;
      }
      else if (ts1 == null && ts2 != null) {
        result = -1;                         // wenn ts2 != null, dann ist ts2 später als ts1 => ts1 < ts2
      }
      else if (ts1 != null && ts2 == null) {
        result = 1;                          // wenn ts1 != null, dann ist ts1 später als ts2 => ts1 > ts2
      }
      else {
        result = (ts1).compareTo(ts2);
      }      
      
      return result;
    }
  }
  
  public static class CouponAmountComparator implements Comparator {
    @SuppressWarnings("unchecked")
    public int compare(Object object1, Object object2) {
      int result;
      
      CouponEntry customerEntity1 = (CouponEntry) object1;
      CouponEntry customerEntity2 = (CouponEntry) object2;

      // Compares the filtered totals numerically; Double.compare orders -0.0 before 0.0 and NaN
      // after every other value.
      result = Double.compare(customerEntity1.total, customerEntity2.total);
      
      return result;
    }
  }
}
