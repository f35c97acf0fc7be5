/*
 * Builds the ordered lists of data exchange menu entries, choosing each entry from the license
 * edition level, licensed feature flags and the licensed version read from LicenseManager.
 * buildFullMenu and buildLimitedMenu each read the license state on every call and add entries in
 * a fixed order, so list order is menu order. Each returns a new raw ArrayList. The limited list
 * always offers the database import, leaves out the export entries and adds country provider
 * actions rather than items.
 */
package app.exchange;

import app.devices.printing.AppContext;
import app.model.LicenseManager;
import app.model.LicenseManager.LicenseVersion;
import app.settings2.CountrySettings;
import app.settings2.SettingsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static builders, so it is never instantiated.
 */
public abstract class MenuBuilder
{
  /**
   * The edition level decides most entries. For example, level 3 without SCALE gets no settings,
   * printer, customer group, user or discount entries, but does get customer, protocol, closing
   * and turnover exports.
   */
  public static List buildFullMenu(AppContext pAppContext)
  {
    List              lMenuButtonList  = new ArrayList();
    int               lEditionFeature  = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
    
    // Since && binds tighter than ||, each clause pairs a condition with its own demo check. A
    // demo-mode level 2 without SCALE therefore gets no database import, while any level with a
    // non-demo SCALE license does.
    if ((lEditionFeature == 2) && !LicenseManager.isDemoFeature(LicenseManager.Feature.EDITION) || 
        (lEditionFeature == 3) && !LicenseManager.isDemoFeature(LicenseManager.Feature.EDITION) ||
        (LicenseManager.hasFeature(LicenseManager.Feature.SCALE) && !LicenseManager.isDemoFeature(LicenseManager.Feature.SCALE)))
    {
      lMenuButtonList.add(new DatabaseExImport());
    }
    
    if (lEditionFeature != 3)
    {
      lMenuButtonList.add(new BasicSettingsExchange());
    }

    if (lEditionFeature != 3)
    {
      lMenuButtonList.add(new PrinterTransfer());
    }
    
    lMenuButtonList.add(new ProductGroupExchange());
    lMenuButtonList.add(new ProductExImport());

    // Pricing rules need both edition level 2 and a licensed version of at least 3.7; level 3
    // never gets them.
    if ((lEditionFeature == 2) && LicenseManager.getLicensedVersion().isAtLeast(LicenseVersion.VERSION_3_7))
    {
      lMenuButtonList.add(new PricingRuleExchange());
    }
    
    if ((lEditionFeature == 1) || (lEditionFeature == 2) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE))
    {
      lMenuButtonList.add(new CustomerGroupTransfer());
    }
    
    // Levels 1 to 3 always get customer exchange; any other level gets it only with the SCALE
    // feature.
    if ((lEditionFeature == 1) || (lEditionFeature == 2) || (lEditionFeature == 3) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE))
    {
      lMenuButtonList.add(new CustomerExchange());
    }

    // USER_MANAGEMENT alone is not enough: level 3 is excluded even when the feature is licensed.
    // The time record task entry also needs version 4.0.
    if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT) && (lEditionFeature != 3))
    {
      lMenuButtonList.add(new UserGroupExchange());
      lMenuButtonList.add(new UserExchange());
      if (LicenseManager.getLicensedVersion().isAtLeast(LicenseVersion.VERSION_4_0))
      {
        lMenuButtonList.add(new TimeRecordTaskExchange());
      }
    }
    
    if ((lEditionFeature == 1) || (lEditionFeature == 2) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE))
    {
      lMenuButtonList.add(new DiscountImportExport());
    }

    if ((lEditionFeature == 1) || (lEditionFeature == 2) || (lEditionFeature == 3) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE))
    {
      lMenuButtonList.add(new ProtocolExport());
    }

    // Unlike the customer checks, SCALE does not admit these closing and turnover exports; only
    // levels 1 to 3 do.
    if ((lEditionFeature == 1) || (lEditionFeature == 2) || (lEditionFeature == 3))
    {
      lMenuButtonList.add(new ClosingExporter());

      // Level 1 gets the closing export but not the two turnover exports, even on version 4.0.
      if (LicenseManager.getLicensedVersion().isAtLeast(LicenseVersion.VERSION_4_0) && 
          ((lEditionFeature == 2) || (lEditionFeature == 3)))
      {
        lMenuButtonList.add(new TurnoverIndividualExport());
        lMenuButtonList.add(new TurnoverProductsExport());
      }
      
      // DatevExporter decides through its own static check whether it is offered.
      if (DatevExporter.isAvailable())
      {
        lMenuButtonList.add(new DatevExporter());
      }
    }
    
    // These two entries are added whatever the license state.
    lMenuButtonList.add(new TurnoverDateFilter()); 
    
    lMenuButtonList.add(new ReceiptTurnoverExport());
    
    // The BALANCE feature adds coupon, customer credit and statement entries, and the first and
    // last of them receive the context.
    if (LicenseManager.hasFeature(LicenseManager.Feature.BALANCE))
    {
      lMenuButtonList.add(new CouponExImport(pAppContext));
      lMenuButtonList.add(new CustomerCreditExporter());
      lMenuButtonList.add(new StatementItem(pAppContext));
    }
    
    if ((LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) && 
        LicenseManager.getLicensedVersion().isAtLeast(LicenseVersion.VERSION_4_0) && (lEditionFeature != 3))
    {
      lMenuButtonList.add(new TimeRecordExport());
    }
    
    // Country provider items are appended last, and only for levels 2 and 3. A null provider or a
    // null or empty item list leaves the menu unchanged.
    if ((lEditionFeature == 3) || (lEditionFeature == 2))
    {
      SettingsProvider lSettingsProvider = CountrySettings.getProvider();
      
      if (lSettingsProvider != null)
      {
        List lProviderItems = lSettingsProvider.getItems();
        
        if ((lProviderItems != null) && (lProviderItems.size() > 0))
        {
          lMenuButtonList.addAll(lProviderItems);
        }
      }
    }
    
    return lMenuButtonList;
  }
  
  /**
   * Unlike the full menu, adds the database import with no license check and has no protocol,
   * closing, turnover, date filter, receipt, credit or time record exports.
   */
  public static List buildLimitedMenu(AppContext pAppContext)
  {
    List              lMenuButtonList  = new ArrayList();
    int               lEditionFeature  = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
    
    lMenuButtonList.add(new DatabaseExImport());
    
    if (lEditionFeature != 3)
    {
      lMenuButtonList.add(new BasicSettingsExchange());
    }
    
    if (lEditionFeature != 3)
    {
      lMenuButtonList.add(new PrinterTransfer());
    }
    
    lMenuButtonList.add(new ProductGroupExchange());
    lMenuButtonList.add(new ProductExImport());
    
    if ((lEditionFeature == 2) && LicenseManager.getLicensedVersion().isAtLeast(LicenseVersion.VERSION_3_7))
    {
      lMenuButtonList.add(new PricingRuleExchange());
    }
    
    if ((lEditionFeature == 1) || (lEditionFeature == 2) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE))
    {
      lMenuButtonList.add(new CustomerGroupTransfer());
    }
    
    if ((lEditionFeature == 1) || (lEditionFeature == 2) || (lEditionFeature == 3) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE))
    {
      lMenuButtonList.add(new CustomerExchange());
    }
    
    if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT) && (lEditionFeature != 3))
    {
      lMenuButtonList.add(new UserGroupExchange());
      lMenuButtonList.add(new UserExchange());
      if (LicenseManager.getLicensedVersion().isAtLeast(LicenseVersion.VERSION_4_0))
      {
        lMenuButtonList.add(new TimeRecordTaskExchange());
      }
    }

    if ((lEditionFeature == 1) || (lEditionFeature == 2) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE))
    {
      lMenuButtonList.add(new DiscountImportExport());
    }

    // Here BALANCE adds only the coupon and statement entries, not the customer credit exporter.
    if (LicenseManager.hasFeature(LicenseManager.Feature.BALANCE))
    {
      lMenuButtonList.add(new CouponExImport(pAppContext));
      lMenuButtonList.add(new StatementItem(pAppContext));
    }
    
    int lFeatureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
    
    // Only edition level 2 gets provider entries here, while the full menu also admits level 3.
    if (lFeatureLevel == 2)
    {
      SettingsProvider lSettingsProvider = CountrySettings.getProvider();
      
      if (lSettingsProvider != null)
      {
        // Takes the provider's actions rather than the items the full menu uses; null or empty
        // results are skipped.
        List lProviderItems = lSettingsProvider.getActions();
        
        if ((lProviderItems != null) && (lProviderItems.size() > 0))
        {
          lMenuButtonList.addAll(lProviderItems);
        }
      }
    }
    
    return lMenuButtonList;
  }
  
}
