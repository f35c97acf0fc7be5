/*
 * Lets the user edit one receipt position as a cash payment in, payment out or change entry,
 * chosen with three toggles that act as one exclusive group. onCreate loads the position state
 * from the receipt and position ids in the intent, fills the widgets with populateFields and then
 * lets updateVisibility show or hide widgets for the selected toggle. Every toggle click, and the
 * price picker losing focus, reruns updateVisibility. Accepting checks a payment out against the
 * recalculated cash balance before confirm writes text, tax value and signed amount into the
 * position. Discarding, including the back key, hands the position to
 * ReceiptPositionHelper.deletePosition and returns RESULT_CANCELED, and booking templates per
 * direction can be picked from a dialog or saved from the current values.
 */
package com.brideto.cashbox.view.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.dialogs.BaseThemedActivity;
import app.dialogs.SelectionDialog;
import app.dialogs.SelectionListAdapter;

import app.model.DaldaFen;
import app.model.PaymentBookingTemplate;
import app.model.Setting;

import app.payment.ReceiptPositionHelper;
import app.payment.ReceiptPositionUtils;

import app.ui3.ChangeListenerHolder;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import app.util.Message;
import app.util.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

public class PosDetailPaymentInOutActivity
  extends BaseThemedActivity {

  private ToggleButtonWithScaledImage paymentInToggle;
  private ToggleButtonWithScaledImage paymentOutToggle;
  private ToggleButtonWithScaledImage paymentChangeToggle;
  private EditTextWithLabel bookingEdit;
  private ButtonWithScaledImage templateButton;
  private NumberPickerWithLabel pricePicker;
  private NumberPickerWithLabel taxPicker;
  private ButtonWithScaledImage saveTemplateButton;
  private TextView posInfoView;
  private ButtonWithScaledImage discardButton;
  /**
   * Position state from ReceiptPositionHelper; its editable, taxMode, taxEditable,
   * templatesEnabled and currency fields decide what the screen allows and shows, and its position
   * is what applyChanges writes into.
   */
  private ChangeListenerHolder receiptPos;


  @Override
  public void onCreate( final Bundle savedInstanceState ) {
      applyTheme();

      super.onCreate( savedInstanceState );

      setContentView( R.layout.activity_receipt_pos_detail_payment_inout );

      paymentInToggle = findViewById( R.id.paymentInToggleBtn );
      paymentOutToggle = findViewById( R.id.paymentOutToggleBtn );
      paymentChangeToggle = findViewById( R.id.paymentChangeToggleBtn );
      bookingEdit = findViewById( R.id.bookingEditText );
      templateButton = findViewById( R.id.templateSelectionBtn );
      pricePicker = findViewById( R.id.pricePicker );
      taxPicker = findViewById( R.id.taxPercentagePicker );
      saveTemplateButton = findViewById( R.id.saveTemplateBtn );
      posInfoView = findViewById( R.id.posInfoTextView );
      final ButtonWithScaledImage acceptButton = findViewById( R.id.acceptBtn );
      discardButton = findViewById( R.id.discardBtn );

      paymentInToggle.setOnClickListener( this::selectPaymentIn );
      paymentOutToggle.setOnClickListener( this::selectPaymentOut );
      paymentChangeToggle.setOnClickListener( this::selectChangeType );
      templateButton.setOnClickListener( this::showTemplateSelection );
      saveTemplateButton.setOnClickListener( this::saveTemplate );
      acceptButton.setOnClickListener( this::onAcceptClicked );
      discardButton.setOnClickListener( this::discard );

      // No horizontal scrolling plus an unlimited line count lets long booking texts wrap over as
      // many lines as they need.
      bookingEdit.setHorizontallyScrolling( false );
      bookingEdit.setMaxLines( Integer.MAX_VALUE );

      // The price is always entered as a positive value with two decimals up to 9999999; the
      // direction toggles supply the sign in applyChanges.
      pricePicker.setNumberOfAllowedDecimalPlaces( 2 );
      pricePicker.setMinValue( 0 );
      pricePicker.setMaxValue( 9999999 );
      pricePicker.setButtonsVisible( false );
      pricePicker.setReverseLogicForNegativeValues( false );
      pricePicker.setOutputFormatter( Utility.TWO_DECIMAL_FORMAT );
      pricePicker.setOnFocusChangeListener( this::onBookingFocusChanged );

      // Tax percentage is limited to 0 to 100, and every change rebuilds the price label so it
      // shows the current rate.
      taxPicker.setNumberOfAllowedDecimalPlaces( 2 );
      taxPicker.setMinValue( 0 );
      taxPicker.setMaxValue( 100 );
      taxPicker.setButtonsVisible( false );
      taxPicker.setSuffixText( "%" );
      taxPicker.setOutputFormatter( Utility.UP_TO_TWO_DECIMAL_FORMAT );
      taxPicker.setOnValueChangedListener( this::updatePriceLabel );

      // Both ids default to -1 when the starting intent does not carry them.
      receiptPos = ReceiptPositionHelper.createPositionState( this,
          getIntent().getLongExtra( "receiptID", -1 ), getIntent().getLongExtra( "receiptPosID", -1 ) );
      populateFields( receiptPos );
      // Runs after populateFields, so the template buttons end up visible according to
      // templatesEnabled and the selected toggle, not only according to editable.
      updateVisibility( receiptPos );

      // Cancelled is the default result, so the activity reports RESULT_OK only when confirm
      // reaches its end.
      setResult( Activity.RESULT_CANCELED );
  }


  @Override
  public void onBackPressed() {
      // The back key goes through discard as well, also for positions that are not editable, whose
      // discard button is hidden.
      discard( null );
  }


  /**
   * Writes the screen into the position and closes with RESULT_OK; for a non-editable position it
   * closes with RESULT_OK without changing anything.
   */
  private void confirm() {
      // When hideKeyboard returns true, this tap does nothing else; the position is neither saved
      // nor closed.
      if (hideKeyboard( true ))
          return;

      if (receiptPos.editable) {
          // A change entry may have a zero amount, but payment in or out needs a non-zero price;
          // for example a payment in of 0.00 only shows the lbl_enterAnAmount toast for 900 ms and
          // the screen stays open.
          if (paymentChangeToggle.isChecked() || pricePicker.getValue( false ) != 0) {
              applyChanges( receiptPos );
              ReceiptPositionHelper.removePosition( receiptPos.position );
          }
          else {
              ToastHelper.showMessageWithDuration( asBaseActivity(), R.string.lbl_enterAnAmount, 900 );
              return;
          }
      }

      setResult( Activity.RESULT_OK );
      finish();
  }


  private void onAcceptClicked( @SuppressWarnings("unused") final View view ) {
      // The balance is recalculated before it is read so the check uses the current cash state.
      final DaldaFen daldaFen = DaldaFen.getCurrent( true, -1L );
      daldaFen.recalculate();

      // a payment out that exceeds the cash balance is not booked, a warning is shown instead
      if (paymentOutToggle.isChecked()
          && Utility.roundDouble( daldaFen.getBalanceCalc() - pricePicker.getValue( false ), 2 ) < 0.0) {
          // The dialog has no input field and empty action and neutral texts, leaving only the OK
          // button.
          final ActionDialog warningDialog = new ActionDialog( asBaseActivity() );
          warningDialog.showInputField( false );
          warningDialog.setTitle( R.string.lbl_error );
          warningDialog.showOkButton( true );
          warningDialog.setActionButtonText( "" );
          warningDialog.setNeutralButtonText( "" );
          final String warningText = getString( R.string.lbl_paymentOutNegativeWarning );
          // Worked example: balance 50.00 and a payment out of 80.00 give 50.00 - 80.00 = -30.00,
          // which is below zero, so $1, $2 and $3 in the warning become 50.00, 80.00 and -30.00,
          // each followed by the currency setting; a difference such as -0.000000001 rounds to
          // 0.00 and is booked.
          final double cashBalance = daldaFen.getBalanceCalc();
          final DecimalFormat format = Utility.TWO_DECIMAL_FORMAT;
          final String cashBalanceText = Utility.formatRounded( cashBalance, 2, format );
          final Setting currencySetting = Setting.CURRENCY;
          warningDialog.setMessage( warningText.replace( "$1", cashBalanceText + " " + currencySetting.getValue() )
              .replace( "$2", Utility.formatRounded( pricePicker.getValue( false ), 2, format ) + " "
                              + currencySetting.getValue() )
              .replace( "$3", Utility.formatRounded( daldaFen.getBalanceCalc() - pricePicker.getValue( false ), 2, format )
                              + " " + currencySetting.getValue() ) );
          warningDialog.setMessageTextSize( 18 );
          warningDialog.show();
      }
      else
          confirm();
  }


  /**
   * Deletes the position through ReceiptPositionHelper, shows its status message only when that
   * message is not empty, and closes with RESULT_CANCELED.
   */
  private void discard( @SuppressWarnings("unused") final View view ) {
      // As in confirm, a tap that only hides the keyboard ends here.
      if (hideKeyboard( true ))
          return;

      final Message deletionResult = ReceiptPositionHelper.deletePosition( this, receiptPos );
      if (!deletionResult.isEmpty())
          ToastHelper.showStatusWithDuration( this, deletionResult, Toast.LENGTH_SHORT );

      setResult( Activity.RESULT_CANCELED );
      finish();
  }


  /**
   * The three selectors clear the other two toggles and set their own one, so exactly one
   * direction is checked before updateVisibility adjusts the widgets.
   */
  private void selectChangeType( @SuppressWarnings("unused") final View view ) {
      paymentInToggle.setChecked( false );
      paymentOutToggle.setChecked( false );
      paymentChangeToggle.setChecked( true );
      updateVisibility( receiptPos );
  }


  private void selectPaymentIn( @SuppressWarnings("unused") final View view ) {
      paymentInToggle.setChecked( true );
      paymentOutToggle.setChecked( false );
      paymentChangeToggle.setChecked( false );
      updateVisibility( receiptPos );
  }


  private void selectPaymentOut( @SuppressWarnings("unused") final View view ) {
      paymentInToggle.setChecked( false );
      paymentOutToggle.setChecked( true );
      paymentChangeToggle.setChecked( false );
      updateVisibility( receiptPos );
  }


  /**
   * Registered on the price picker, so leaving that field refreshes the widgets for the current
   * direction.
   */
  private void onBookingFocusChanged( @SuppressWarnings("unused") final View view, final boolean hasFocus ) {
      if (!hasFocus)
          updateVisibility( receiptPos );
  }


  /**
   * Stores the current text, price and tax as a booking template for the selected direction; with
   * the change toggle selected nothing is saved and no message appears.
   */
  private void saveTemplate( @SuppressWarnings("unused") final View view ) {
      final PaymentBookingTemplate.BookingDirection bookingDirection;
      if (paymentInToggle.isChecked()) {
          bookingDirection = PaymentBookingTemplate.BookingDirection.IN;
      }
      else if (paymentOutToggle.isChecked()) {
          bookingDirection = PaymentBookingTemplate.BookingDirection.OUT;
      }
      else
          return;

      final String textText = bookingEdit.getText().toString();
      PaymentBookingTemplate currentBookingTemplate = null;
      final List<PaymentBookingTemplate> bookingTemplates = PaymentBookingTemplate.getByDirection( bookingDirection );
      // When several templates match the text, the last one in the list wins; without a match a
      // new template is created for this direction and text.
      for (final PaymentBookingTemplate bookingTemplate : bookingTemplates)
          if (bookingTemplate.matchesDescription( textText ))
              currentBookingTemplate = bookingTemplate;

      if (currentBookingTemplate == null)
          currentBookingTemplate = PaymentBookingTemplate.create( bookingDirection, textText );

      currentBookingTemplate.setAmount( pricePicker.getValue( true ) );
      currentBookingTemplate.setTaxPercent( taxPicker.getValue( true ) );
      // Amount and tax are set on the template first, then PaymentBookingTemplate.flushPending is
      // called before the lbl_saved toast.
      PaymentBookingTemplate.flushPending();

      ToastHelper.showMessageWithDuration( this, R.string.lbl_saved, 900 );
  }


  /**
   * Rebuilds the price label from the tax picker's current value rather than from the listener
   * arguments; for a tax of 19 and taxMode 1 it reads amount, the inclusive label, "19%" and the
   * short tax label, taxMode 2 uses the additionally label, and any other mode shows the plain
   * amount label.
   */
  private void updatePriceLabel( @SuppressWarnings("unused") final View view, @SuppressWarnings("unused") final double newValue ) {
      String pricePickerLabel = getString( R.string.lbl_amount );
      if (receiptPos.taxMode == 1) {
          pricePickerLabel += (" " + getString( R.string.lbl_inclusive )) + " " +
                              Utility.formatRounded( taxPicker.getValue( false ), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT ) + "% " + getString( R.string.lbl_taxPercentageShort );
      }
      else if (receiptPos.taxMode == 2) {
          pricePickerLabel += (" " + getString( R.string.lbl_additionally )) + " " +
                              Utility.formatRounded( taxPicker.getValue( false ), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT ) + "% " + getString( R.string.lbl_taxPercentageShort );
      }

      pricePicker.setLabel( pricePickerLabel );
  }


  /**
   * Offers only the templates of the checked direction; with the change toggle checked no dialog
   * opens.
   */
  private void showTemplateSelection( @SuppressWarnings("unused") final View view ) {
      final List bookingTemplates = new ArrayList<>();
      if (paymentInToggle.isChecked())
          bookingTemplates.addAll( PaymentBookingTemplate.getByDirection( PaymentBookingTemplate.BookingDirection.IN ) );
      else if (paymentOutToggle.isChecked())
          bookingTemplates.addAll( PaymentBookingTemplate.getByDirection( PaymentBookingTemplate.BookingDirection.OUT ) );
      else
          return;

      final SelectionDialog templateSelectionDialog = new SelectionDialog( asBaseActivity() );
      templateSelectionDialog.setTitle( getString( R.string.lbl_selectSomething ).replace( "$1",
          getString( R.string.lbl_bookingTemplate ) ) );
      templateSelectionDialog.setMultiSelect( false );
      templateSelectionDialog.setAdapter( new SelectionListAdapter( asBaseActivity(), bookingTemplates ) );
      templateSelectionDialog.setFilterEnabled( true );
      // The selection is read when the single-select, filterable dialog is dismissed, whatever way
      // it closes.
      templateSelectionDialog.setOnDismissListener( dialog -> applyTemplate( templateSelectionDialog, dialog ) );
      templateSelectionDialog.show();
  }


  private void applyTemplate( final SelectionDialog templateSelectionDialog, @SuppressWarnings("unused") final DialogInterface dialog ) {
      // Only result code 2 applies the selected template, filling text, price and tax; any other
      // code leaves the fields as they are.
      if (templateSelectionDialog.getResultCode() == 2) {
          final PaymentBookingTemplate bookingTemplate = (PaymentBookingTemplate) templateSelectionDialog.getSelectedItem();
          bookingEdit.setText( bookingTemplate.getDescription() );
          pricePicker.setValue( bookingTemplate.getAmount(), true, false );
          taxPicker.setValue( bookingTemplate.getTaxPercent(), true, false );
      }
  }


  /**
   * Copies the screen into the position; non-editable positions are left untouched.
   */
  private void applyChanges( final ChangeListenerHolder tempPos ) {
      if (!tempPos.editable)
          return;

      ReceiptPositionUtils.setDiscountPercent( tempPos.position, taxPicker.getValue( true ) );

      // If the name is rejected, the edit box is reset to the position's short text and the status
      // is shown, but the amount below is still written.
      Message message = ReceiptPositionUtils.setPositionName( tempPos.position, bookingEdit.getTextAndResetEdited( true ).toString() );
      if (message.isError()) {
          bookingEdit.setTextKeepSelection( tempPos.position.getPosTextShort(), true );
          ToastHelper.showStatus( this, message );
      }

      double amount;
      // The sign comes from the toggles: a payment out of 12.50 becomes -12.50, a payment in stays
      // +12.50, and a change entry always gets 0.0.
      if (paymentInToggle.isChecked())
          amount = Math.abs( pricePicker.getValue( true ) );
      else if (paymentOutToggle.isChecked())
          amount = -Math.abs( pricePicker.getValue( true ) );
      else
          amount = 0.0d;

      tempPos.setAmount( amount );
  }


  /**
   * Loads the position into the widgets and enables or locks them by editable; the discard button
   * becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
   */
  private void populateFields( final ChangeListenerHolder tempPos ) {
      paymentInToggle.setEnabled( tempPos.editable );
      paymentOutToggle.setEnabled( tempPos.editable );
      paymentChangeToggle.setEnabled( tempPos.editable );
      pricePicker.setEnabled( tempPos.editable );
      taxPicker.setEnabled( tempPos.editable );
      bookingEdit.setIsReadonly( !tempPos.editable );

      saveTemplateButton.setVisibility( tempPos.editable ? View.VISIBLE : View.GONE );
      templateButton.setVisibility( tempPos.editable ? View.VISIBLE : View.GONE );
      discardButton.setVisibility( tempPos.editable ? View.VISIBLE : View.INVISIBLE );

      final double posAmount = tempPos.getPrice();
      final String posText = tempPos.position.getPosTextShort();
      // The toggle is chosen from the stored amount: positive selects payment in, negative payment
      // out, zero with blank text payment in, and zero with text the change entry.
      if (Utility.compareDoubles( posAmount, 0.0 ) > 0)
          paymentInToggle.setChecked( true );
      else if (Utility.compareDoubles( posAmount, 0.0 ) < 0)
          paymentOutToggle.setChecked( true );
      else if (Utility.compareDoubles( posAmount, 0.0 ) == 0 && posText.isBlank())
          paymentInToggle.setChecked( true );
      else
          paymentChangeToggle.setChecked( true );

      bookingEdit.setText( posText );
      // The picker shows the absolute value because the direction toggle carries the sign.
      pricePicker.setValue( Math.abs( posAmount ), true, true );
      pricePicker.setSuffixText( tempPos.currency );

      // The last-change timestamp is converted to the device's default time zone and formatted to
      // minutes, followed by the name of the user who changed the position.
      final String posInfo = Utility.formatDateTime( tempPos.position.getTimestamp().withZone( DateTimeZone.getDefault() ),
          Utility.DATE_TIME_MINUTES_FORMAT );
      posInfoView.setText( getString( R.string.lbl_lastChanged ) + ": " + posInfo + ", "
                           + tempPos.position.getChangedUser().getUserName() );
  }


  /**
   * Applies the widget layout for the checked toggle and resets values that do not apply to it.
   */
  private void updateVisibility( final ChangeListenerHolder receiptPos ) {
      final String inLbl = getString( R.string.lbl_paymentIn );
      final String outLbl = getString( R.string.lbl_paymentOut );
      final String changeLbl = getString( R.string.lbl_paymentChange );
      final String bookingTextLbl = bookingEdit.getText().toString();

      // The text counts as replaceable when it is blank or equals one of the three default labels;
      // for example the payment in label becomes the payment out label when the direction
      // switches, while typed text such as "Tip" is kept.
      boolean showBookingText = bookingTextLbl.equals( inLbl ) ||
                                bookingTextLbl.equals( outLbl ) ||
                                bookingTextLbl.equals( changeLbl ) ||
                                bookingTextLbl.isBlank();

      if (paymentInToggle.isChecked()) {
          bookingEdit.setVisibility( View.VISIBLE );
          if (showBookingText)
              bookingEdit.setText( inLbl );

          templateButton.setVisibility( receiptPos.templatesEnabled ? View.VISIBLE : View.GONE );
          pricePicker.setVisibility( View.VISIBLE );
          // A payment in never carries a tax value, so the tax picker is hidden and set to 0.
          taxPicker.setVisibility( View.GONE );
          taxPicker.setValue( 0.0, true, true );

          saveTemplateButton.setVisibility( receiptPos.templatesEnabled ? View.VISIBLE : View.GONE );
      }
      else if (paymentOutToggle.isChecked()) {
          bookingEdit.setVisibility( View.VISIBLE );
          if (showBookingText)
              bookingEdit.setText( outLbl );

          templateButton.setVisibility( receiptPos.templatesEnabled ? View.VISIBLE : View.GONE );
          pricePicker.setVisibility( View.VISIBLE );
          taxPicker.setVisibility( receiptPos.taxEditable ? View.VISIBLE : View.GONE );
          // For a payment out the tax comes from the position only when tax is editable; otherwise
          // it is forced to 0.
          taxPicker.setValue( receiptPos.taxEditable ? receiptPos.position.getTaxPercentage() : 0.0, true, true );

          saveTemplateButton.setVisibility( receiptPos.templatesEnabled ? View.VISIBLE : View.GONE );
      }
      else {
          // A change entry hides text, price and tax and resets price and tax to 0, which is why
          // confirm accepts it without an amount.
          bookingEdit.setVisibility( View.GONE );
          bookingEdit.setText( changeLbl );
          templateButton.setVisibility( View.GONE );

          pricePicker.setVisibility( View.GONE );
          pricePicker.setValue( 0.0, true, true );
          taxPicker.setVisibility( View.GONE );
          taxPicker.setValue( 0.0, true, true );

          saveTemplateButton.setVisibility( View.GONE );
      }
  }
}
