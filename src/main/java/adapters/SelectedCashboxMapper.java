package adapters;

import app.model.Cashbox;

import java.util.function.Function;

/**
 * Maps a selected cashbox to its label, the value stored in the saved cashbox filter and matched
 * again by ReceiptsSelectionActivity.matchesCashboxFilter.
 */
public final class SelectedCashboxMapper implements Function<Cashbox, String> {

    @Override
    public final String apply(final Cashbox cashbox) {
        return cashbox.getLabel();
    }
}
