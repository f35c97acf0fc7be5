/*
 * A settings screen for printing: logo, header and footer texts, print switches, email addresses,
 * and two print templates edited in a preview dialog. `onResume` loads all widgets from `Setting`
 * values and `onPause` saves them; saving writes only widgets flagged as edited or changed. Which
 * controls are visible depends on the license edition level and the scale feature, and is
 * recomputed on every load. The logo comes from a menu: the storage permission is requested, then
 * the gallery is opened, then `onActivityResult` resolves the picked file path. Template buttons
 * save pending edits first, then open `PrintFormEditDialog` with a printer and sample data, and
 * write the result back to a `Setting` when it closes.
 */
package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintForm_Multipurpose;
import com.brideto.cashbox.model.fendatra.PrintForm_ProductInfo;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.ImageViewWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.model.LicenseManager;
import app.model.Printer;
import app.model.Product;
import app.model.ProtocolEntry;
import app.model.Receipt;
import app.model.Setting;

import app.devices.printing.ContextManager;
import app.dialogs.ButtonListAdapter;
import app.dialogs.SelectionDialog;
import app.fendatra.ui.PrintFormEditDialog;
import app.ui2.ToastHelper;
import app.util.FileHelper;

import java.util.List;

public class PrintingSettingsFragment extends Fragment {
	/**
	 * These two request codes tell the permission callback and the gallery result apart in their
	 * handlers.
	 */
	private static final int MYPERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 201;
	private static final int RESULT_LOAD_IMAGE = 202;

	
	private ImageViewWithLabel logoImage;
	private EditTextWithLabel headerText;
	private EditTextWithLabel footerText;
	private ButtonWithScaledImage addonTemplateButton;
	private ButtonWithScaledImage productInfoTemplateButton;
	private SwitchWithLabel voucherPrintSwitch;
	private SwitchWithLabel receiptAutoParkSwitch;
	private SwitchWithLabel invoicePrintSwitch;
	private EditTextWithLabel emailAddressEdit;
	private EditTextWithLabel senderAddressEdit;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_basicsettings_printing, container, false);
		
		logoImage = (ImageViewWithLabel) view.findViewById(R.id.printLogoImageView);
		headerText = (EditTextWithLabel) view.findViewById(R.id.printHeaderEditText);
		footerText = (EditTextWithLabel) view.findViewById(R.id.printFooterEditText);
		addonTemplateButton = (ButtonWithScaledImage) view.findViewById(R.id.addonPrintTemplateEditBtn);
		productInfoTemplateButton = (ButtonWithScaledImage) view.findViewById(R.id.productInfoPrintTemplateEditBtn);
		voucherPrintSwitch = (SwitchWithLabel) view.findViewById(R.id.enableVoucherPrintSwitch);
		receiptAutoParkSwitch = (SwitchWithLabel) view.findViewById(R.id.enableReceiptAutoParkSwitch);
		invoicePrintSwitch = (SwitchWithLabel) view.findViewById(R.id.enableInvoicePrintSwitch);
		emailAddressEdit = (EditTextWithLabel) view.findViewById(R.id.emailAddressEditText);
		senderAddressEdit = (EditTextWithLabel) view.findViewById(R.id.emailSenderAddressEditText);
				
		return view;
	}

	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are valid only between `onCreateView` and `onDestroyView`, so they
        // are dropped here with the view.
        logoImage = null;
        headerText = null;
        footerText = null;
        addonTemplateButton = null;
        productInfoTemplateButton = null;
        voucherPrintSwitch = null;
        receiptAutoParkSwitch = null;
        invoicePrintSwitch = null;
        emailAddressEdit = null;
        senderAddressEdit = null;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The voucher switch triggers a save and reload so the auto-park switch's enabled state
		// follows it at once.
		logoImage.setOnClickListener((view1) -> showLogoMenu(view1));
		addonTemplateButton.setOnClickListener((view1) -> showReceiptPrintPreview(view1));
		productInfoTemplateButton.setOnClickListener((view1) -> showProductInfoPreview(view1));
		voucherPrintSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onVoucherSwitchChanged(buttonView, isChecked));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen reloads from settings, and every pause persists edits.
		loadFields();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveFields();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data ) {
			// A null data URI is replaced by `Uri.EMPTY` before querying. If the cursor is empty
			// or lacks the DATA column, the path falls back to "", which stores the same value as
			// clearing the logo.
			Uri selectedImage = (data.getData() == null) ? Uri.EMPTY : data.getData();
			String filePath;
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			try (Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null)) {
				if(cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					filePath = (columnIndex >= 0) ? cursor.getString(columnIndex) : "";
				}
				else {
					filePath = "";
				}
			}
			
			// `loadFields` overwrites every widget from settings, so pending edits are saved
			// first; otherwise they would be lost.
			saveFields();
			Setting.PRINTER_LOGO_FILEPATH.setValue(filePath);
			loadFields();
		}
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        if(requestCode == MYPERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
        	// Only the first grant result is checked. An empty result array counts as a denial and
        	// shows the storage-permission message.
        	if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
    			pickImageFromGallery();
        	}
        	else {
        		ToastHelper.showMessage(getActivity(), R.string.txt_permissionAccessStorage);
        	}
        }
    }
	
	
	/**
	 * Every optional control is hidden first, then re-shown per edition level; header and footer
	 * fields are not touched here. Examples: level 2 with a licensed version of at least 3_4 but
	 * below 3_5 shows the add-on template button but not the product-info one; level 3 shows only
	 * the logo; any other level shows none. The scale feature then adds the logo and email address
	 * on every level.
	 */
	private void updateVisibility() {
		logoImage.setVisibility(View.GONE);
		addonTemplateButton.setVisibility(View.GONE);
		productInfoTemplateButton.setVisibility(View.GONE);
		voucherPrintSwitch.setVisibility(View.GONE);
		receiptAutoParkSwitch.setVisibility(View.GONE);
		invoicePrintSwitch.setVisibility(View.GONE);
		emailAddressEdit.setVisibility(View.GONE);
		senderAddressEdit.setVisibility(View.GONE);
		
		switch(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)) {
			case 0:
				voucherPrintSwitch.setVisibility(View.VISIBLE);
				receiptAutoParkSwitch.setVisibility(View.VISIBLE);
				invoicePrintSwitch.setVisibility(View.VISIBLE);
				break;
				
			case 1:
				voucherPrintSwitch.setVisibility(View.VISIBLE);
				receiptAutoParkSwitch.setVisibility(View.VISIBLE);
				invoicePrintSwitch.setVisibility(View.VISIBLE);
				emailAddressEdit.setVisibility(View.VISIBLE);
				senderAddressEdit.setVisibility(View.VISIBLE);
				break;
				
			case 2:
				logoImage.setVisibility(View.VISIBLE);
				voucherPrintSwitch.setVisibility(View.VISIBLE);
				receiptAutoParkSwitch.setVisibility(View.VISIBLE);
				invoicePrintSwitch.setVisibility(View.VISIBLE);
				emailAddressEdit.setVisibility(View.VISIBLE);
				senderAddressEdit.setVisibility(View.VISIBLE);
				if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
					addonTemplateButton.setVisibility(View.VISIBLE);
				}
				if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
					productInfoTemplateButton.setVisibility(View.VISIBLE);
				}
				break;

			case 3:
				logoImage.setVisibility(View.VISIBLE);
				break;
		}
			
		if(LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
			logoImage.setVisibility(View.VISIBLE);
			emailAddressEdit.setVisibility(View.VISIBLE);
			if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) {
				// with the scale feature on edition level 0, voucher and auto-park switches stay hidden
				voucherPrintSwitch.setVisibility(View.GONE);
				receiptAutoParkSwitch.setVisibility(View.GONE);
			}
		}			
		
	}
	
	private void pickImageFromGallery() {
		try {
            Intent i = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Without a gallery app the start throws `ActivityNotFoundException`, which is turned
			// into a message.
			startActivityForResult(i, RESULT_LOAD_IMAGE);
	    } catch (android.content.ActivityNotFoundException anfe) {
			ToastHelper.showMessage(getActivity(), R.string.txt_imageGalleryAppMissing);
	    }
	}
	
	private void onPickImageClicked(@SuppressWarnings("UnusedParameters") View v) {
		// When `requestStoragePermission` returns true, nothing is picked here. The gallery then
		// opens only from `onRequestPermissionsResult` with the same request code.
		if(FileHelper.requestStoragePermission(getActivity(), MYPERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)) {
			return;
		}

		pickImageFromGallery();
	}
    
	private void onClearLogoClicked(@SuppressWarnings("UnusedParameters") View v) {
		// Save first so the reload does not discard pending text or switch edits.
		saveFields();
		Setting.PRINTER_LOGO_FILEPATH.setValue("");
		loadFields();
	}

	private void showLogoMenu(View view) {
		final SelectionDialog selectionDialog = new SelectionDialog(view.getContext());
		
		final ButtonListAdapter buttonAdapter = new ButtonListAdapter(view.getContext(), selectionDialog);
		buttonAdapter.addButton(getString(R.string.lbl_chooseImageGallery), 0, (View v) -> { onPickImageClicked(v); });
		buttonAdapter.addButton(getString(R.string.lbl_delete), 0, (View v) -> { onClearLogoClicked(v); });
		selectionDialog.setAdapter(buttonAdapter);
		selectionDialog.setContainerMinHeight(20);
		selectionDialog.setContainerWidth(300);
		selectionDialog.setConfirmEnabled(true);
		selectionDialog.setDimBackground(false);
		selectionDialog.setCloseVisible(false);
		
		// The menu's top-left corner is placed at the logo view's on-screen position.
		final int fixcolumCoord[] = new int[2];
		view.getLocationOnScreen(fixcolumCoord);
		selectionDialog.setTopLeftMargins(fixcolumCoord[0], fixcolumCoord[1]);
		selectionDialog.show();
	}

	private void saveFields() {
		if(headerText.isUserEdited()) Setting.HEADER_TEXT.setValue(headerText.getTextAndResetEdited(true).toString());
		if(footerText.isUserEdited()) Setting.FOOTER_TEXT.setValue(footerText.getTextAndResetEdited(true).toString());
		// Switches are written only when `getSilentChange` reports a change.
		// `isCheckedAndResetSilent(true)` returns the current state and resets that flag, just as
		// the text fields reset their edited flag.
		if(receiptAutoParkSwitch.getSilentChange()) Setting.ENABLE_RECEIPT_AUTOPARK.setBoolean(receiptAutoParkSwitch.isCheckedAndResetSilent(true));
		if(invoicePrintSwitch.getSilentChange()) Setting.ENABLE_INVOICE_PRINT.setBoolean(invoicePrintSwitch.isCheckedAndResetSilent(true));
		if(voucherPrintSwitch.getSilentChange()) Setting.ENABLE_VOUCHER_PRINT.setBoolean(voucherPrintSwitch.isCheckedAndResetSilent(true));
		if(emailAddressEdit.isUserEdited()) Setting.EMAIL_ADDRESS.setValue(emailAddressEdit.getTextAndResetEdited(true).toString());
		if(senderAddressEdit.isUserEdited()) Setting.EMAIL_SENDER_ADDRESS.setValue(senderAddressEdit.getTextAndResetEdited(true).toString());
	}

	private void loadFields() {
		logoImage.setImagePath(Setting.PRINTER_LOGO_FILEPATH.getValue(), 200, -1);
		headerText.setTextKeepSelection(Setting.HEADER_TEXT.getValue(), true);
		footerText.setTextKeepSelection(Setting.FOOTER_TEXT.getValue(), true);
		voucherPrintSwitch.setCheckedQuietly(Setting.ENABLE_VOUCHER_PRINT.getBoolean(), true);
		receiptAutoParkSwitch.setCheckedQuietly(Setting.ENABLE_RECEIPT_AUTOPARK.getBoolean(), true);
		invoicePrintSwitch.setCheckedQuietly(Setting.ENABLE_INVOICE_PRINT.getBoolean(), true);
		emailAddressEdit.setTextKeepSelection(Setting.EMAIL_ADDRESS.getValue(), true);
		senderAddressEdit.setTextKeepSelection(Setting.EMAIL_SENDER_ADDRESS.getValue(), true);
		// When voucher printing is on, the auto-park switch is shown unchecked and disabled. The
		// stored auto-park setting is not written here.
		if(voucherPrintSwitch.isCheckedAndResetSilent(false)) {
			receiptAutoParkSwitch.setCheckedQuietly(false, false);
			receiptAutoParkSwitch.setEnabled(false);
		}
		else {
			receiptAutoParkSwitch.setEnabled(true);
		}
		
		updateVisibility();
	}

	/**
	 * Uses the first active printer with invoice printing enabled, leaving its flags unchanged
	 * whatever `enableAllPrint` says. Without one, a new `Printer` is built with `ProtocolEntry`
	 * logging suspended around its setup. `enableAllPrint` then turns on logo, header, footer,
	 * customer and QR printing, which the receipt preview requests and the product-info preview
	 * does not.
	 */
	private static Printer getOrCreateReceipt(boolean enableAllPrint) {
		Printer printForReceipt = null;
		for(Printer printer : Printer.getActive()) {
			if(printer.isInvoicePrintEnabled()) {
				printForReceipt = printer;
				break;
			}
		}
		
		if(printForReceipt == null) {
			ProtocolEntry.disableLogging();
			printForReceipt = new Printer(9999999L);
			printForReceipt.setCopies(40);
			if(enableAllPrint) {
				printForReceipt.setLogoPrintEnabled(true);
				printForReceipt.setHeaderTextPrintEnabled(true);
				printForReceipt.setFooterTextPrintEnabled(true);
				printForReceipt.setCustomerPrintEnabled(true);
				printForReceipt.setSignatureQrcodeEnabled(true);
			}
			ProtocolEntry.enableLogging();
		}		
		return printForReceipt;
	}
	
	
	private void showProductInfoPreview(View view) {
		saveFields();
		
		Printer printForReceipt = getOrCreateReceipt(false);
		PrintForm printForm;
		printForm = new PrintForm_ProductInfo();
		
		// The first product of the sorted list is the sample data. A null or empty list leaves the
		// map without a product.
		List<Product> productList = Product.getSortedProducts();
		PrintDataMap printData = new PrintDataMap();
		if(productList != null && productList.size() > 0) printData.put(PrintDataMap.PrintDataKey.OBJECT_PRODUCT, productList.get(0));

		final Setting printSetting = Setting.PRODUCT_INFO_PRINT_TEMPLATE;
		// The sentinel "<default-template>" is replaced with the form's built-in template and
		// written to the setting before the editor opens. This happens even if the edit is later
		// cancelled.
		if(printSetting.getValue().equals("<default-template>")) printSetting.setValue(printForm.getTemplate());

		showPrintPreview(view.getContext(), printForReceipt, printForm, printData, printSetting);
	}
	private void showReceiptPrintPreview(View view) {
		saveFields();
		
		Printer printForReceipt = getOrCreateReceipt(true);
		PrintForm printForm;
		printForm = new PrintForm_Multipurpose(); 
		
		PrintDataMap printData = new PrintDataMap();
		// The last receipt from `Receipt.findLast()` is put into the data map as sample data.
		printData.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, Receipt.findLast());

		final Setting printSetting = Setting.ADDON_TEXT;
		// For the add-on text, the default comes from a string resource rather than from the form.
		if(printSetting.getValue().equals("<default-template>")) printSetting.setValue(ContextManager.getString(view.getContext(), R.string.txt_addonText1Default));

		showPrintPreview(view.getContext(), printForReceipt, printForm, printData, printSetting);
	}
	private void showPrintPreview(Context context, Printer printForReceipt, final PrintForm printForm, PrintDataMap printData, final Setting printSetting) {
		final PrintFormEditDialog printFormEditDialog = new PrintFormEditDialog(context);
		printFormEditDialog.setReceipt(printForReceipt);
		printFormEditDialog.setPrintForm(printForm);
		printFormEditDialog.setSourceText(printSetting.getValue());
		printFormEditDialog.setPrintData(printData);

		// Result 1 stores the edited text. Result 2 stores the sentinel, so the next opening loads
		// the default again. Any other result leaves the setting unchanged.
		printFormEditDialog.setOnDismissListener((_dialog) -> {
			if(printFormEditDialog.getResult() == 1) {
				printSetting.setValue(printFormEditDialog.getText());
				loadFields();
			}
			else if(printFormEditDialog.getResult() == 2) {
				printSetting.setValue("<default-template>");
				loadFields();
			}
		});

		printFormEditDialog.show();
	}

	@SuppressWarnings("UnusedParameters")
	private void onVoucherSwitchChanged(CompoundButton buttonView, boolean isChecked) {
		// The new switch state is persisted at once, and the reload re-applies the auto-park rule
		// that depends on it.
		saveFields();
		loadFields();
	}
}
