/*
 * Shows the settings menu as a themed activity whose buttons open the individual settings screens,
 * start export, import or demo data import, exit the app, or wipe data after a typed confirmation.
 * On each resume, updateButtonVisibility first hides every entry. It then reveals entries by
 * edition level and licensed features, hides those the logged-in user lacks permission for, and
 * finally decides whether the collapsible more box is shown. While resumed, refreshRunnable
 * re-reads the sync status every second to update the Services warning, and onPause stops that
 * loop and unregisters the sync listener. The expanded flag is set in onCreate and toggled by the
 * expand button, and decides whether the more box is open.
 */
package com.brideto.cashbox.view.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.view.basicsettings.BasicSettingsActivity;
import com.brideto.cashbox.view.basicsettings.SupportRequestActivity;
import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.peripherals.PeripheralActivity;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.services.ServiceActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.TextViewWithScaledImage;

import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.Product;
import app.model.User;

import app.util.Message;

import app.dialogs.BaseThemedActivity;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import app.db.DbManager;

/**
 * Activity class for the overview of settings under which all non-cash-related options are arranged, e.g. export,
 * import, adding products, printers etc. which are not part of the cash procedure.
 * 
 */
public class SettingsActivity extends BaseThemedActivity {

  /**
   * UI references
   */
  private View userGroupsBtn;
  private View usersBtn;
  private View protocolBtn;
  private View servicesBtn;
  /**
   * Shown only while the sync status is an error, with its drawable tinted to match its text
   * colour.
   */
  private TextViewWithScaledImage servicesWarningTextView;
  private View exportBtn;
  private View importBtn;
  private View exitBtn;
  private View wipeTransactionalDataBtn;
  private View wipeAllDataBtn;
  private View importDemoBtn;
  private View expandMoreBoxBtn;
  private View moreBox;
  private ButtonWithScaledImage supportRequestBtn;
  private View adjustCashdeskBtn;
  private View basicSettingsBtn;
  private View printersBtn;
  private View peripheralsBtn;
  private View discountsBtn;
  private View warehousesBtn;
  private View productGroupsBtn;
  private View productsBtn;
  private View customerGroupsBtn;
  private View customersBtn;
  private ButtonWithScaledImage timeRecordingTasksBtn;

  /**
   * Whether the more box is open; onCreate always overwrites this initial true, and
   * updateButtonVisibility ignores it when the wipe and demo-import entries are all hidden.
   */
  private boolean expanded = true;
  /**
   * Created while the activity is constructed, so refreshRunnable is posted to and runs on the
   * looper of the thread that built the activity.
   */
  private Handler handler = new Handler();
  /**
   * Registered with ServiceSyncHelper in onResume and removed in onPause; its callback ignores
   * every phase change.
   */
  private ServiceSyncHelper.OnSyncFinishedListener networkListener = new ServiceSyncHelper.OnSyncFinishedListener() {
    @Override
    public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase phase) {
      // nothing to do
    }
  };

  /**
   * This method is executed periodically to update the warning message at the Services menu item
   * while this activity is in the foreground.
   */
  private Runnable refreshRunnable = new Runnable() {

    @Override
    public void run() {
      // Refreshes the warning first, then schedules itself again 1000 ms later, forming a loop
      // that ends only through onPause's removeCallbacks or the activity finishing.
      updateServicesWarning();

      // Once finish() has been called no new post is made, so the loop does not outlive a closing
      // activity.
      if (!isFinishing()) {
        handler.postDelayed(refreshRunnable, 1000L);
      }
    }
  };

  /**
   * Updates the visibility of the buttons according to the current license level and the
   * current user permissions.
   */
  private void updateButtonVisibility() {
    // Every entry is hidden first, so each later step only has to reveal or hide, and the result
    // depends only on the license, the logged-in user and expanded, not on earlier calls.
    adjustCashdeskBtn.setVisibility(View.GONE);
    basicSettingsBtn.setVisibility(View.GONE);
    printersBtn.setVisibility(View.GONE);
    peripheralsBtn.setVisibility(View.GONE);
    discountsBtn.setVisibility(View.GONE);
    warehousesBtn.setVisibility(View.GONE);
    productGroupsBtn.setVisibility(View.GONE);
    productsBtn.setVisibility(View.GONE);
    customerGroupsBtn.setVisibility(View.GONE);
    customersBtn.setVisibility(View.GONE);
    userGroupsBtn.setVisibility(View.GONE);
    usersBtn.setVisibility(View.GONE);
    timeRecordingTasksBtn.setVisibility(View.GONE);

    servicesBtn.setVisibility(View.GONE);
    exportBtn.setVisibility(View.GONE);
    importBtn.setVisibility(View.GONE);
    protocolBtn.setVisibility(View.GONE);
    exitBtn.setVisibility(View.GONE);
    wipeTransactionalDataBtn.setVisibility(View.GONE);
    wipeAllDataBtn.setVisibility(View.GONE);
    importDemoBtn.setVisibility(View.GONE);
    supportRequestBtn.setVisibility(View.GONE);

    // Each edition level reveals a fixed base set; any level outside 0 to 3 reveals nothing here,
    // leaving only what the feature checks below add. For example, level 0 shows no discounts,
    // customer, protocol or peripherals entries, while level 2 adds all of these.
    switch (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)) {
    case 0:
      adjustCashdeskBtn.setVisibility(View.VISIBLE);
      basicSettingsBtn.setVisibility(View.VISIBLE);
      printersBtn.setVisibility(View.VISIBLE);
      productGroupsBtn.setVisibility(View.VISIBLE);
      productsBtn.setVisibility(View.VISIBLE);
      exportBtn.setVisibility(View.VISIBLE);
      importBtn.setVisibility(View.VISIBLE);
      exitBtn.setVisibility(View.VISIBLE);
      wipeTransactionalDataBtn.setVisibility(View.VISIBLE);
      wipeAllDataBtn.setVisibility(View.VISIBLE);
      importDemoBtn.setVisibility(View.VISIBLE);
      supportRequestBtn.setVisibility(View.VISIBLE);
      break;
    case 1:
      adjustCashdeskBtn.setVisibility(View.VISIBLE);
      basicSettingsBtn.setVisibility(View.VISIBLE);
      printersBtn.setVisibility(View.VISIBLE);
      discountsBtn.setVisibility(View.VISIBLE);
      productGroupsBtn.setVisibility(View.VISIBLE);
      productsBtn.setVisibility(View.VISIBLE);
      customerGroupsBtn.setVisibility(View.VISIBLE);
      customersBtn.setVisibility(View.VISIBLE);
      exportBtn.setVisibility(View.VISIBLE);
      importBtn.setVisibility(View.VISIBLE);
      protocolBtn.setVisibility(View.VISIBLE);
      exitBtn.setVisibility(View.VISIBLE);
      wipeTransactionalDataBtn.setVisibility(View.VISIBLE);
      wipeAllDataBtn.setVisibility(View.VISIBLE);
      importDemoBtn.setVisibility(View.VISIBLE);
      supportRequestBtn.setVisibility(View.VISIBLE);
      break;
    case 2:
      adjustCashdeskBtn.setVisibility(View.VISIBLE);
      basicSettingsBtn.setVisibility(View.VISIBLE);
      printersBtn.setVisibility(View.VISIBLE);
      discountsBtn.setVisibility(View.VISIBLE);
      productGroupsBtn.setVisibility(View.VISIBLE);
      productsBtn.setVisibility(View.VISIBLE);
      peripheralsBtn.setVisibility(View.VISIBLE);
      customerGroupsBtn.setVisibility(View.VISIBLE);
      customersBtn.setVisibility(View.VISIBLE);
      exportBtn.setVisibility(View.VISIBLE);
      importBtn.setVisibility(View.VISIBLE);
      protocolBtn.setVisibility(View.VISIBLE);
      exitBtn.setVisibility(View.VISIBLE);
      wipeTransactionalDataBtn.setVisibility(View.VISIBLE);
      wipeAllDataBtn.setVisibility(View.VISIBLE);
      importDemoBtn.setVisibility(View.VISIBLE);
      supportRequestBtn.setVisibility(View.VISIBLE);
      break;
    // Level 3 shows users and customers but not customer groups, and unlike levels 0 to 2 leaves
    // the demo-import entry hidden.
    case 3:
      adjustCashdeskBtn.setVisibility(View.VISIBLE);
      basicSettingsBtn.setVisibility(View.VISIBLE);
      printersBtn.setVisibility(View.VISIBLE);
      discountsBtn.setVisibility(View.VISIBLE);
      productGroupsBtn.setVisibility(View.VISIBLE);
      productsBtn.setVisibility(View.VISIBLE);
      customersBtn.setVisibility(View.VISIBLE);
      usersBtn.setVisibility(View.VISIBLE);
      exportBtn.setVisibility(View.VISIBLE);
      importBtn.setVisibility(View.VISIBLE);
      protocolBtn.setVisibility(View.VISIBLE);
      exitBtn.setVisibility(View.VISIBLE);
      wipeTransactionalDataBtn.setVisibility(View.VISIBLE);
      wipeAllDataBtn.setVisibility(View.VISIBLE);
      supportRequestBtn.setVisibility(View.VISIBLE);
      break;
    }

    // Feature checks only add entries on top of the edition set, so a SCALE license reveals
    // peripherals, protocol and discounts even at level 0.
    if (LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
      adjustCashdeskBtn.setVisibility(View.VISIBLE);
      peripheralsBtn.setVisibility(View.VISIBLE);
      protocolBtn.setVisibility(View.VISIBLE);
      discountsBtn.setVisibility(View.VISIBLE);
    }
    if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
      userGroupsBtn.setVisibility(View.VISIBLE);
      usersBtn.setVisibility(View.VISIBLE);
      // Time recording tasks need both user management and a licensed version of at least 4.0.
      if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
        timeRecordingTasksBtn.setVisibility(View.VISIBLE);
      }
    }
    if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
      servicesBtn.setVisibility(View.VISIBLE);
    }
    if (LicenseManager.hasFeature(LicenseManager.Feature.BALANCE)) {
      warehousesBtn.setVisibility(View.VISIBLE);
    }

    // Applied after the feature checks so it overrides them: at level 3 with user management,
    // users stays visible but user groups and time recording tasks are hidden again.
    if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
      userGroupsBtn.setVisibility(View.GONE);
      timeRecordingTasksBtn.setVisibility(View.GONE);
    }

    // filter buttons by user permissions
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.BASICSETTINGS, AccessLevel.ALLOWED)) {
      // From here permissions can only hide entries, so an entry appears only if both the license
      // and the user allow it; lacking the basic settings permission also hides peripherals.
      basicSettingsBtn.setVisibility(View.GONE);
      peripheralsBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.ADJUST_CASHDESK, AccessLevel.ALLOWED)) {
      adjustCashdeskBtn.setVisibility(View.GONE);
    }
    // Editor screens need only READ access to be listed, while basic settings, cash desk
    // adjustment, services, export, import, protocol, exit, wiping, demo import and support need
    // ALLOWED.
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PRINTERS, AccessLevel.READ)) {
      printersBtn.setVisibility(View.GONE);
    }

    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.DISCOUNTS, AccessLevel.READ)) {
      discountsBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE, AccessLevel.READ)) {
      warehousesBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PRODUCTGROUPS, AccessLevel.READ)) {
      productGroupsBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PRODUCTS, AccessLevel.READ)) {
      productsBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.CUSTOMERGROUPS, AccessLevel.READ)) {
      customerGroupsBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.CUSTOMERS, AccessLevel.READ)) {
      customersBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.USERGROUPS, AccessLevel.READ)) {
      userGroupsBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.USERS, AccessLevel.READ)) {
      usersBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING_TASKS, AccessLevel.READ)) {
      timeRecordingTasksBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.SERVICES, AccessLevel.ALLOWED)) {
      servicesBtn.setVisibility(View.GONE);
    }

    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.EXPORT, AccessLevel.ALLOWED)) {
      exportBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.IMPORT, AccessLevel.ALLOWED)) {
      importBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
      protocolBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.EXITAPP, AccessLevel.ALLOWED)) {
      exitBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.WIPETRANSACTIONALDATA, AccessLevel.ALLOWED)) {
      wipeTransactionalDataBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.WIPEALLDATA, AccessLevel.ALLOWED)) {
      wipeAllDataBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.IMPORTDEMODATA, AccessLevel.ALLOWED)) {
      importDemoBtn.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.SUPPORT, AccessLevel.ALLOWED)) {
      supportRequestBtn.setVisibility(View.GONE);
    }

    // The more box and its expand button are both hidden when none of the three data-management
    // entries survives; otherwise exactly one of them is visible, chosen by expanded. For example,
    // expanded false with only wipeAllData visible shows the expand button and hides the box.
    if (wipeTransactionalDataBtn.getVisibility() == View.GONE && wipeAllDataBtn.getVisibility() == View.GONE
        && importDemoBtn.getVisibility() == View.GONE) {
      moreBox.setVisibility(View.GONE);
      expandMoreBoxBtn.setVisibility(View.GONE);
    }
    else if (expanded) {
      moreBox.setVisibility(View.VISIBLE);
      expandMoreBoxBtn.setVisibility(View.GONE);
    }
    else {
      moreBox.setVisibility(View.GONE);
      expandMoreBoxBtn.setVisibility(View.VISIBLE);
    }
  }

  private void closeActivity() {
    // finish comes first and the transition override follows it, replacing the default exit
    // animation with this menu's slide.
    finish();
    overridePendingTransition(R.anim.dummy_animation, R.anim.menudialog_slide_right_to_left);
  }

  /**
   * Opens the activity for the support request.
   * 
   * @param view
   *          UI component.
   */
  private void openSupportRequest(View view) {
    startActivity(new Intent(this, SupportRequestActivity.class));
  }

  /**
   * Updates the warning text at the Services menu item.
   */
  private void updateServicesWarning() {
    // Only success or error change the warning; any other status leaves the view as it was.
    Message message = ServiceSyncHelper.getSyncStatus();
    if (message.isSuccess()) {
      servicesWarningTextView.setVisibility(View.GONE);
    }
    else if (message.isError()) {
      servicesWarningTextView.setVisibility(View.VISIBLE);
      servicesWarningTextView.setText(message.getText());
      // Tints the icon to the current text colour so icon and text match.
      servicesWarningTextView.setDrawableColor(servicesWarningTextView.getCurrentTextColor());
    }
  }

  public void onAdjustCashDeskBtnClick(View view) {
    Intent mainActivityIntent = new Intent(this, MainActivity.class);
    // MainActivity receives editMode true, while this menu stays open underneath because
    // closeActivity is not called.
    mainActivityIntent.putExtra("editMode", true);
    startActivity(mainActivityIntent);
  }

  public void onBackgroundClick(View view) {
    closeActivity();
  }

  public void onBasicSettingsBtnClick(View view) {
    startActivity(new Intent(this, BasicSettingsActivity.class));
  }

  public void onCloseBtnClick(View view) {
    closeActivity();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate and setContentView, so whatever it configures is in place before
    // the layout is inflated.
    enableThemeOverlay();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    // read UI references
    adjustCashdeskBtn = findViewById(R.id.adjustCashdesk);
    // These lookups must be done here because onResume calls updateButtonVisibility, which
    // dereferences every one of these fields.
    basicSettingsBtn = findViewById(R.id.basicSettingsBtn);
    printersBtn = findViewById(R.id.printersBtn);
    peripheralsBtn = findViewById(R.id.peripheralsBtn);
    discountsBtn = findViewById(R.id.discountsBtn);
    warehousesBtn = findViewById(R.id.warehousesBtn);
    productGroupsBtn = findViewById(R.id.productGroupsBtn);
    productsBtn = findViewById(R.id.productsBtn);
    customerGroupsBtn = findViewById(R.id.customerGroupsBtn);
    customersBtn = findViewById(R.id.customersBtn);
    timeRecordingTasksBtn = findViewById(R.id.timeRecordingTasksBtn);
    userGroupsBtn = findViewById(R.id.userGroupsBtn);
    usersBtn = findViewById(R.id.usersBtn);
    protocolBtn = findViewById(R.id.protocolBtn);

    servicesBtn = findViewById(R.id.servicesBtn);
    servicesWarningTextView =
    findViewById(R.id.servicesWarningTextView);

    exportBtn = findViewById(R.id.exportBtn);

    importBtn = findViewById(R.id.importBtn);

    exitBtn = findViewById(R.id.exitBtn);

    wipeTransactionalDataBtn = findViewById(R.id.wipeTransactionalDataBtn);
    wipeAllDataBtn = findViewById(R.id.wipeAllDataBtn);
    importDemoBtn = findViewById(R.id.importDemoBtn);
    timeRecordingTasksBtn = findViewById(R.id.timeRecordingTasksBtn);
    expandMoreBoxBtn = findViewById(R.id.expandMoreBoxBtn);
    moreBox = findViewById(R.id.moreBox);
    supportRequestBtn = findViewById(R.id.supportRequestBtn);

    // button label combines the tasks and the time recording text
    timeRecordingTasksBtn.setText(getString(R.string.lbl_timeRecordTasks) + " " + getString(R.string.lbl_timeRecording));

    // expand the more box as long as no products exist
    if (Product.getAll().isEmpty()) {
      // A store with no products opens the more box, otherwise it starts collapsed; this decision
      // runs once per creation, and later expand clicks keep their effect until the activity is
      // created again.
      expanded = true;
    }
    else {
      expanded = false;
    }

    // custom actions for clicks
    supportRequestBtn.setOnClickListener(view -> this.openSupportRequest(view));
  }

  public void onCustomerGroupsBtnClick(View view) {
    startActivity(new Intent(this, CustomerGroupsActivity.class));
  }

  public void onCustomersBtnClick(View view) {
    startActivity(new Intent(this, CustomersActivity.class));
  }

  @SuppressLint("DefaultLocale")
  public void onDeleteReceiptsBtnClick(View view) {
    // DaldaFen.checkServicesConnected(true) must not report an error before the wipe is offered;
    // if it does, its text is toasted and no dialog opens.
    Message checkServiceMessage = DaldaFen.checkServicesConnected(true);
    if (checkServiceMessage.isError()) {
      ToastHelper.showMessageText(this, checkServiceMessage.getText());
      return;
    }

    final ActionDialog dialog = new ActionDialog(this);
    dialog.setTitle(R.string.lbl_deleteReceipts);
    dialog.setTitleIconRes(R.drawable.stop);
    dialog.setMessage(getString(R.string.txt_deleteReceiptsWarning).replace("$1",
        getString(R.string.lbl_deleteReceiptsConfirmASCII)));
    dialog.showInputField(true);
    dialog.setInputLabelRes(0);
    dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
    dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        // Only result code 3 proceeds; any other dismissal does nothing.
        if (dialog.getResultCode() == 3) {
          // The typed text is uppercased and trimmed while the expected phrase is only uppercased,
          // so case and surrounding spaces are ignored but spaces inside the phrase must match
          // exactly.
          String confirmText = dialog.getInputText().toUpperCase().trim();
          if (confirmText.equals(getString(R.string.lbl_deleteReceiptsConfirmASCII).toUpperCase())) {
            // Wipes, toasts, sets result 900 for the calling activity and then closes; setResult
            // has to come before closeActivity's finish for the caller to receive it.
            DbManager.wipeTransactionalData();
            ToastHelper.showMessage(asBaseActivity(), R.string.txt_deleteReceiptsSuccess);
            asBaseActivity().setResult(900);
            closeActivity();
          }
          else {
            ToastHelper.showMessage(asBaseActivity(), R.string.txt_wrongPhrase);
          }
        }
      }
    });
    dialog.show();
  }

  public void onDiscountsBtnClick(View view) {
    startActivity(new Intent(this, DiscountsActivity.class));
  }

  public void onExitBtnClick(View view) {
    Intent mainActivityIntent = new Intent(this, MainActivity.class);
    // The exit request reaches MainActivity through the exitApp extra, and this menu closes right
    // after starting it.
    mainActivityIntent.putExtra("exitApp", true);
    startActivity(mainActivityIntent);
    closeActivity();
  }

  public void onExpandBtnClick(View view) {
    // Flipping the flag and recomputing all visibilities keeps the more box rule in
    // updateButtonVisibility alone.
    expanded = !expanded;
    updateButtonVisibility();
  }

  @SuppressWarnings("unused")
  public void onExportBtnClick(View view) {
    Intent exportIntent = new Intent(this, ExImportActivity.class);
    // ExImportActivity is shared by both buttons; the mode value, 1 here and 2 in
    // onImportBtnClick, is all that distinguishes the two launches.
    exportIntent.putExtra("mode", 1);
    startActivity(exportIntent);
  }

  public void onImportBtnClick(View view) {
    Intent importIntent = new Intent(this, ExImportActivity.class);
    importIntent.putExtra("mode", 2);
    startActivity(importIntent);
    // Result 900 is set as soon as the import screen starts, whatever the import later does.
    setResult(900);
  }

  @SuppressLint("DefaultLocale")
  public void onImportDemoBtnClick(View view) {
    // Same services check as the wipe actions; on error only a toast is shown and the demo import
    // screen is not opened.
    Message checkServiceMessage = DaldaFen.checkServicesConnected(true);
    if (checkServiceMessage.isError()) {
      ToastHelper.showMessageText(this, checkServiceMessage.getText());
      return;
    }

    Intent importDemoDataIntent = new Intent(this, DemoDataImportActivity.class);
    startActivity(importDemoDataIntent);
    setResult(900);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean isHandled = false;
    // Back and Menu both close the menu with the slide animation and are consumed; every other key
    // goes to the superclass.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      closeActivity();
      isHandled = true;
    }
    else if (keyCode == KeyEvent.KEYCODE_MENU) {
      closeActivity();
      isHandled = true;
    }

    if (isHandled) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the refresh loop; without this the runnable would keep posting while paused, since
    // isFinishing stays false.
    handler.removeCallbacks(refreshRunnable);
    // Paired with the registration in onResume so the listener is held only while this menu is
    // resumed.
    ServiceSyncHelper.removeOnSyncFinishedListener(this, networkListener);
  }

  public void onPeripheralsBtnClick(View view) {
    startActivity(new Intent(this, PeripheralActivity.class));

  }

  public void onPrintersBtnClick(View view) {
    startActivity(new Intent(this, PrintersActivity.class));
  }

  public void onProductGroupsBtnClick(View view) {
    startActivity(new Intent(this, ProductGroupsActivity.class));
  }

  public void onProductsBtnClick(View view) {
    startActivity(new Intent(this, ProductsActivity.class));
  }

  public void onProtocolBtnClick(View view) {
    startActivity(new Intent(this, ProtocolActivity.class));
  }

  /**
   * Deletes all data by user consent.
   * 
   * @param view
   *          UI component.
   */
  @SuppressLint("DefaultLocale")
  public void onResetBtnClick(View view) {
    // Same services check as receipt deletion; on error only a toast is shown and no confirmation
    // dialog opens.
    Message checkServiceMessage = DaldaFen.checkServicesConnected(true);
    if (checkServiceMessage.isError()) {
      ToastHelper.showMessageText(this, checkServiceMessage.getText());
      return;
    }
    final ActionDialog dialog = new ActionDialog(this);
    dialog.setTitle(R.string.lbl_deleteAllData);
    dialog.setTitleIconRes(R.drawable.stop);
    dialog
        .setMessage(getString(R.string.txt_deleteAllDataWarning).replace("$1", getString(R.string.lbl_deleteAllDataConfirmASCII)));
    dialog.showInputField(true);
    dialog.setInputLabelRes(0);
    dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
    dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        // Only result code 3 proceeds, and the phrase is compared uppercased and trimmed as in
        // receipt deletion.
        if (dialog.getResultCode() == 3) {
          String confirmText = dialog.getInputText().toUpperCase().trim();
          if (confirmText.equals(getString(R.string.lbl_deleteAllDataConfirmASCII).toUpperCase())) {
            // After the wipe a success dialog is shown, and only its dismissal restarts the
            // application.
            DbManager.wipeAllData();
            final ActionDialog successDialog = new ActionDialog(SettingsActivity.this);
            successDialog.setMessageRes(R.string.txt_deleteAllDataSuccess);
            successDialog.setActionButtonTextRes(R.string.lbl_OK);
            successDialog.show();
            successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialogInterface) {
                // restart the application after all data has been deleted
                Intent intentToStart = new Intent(asBaseActivity(), ApplicationStartActivity.class);
                // start in a new, cleared task
                intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The start is requested before the process exit so the new task is already asked
                // for; exit(0) then ends this process, dropping all in-memory state from before
                // the wipe.
                startActivity(intentToStart);

                // terminate the current process
                Runtime.getRuntime().exit(0);
              }
            });
          }
          else {
            // A wrong phrase leaves all data untouched and only shows a toast.
            ToastHelper.showMessage(asBaseActivity(), R.string.txt_wrongPhrase);
          }
        }
      }
    });
    dialog.show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Visibility is recomputed on every resume, so changes to permissions or license since the
    // last visit show up on return.
    updateButtonVisibility();
    updateServicesWarning();
    // Starts the one-second refresh loop; onPause removes it, so each resume begins a single loop.
    handler.postDelayed(refreshRunnable, 1000L);
    // Passes false to enableSync each time this menu resumes, before registering the listener.
    ServiceSyncHelper.enableSync(false);
    ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);
  }

  public void onServicesBtnClick(View view) {
    startActivity(new Intent(this, ServiceActivity.class));
  }

  @SuppressWarnings("unused")
  public void onTimeRecordingTasksBtnClick(View view) {
    startActivity(new Intent(this, TasksActivity.class));
  }

  public void onUserGroupsBtnClick(View view) {
    startActivity(new Intent(this, UserGroupsActivity.class));
  }

  public void onUsersBtnClick(View view) {
    startActivity(new Intent(this, UsersActivity.class));
  }

  public void onWarehousesBtnClick(View view) {
    startActivity(new Intent(this, WarehouseActivity.class));
  }

}
