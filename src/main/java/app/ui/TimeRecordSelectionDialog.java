/*
 * Lets the user choose a date interval and, with permission, a user, in a modal dialog. The picker
 * starts from the static savedInterval when it is non-null, otherwise from today. Reset returns to
 * today and the logged-in user. Close only dismisses. getDateInterval and getUser read the current
 * widget state.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.AccessLevel;
import app.model.RecordType;
import app.model.SettingsMenuItem;
import app.model.User;

import app.ui2.ImmersiveDialog;

public class TimeRecordSelectionDialog extends ImmersiveDialog {
    /**
     * Shared by every instance of the dialog; when null the picker falls back to today.
     */
    private static DateInterval savedInterval;

    private Context context;
    private TextView titleText;
    private DateIntervalPicker intervalPicker;
    private SelectionButtonWithLabel userSelection;
    private ButtonWithScaledImage closeButton;
    private ButtonWithScaledImage resetButton;


    public DateInterval getDateInterval() {
        return intervalPicker.getDateInterval();
    }


    public User getUser() {
        // Single selection is set in the constructor; the selected entity is cast to User.
        return (User) userSelection.getSelectedEntity(true);
    }


    public void setDateInterval(final DateInterval di) {
        intervalPicker.setDateInterval(di);
    }


    public void setUser(final User u) {
        userSelection.setSelectedEntity(u, true);
    }


    public TimeRecordSelectionDialog(final Context context) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_timerecord_selection_dialog);

        titleText = (TextView) findViewById(R.id.titleTextView);
        intervalPicker = (DateIntervalPicker) findViewById(R.id.dateIntervalPicker);
        userSelection = (SelectionButtonWithLabel) findViewById(R.id.userSelectionBtn);
        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
        resetButton = (ButtonWithScaledImage) findViewById(R.id.resetBtn);

        titleText.setText(ContextManager.getString(R.string.lbl_dateInterval) + " / " + ContextManager.getString(R.string.lbl_user));

        if (savedInterval != null) {
            intervalPicker.setDateInterval(savedInterval);
        } else {
            intervalPicker.setDateInterval(DateInterval.TODAY);
        }

        userSelection.setEntities(RecordType.USER, User.getAll(), User.findById(-1L));
        userSelection.setMultiselect(false);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                intervalPicker.setDateInterval(DateInterval.TODAY);
                // Resets both controls without dismissing the dialog.
                userSelection.setSelectedEntity(User.getLoggedIn(), true);
            }
        });

        // When the logged-in user lacks READ level on TIME_RECORDING_FOREIGN, the selector is
        // hidden. Its selection still stands and can be changed through setUser or reset.
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING_FOREIGN, AccessLevel.READ)) {
            userSelection.setVisibility(View.VISIBLE);
        } else {
            userSelection.setVisibility(View.GONE);
        }
    }
}
