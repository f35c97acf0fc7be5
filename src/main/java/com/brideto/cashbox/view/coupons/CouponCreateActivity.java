/*
 * Creates a coupon as a Balance of type COUPON and returns its id to the caller. If numbering is
 * enabled, the number comes from the next-number setting and the field is read-only. Otherwise it
 * is typed, scanned by the camera scanner, or read from an NFC tag, and every text change re-runs
 * the uniqueness check. The validity end comes from a months setting. On create, the number is
 * validated, the balance is created, the next-number setting is incremented, and the id is
 * returned with RESULT_OK. NFC listening starts in onResume and stops in onPause.
 */
package com.brideto.cashbox.view.coupons;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScanner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.model.AccountType;
import app.model.Balance;
import app.model.LicenseManager;
import app.model.Setting;
import app.util.Message;
import app.util.Utility;
import app.db.DbManager;
import app.devices.printing.ServerTimeSync;
import app.dialogs.BaseThemedActivity;
import app.ui2.ToastHelper;

import java.util.List;

import org.joda.time.DateTime;

import services.AppServiceLocator;

public class CouponCreateActivity extends BaseThemedActivity {

	private EditTextWithLabel numberField;
	private TextView numberWarningText;

	private EditTextWithLabel descriptionField;

	/**
	 * Stays null when the validity-months setting is 0, meaning unlimited; it is stored on the
	 * balance as is.
	 */
	private DateTime validUntil = null; 

	private NfcSensorDriver nfcSensorDriver = null;
	private BarcodeScanner barcodeScanner = null;
	
	/**
	 * Attached only when numbering is disabled; the boolean result is dropped, and the check runs
	 * only to show or hide the warning.
	 */
	private final TextWatcher numberTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence c, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        	isNumberUnique(s.toString());
        }
	};

	private final BarcodeScanner.ResultListener barcodeScanCallback = new BarcodeScanner.ResultListener() {
	    @Override
	    public void onResult(String codeValue) {
	    	// Scans are ignored while the number is read-only; otherwise the code replaces the
	    	// text and the cursor moves to its end.
	    	if (!numberField.isReadonly()) {
				AppServiceLocator.getInstance().signalSuccess();
		    	numberField.setText(codeValue);
		    	numberField.setSelection(numberField.getText().length(), numberField.getText().length());
	    	}
	    }
	};
	
	private final NfcSensorDriver.NfcTagListener nfcSensorCallback = new NfcSensorDriver.NfcTagListener() {
	    @Override
	    public void onTagDetected(String tagId, Message msg) {
	    	// Problem messages are shown as a status toast; the tag id is used only when the read
	    	// succeeded and the field is editable.
	    	if (msg.isProblem()) {
	    		ToastHelper.showStatus(asBaseActivity(), msg);
	    	} else if (!numberField.isReadonly()) {
		    	numberField.setText(tagId);
	    	}
	    }
	
	    @Override
	    public void onReaderStatusChanged(boolean sessionHasCard) {
	    }
	};
	
	/**
	 * Returns -1 after a toast when the number is empty or already used. The duplicate toast
	 * reuses the warning text that isNumberUnique has just filled, so that call must come before
	 * reading numberWarningText.
	 */
	private long createCoupon(String couponNumber, String couponDescription) {
        if (couponNumber.isEmpty()) {
			ToastHelper.showMessageWithDuration(CouponCreateActivity.this, R.string.lbl_couponNumberPleaseEnter, 900);
            return -1;
        } else {
        	if (!isNumberUnique(couponNumber)) {
    			ToastHelper.showMessageText(CouponCreateActivity.this, numberWarningText.getText().toString());
            	return -1;
        	}
        }
        
        Balance balance = Balance.createNew(AccountType.COUPON);
        balance.setNumber(couponNumber);
        balance.setText(couponDescription);
        balance.setValidTo(validUntil);

		// The counter is raised after every successful create, whether or not numbering is
		// enabled.
		Setting.COUPON_NUMBER_NEXT.setIntValue(Setting.COUPON_NUMBER_NEXT.getIntValue() + 1);
		
        DbManager.postProcessData();
        
        return balance.getId();
	}

	/**
	 * The warning is hidden first so a stale warning disappears when the number becomes unique.
	 * Stored numbers are trimmed before comparing, but the argument is not: createCoupon passes
	 * trimmed text, while the text watcher passes the raw text. On the first match, "$1" is
	 * replaced by the number, the warning is shown, and an error signal is given.
	 */
	private boolean isNumberUnique(String couponNumber){
		numberWarningText.setVisibility(View.GONE);
		List<Balance> balanceList = Balance.getListByType(AccountType.COUPON);
		for (Balance balance: balanceList) {
			if (balance.getNumber().trim().equals(couponNumber)) {
				numberWarningText.setText(getString(R.string.lbl_couponWarningNumberNotUnique).replace("$1", couponNumber)); //$NON-NLS-1$
				numberWarningText.setVisibility(View.VISIBLE);
    			AppServiceLocator.getInstance().signalError();
				return false;
			}
		}
		return true;
	}
	
	private void onCancelBtnClick(View v) {
		finish();
	}

	private void onCreateBtnClick(View v) {
		// Only the number is trimmed; the description is stored as typed.
		long id = createCoupon(numberField.getText().toString().trim(), descriptionField.getText()
				.toString());
		// -1 is the failure value returned by createCoupon.
		if (id != -1) {
			// create was successful
			Intent intent = new Intent();
	        intent.putExtra("balanceID", id); //$NON-NLS-1$

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void onBarcodeScanBtnClick(View view) {
		// The factory may return null; the button is visible only for the camera driver.
		if (this.barcodeScanner != null) {
			this.barcodeScanner.triggerScan(this, barcodeScanCallback);
		}
	}

	public void onClearNumberBtnClick(View view) {
		if (!numberField.isReadonly()) {
			numberField.setText(""); //$NON-NLS-1$
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.enableThemeOverlay();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_create);

		numberField = findViewById(R.id.numberEditText);
		View clearButton = findViewById(R.id.clearNumberBtn);
		ButtonWithScaledImage barcodeScanButton = findViewById(R.id.barcodeScanBtn);
		numberWarningText = findViewById(R.id.numberWarningText);
		
		descriptionField = findViewById(R.id.descriptionEditText);
		TextView validToText = findViewById(R.id.validToText);
		ButtonWithScaledImage createButton = findViewById(R.id.createBtn);
		ButtonWithScaledImage cancelButton = findViewById(R.id.cancelBtn);

		clearButton.setOnClickListener(this::onClearNumberBtnClick);
		barcodeScanButton.setOnClickListener(this::onBarcodeScanBtnClick);
		createButton.setOnClickListener(this::onCreateBtnClick);
		cancelButton.setOnClickListener(this::onCancelBtnClick);

		barcodeScanner = BarcodeScannerFactory.getScanner();
		if (barcodeScanner instanceof BarcodeScannerDriverCamera) {
			barcodeScanButton.setVisibility(View.VISIBLE);
		} else {
			barcodeScanButton.setVisibility(View.GONE);
		}

		// With numbering enabled, the field is prefilled with the formatted next number, and the
		// clear and scan buttons are disabled. No watcher is attached, so uniqueness is checked
		// only on create.
		if (Setting.COUPON_ENABLE_NUMBERING.getBoolean()) {
			numberField.setText(Utility.formatNumber(Setting.COUPON_NUMBER_NEXT.getIntValue(), Setting.COUPON_NUMBER_FORMATTING.getValue()));
			numberField.setIsReadonly(true);
			clearButton.setEnabled(false);
			barcodeScanButton.setEnabled(false);
		} else {
			numberField.setIsReadonly(false);
			numberField.addTextChangedListener(numberTextWatcher);
		}
		
		Setting setting = Setting.COUPON_VALIDITY_MONTHS;
		// A value of 0 means unlimited validity; any other value counts that many months from the
		// client time, so 12 gives a date one year ahead.
		if (setting.getIntValue() == 0) {
			validUntil = null;
			validToText.setText(getString(R.string.lbl_validUnlimited));
		} else {
			validUntil = ServerTimeSync.getClientTime().plusMonths(setting.getIntValue());
			validToText.setText(getString(R.string.lbl_valid) + " " //$NON-NLS-1$
					+ getString(R.string.lbl_dateTo) + " " //$NON-NLS-1$
					+ Utility.formatDateTime(validUntil, Utility.DATE_FORMAT_DOTTED));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The null check is needed because the driver exists only once onResume has run with a
		// license of at least version 3.4.
		if (nfcSensorDriver != null) {
			nfcSensorDriver.stopListening(this, nfcSensorCallback);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
		    // A new driver is created on every resume, and onPause stops it again.
		    nfcSensorDriver = NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
		    nfcSensorDriver.startListening(this, nfcSensorCallback);
		}
	}

}
