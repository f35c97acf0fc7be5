/*
 * Shows one receipt position for editing its memo text and sales price, loaded from the receipt
 * and position ids in the starting intent. populateFields fills the widgets and locks them when
 * the position is not editable. Accept writes only the values the user actually changed, calls
 * ReceiptPositionHelper.removePosition and returns RESULT_OK. Discard and the back key hand the
 * position to ReceiptPositionHelper.deletePosition and return RESULT_CANCELED.
 */
package com.brideto.cashbox.view.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.dialogs.BaseThemedActivity;

import app.payment.ReceiptPositionHelper;
import app.payment.ReceiptPositionUtils;

import app.ui3.ChangeListenerHolder;

import app.ui2.ToastHelper;

import app.util.Message;
import app.util.Utility;

import org.joda.time.DateTimeZone;

public class PosDetailTransitItemActivity
  extends BaseThemedActivity {

  /**
   * Holds the position's memo text, not a separate booking description.
   */
  private EditTextWithLabel bookingEdit;
  private NumberPickerWithLabel pricePicker;
  private TextView posInfoView;
  private ButtonWithScaledImage discardButton;
  private ChangeListenerHolder receiptPos;


  @Override
  public void onCreate( final Bundle savedInstanceState ) {
      applyTheme();

      super.onCreate( savedInstanceState );

      setContentView( R.layout.activity_receipt_pos_detail_transititem );

      bookingEdit = findViewById( R.id.bookingEditText );
      pricePicker = findViewById( R.id.pricePicker );
      posInfoView = findViewById( R.id.posInfoTextView );
      final ButtonWithScaledImage acceptButton = findViewById( R.id.acceptBtn );
      discardButton = findViewById( R.id.discardBtn );

      acceptButton.setOnClickListener( this::accept );
      discardButton.setOnClickListener( this::discard );

      bookingEdit.setHorizontallyScrolling( false );
      bookingEdit.setMaxLines( Integer.MAX_VALUE );

      // Prices are entered as non-negative values from 0 to 9999999 with two decimals, with an
      // empty prefix and the currency as suffix.
      pricePicker.setNumberOfAllowedDecimalPlaces( 2 );
      pricePicker.setMinValue( 0 );
      pricePicker.setMaxValue( 9999999 );
      pricePicker.setStepSize( 1 );
      pricePicker.setButtonsVisible( false );
      pricePicker.setReverseLogicForNegativeValues( false );
      pricePicker.setPrefixText( "" );
      pricePicker.setOutputFormatter( Utility.TWO_DECIMAL_FORMAT );

      // Both ids default to -1 when the intent does not carry them.
      receiptPos = ReceiptPositionHelper.createPositionState( this,
          getIntent().getLongExtra( "receiptID", -1 ), getIntent().getLongExtra( "receiptPosID", -1 ) );
      populateFields( receiptPos );

      // Cancelled stays the result unless accept reaches its end.
      setResult( Activity.RESULT_CANCELED );
  }


  @Override
  public void onBackPressed() {
      discard( null );
  }


  private void accept( @SuppressWarnings("unused") final View view ) {
      // A tap that only hides the keyboard ends here without saving.
      if (hideKeyboard( true ))
          return;

      // A non-editable position still closes with RESULT_OK, but nothing is written into it.
      if (receiptPos.editable) {
          applyChanges( receiptPos );
          ReceiptPositionHelper.removePosition( receiptPos.position );
      }

      setResult( Activity.RESULT_OK );
      finish();
  }


  private void discard( @SuppressWarnings("unused") final View view ) {
      if (hideKeyboard( true ))
          return;

      // Any non-empty status from the deletion is shown briefly before the activity closes
      // cancelled.
      final Message deletionResult = ReceiptPositionHelper.deletePosition( this, receiptPos );
      if (!deletionResult.isEmpty())
          ToastHelper.showStatusWithDuration( this, deletionResult, Toast.LENGTH_SHORT );

      setResult( Activity.RESULT_CANCELED );
      finish();
  }


  /**
   * Writes the memo text only when the user edited it and the price only when the picker is dirty,
   * so untouched fields keep their stored values; a rejected memo text is reset to the position's
   * stored one and the status is shown.
   */
  private void applyChanges( final ChangeListenerHolder tempPos ) {
      if (!tempPos.editable)
          return;

      // Text wenn geändert
      if (bookingEdit.isUserEdited()) {
          final Message message = ReceiptPositionUtils.setMemoText( tempPos.position, bookingEdit.getText().toString() );
          if (message.isError()) {
              bookingEdit.setTextKeepSelection( tempPos.position.getMemoText(), true );
              ToastHelper.showStatus( this, message );
          }
      }

      // Preis wenn geändert
      if (pricePicker.isDirty())
          ReceiptPositionUtils.updateSalesPrice( tempPos.position, pricePicker.getValue( true ) );
  }


  private void populateFields( final ChangeListenerHolder tempPos ) {
      final boolean editEnabled = tempPos.editable;
      pricePicker.setEnabled( editEnabled );
      bookingEdit.setIsReadonly( !editEnabled );

      discardButton.setVisibility( editEnabled ? View.VISIBLE : View.INVISIBLE );

      bookingEdit.setTextKeepSelection( tempPos.position.getMemoText(), true );
      pricePicker.setSuffixText( tempPos.currency );
      // The stored price is shown as its absolute value, so a negative price appears positive in
      // the picker.
      pricePicker.setValue( Math.abs( tempPos.getPrice() ), false, true );

      final String posInfo = Utility.formatDateTime( tempPos.position.getTimestamp().withZone( DateTimeZone.getDefault() ),
          Utility.DATE_TIME_MINUTES_FORMAT );
      posInfoView.setText( getString( R.string.lbl_lastChanged ) + ": " + posInfo + ", "
                           + tempPos.position.getChangedUser().getUserName() );
  }
}
