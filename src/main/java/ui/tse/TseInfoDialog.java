/*
 * Presents the state of the configured TSE and its maintenance actions. The constructor looks up
 * every view, enables the PIN and PUK buttons from the driver type's access levels, wires the
 * buttons, then resolves and starts the driver and fills the fields through updateScreen. PIN and
 * PUK changes run in a TseChangePinDialog whose dismiss listener saves the new value into the
 * settings and restarts a driver with it, while purge, firmware update and factory reset call the
 * driver held in tseDriver and refresh the screen. updateScreen closes the dialog whenever the
 * driver reports no info or a problem status.
 */
package ui.tse;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import app.db.DbManager;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.Setting;
import app.ui2.ActionDialog;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;
import app.util.Message;
import app.util.Utility;

import com.brideto.cashbox.model.devices.tse.TseDriverFactory;
import com.brideto.cashbox.model.devices.tse.TseType;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;

/**
 * Shows the TSE state and offers PIN/PUK change, purge, firmware update and factory reset. The
 * constructor connects and starts the driver. Without a usable driver the dialog is never shown.
 */
public class TseInfoDialog extends ImmersiveDialog {

    private EditTextWithLabel descriptionField;
    private EditTextWithLabel serialNumberField;
    private EditTextWithLabel hardwareVersionField;
    private EditTextWithLabel softwareVersionField;
    private EditTextWithLabel certExpiryField;
    private EditTextWithLabel capacityField;
    private EditTextWithLabel registeredClientsField;
    private EditTextWithLabel startedTransactionsField;
    private EditTextWithLabel directoryPathField;
    private ButtonWithScaledImage changePinButton;
    private ButtonWithScaledImage changePukButton;
    private ButtonWithScaledImage purgeButton;
    private ButtonWithScaledImage firmwareUpdateButton;
    private ButtonWithScaledImage factoryResetButton;
    private ButtonWithScaledImage closeButton;
    /**
     * Resolved once in the constructor and shared by every action and by updateScreen; when it is
     * null or the dummy driver, show does nothing.
     */
    private TSEDriverInterface tseDriver = null;


    public TseInfoDialog(Context ctx) {
        super(ctx);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fragment_tse_info_dialog);

        descriptionField = (EditTextWithLabel) findViewById(R.id.tseDescriptionText);
        serialNumberField = (EditTextWithLabel) findViewById(R.id.serialNumberText);
        hardwareVersionField = (EditTextWithLabel) findViewById(R.id.hardwareVersionText);
        softwareVersionField = (EditTextWithLabel) findViewById(R.id.softwareVersionText);
        certExpiryField = (EditTextWithLabel) findViewById(R.id.certificateExpirationDateTimeText);
        capacityField = (EditTextWithLabel) findViewById(R.id.capacityText);
        registeredClientsField = (EditTextWithLabel) findViewById(R.id.registeredClientsText);
        startedTransactionsField = (EditTextWithLabel) findViewById(R.id.startedTransactionsText);
        directoryPathField = (EditTextWithLabel) findViewById(R.id.tseDirectoryPathText);

        changePinButton = (ButtonWithScaledImage) findViewById(R.id.changePinBtn);
        changePukButton = (ButtonWithScaledImage) findViewById(R.id.changePukBtn);
        purgeButton = (ButtonWithScaledImage) findViewById(R.id.purgeBtn);
        firmwareUpdateButton = (ButtonWithScaledImage) findViewById(R.id.firmwareUpdateBtn);
        factoryResetButton = (ButtonWithScaledImage) findViewById(R.id.factoryResetBtn);
        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeButton);

        // The type comes from the stored driver key; its address access level gates the PIN button
        // and its port access level the PUK button.
        TseType type = TseType.fromKey(Setting.SMARTCARD_DRIVER.getValue());
        if(type.getAddressAccess() == TseType.AccessLevel.EDITABLE) {
            changePinButton.setEnabled(true);
        } else {
            changePinButton.setEnabled(false);
        }
        if(type.getPortAccess() == TseType.AccessLevel.EDITABLE) {
            changePukButton.setEnabled(true);
        } else {
            changePukButton.setEnabled(false);
        }

        changePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh child dialog per click; it resolves its own driver and stays hidden if
                // none is usable.
                final TseChangePinDialog dialog = new TseChangePinDialog(getContext());
                dialog.setMode(TseChangePinDialog.PinChangeType.CHANGE_PIN);
                // Both current values are passed; the child prefills the old field with the one
                // matching its mode and hands the PUK to the driver when changing the PIN.
                dialog.setInitialCredentials(Setting.SMARTCARD_PIN.getValue(), Setting.SMARTCARD_PUK.getValue());
                // The dismiss listener is attached after show, so the result is read only once the
                // child dialog closes.
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Result 1 means the driver accepted the change; on cancel or failure the
                        // stored PIN is left untouched.
                        if (dialog.getResult() == 1) {
                            Setting.SMARTCARD_PIN.setValue(dialog.getNewPin());
                            // Called after the new value is stored in the setting.
                            DbManager.postProcessData();

                            // A driver is fetched again and started with the stored PUK and the
                            // new PIN, so the device session uses the updated credential; a null
                            // driver skips this step.
                            TSEDriverInterface driverInterface = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
                            if (driverInterface != null) {
                                driverInterface.startup(Setting.CASHBOX_ID.getValue(), Setting.SMARTCARD_PUK.getValue(), Setting.SMARTCARD_PIN.getValue(), true);
                            }
                        }
                    }
                });
            }
        });

        changePukButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TseChangePinDialog dialog = new TseChangePinDialog(getContext());
                dialog.setMode(TseChangePinDialog.PinChangeType.CHANGE_PUK);
                dialog.setInitialCredentials(Setting.SMARTCARD_PIN.getValue(), Setting.SMARTCARD_PUK.getValue());
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog.getResult() == 1) {
                            // getNewPin returns the new-value field, which in PUK mode holds the
                            // new PUK.
                            Setting.SMARTCARD_PUK.setValue(dialog.getNewPin());
                            DbManager.postProcessData();

                            TSEDriverInterface driverInterface = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
                            if (driverInterface != null) {
                                driverInterface.startup(Setting.CASHBOX_ID.getValue(), Setting.SMARTCARD_PUK.getValue(), Setting.SMARTCARD_PIN.getValue(), true);
                            }
                        }
                    }
                });
            }
        });

        purgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purgeTse();
            }
        });

        firmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmFirmwareUpdate();
            }
        });

        factoryResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmFactoryReset();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });



        // Without a driver a toast is shown and the constructor returns before updateScreen, which
        // would otherwise call getInfo on the null driver.
        tseDriver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
        if (tseDriver == null) {
            ToastHelper.showMessage(getContext(), R.string.lbl_connection_error);
            dismiss();
            return;
        }

        // Only a real driver is started, with the cashbox id, PUK and PIN from the settings; the
        // dummy driver is treated as a connection error.
        if (!(tseDriver instanceof TSEDriver_Dummy))
            tseDriver.startup(Setting.CASHBOX_ID.getValue(), Setting.SMARTCARD_PUK.getValue(), Setting.SMARTCARD_PIN.getValue(), true);
        else {
            ToastHelper.showMessage(getContext(), R.string.lbl_connection_error);
            dismiss();
            return;
        }

        // Reads the info once the driver is started; a failure here dismisses the dialog again.
        updateScreen();
    }



    /*********************************************************************************************
     * Confirm a TSE factory reset and if the user agrees initiate the factory reset operation
     * to the currently configured TSE driver.
     *********************************************************************************************/
    private void confirmFactoryReset() {
        // Repeated at each action so a missing driver shows the connection error and closes the
        // dialog.
        if (tseDriver == null) {
            ToastHelper.showMessage(getContext(), R.string.lbl_connection_error);
            dismiss();
            return;
        }

        ActionDialog dialog = new ActionDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.lbl_deleteAllData) + "?");
        dialog.setActionButtonTextRes(R.string.lbl_delete);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        // Only the action and neutral buttons are offered, so the user either confirms the
        // deletion or cancels.
        dialog.showOkButton(false);
        dialog.show();

        // get the result after dismissing the dialog, not immediately
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only result code 3 runs the reset; any other code leaves the TSE untouched.
                if (dialog.getResultCode() == 3) {
                    Message msg = tseDriver.factoryReset();
                    // Success shows a toast with a fixed 900 duration; any other outcome shows the
                    // driver's status message.
                    if (msg.isSuccess())
                        ToastHelper.showMessageWithDuration(getContext(), R.string.txt_dataDeleted, 900);
                    else
                        ToastHelper.showStatus(getContext(), msg);

                    // Refreshes the fields from the driver after the attempt, whatever its
                    // outcome; a problem status here closes this dialog.
                    updateScreen();
                }
            }
        });
    }



    /*********************************************************************************************
     * Purge the TSE storage and write the result to the change log.
     *********************************************************************************************/
    private void purgeTse() {
        if (tseDriver == null) {
            ToastHelper.showMessage(getContext(), R.string.lbl_connection_error);
            dismiss();
            return;
        }

        // The purge runs at once, with no confirmation step.
        Message msg = tseDriver.purge(null);
        if (msg.isSuccess())
            ToastHelper.showMessageWithDuration(getContext(), R.string.txt_purgeSuccess, 900);
        else
            ToastHelper.showStatus(getContext(), msg);

        // The outcome is logged whether the purge succeeded or not, using the driver's message
        // text. RecordType.NONE with id -1 ties the entry to no record.
        ProtocolEntry.insert3(RecordType.NONE, -1, "", getContext().getString(R.string.lbl_tsePurge) + ": " + msg.getText());
        // Refresh after the purge so capacity and counters reflect the driver's current info.
        updateScreen();
    }



    /*********************************************************************************************
     * Confirm a TSE firmware update and if the user agrees start the firmware update.
     *********************************************************************************************/
    private void confirmFirmwareUpdate() {
        if (tseDriver == null) {
            ToastHelper.showMessage(getContext(), R.string.lbl_connection_error);
            dismiss();
            return;
        }

        // Same confirmation pattern as the factory reset: the update starts only after the
        // confirmation dialog closes with result code 3.
        ActionDialog dialog = new ActionDialog(getContext());
        dialog.setTitle(R.string.lbl_update);
        dialog.setMessage(getContext().getString(R.string.txt_tseFirmwareUpdate));
        dialog.setActionButtonTextRes(R.string.lbl_update);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.showOkButton(false);
        dialog.show();

        // get the result after dismissing the dialog, not immediately
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.getResultCode() == 3) {
                    // A successful update reuses the transmission-success text in its toast.
                    Message msg = tseDriver.updateFirmware(null);
                    if (msg.isSuccess())
                        ToastHelper.showMessageWithDuration(getContext(), R.string.txt_transmissionSuccess, 900);
                    else
                        ToastHelper.showStatus(getContext(), msg);

                    updateScreen();
                }
            }
        });
    }



    /**
     * Pulls a fresh TseInfo snapshot and writes its values into the fields; nothing is cached
     * between calls.
     */
    private void updateScreen() {
        TSEDriverInterface.TseInfo info = tseDriver.getInfo();
        // A missing info object, a missing status or a problem status all count as a connection
        // error; the status text is appended only when a status exists.
        if (info == null || info.status == null || info.status.isProblem()) {
            ToastHelper.showMessageText(getContext(),
                    getContext().getString(R.string.lbl_connection_error)
                            + " " + (info == null || info.status == null ? "" : info.status.getText()));
            dismiss();
            return;
        }

        // display or hide buttons
        if(info.initialized) {
            firmwareUpdateButton.setVisibility(View.VISIBLE);
        } else {
            firmwareUpdateButton.setVisibility(View.GONE);
        }
        if(info.initialized) {
            factoryResetButton.setVisibility(View.VISIBLE);
        } else {
            factoryResetButton.setVisibility(View.GONE);
        }

        descriptionField.setText(info.certificate);
        directoryPathField.setText(info.firmwareVersion);
        serialNumberField.setText(info.getSerialHex());
        hardwareVersionField.setText(Long.toString(info.signatureCounter));
        // The suffix is appended whenever info.initialized is true.
        softwareVersionField.setText(Long.toString(info.signatureCounterMax) + (info.initialized ? " (DEMO/TEST)" : ""));
        certExpiryField.setText(Utility.formatDateTime(info.lastUpdate, Utility.DATE_FORMAT_DOTTED));
        // Each of the three usage lines shows a value, its maximum and an integer percentage
        // truncated toward zero; for example 30 and 120 give 3000 / 120 = 25, and 1 and 3 give 33.
        capacityField.setText(Long.toString(info.certificateExpiry) + " of max " + Long.toString(info.usedTransactions)
                + " (" + Long.toString((info.certificateExpiry * 100) / info.usedTransactions) +"%)");
        registeredClientsField.setText(Long.toString(info.freeMemory) + " of max " + Long.toString(info.totalMemory)
                + " (" + Long.toString((info.freeMemory * 100) / info.totalMemory) +"%)");
        startedTransactionsField.setText(Long.toString(info.usedMemory) + " of max " + Long.toString(info.logSize)
                + " (" + Long.toString((info.usedMemory * 100) / info.logSize) +"%)");
    }

    @Override
    public void show() {
        // Matches the constructor's checks, so a dialog whose constructor found no usable driver
        // never appears.
        if (tseDriver == null || tseDriver instanceof TSEDriver_Dummy) {
            return;
        }
        super.show();
    }
}
