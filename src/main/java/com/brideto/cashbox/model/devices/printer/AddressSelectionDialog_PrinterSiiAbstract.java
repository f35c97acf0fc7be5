/*
 * Shared base for the Sii printer address dialogs, which pick a printer model and, depending on
 * the subclass, an address that is either typed into a field or chosen from a list. Subclasses
 * supply the driver type string and say whether an address is needed and whether it comes from a
 * list. setSelectedAddress fills selectedModel and selectedAddress from a stored configuration,
 * onCreate builds the views from them, listeners keep them current, and getAddress serializes them
 * back through PrinterDriverNativeSiiBase. setSelectedAddress therefore has to run before the
 * dialog is first shown for the saved values to appear.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.AddressDriverBase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.dialogs.TextDrawableAdapter;

import app.ui2.TextListAdapter;

public abstract class AddressSelectionDialog_PrinterSiiAbstract extends AddressDriverBase {
    protected String selectedModel;
    protected String selectedAddress;

    protected AddressSelectionDialog_PrinterSiiAbstract(Context context) {
        super(context);
    }


    /**
     * Fills the list view with the given addresses and moves to the current one. indexOf yields -1
     * when selectedAddress is not in the list.
     */
    public static void setAddressListAdapter(AddressSelectionDialog_PrinterSiiAbstract dialog, ListView listView, final List<String> addressList) {
        listView.setAdapter(new TextListAdapter(dialog.getContext(), addressList));
        listView.setSelection(addressList.indexOf(dialog.selectedAddress));
    }

    /**
     * onCreate calls this only when both hasAddress and hasAddressList return true.
     */
    protected abstract void setAddressListListener(Context context, Consumer<List<String>> listener);
    protected abstract String getDriverType();
    protected abstract boolean hasAddress();
    protected abstract boolean hasAddressList();

    @Override
    public String convertToHumanReadable(String address) {
        // A blank address gives "-". Otherwise model M and address A give "M | A".
        PrinterDriverNativeSiiBase.Configuration config = PrinterDriverNativeSiiBase.readConfiguration(address, getDriverType());
        if (config.address.isBlank()) {
            return "-";
        } else {
            return config.model + " | " + config.address;
        }
    }

    @Override
    public String getAddress() {
        // Built from the driver type and whatever model and address the listeners last stored,
        // which are the loaded values if the user changed nothing.
        PrinterDriverNativeSiiBase.Configuration config = new PrinterDriverNativeSiiBase.Configuration(getDriverType(), selectedModel, selectedAddress);
        return PrinterDriverNativeSiiBase.writeConfiguration(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_siiprinterselection_dialog);

        SpinnerWithLabel modelSelectionBtn = findViewById(R.id.modelSelectionBtn);
        EditTextWithLabel addressEditText = findViewById(R.id.addressEditText);
        ListView addressListView = findViewById(R.id.addressListView);
        ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

        // The model order follows the iteration order of the MODELS key set. A selectedModel that
        // is not in it gives index -1.
        final List<String> modelList = new ArrayList<>(PrinterDriverNativeSiiBase.MODELS.keySet());
        int selectedModelIndex = modelList.indexOf(selectedModel);

        modelSelectionBtn.setAdapter(new TextDrawableAdapter(getContext(), modelList));
        modelSelectionBtn.setSelection(selectedModelIndex, false, true);

        if (hasAddress()) {
            if (hasAddressList()) {
                addressEditText.setVisibility(View.GONE);
                addressListView.setVisibility(View.VISIBLE);
                // Addresses arrive through the subclass's listener, handled by an
                // AddressListConsumer bound to this dialog and the list view.
                setAddressListListener(getContext(), new AddressListConsumer(this, addressListView));
            } else {
                addressEditText.setVisibility(View.VISIBLE);
                addressListView.setVisibility(View.GONE);
                addressEditText.setText(selectedAddress);
            }
        } else {
            addressEditText.setVisibility(View.GONE);
            addressListView.setVisibility(View.GONE);
        }

        modelSelectionBtn.setOnItemSelectedListener((parent, view, position, id) -> {
            // A negative position stores an empty model.
            if (position < 0) {
                selectedModel = "";
            } else {
                selectedModel = modelList.get(position);
            }
        });

        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Updates on every edit, so getAddress sees the typed text without any confirm
                // step.
                selectedAddress = editable.toString();
            }
        });

        addressListView.setOnItemClickListener((parent, view, position, id) -> {
            // Picking an entry both stores it and closes the dialog with result OK.
            resultCode = ResultCode.OK;
            selectedAddress = (String)parent.getAdapter().getItem(position);
            dismiss();
        });

        // Closing keeps the model and address currently selected, also with result OK.
        closeBtn.setOnClickListener(e -> {
            resultCode = ResultCode.OK;
            dismiss();
        });
    }

    @Override
    public void setSelectedAddress(String address) {
        final PrinterDriverNativeSiiBase.Configuration config = PrinterDriverNativeSiiBase.readConfiguration(address, getDriverType());
        selectedModel = config.model;
        selectedAddress = config.address;
    }
}
