/*
 * Holds a price-request mode in two flags and shows it in the command title. A short press toggles
 * a one-time activation, and onDetach toggles a lock. Other code can query the activation through
 * isAddActive and end it with clearAddActive.
 */
package command;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.EditionFlags;

/**
 * addActive is toggled by execute. onDetach toggles addLocked and keeps addActive equal to it, so
 * a locked state is always active. clearAddActive ends only an unlocked activation.
 */
public class PriceRequestCommand extends Command {
    private boolean addLocked = false;
    private boolean addActive = false;

    @Override
    public void execute() {
        notifyStart();
        // Trace: from idle (both false), execute gives active only. From locked (both true),
        // execute turns active off, which also clears the lock, so both become false.
        addActive = !addActive;
        if (!addActive) {
            addLocked = false;
        }

        notifyDone();
    }

    @Override
    public void onDetach() {
        notifyStart();
        // Trace: from idle, onDetach gives locked and active. A second onDetach gives both false.
        addLocked = !addLocked;
        addActive = addLocked;
        notifyDone();
    }

    @Override
    public String getTitle() {
        String commandLabel = CommandEnum.PRICE_REQUEST.getLabel();
        // A null or blank configured label falls back to the built-in price request text.
        if (commandLabel == null || commandLabel.isBlank()) {
            commandLabel = activity.getString(R.string.lbl_priceRequest);
        }
        // The locked suffix takes priority, because a locked state is also active.
        if (addLocked) {
            return commandLabel + " (" + activity.getString(R.string.lbl_priceRequestAddLocked) + ")";
        } else if (addActive) {
            return commandLabel + " (" + activity.getString(R.string.lbl_priceRequestAddActive) + ")";
        } else {
            return commandLabel;
        }
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public boolean isApplicable() {
        return EditionFlags.fullEdition43Check.check();
    }

    @Override
    public boolean requiresConfirmation() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    public boolean isAddActive() {
        return addActive;
    }

    public void clearAddActive() {
        if (!addLocked) {
            addActive = false;
        }
    }
}
