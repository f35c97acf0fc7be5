/*
 * Builds an in-memory report of customer-credit balances. loadEntries reads every customer-credit
 * balance and applies the customer-group, customer, search-text and product filters in that order.
 * It sums the available amounts of the passing positions per balance and accumulates a grand
 * total. Finally it sorts ascending by number or amount and reverses the list for descending
 * order.
 */
package app.receipts;

import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.PrintForm_ReportingCreditOverview;
import com.brideto.cashbox.samposone.R;

import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.BaseEntity;
import app.model.RecordType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CreditOverviewReport extends Report<CreditOverviewReport.CreditEntry> {
  /**
   * Grand total of the kept entries from the last loadEntries call; reset at its start.
   */
  double total;
  boolean includeZero;

  /**
   * The search text is lowercased here, so a null value throws a NullPointerException at
   * construction.
   */
  public CreditOverviewReport(String searchText, List<BaseEntity> entities, 
                              boolean includeZero, CreditSortField sortField, SortOrder sortOrder) {
    super(searchText.toLowerCase(), null, entities, sortField, sortOrder);
    this.includeZero = includeZero;
  }

  @Override
  public int getFileNameRes() {
    return R.string.lbl_fileNameCreditOverview;
  }

  @Override
  public PrintForm createPrintForm() {
    return new PrintForm_ReportingCreditOverview(PrintFormType.NONE);
  }
  
  @Override
  public int getSubjectRes() {
    return R.string.txt_subject_credit_overview_report;
  }

  @Override
  public int getMailTextRes() {
    return R.string.txt_mail_text_credit_overview_report;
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
    boolean containsProduct, hasProduct;
    boolean containsCustomerGroup, hasCustomerGroup;
    boolean containsCustomer, hasCustomer;
    
    entries.clear();
    total = 0;
    
    List<Balance> balances = Balance.getListByType(AccountType.CUSTOMER_CREDIT);
    for (Balance balance: balances) {
      // Kundengruppenfilter
      containsCustomerGroup = false; // wurden Kundengruppen ausgesucht?
      hasCustomerGroup = false;
      // Customer-group filter: when any CUSTOMERGROUP entity is selected, a balance passes only if
      // its customer's group id equals one of them; the balance's customer is looked up only once
      // such a group entity is met.
      for (BaseEntity baseEntity: entities) {
        if (baseEntity.getEntityType() == RecordType.CUSTOMERGROUP) {
          containsCustomerGroup = true;
          if ((balance.getCustomer().getCustomerGroupId()) == baseEntity.getId()) {
            hasCustomerGroup = true;
            break;
          }
        }
      }
      if (containsCustomerGroup && !hasCustomerGroup) {
        continue;
      }

      // Kundenfilter
      containsCustomer = false; // wurden Kunden ausgesucht?
      hasCustomer = false;
      // Customer filter, applied after the group filter, so selecting both groups and customers
      // keeps only balances that satisfy both; e.g. group 2 plus customer 15 keeps customer 15
      // only if that customer is in group 2.
      for (BaseEntity baseEntity: entities) {
        if (baseEntity.getEntityType() == RecordType.CUSTOMER) { 
          containsCustomer = true;
          if (balance.getCustomerId() == baseEntity.getId()) {
            hasCustomer = true;
            break;
          }
        }
      }
      if (containsCustomer && !hasCustomer) {
        continue;
      }

      // Suchtext filtern
      if (searchText != null && searchText.length() > 0) {
        boolean found = false;
        // A non-empty search text needs a case-insensitive substring match in at least one label
        // of the balance.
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
      
      CreditEntry row = new CreditEntry();
      row.customer = balance;
      
      row.total = 0;
      
      // When any product is selected, only positions for those products are summed; a balance
      // whose positions all fail yields a zero total, which the check below then drops unless
      // includeZero is set.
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
      
      // Only an exact 0.0 total counts as empty here; a tiny remainder such as 1e-12 is kept as a
      // row.
      if (row.total != 0 || includeZero) {
        entries.add(row);
        total += row.total;
      }
    }
    
    // Sorts ascending by balance number or by filtered total; a sort key that is not a
    // CreditSortField fails the cast with ClassCastException.
    switch ((CreditSortField)sortKey) {
      case NUMBER:
        Collections.sort(entries, new CreditNumberComparator());
        break;
      case AMOUNT:
        Collections.sort(entries, new CreditAmountComparator());
        break;
    }

    // DESC is produced by reversing the ascending list, so ties also appear in reversed order.
    if (sortOrder == SortOrder.DESC) {
      Collections.reverse(entries);
    }
  }

  /////////////////////////////////////////////
  // Sortierung
  
  public enum CreditSortField implements SortKey {
    NUMBER,
    AMOUNT,
  }
  
  /**
   * One report row: the customer-credit balance and the sum of its positions' available amounts
   * after the product filter.
   */
  public static class CreditEntry {
    public Balance customer;
    public double total;
  }
  
  public static class CreditNumberComparator implements Comparator {
    @SuppressWarnings("unchecked")
    public int compare(Object object1, Object object2) {
      int result;
      
      CreditEntry customerEntity1 = (CreditEntry) object1;
      CreditEntry customerEntity2 = (CreditEntry) object2;

      result = customerEntity1.customer.getNumber().compareTo(customerEntity2.customer.getNumber());
      
      return result;
    }
  }
  
  public static class CreditAmountComparator implements Comparator {
    @SuppressWarnings("unchecked")
    public int compare(Object object1, Object object2) {
      int result;
      
      CreditEntry customerEntity1 = (CreditEntry) object1;
      CreditEntry customerEntity2 = (CreditEntry) object2;

      // Numeric ascending comparison of the filtered totals.
      result = Double.compare(customerEntity1.total, customerEntity2.total);
      
      return result;
    }
  }
}
