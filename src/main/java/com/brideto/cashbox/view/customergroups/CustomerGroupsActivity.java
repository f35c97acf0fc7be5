/*
 * Shows a list of customer groups next to a details form for the selected group and writes the
 * user's changes into that group. Most actions follow the same order: applyEditsToCustomerGroup
 * copies pending form edits into the group that is current before the action, restoreListSelection
 * rebuilds the list and marks the current group, and updateDetailsView fills the form from it. The
 * selected group lives in currentCustomerGroup, and a group with id -1 from
 * CustomerGroup.findById(-1) means "nothing selected", which hides the form. Edits are flushed on
 * pause before DbManager.postProcessData runs, and a successful background sync rebuilds the list.
 * The static accessors at the end give RefreshListener and the anonymous listeners a way to reach
 * this private state.
 */
package com.brideto.cashbox.view.customergroups;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.customeroverview.CustomerOverviewEditorActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import ui.customergroups.CustomerGroupAdapter;
import ui.customergroups.CustomerGroupModeAdapter;
import app.dialogs.BaseThemedActivity;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.db.DbManager;
import ui.discount.DiscountSpinnerAdapter;
import app.model.AccessLevel;
import app.model.Cashbox;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.RecordType;
import app.model.User;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;

import java.util.List;

public class CustomerGroupsActivity extends BaseThemedActivity {
  private ListView customerGroupListView;
  /**
   * Set before any other code reads it in onCreate; the id -1 group stands for "no selection"
   * instead of null, so copy, up, down and protocol show a toast for it.
   */
  private CustomerGroup currentCustomerGroup;
  private EditTextWithLabel customerGroupTextInput;
  private SpinnerWithLabel discountEditSpinner;
  private SpinnerWithLabel displayModeSpinner;
  private SelectionButtonWithLabel cashboxesSelectionButton;
  private View newButton;
  private View deleteButton;
  private ButtonWithScaledImage copyButton;
  private View protocolButton;
  private TextView entityInfoText;
  private ButtonWithScaledImage displaySettingsButton;
  private ToggleButtonWithScaledImage statusActiveToggle;
  private ToggleButtonWithScaledImage statusInactiveToggle;
  private ToggleButtonWithScaledImage statusHiddenToggle;
  private ColorPickerPanelView colorView;

  /**
   * Re-entry guard for restoreListSelection, so a nested call made while the adapter is being
   * rebuilt returns at once.
   */
  private boolean refreshing = false;

  /**
   * Registered in onResume and removed in onPause; only a successful finish rebuilds the list so
   * synced changes show, and every other phase is ignored.
   */
  private ServiceSyncHelper.OnSyncFinishedListener syncListener = new ServiceSyncHelper.OnSyncFinishedListener() {
    public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase statusUpdate) {
      switch (statusUpdate) {
      case E_SYNC_FINISHED_SUCCESS:
        restoreListSelection();
        break;
      default:
        break;
      }
    }
  };

  /**
   * Writes only the fields whose widgets report a change, so untouched widgets never overwrite
   * values set directly on the group, such as colour or status; with the id -1 group the form is
   * hidden and nothing is written.
   */
  private void applyEditsToCustomerGroup() {
    if (currentCustomerGroup.getId() == -1) {
      return;
    }
    if (customerGroupTextInput.isUserEdited()) {
      currentCustomerGroup.setName(customerGroupTextInput.getTextAndResetEdited(true).toString());
    }
    if (discountEditSpinner.isSelectionChanged()) {
      currentCustomerGroup.setDiscountId(discountEditSpinner.getSelectedId(true));
    }
    if (displayModeSpinner.isSelectionChanged()) {
      currentCustomerGroup.setDisplayMode((int) displayModeSpinner.getSelectedId(true));
    }
    if (cashboxesSelectionButton.isSelectionPending()) {
      // The selected cashboxes are kept as one joined string; updateDetailsView maps it back to
      // entities with Cashbox.selectByNames.
      currentCustomerGroup.setCashboxes(Cashbox
          .joinNames(cashboxesSelectionButton.getSelectedList(true)));
    }
  }

  /**
   * A fresh adapter is built on each call rather than notifying the old one, which is how
   * reordered, new and deleted groups reach the list.
   */
  private void createListAdapter() {
    CustomerGroupAdapter groupAdapter = new CustomerGroupAdapter(this);
    customerGroupListView.setAdapter(groupAdapter);
  }

  /**
   * Pending edits are applied first so the copy includes unsaved form changes. The suffix is added
   * only if missing: with label L, "VIP" becomes "VIP L" and copying "VIP L" keeps "VIP L"; an
   * empty name gives " L", which trim turns into "L".
   */
  private void onCopyBtnClick(View v) {
    if (currentCustomerGroup.getId() == -1) {
      ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
      return;
    }

    applyEditsToCustomerGroup();
    currentCustomerGroup = currentCustomerGroup.copy();
    String copyMarkup = ContextManager.getString(R.string.lbl_copy);
    String name = currentCustomerGroup.getName();
    if (!name.endsWith(copyMarkup)) {
      name += ' ' + copyMarkup;
      currentCustomerGroup.setName(name.trim());
    }
    // The list is rebuilt before the form is filled, so a current group missing from the list is
    // reset to the id -1 group first and the form is then hidden.
    restoreListSelection();
    updateDetailsView();
  }

  /**
   * When hideKeyboard returns false the screen closes; otherwise the press only hides the keyboard
   * and commits what was typed.
   */
  public void onCloseBtnClick(View v) {
    if (!hideKeyboard(true)) {
      finish();
    } else if (currentCustomerGroup.getId() != -1) {
      applyEditsToCustomerGroup();
      updateDetailsView();
      restoreListSelection();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_customergroups);

    newButton = findViewById(R.id.newBtn);
    copyButton = findViewById(R.id.copyBtn);
    deleteButton = findViewById(R.id.deleteBtn);
    protocolButton = findViewById(R.id.protocolBtn);
    customerGroupListView = findViewById(R.id.customerGroupListView);
    customerGroupTextInput = findViewById(R.id.customerGroupTextInput);
    statusActiveToggle = findViewById(R.id.customerGroupStatusActiveTgBtn);
    statusInactiveToggle = findViewById(R.id.customerGroupStatusInactiveTgBtn);
    statusHiddenToggle = findViewById(R.id.customerGroupStatusHiddenTgBtn);
    colorView = findViewById(R.id.customerGroupColorView);
    discountEditSpinner = findViewById(R.id.discountEditSpinner);
    displayModeSpinner = findViewById(R.id.displayModeSpinner);
    displaySettingsButton = findViewById(R.id.displaySettingsBtn);
    cashboxesSelectionButton = findViewById(R.id.cashboxesSelectionBtn);
    entityInfoText = findViewById(R.id.entityInfoText);

    // Makes currentCustomerGroup non-null before any listener or lifecycle method can read it.
    currentCustomerGroup = CustomerGroup.findById((long) -1);

    customerGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent, final View view, int position, long id) {
        // Must run before the switch below, or the old group's unsaved edits would be written into
        // the newly clicked group.
        saveFields(CustomerGroupsActivity.this);
        CustomerGroup group = (CustomerGroup) ((CustomerGroupAdapter) customerGroupListView.getAdapter())
            .getItem(position);
        currentCustomerGroup = group;
        restoreListSelection();
        updateDetails(CustomerGroupsActivity.this);
      }
    });

    // Runs on both gaining and losing focus and commits the typed name so the list shows it at
    // once.
    customerGroupTextInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (getCurrentCustomerGroup(CustomerGroupsActivity.this).getId() != -1) {
          saveFields(CustomerGroupsActivity.this);
          restoreListSelection();
          updateDetails(CustomerGroupsActivity.this);
        }
      }
    });

    colorView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveFields(CustomerGroupsActivity.this);
        // Pending edits are saved before the dialog opens. On dismiss the text colour is derived
        // from the chosen background by UiUtils, so the two are always set together.
        final ColorPickerDialog colorDialog = new ColorPickerDialog(asBaseActivity());
        colorDialog.setColorHex(getCurrentCustomerGroup(CustomerGroupsActivity.this).getBgColor());
        colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            getCurrentCustomerGroup(CustomerGroupsActivity.this).setBgColor(colorDialog.getSelectedColorHex());
            getCurrentCustomerGroup(CustomerGroupsActivity.this).setTextColor(
                ColorPickerPanelView.formatColor(UiUtils.getTextColorByBackgroundColor(
                    getCurrentCustomerGroup(CustomerGroupsActivity.this).getBgColorValue())));
            updateDetails(CustomerGroupsActivity.this);
            restoreListSelection();
          }
        });
        colorDialog.show();
      }
    });

    // Changing the mode refills the form, which also decides whether displaySettingsButton is
    // shown.
    displayModeSpinner.setAdapter(new CustomerGroupModeAdapter(this));
    displayModeSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
      @Override
      public void onItemSelected(SpinnerWithLabel parent, View view, int position, long id) {
        saveFields(CustomerGroupsActivity.this);
        updateDetails(CustomerGroupsActivity.this);
      }
    });

    // Cashbox names are loaded once here; the extra refresh button reloads them through
    // RefreshListener. Multiselect with empty allowed lets a group have no cashboxes.
    cashboxesSelectionButton.setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
    cashboxesSelectionButton.setMultiselect(true);
    cashboxesSelectionButton.setAllowEmpty(true);
    cashboxesSelectionButton.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
    cashboxesSelectionButton.setAdditionalButtonDrawable(getResources().getDrawable(R.drawable.refresh));
    cashboxesSelectionButton.setOnAdditionalButtonClickListener(new RefreshListener(this));
    cashboxesSelectionButton.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
      @Override
      public void onSelectionChanged(List list) {
        saveFields(CustomerGroupsActivity.this);
        updateDetails(CustomerGroupsActivity.this);
        restoreListSelection();
      }

      @Override
      public void onSelectionCleared() {
        // do nothing
      }
    });

    copyButton.setOnClickListener(v -> onCopyBtnClick(v));

    // Only the selected id is restored after recreation; onResume then rebuilds the list and fills
    // the form.
    if (savedInstanceState != null) {
      currentCustomerGroup = CustomerGroup.findById(savedInstanceState.getLong("currCustomerGroupID"));
    }
  }

  /**
   * The three status toggles behave as a radio group. The status is set on the group directly, not
   * through applyEditsToCustomerGroup, and the list is rebuilt to show it.
   */
  public void onCustomerGroupStatusActiveTgBtnClick(View v) {
    statusActiveToggle.setChecked(true);
    statusInactiveToggle.setChecked(false);
    statusHiddenToggle.setChecked(false);
    currentCustomerGroup.setStatus(ObjectStatus.ACTIVE);
    restoreListSelection();
  }

  public void onCustomerGroupStatusHiddenTgBtnClick(View v) {
    statusActiveToggle.setChecked(false);
    statusInactiveToggle.setChecked(false);
    statusHiddenToggle.setChecked(true);
    currentCustomerGroup.setStatus(ObjectStatus.INVISIBLE);
    restoreListSelection();
  }

  public void onCustomerGroupStatusInactiveTgBtnClick(View v) {
    statusActiveToggle.setChecked(false);
    statusInactiveToggle.setChecked(true);
    statusHiddenToggle.setChecked(false);
    currentCustomerGroup.setStatus(ObjectStatus.INACTIVE);
    restoreListSelection();
  }

  public void onDeleteBtnClick(View v) {
    // Compares by reference with the object findById(-1) returns, not by id like the other
    // handlers.
    if (currentCustomerGroup == CustomerGroup.findById((long) -1)) {
      ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
      return;
    }

    // first check whether any customer still belongs to this group
    for (Customer customer : (List<Customer>) Customer.getAll()) {
      if (customer.getCustomerGroupId() == currentCustomerGroup.getId()) {
        ToastHelper.showMessage(this, R.string.txt_customerGroupStillInUse_customers);
        return;
      }
    }

    // show delete confirmation dialog
    final ActionDialog dialog = new ActionDialog(asBaseActivity());
    dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
    dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
    dialog.setMessageRes(R.string.txt_dataDeleteWarning);
    dialog.show();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialogInterface) {
        // Only result code 3 deletes; any other way of closing the dialog leaves the group
        // unchanged. After deleting, the selection resets to the id -1 group, so the form hides.
        if (dialog.getResultCode() == 3) {
          getCurrentCustomerGroup(CustomerGroupsActivity.this).markDeleted();
          ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);
          setCurrentCustomerGroup(CustomerGroupsActivity.this, CustomerGroup.findById((long) -1));
          restoreListSelection();
          updateDetails(CustomerGroupsActivity.this);
        }
      }
    });
  }

  public void onDisplaySettingsBtnClick(View v) {
    Intent startIntent = new Intent(this, CustomerOverviewEditorActivity.class);
    // The button is shown only when the group's display mode is 3 and the USER_MANAGEMENT feature
    // is licensed.
    startIntent.putExtra("customerGroupID", currentCustomerGroup.getId());
    startActivity(startIntent);
  }

  /**
   * Finds the group after the current one in adapter order and swaps sort indexes; for the last
   * group nothing follows, replacementGroup stays null and nothing changes.
   */
  public void onDownBtnClick(View v)
  {
    if (currentCustomerGroup.getId() == -1) {
      ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
      return;
    }
    applyEditsToCustomerGroup();

    List<CustomerGroup> customerGroupList = (List<CustomerGroup>) ((CustomerGroupAdapter) customerGroupListView
        .getAdapter()).getGroups();
    CustomerGroup replacementGroup = null;
    boolean takeNext = false;
    for (CustomerGroup group : customerGroupList) {
      if (takeNext) {
        replacementGroup = group;
        break;
      }
      if (group.getId() == currentCustomerGroup.getId()) {
        takeNext = true;
      }
    }
    if (replacementGroup != null) // exchange sort index, if needed
    {
      // Equal indexes would swap to no change, so the current one is lowered first: current 5 and
      // next 5 give current 4, then the swap leaves next 4 and current 5. Without a tie, current 3
      // and next 7 simply become 7 and 3.
      if (replacementGroup.getSortIndex() == currentCustomerGroup.getSortIndex()) {
        currentCustomerGroup.setSortIndex(currentCustomerGroup.getSortIndex() - 1);
      }
      int ix = replacementGroup.getSortIndex();
      replacementGroup.setSortIndex(currentCustomerGroup.getSortIndex());
      currentCustomerGroup.setSortIndex(ix);
      // Rebuilding the adapter shows the new order and re-marks the moved group.
      restoreListSelection();
      updateDetailsView();
    }
  }

  public void onNewBtnClick(View v) {
    // Commits pending edits to the previous group before the new group replaces it as current.
    applyEditsToCustomerGroup();
    currentCustomerGroup = CustomerGroup.createNext();
    // Default background and text colours for a new group; updateDetailsView parses the background
    // to fill colorView.
    currentCustomerGroup.setBgColor("ff333333");
    currentCustomerGroup.setTextColor("ffffffff");
    restoreListSelection();
    updateDetailsView();
  }

  @Override
  protected void onPause() {
    // The listener is removed first so a sync finishing later cannot rebuild the list of a paused
    // screen; edits are then flushed before DbManager.postProcessData.
    ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
    super.onPause();
    applyEditsToCustomerGroup();
    DbManager.postProcessData();
  }

  public void onProtocolBtnClick(View v) {
    if (currentCustomerGroup.getId() == -1) {
      ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
      return;
    }
    Intent startIntent = new Intent(this, ProtocolActivity.class);
    startIntent.putExtra("entityID", RecordType.CUSTOMERGROUP.getCode());
    startIntent.putExtra("entityRecordID", currentCustomerGroup.getId());
    startActivity(startIntent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The adapter must be set before updateDetailsView, which casts it to DiscountSpinnerAdapter
    // to find the group's discount.
    discountEditSpinner.setAdapter(new DiscountSpinnerAdapter(this, 4));
    restoreListSelection();
    updateDetailsView();
    ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Only the id is kept; onCreate looks the group up again from it.
    state.putLong("currCustomerGroupID", currentCustomerGroup.getId());
  }

  /**
   * Mirror of onDownBtnClick: replacementGroup ends as the group just before the current one and
   * stays null for the first group, so nothing moves.
   */
  public void onUpBtnClick(View v)
  {
    if (currentCustomerGroup.getId() == -1) {
      ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
      return;
    }
    applyEditsToCustomerGroup();

    List<CustomerGroup> customerGroupList = (List<CustomerGroup>) ((CustomerGroupAdapter) customerGroupListView
        .getAdapter()).getGroups();
    CustomerGroup replacementGroup = null;
    for (CustomerGroup group : customerGroupList) {
      if (group.getId() == currentCustomerGroup.getId()) {
        break;
      }
      replacementGroup = group;
    }
    if (replacementGroup != null) // exchange sort index, if needed
    {
      // On a tie the current index is raised first: current 5 and previous 5 give current 6, then
      // the swap leaves previous 6 and current 5.
      if (replacementGroup.getSortIndex() == currentCustomerGroup.getSortIndex()) {
        currentCustomerGroup.setSortIndex(currentCustomerGroup.getSortIndex() + 1);
      }
      int ix = replacementGroup.getSortIndex();
      replacementGroup.setSortIndex(currentCustomerGroup.getSortIndex());
      currentCustomerGroup.setSortIndex(ix);
      restoreListSelection();
      updateDetailsView();
    }
  }

  /**
   * Rebuilds the list while keeping its scroll position and marking the current group. It does not
   * refill the form, so callers call updateDetailsView after it.
   */
  private void restoreListSelection() {
    if (refreshing) {
      return;
    }
    refreshing = true;

    int firstVisibleItemIndex = customerGroupListView.getFirstVisiblePosition();
    // Pixel offset of the first visible row below the list's top padding; an empty list has no
    // child 0, so the offset is 0.
    int yPositionOfFirstVisibleItemIndex = customerGroupListView.getChildAt(0) == null ? 0
        : (customerGroupListView.getChildAt(0).getTop() - customerGroupListView.getPaddingTop());

    createListAdapter();
    int ix = ((CustomerGroupAdapter) customerGroupListView.getAdapter())
        .findPosition(currentCustomerGroup);
    // A current group not found in the new adapter, for example after deletion, falls back to the
    // id -1 group.
    if (ix >= 0) {
      customerGroupListView.setItemChecked(ix, true);
    } else {
      currentCustomerGroup = CustomerGroup.findById((long) -1);
    }
    customerGroupListView.setSelectionFromTop(firstVisibleItemIndex,
        yPositionOfFirstVisibleItemIndex);

    refreshing = false;
  }

  private void updateDetailsView() {
    // Each button is made visible again before its permission check, so a button hidden for one
    // user reappears when permissions allow.
    newButton.setVisibility(View.VISIBLE);
    deleteButton.setVisibility(View.VISIBLE);
    protocolButton.setVisibility(View.VISIBLE);
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.CUSTOMERGROUPS, AccessLevel.CREATE)) {
      newButton.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.CUSTOMERGROUPS, AccessLevel.DELETE)) {
      deleteButton.setVisibility(View.GONE);
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
      protocolButton.setVisibility(View.GONE);
    }

    if (currentCustomerGroup.getId() == -1) {
      findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
    } else {
      findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
      entityInfoText.setText(currentCustomerGroup.getLabel());

      customerGroupTextInput.setTextKeepSelection(currentCustomerGroup.getName(), true);
      // An empty background string falls back to the black colour resource instead of being
      // parsed.
      int color = currentCustomerGroup.getBgColor().length() > 0 ?
          ColorPickerPanelView.parseColor(currentCustomerGroup.getBgColor()) :
          getResources().getColor(R.color.my_black);
      colorView.setColor(color);

      switch (currentCustomerGroup.getStatus()) {
        case ACTIVE:
          statusActiveToggle.setChecked(true);
          statusInactiveToggle.setChecked(false);
          statusHiddenToggle.setChecked(false);
          break;

        case INACTIVE:
          statusActiveToggle.setChecked(false);
          statusInactiveToggle.setChecked(true);
          statusHiddenToggle.setChecked(false);
          break;

        case INVISIBLE:
          statusActiveToggle.setChecked(false);
          statusInactiveToggle.setChecked(false);
          statusHiddenToggle.setChecked(true);
          break;
      }

      // The discount spinner is hidden when the EDITION feature level is 0, but its selection is
      // still set below.
      if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0) {
        discountEditSpinner.setVisibility(View.VISIBLE);
      } else {
        discountEditSpinner.setVisibility(View.GONE);
      }
      int spinnerIndex = ((DiscountSpinnerAdapter) discountEditSpinner.getAdapter())
          .indexOfId(currentCustomerGroup.getDiscountId());
      // A discount that is not in the adapter is shown through the prompt with its label, leaving
      // the selection unchanged.
      if (spinnerIndex >= 0) {
        discountEditSpinner.setSelection(spinnerIndex, false, true);
      } else {
        discountEditSpinner.setPrompt(currentCustomerGroup.getDiscount().getLabel());
      }

      spinnerIndex = ((CustomerGroupModeAdapter) displayModeSpinner.getAdapter())
          .findPosition(currentCustomerGroup.getDisplayMode());
      displayModeSpinner.setSelection(spinnerIndex, false, true);
      if (currentCustomerGroup.getDisplayMode() == 3
          && LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
        displaySettingsButton.setVisibility(View.VISIBLE);

      } else {
        displaySettingsButton.setVisibility(View.GONE);
      }

      // Cashbox assignment needs the NETWORK feature and a licensed version at least VERSION_3_6;
      // otherwise the button is hidden.
      if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)
          && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
        cashboxesSelectionButton.setVisibility(View.VISIBLE);
        cashboxesSelectionButton.setSelectedEntities(
            Cashbox.selectByNames(cashboxesSelectionButton.getEntityList(), currentCustomerGroup.getCashboxes()), true);
        // The button text is replaced only when the group has cashboxes, showing the
        // newline-separated names joined by commas.
        if (currentCustomerGroup.getCashboxes().length() > 0) {
          cashboxesSelectionButton.setText(currentCustomerGroup.getCashboxes().replace("\n", ", "));
        }
      } else {
        cashboxesSelectionButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Package-private static accessors that let RefreshListener and the anonymous listeners read and
   * change this activity's private state.
   */
  static ListView getCustomerGroupListView(CustomerGroupsActivity customerGroupsActivity) {
    return customerGroupsActivity.customerGroupListView;
  }

  static CustomerGroup getCurrentCustomerGroup(CustomerGroupsActivity customerGroupsActivity) {
    return customerGroupsActivity.currentCustomerGroup;
  }

  static void setCurrentCustomerGroup(CustomerGroupsActivity customerGroupsActivity, CustomerGroup customerGroup) {
    customerGroupsActivity.currentCustomerGroup = customerGroup;
  }

  static SelectionButtonWithLabel getCashboxesSelectionButton(CustomerGroupsActivity activity) {
    return activity.cashboxesSelectionButton;
  }

  static void saveFields(CustomerGroupsActivity customerGroupsActivity) {
    customerGroupsActivity.applyEditsToCustomerGroup();
  }

  static void restoreListSelection(CustomerGroupsActivity customerGroupsActivity) {
    customerGroupsActivity.restoreListSelection();
  }

  static void updateDetails(CustomerGroupsActivity customerGroupsActivity) {
    customerGroupsActivity.updateDetailsView();
  }
}
