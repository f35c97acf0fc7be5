/*
 * Binds a pricing-rule editor dialog to one ProductPricingRule. Two methods move the data.
 * updateScreen copies the rule into every widget. saveScreen copies back only the widgets that
 * report a pending or user-made change. Each handler that opens a sub-dialog first calls
 * saveScreen, then writes the sub-dialog result into the rule and calls updateScreen, so values
 * typed or picked earlier survive the refresh. Both sync methods return early while no rule is
 * set, so nothing is shown or stored until setRule has run.
 */
package app.pricing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.datepicker.DateRangeDialog;
import app.devices.printing.ObjectStatus;
import app.dialogs.CheckableListAdapter;
import app.dialogs.SelectionDialog;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.RecordType;
import app.model.LicenseManager;
import app.model.ProductPricingRule;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Setting;
import app.model.User;
import app.model.UserGroup;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Edits one ProductPricingRule in place. Every control writes straight into the rule object given to
 * setRule. The dialog keeps no copy of the rule to roll back to, and closing only flushes pending
 * input.
 */
public class PriceLevelRuleEditDialog extends ImmersiveDialog {
    /**
     * Each selector holds one target list of the rule. All six allow multi-select and an empty
     * selection. When one list of a group/single pair is filled, updateScreen hides the other
     * selector of that pair.
     */
    private SelectionButtonWithLabel productGroupSelection;
    private SelectionButtonWithLabel productSelection;
    private SelectionButtonWithLabel customerGroupSelection;
    private SelectionButtonWithLabel customerSelection;
    private SelectionButtonWithLabel userGroupSelection;
    private SelectionButtonWithLabel userSelection;
    private EditTextWithLabel keywordEditText;

    /**
     * Date and time ranges are shown as text. Each delete button is visible only while the rule
     * holds the matching interval.
     */
    private SelectionButtonWithLabel dateSelection;
    private ButtonWithScaledImage dateDeleteButton;
    private SelectionButtonWithLabel daysSelection;
    private SelectionButtonWithLabel timeSelection;
    private ButtonWithScaledImage timeDeleteButton;
    /**
     * Spinner positions are price levels minus one: updateScreen selects position level - 1, so
     * level 1 is position 0.
     */
    private SpinnerWithLabel priceLevelSpinner;
    private SwitchWithLabel activeSwitch;
    private ButtonWithScaledImage closeButton;

    /**
     * The rule being edited, held by reference, so every change lands in the caller's object. It
     * is null until setRule.
     */
    private ProductPricingRule rule = null;


    /**
     * Range labels join two formatted values with a dash, so a time range shows as
     * 08:00:00-17:30:00.
     */
    private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.YYYY");
    private DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm:ss");


    /**
     * All six selectors share this listener. A changed selection is first stored into the rule and
     * then redrawn, which reruns the group-versus-single visibility choice. Clearing a selection
     * needs no work here.
     */
    private SelectionButtonWithLabel.SelectionChangedListener selectionListener = new SelectionButtonWithLabel.SelectionChangedListener() {
        @Override
        public void onSelectionChanged(List pSelection) {
            saveScreen();
            updateScreen();
        }

        @Override
        public void onSelectionCleared() {
        }
    };

    public PriceLevelRuleEditDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_product_pricelevel_rule_edit_dialog);

        productGroupSelection = (SelectionButtonWithLabel) findViewById(R.id.productGroupSelection);
        productSelection = (SelectionButtonWithLabel) findViewById(R.id.productSelection);
        customerGroupSelection = (SelectionButtonWithLabel) findViewById(R.id.customerGroupSelection);
        customerSelection = (SelectionButtonWithLabel) findViewById(R.id.customerSelection);
        userGroupSelection = (SelectionButtonWithLabel) findViewById(R.id.userGroupSelection);
        userSelection = (SelectionButtonWithLabel) findViewById(R.id.userSelection);
        keywordEditText = (EditTextWithLabel) findViewById(R.id.keywordEditText);

        dateSelection = (SelectionButtonWithLabel) findViewById(R.id.dateTextView);
        dateDeleteButton = (ButtonWithScaledImage) findViewById(R.id.dateDeleteBtn);
        daysSelection = (SelectionButtonWithLabel) findViewById(R.id.daysTextView);
        timeSelection = (SelectionButtonWithLabel) findViewById(R.id.timeTextView);
        timeDeleteButton = (ButtonWithScaledImage) findViewById(R.id.timeDeleteBtn);
        priceLevelSpinner = (SpinnerWithLabel) findViewById(R.id.priceLevelEditSpinner);
        activeSwitch = (SwitchWithLabel) findViewById(R.id.activeSwitch);
        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);

        // The spinner's items come from PriceLevelAdapter, and its selection is set later by
        // updateScreen.
        priceLevelSpinner.setAdapter(new PriceLevelAdapter(context));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is refused with a short message while no price level is selected.
                // Otherwise pending input is stored before dismiss, because dismissing alone would
                // not write it into the rule.
                if (priceLevelSpinner.getSelectedItem() == null) {
                    ToastHelper.showMessageWithDuration(PriceLevelRuleEditDialog.this.getContext(), R.string.txt_priceLevel_select, 900);
                } else {
                    saveScreen();
                    PriceLevelRuleEditDialog.this.dismiss();
                }
            }
        });

        // Each selector gets its record type, the full entity list and the result of the -1
        // lookup. Multi-select with empty selection allowed lets a rule target any number of
        // entries, including none.
        productGroupSelection.setEntities(RecordType.PRODUCTGROUP, ProductGroup.getAll(), ProductGroup.findById(-1));
        productGroupSelection.setMultiselect(true);
        productGroupSelection.setAllowEmpty(true);

        productSelection.setEntities(RecordType.PRODUCT, Product.getSortedProducts(), Product.getById(-1));
        productSelection.setMultiselect(true);
        productSelection.setAllowEmpty(true);

        customerGroupSelection.setEntities(RecordType.CUSTOMERGROUP, CustomerGroup.getAll(), CustomerGroup.findById(-1));
        customerGroupSelection.setMultiselect(true);
        customerGroupSelection.setAllowEmpty(true);

        customerSelection.setEntities(RecordType.CUSTOMER, Customer.getAll(), Customer.findById(-1));
        customerSelection.setMultiselect(true);
        customerSelection.setAllowEmpty(true);

        userGroupSelection.setEntities(RecordType.USERGROUP, UserGroup.getAll(), UserGroup.getById(-1));
        userGroupSelection.setMultiselect(true);
        userGroupSelection.setAllowEmpty(true);

        userSelection.setEntities(RecordType.USER, User.getAll(), User.findById(-1));
        userSelection.setMultiselect(true);
        userSelection.setAllowEmpty(true);

        daysSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores pending input first, because the dismiss handler below calls
                // updateScreen, which rewrites every widget from the rule.
                saveScreen();
                final SelectionDialog selectionDialog = new SelectionDialog(context);
                selectionDialog.setMultiSelect(true);

                final String[] weekdayNames = Utility.getWeekdayNames();
                // The first name from getWeekdayNames is dropped, so stored day numbers are
                // 1-based into the remaining labels. Day 1 is weekdayLabels[0], which is
                // weekdayNames[1].
                final List<String> weekdayLabels = Arrays.asList(weekdayNames).subList(1, weekdayNames.length);
                List<String> weekdayLabelSelection = new ArrayList<String>();

                for (Integer dayIndex : rule.getDays()) {
                    weekdayLabelSelection.add(weekdayLabels.get(dayIndex - 1));
                }
                CheckableListAdapter adapter = new CheckableListAdapter(context, weekdayLabels);
                selectionDialog.setAdapter(adapter);
                selectionDialog.setSelectedItems(weekdayLabelSelection);
                // Every dismiss replaces the rule's days with the checked labels turned back into
                // numbers, sorted ascending. For example, the label at index 2 becomes day 3. An
                // empty check list stores an empty day list.
                selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        List selectedItems = selectionDialog.getSelectedItems();
                        List<Integer> days = new ArrayList<Integer>();
                        for (Object item : selectedItems) {
                            int labelIndex = weekdayLabels.indexOf((String) item);
                            days.add(labelIndex + 1);
                        }
                        Collections.sort(days);
                        rule.setDays(days);
                        updateScreen();
                    }
                });
                selectionDialog.show();
            }
        });

        dateSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateRangeDialog dateRangeDialog;
                saveScreen();
                // With no interval yet, the range opens with both ends from DateTime.now(). Only dates
                // are editable here.
                if (rule.hasDateInterval()) {
                    dateRangeDialog = new DateRangeDialog(context, rule.getStartDate(), rule.getEndDate());
                } else {
                    dateRangeDialog = new DateRangeDialog(context, DateTime.now(), DateTime.now());
                }
                dateRangeDialog.setTimeSelectionEnabled(false);

                final DateRangeDialog dialog = dateRangeDialog;
                // Every dismiss stores the dialog's current start and end into the rule, whether
                // or not the user changed them.
                dateRangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        DateTime startDate = dialog.getStartDate();
                        DateTime endDate = dialog.getEndDate();
                        rule.setDateInterval(startDate, endDate);
                        updateScreen();
                    }
                });
                dateRangeDialog.show();
            }
        });

        dateDeleteButton.setOnClickListener(view -> onRemoveDateClicked(view));

        timeSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateRangeDialog dateRangeDialog;
                saveScreen();
                if (rule.hasTimeInterval()) {
                    dateRangeDialog = new DateRangeDialog(context, rule.getStartTime(), rule.getEndTime());
                } else {
                    // With no interval yet, the picker starts from values derived from DateTime.now().
                    // Date selection is off, so only the time part is picked.
                    dateRangeDialog = new DateRangeDialog(context, DateTime.now().withTimeAtStartOfDay(), DateTime.now().withTime(23, 59, 59, 0));
                }
                // Date fields are off and time fields on, so only times are picked. The default
                // opens on the whole day, 00:00:00 to 23:59:59.
                dateRangeDialog.setDateSelectionEnabled(false);
                dateRangeDialog.setTimeSelectionEnabled(true);

                final DateRangeDialog dialog = dateRangeDialog;
                // As with dates, any dismiss writes the shown range into the rule as its time
                // interval.
                dateRangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        DateTime startDate = dialog.getStartDate();
                        DateTime endDate = dialog.getEndDate();
                        rule.setTimeInterval(startDate, endDate);
                        updateScreen();
                    }
                });
                dateRangeDialog.show();
            }
        });

        timeDeleteButton.setOnClickListener(view -> onRemoveTimeClicked(view));

        productGroupSelection.setOnSelectionChangedListener(selectionListener);
        productSelection.setOnSelectionChangedListener(selectionListener);
        customerGroupSelection.setOnSelectionChangedListener(selectionListener);
        customerSelection.setOnSelectionChangedListener(selectionListener);
        userGroupSelection.setOnSelectionChangedListener(selectionListener);
        userSelection.setOnSelectionChangedListener(selectionListener);
    }

    /**
     * Clears both ends of the date interval, then redraws from the rule so the label and the
     * delete button match the new state. Does nothing while no rule is set.
     */
    private void onRemoveDateClicked(View view) {
        if (rule != null) {
            rule.setDateInterval(null, null);
            updateScreen();
        }
    }

    /**
     * Same as the date removal, but for the time interval.
     */
    private void onRemoveTimeClicked(View view) {
        if (rule != null) {
            rule.setTimeInterval(null, null);
            updateScreen();
        }
    }

    /**
     * Points the dialog at the rule to edit and fills every widget from it at once. All later
     * edits go into this same object.
     */
    public void setRule(ProductPricingRule rule) {
        this.rule = rule;
        updateScreen();
    }

    /**
     * Redrawing after super.show fills the widgets even when setRule ran before the dialog was
     * shown.
     */
    @Override
    public void show() {
        super.show();
        updateScreen();
    }

    /**
     * Writes back only what changed: a selector list only while it is pending, the keywords only
     * after a user edit, the level only after a spinner change, and the status only when the
     * switch reports a change. Fields that were not touched keep the rule's values.
     */
    private void saveScreen() {
        if (rule == null) {
            return;
        }

        if (productGroupSelection.isSelectionPending()) {
            rule.setProductGroups(productGroupSelection.getSelectedList(true));
        }
        if (productSelection.isSelectionPending()) {
            rule.setProducts(productSelection.getSelectedList(true));
        }
        if (customerGroupSelection.isSelectionPending()) {
            rule.setCustomerGroups(customerGroupSelection.getSelectedList(true));
        }
        if (customerSelection.isSelectionPending()) {
            rule.setCustomers(customerSelection.getSelectedList(true));
        }
        if (userGroupSelection.isSelectionPending()) {
            rule.setUserGroups(userGroupSelection.getSelectedList(true));
        }
        if (userSelection.isSelectionPending()) {
            rule.setUsers(userSelection.getSelectedList(true));
        }
        if (keywordEditText.isUserEdited()) {
            rule.setKeywords(keywordEditText.getText().toString());
        }

        if (priceLevelSpinner.isSelectionChanged()) {
            // The spinner's selected id is cast to int and stored as the price level.
            rule.setPriceLevel((int) priceLevelSpinner.getSelectedId(true));
        }
        if (activeSwitch.getSilentChange()) {
            // A checked switch stores ACTIVE, an unchecked one INACTIVE.
            rule.setStatus(activeSwitch.isCheckedAndResetSilent(true) ? ObjectStatus.ACTIVE : ObjectStatus.INACTIVE);
        }
    }

    private void updateScreen() {
        if (rule == null) {
            return;
        }

        // All filter widgets start visible, so a pair with both lists empty shows both selectors.
        // The checks below hide only the unused partner or a whole disabled pair.
        productGroupSelection.setVisibility(View.VISIBLE);
        productSelection.setVisibility(View.VISIBLE);
        customerGroupSelection.setVisibility(View.VISIBLE);
        customerSelection.setVisibility(View.VISIBLE);
        userGroupSelection.setVisibility(View.VISIBLE);
        userSelection.setVisibility(View.VISIBLE);
        keywordEditText.setVisibility(View.VISIBLE);

        productGroupSelection.setSelectedEntities(rule.getProductGroups(), true);
        productSelection.setSelectedEntities(rule.getProducts(), true);
        customerGroupSelection.setSelectedEntities(rule.getCustomerGroups(), true);
        customerSelection.setSelectedEntities(rule.getCustomers(), true);
        userGroupSelection.setSelectedEntities(rule.getUserGroups(), true);
        userSelection.setSelectedEntities(rule.getUsers(), true);

        // Sobald Gruppe oder Einzelauswahl gefüllt ist, wird nur diese angezeigt
        if (rule.getProductGroups().size() > 0) {
            // Groups are checked before products, so when both lists are filled the group selector
            // is the one shown.
            productGroupSelection.setVisibility(View.VISIBLE);
            productSelection.setVisibility(View.GONE);
        } else if (rule.getProducts().size() > 0) {
            productGroupSelection.setVisibility(View.GONE);
            productSelection.setVisibility(View.VISIBLE);
        }
        // Customer selectors are hidden whenever CUSTOMER_HANDLING is 0, whatever the rule holds.
        // Otherwise the group list wins when both lists are filled, as for products.
        if (Setting.CUSTOMER_HANDLING.getIntValue() == 0) {
            customerGroupSelection.setVisibility(View.GONE);
            customerSelection.setVisibility(View.GONE);
        } else if (rule.getCustomerGroups().size() > 0) {
            customerGroupSelection.setVisibility(View.VISIBLE);
            customerSelection.setVisibility(View.GONE);
        } else if (rule.getCustomers().size() > 0) {
            customerGroupSelection.setVisibility(View.GONE);
            customerSelection.setVisibility(View.VISIBLE);
        }
        // User selectors need both the USER_MANAGEMENT license feature and SECURITY_HANDLING equal
        // to 2. If either is missing, both selectors are hidden.
        if (!LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)
                || Setting.SECURITY_HANDLING.getIntValue() != 2) {
            userSelection.setVisibility(View.GONE);
            userGroupSelection.setVisibility(View.GONE);
        } else if (rule.getUserGroups().size() > 0) {
            userGroupSelection.setVisibility(View.VISIBLE);
            userSelection.setVisibility(View.GONE);
        } else if (rule.getUsers().size() > 0) {
            userGroupSelection.setVisibility(View.GONE);
            userSelection.setVisibility(View.VISIBLE);
        }


        keywordEditText.setText(rule.getKeywords());

        // Level 1 maps to spinner position 0.
        priceLevelSpinner.setSelection(rule.getPriceLevel() - 1, false, true);

        // Shows start-end in dd.MM.YYYY form. Without an interval the label is blanked and the
        // delete button hidden.
        if (rule.hasDateInterval()) {
            dateSelection.setText(
                    rule.getStartDate().toString(dateFormat) + "-" + rule.getEndDate().toString(dateFormat)
            );
            dateDeleteButton.setVisibility(View.VISIBLE);
        } else {
            dateSelection.setText("");
            dateDeleteButton.setVisibility(View.GONE);
        }

        if (rule.hasTimeInterval()) {
            timeSelection.setText(
                    rule.getStartTime().toString(timeFormat) + "-" + rule.getEndTime().toString(timeFormat)
            );
            timeDeleteButton.setVisibility(View.VISIBLE);
        } else {
            timeSelection.setText("");
            timeDeleteButton.setVisibility(View.GONE);
        }

        // The day text comes from the rule itself, not from the weekday labels built in the days
        // handler.
        daysSelection.setText(rule.getDaysText());
        // The switch is checked exactly when the status is ACTIVE. Any other status shows it
        // unchecked.
        activeSwitch.setCheckedQuietly(rule.getStatus() == ObjectStatus.ACTIVE, true);
    }
}
