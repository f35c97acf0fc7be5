/*
 * Cycles the manual price level through the active price levels, one step per execute, wrapping
 * from the last back to the first. When the chosen level is the default one, the manual level is
 * reset instead of being stored. onDetach returns straight to the default level and shows a toast.
 * getTitle labels the button with the manual or default level, and isApplicable limits the command
 * to licences that have at least two active levels to cycle through.
 */
package command;

import com.brideto.cashbox.samposone.R;

import java.util.List;

import app.model.LicenseManager;
import app.model.PriceLevel;
import app.model.ProductPriceLevelFinder;
import app.model.ProductPricingRule;
import app.model.Setting;
import app.ui2.ToastHelper;

public class PriceLevelCommand extends Command {

    @Override
    public void execute() {
        notifyStart();
        List<PriceLevel> priceLevels = PriceLevel.getActive();
        int currentPriceLevel;
        if (ProductPriceLevelFinder.hasManualPriceLevel()) {
            currentPriceLevel = ProductPriceLevelFinder.getManualPriceLevel();
        } else {
            currentPriceLevel = PriceLevel.getDefault().getLevel();
        }
        // A current level below 1 is treated as level 1.
        if (currentPriceLevel < 1) currentPriceLevel = 1;

        int indexOfCurrentPriceLevel;
        // The loop has no end condition of its own. It finds the list index of the current level,
        // so that level must be among the active levels.
        for (indexOfCurrentPriceLevel = 0; ; indexOfCurrentPriceLevel++) {
            PriceLevel priceLevel = priceLevels.get(indexOfCurrentPriceLevel);
            if (priceLevel.getLevel() == currentPriceLevel) {
                break;
            }
        }
        int indexOfNextPriceLevel;
        // Example: active levels 1, 2, 3 with current level 3 give index 2, which equals size-1.
        // The next index wraps to 0, which is level 1.
        if (indexOfCurrentPriceLevel < priceLevels.size() - 1) {
            indexOfNextPriceLevel = indexOfCurrentPriceLevel + 1;
        } else {
            indexOfNextPriceLevel = 0;
        }

        // Picking the default level clears the manual choice rather than storing the default as a
        // manual level.
        if (priceLevels.get(indexOfNextPriceLevel).isDefault()) {
            ProductPriceLevelFinder.reset();
        } else {
            ProductPriceLevelFinder.setManualPriceLevel(priceLevels.get(indexOfNextPriceLevel).getLevel());
        }
        notifyDone();
    }

    @Override
    public void onDetach() {
        notifyStart();
        ProductPriceLevelFinder.reset();
        ToastHelper.showMessageTextWithDuration(activity, activity.getString(R.string.lbl_priceLevel_default), 400);
        notifyDone();
    }

    @Override
    public String getTitle() {
        // A label is returned when a manual level is set, or when there are no active pricing
        // rules; then the default level's label is used. Otherwise the title is null.
        if (ProductPriceLevelFinder.hasManualPriceLevel() || ProductPricingRule.getActive().isEmpty()) {
            if (ProductPriceLevelFinder.hasManualPriceLevel()) {
                return PriceLevel.getByLevel(ProductPriceLevelFinder.getManualPriceLevel()).getLabel();
            } else {
                return PriceLevel.getDefault().getLabel();
            }
        } else {
            return null;
        }
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public boolean isApplicable() {
        // Not applicable when the price level mode setting equals the manual-disabled mode, or
        // when the licensed version is below 4.0.
        if (Setting.PRODUCT_PRICE_LEVEL_MODE.getIntValue() == ProductPriceLevelFinder.PriceLevelMode.PRICE_LEVEL_MANUAL_DISABLED.getValue()) {
            return false;
        }
        if (!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
            return false;
        }
        // Only edition levels 2 and 3 qualify, and only with at least two active levels, since a
        // single level leaves nothing to switch to.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                || LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3
        ) {
            if (PriceLevel.getActive().size() < 2) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean requiresConfirmation() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }
}
