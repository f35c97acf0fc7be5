/*
 * Drives the sales screen: onCreate binds views and adapters, handleIntent reacts to the start
 * extras, and onResume rebuilds everything from the settings through reloadScreen and listens to
 * sync phases until onPause. Product taps, the keypad, hardware keys and scanners end in
 * bookProduct, which adds or merges a position on the receipt shown in receiptDisplay. Commands
 * from the three grids and from key bindings act on that same receipt and report back through
 * onCommandStarted and onCommandFinished. Callbacks from both receipt displays change positions,
 * or move them between the two receipts while the split box is visible.
 */
package com.brideto.cashbox.view.main;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.LayoutEditor;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.general.ReceiptListAdapter;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.services.ServiceSyncStatusActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.brideto.commonslib.view.ListViewHorizontal;

import app.db.DbManager;
import app.devices.printing.InputProcessor;
import app.devices.printing.ObjectStatus;
import app.devices.printing.PasswordUtil;
import app.dialogs.BaseThemedActivity;
import app.dialogs.CashboxKeyboard;
import app.dialogs.SelectionDialog;
import app.externalorder.ExternalOrderData;
import app.model.AccessLevel;
import app.model.AppConfig;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.order.ExternalOrderEditDialog;
import app.order.TakeawayEditDialog;
import app.order.TakeawayOrder;
import app.payment.ReceiptPositionHelper;
import app.payment.ReceiptPositionUtils;
import app.payment.ReceiptUpdater;
import app.pricing.ProductQuickCreateDialog;
import app.settings2.CountrySettings;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.ui3.ActivityIntConsumer;
import app.ui3.CommandButtonAdapter;
import app.ui3.ExcludedCommandListAdapter;
import app.ui3.UserFlatAdapter;
import app.util.ImageHelper;
import app.util.Message;

import command.CashPaymentCommand;
import command.Command;
import command.CommandEnum;
import command.CommandListener;
import command.PriceRequestCommand;

/**
 * Main sales screen: product groups and products, the running receipt (and, while splitting, the
 * receipt being split), the three command lists, the keypad and the header with lock, sync state,
 * notifications, statistics and settings. Started (single task) with showLockscreen after the
 * start, calledByLockscreen after a login, exitApp to close the app, editMode to adjust the
 * layout, or receiptID to show that receipt.
 */
public class MainActivity extends BaseThemedActivity implements CommandListener, ReceiptListAdapter.ReceiptActionListener,
        CashboxKeyboard.KeyEventListener {

    /**
     * One parser for the whole screen; bookInput reads the last parsed values, so it must run
     * after processInput, including later from the quick-create dialog.
     */
    private final InputProcessor inputProcessor = new InputProcessor();
    private ImageView backgroundImageView;
    private View headerBox;
    private TextView cashboxNameTextView;
    private ListViewHorizontal userListView;
    private View demoImageView;
    private ImageView networkTrafficImage;
    private View receiptBox;
    private ReceiptDisplay receiptDisplay;
    private ReceiptDisplay receiptSplitBox;
    private GridView productGroupGridView;
    private GridView productGridView;
    private GridView commandList1GridView;
    private GridView commandList2GridView;
    private GridView commandList3GridView;
    private View keyboardBox;
    private EditText inputEditText;
    private CashboxKeyboard keyboard;
    private LayoutEditor layoutEditor;
    private ProductGroupAdapter productGroupAdapter;
    private ProductGridAdapter productGridAdapter;
    private ProductGroup selectedGroup;
    /**
     * Non-null only while the MENU dialog is open; its dismiss listener clears it and
     * onCommandStarted closes it.
     */
    private SelectionDialog commandListMoreDialog = null;

    /**
     * Called for each sync phase while the screen is resumed. A_IDLE and
     * C2_SEND_WITHOUT_CLIENTDATA leave the icon as it is; any phase not listed shows the error
     * icon.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener networkListener = phase -> {
        switch (phase) {
            case A_IDLE:
            case C2_SEND_WITHOUT_CLIENTDATA:
                break;
            case B_PREPARING_TO_SEND:
                networkTrafficImage.setImageResource(R.drawable.networktraffic_prepare);
                break;
            case C1_SEND_WITH_CLIENTDATA:
                networkTrafficImage.setImageResource(R.drawable.networktraffic_up);
                break;
            case D_PROCESSING_RESPONSE:
                networkTrafficImage.setImageResource(R.drawable.networktraffic_down);
                break;
            case E_SYNC_FINISHED_SUCCESS:
                networkTrafficImage.setImageResource(R.drawable.networktraffic_inactive);
                // Synced data may have changed products and receipts on screen.
                refreshProducts();
                receiptDisplay.refresh();
                break;
            default:
                networkTrafficImage.setImageResource(R.drawable.networktraffic_error);
                break;
        }
    };

    /**
     * IntConsumer callback of a booking in price-request mode: the detail screen for entering the
     * price has closed with resultCode. The mode ends unless it is locked.
     */
    public static void applyPriceRequest(MainActivity activity, PriceRequestCommand command, ReceiptPosition position, int resultCode) {
        // The position is highlighted only for RESULT_OK; the command grids are refreshed so the
        // price-request button shows its new state.
        command.clearAddActive();
        activity.receiptDisplay.refresh();
        if (resultCode == RESULT_OK) {
            activity.receiptDisplay.highlightPosition(position.getId(), true, false);
        }
        activity.refreshCommands();
    }

    public Receipt getMainReceipt() {
        return receiptDisplay.getReceipt();
    }

    /**
     * Shows or hides the split box. With takeMainReceipt the running receipt moves into the split
     * box, so its positions can be moved to the receipt shown below (a new one once the first
     * position arrives).
     */
    public void showSplitReceipt(boolean visible, boolean takeMainReceipt) {
        // The main display is emptied so the next booking or move gets a new receipt through
        // getOrCreateReceipt.
        if (visible && takeMainReceipt) {
            Receipt receipt = receiptDisplay.getReceipt();
            receiptDisplay.setReceipt(null, true, false);
            receiptSplitBox.setReceipt(receipt, true, false);
        }
        if (!visible) {
            // Hiding empties only the split box; the main display keeps its receipt.
            receiptSplitBox.setReceipt(null, true, false);
        }
        receiptSplitBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Move buttons point from each receipt to the other; positions can also be dragged.
        receiptSplitBox.setPositionFlags(visible, false, visible);
        receiptDisplay.setPositionFlags(visible, true, visible);
        receiptSplitBox.refresh();
        receiptDisplay.refresh();
    }

    /**
     * MENU command: every enabled command that none of the three command lists holds.
     */
    public void showCommandListMore() {
        // The three list settings are joined with semicolons into one exclusion list; the main
        // receipt is given as data, as for the command grids.
        ExcludedCommandListAdapter adapter = new ExcludedCommandListAdapter(this, this,
                Setting.COMMAND_LIST1.getValue() + ";" + Setting.COMMAND_LIST2.getValue() + ";" + Setting.COMMAND_LIST3.getValue(), false);
        adapter.setData(getMainReceipt());
        commandListMoreDialog = new SelectionDialog(this);
        commandListMoreDialog.setAdapter(adapter);
        commandListMoreDialog.setSearchBoxVisible(false);
        // Drops the reference so onCommandStarted does not dismiss a closed dialog.
        commandListMoreDialog.setOnDismissListener(dialog -> commandListMoreDialog = null);
        commandListMoreDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        backgroundImageView = findViewById(R.id.backgroundImageView);
        headerBox = findViewById(R.id.headerBox);
        cashboxNameTextView = findViewById(R.id.cashboxNameTextView);
        userListView = findViewById(R.id.userListView);
        demoImageView = findViewById(R.id.demoImageView);
        networkTrafficImage = findViewById(R.id.networkTrafficImage);
        receiptBox = findViewById(R.id.receiptBox);
        receiptDisplay = findViewById(R.id.receiptDisplay);
        receiptSplitBox = findViewById(R.id.receiptSplitBox);
        productGroupGridView = findViewById(R.id.productGroupGridView);
        productGridView = findViewById(R.id.productGridView);
        commandList1GridView = findViewById(R.id.commandList1GridView);
        commandList2GridView = findViewById(R.id.commandList2GridView);
        commandList3GridView = findViewById(R.id.commandList3GridView);
        keyboardBox = findViewById(R.id.keyboardBox);
        inputEditText = findViewById(R.id.inputEditText);
        layoutEditor = findViewById(R.id.layoutEditor);

        // The keypad goes in at index 1, after the first child of keyboardBox.
        keyboard = new CashboxKeyboard(this);
        keyboard.setEventListener(this);
        ((ViewGroup) keyboardBox).addView(keyboard, 1);

        // Group id -1 serves as home here, in onProductGroupClick and in bookProduct.
        selectedGroup = ProductGroup.findById(-1L);
        productGroupAdapter = new ProductGroupAdapter(this);
        productGroupGridView.setAdapter(productGroupAdapter);
        productGroupGridView.setOnItemClickListener(this::onProductGroupClick);
        productGridAdapter = new ProductGridAdapter(this);
        productGridView.setAdapter(productGridAdapter);
        productGridView.setOnItemClickListener(this::onProductClick);

        receiptDisplay.setOnReceiptActionListener(this);
        receiptSplitBox.setOnReceiptActionListener(this);
        // Any change of the shown receipt updates the command button states.
        receiptDisplay.setOnReceiptChangedEventHandler(this::refreshCommands);
        layoutEditor.setOnSomethingChangedListener(this::reloadScreen);

        // Registers the country's receipt handler and posts its warning into the notification centre.
        CountrySettings.getProvider();
        // Handles the launch intent; later intents come through onNewIntent because the activity
        // is reused.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Checked first and returned from, so no other extra is acted on when the app is closing.
        if (intent.getBooleanExtra("exitApp", false)) {
            // ApplicationExitActivity closes the cashbox and ends the app.
            startActivity(new Intent(this, ApplicationExitActivity.class));
            finish();
            return;
        }
        if (intent.getBooleanExtra("showLockscreen", false)) {
            startActivity(new Intent(this, LockscreenActivity.class));
        }
        // A missing editMode extra hides the editor, so each new intent without it leaves edit
        // mode.
        layoutEditor.setVisibility(intent.getBooleanExtra("editMode", false) ? View.VISIBLE : View.GONE);
        // The screen is refreshed in onResume, which follows.
        long receiptId = intent.getLongExtra("receiptID", -1L);
        // -1 means no receipt was asked for; the shown receipt then stays.
        if (receiptId != -1L) {
            receiptDisplay.setReceipt(Receipt.findById(receiptId), true, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadScreen();
        // The listener is registered only while resumed and removed in onPause, so sync phases
        // never update a paused screen.
        ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);
    }

    @Override
    protected void onPause() {
        ServiceSyncHelper.removeOnSyncFinishedListener(this, networkListener);
        super.onPause();
        DbManager.postProcessData();
    }

    /**
     * Rebuilds the screen from the settings, the licence and the logged-in user.
     */
    private void reloadScreen() {
        applyBackground();
        // A user without the header permission gets height 0; otherwise the header is as high as a
        // command button.
        headerBox.getLayoutParams().height = User.getLoggedIn().hasPermission(SettingsMenuItem.SHOW_HEADERBOX, AccessLevel.ALLOWED)
                ? Setting.COMMAND_BTN_HEIGHT.getIntValue() : 0;
        cashboxNameTextView.setText(Setting.CASHBOX_NAME.getValue());
        cashboxNameTextView.setTextSize(Setting.RECEIPT_FONT_SIZE.getIntValue());
        userListView.setAdapter(new UserFlatAdapter(this));
        demoImageView.setVisibility(LicenseManager.isDemoActive() ? View.VISIBLE : View.GONE);
        networkTrafficImage.setVisibility(ServiceSyncHelper.canSync() ? View.VISIBLE : View.GONE);

        receiptBox.getLayoutParams().width = Setting.RECEIPT_WIDTH.getIntValue();
        // Needed because the width was changed directly on the layout params.
        receiptBox.requestLayout();
        productGridView.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue());
        productGroupGridView.setVisibility(Setting.SHOW_BY_PRODUCT_GROUPS.getBoolean() ? View.VISIBLE : View.GONE);

        // Keyboard position 0 means no keypad.
        keyboard.setVisibility(Setting.KEYBOARD_POSITION.getIntValue() == 0 ? View.GONE : View.VISIBLE);
        keyboard.setLayout(Setting.KEYBOARD_LAYOUT.getIntValue());
        keyboard.setSizePercentage(Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue());

        // New adapters on each rebuild, so changed command lists and hide-inactive settings take
        // effect.
        commandList1GridView.setAdapter(new CommandButtonAdapter(this, this, Setting.COMMAND_LIST1.getValue(),
                Setting.COMMAND_LIST1_HIDE_INACTIVE.getBoolean()));
        commandList2GridView.setAdapter(new CommandButtonAdapter(this, this, Setting.COMMAND_LIST2.getValue(),
                Setting.COMMAND_LIST2_HIDE_INACTIVE.getBoolean()));
        commandList3GridView.setAdapter(new CommandButtonAdapter(this, this, Setting.COMMAND_LIST3.getValue(),
                Setting.COMMAND_LIST3_HIDE_INACTIVE.getBoolean()));
        commandList1GridView.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue());
        commandList2GridView.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue());
        commandList3GridView.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue());

        layoutEditor.updateVisibility();
        refreshProducts();
        receiptDisplay.refresh();
        refreshCommands();
    }

    /**
     * An empty setting falls back to the configured background URL; still empty gives black. A
     * value starting with "ff" or "#" is parsed as a color, anything else is loaded as an image at
     * the display height.
     */
    private void applyBackground() {
        Setting background = Setting.BACKGROUND;
        if (background.getValue().length() == 0) {
            // Written back into the setting, so later rebuilds find a value without the fallback.
            background.setValue(AppConfig.getBackgroundUrl());
        }
        if (background.getValue().length() == 0) {
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundColor(getResources().getColor(R.color.my_black));
        } else if (background.getValue().startsWith("ff") || background.getValue().startsWith("#")) {
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundColor(ColorPickerPanelView.parseColor(background.getValue()));
        } else {
            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);
            backgroundImageView.setImageBitmap(ImageHelper.loadImage(this, background.getValue(), -1, displaySize.y));
        }
    }

    private void refreshProducts() {
        // Both adapters follow selectedGroup; the product grid filters by it alone.
        productGroupAdapter.setSelectedGroup(selectedGroup);
        productGroupAdapter.notifyDataSetChanged();
        productGridAdapter.setFilter(selectedGroup, null);
        productGridAdapter.notifyDataSetChanged();
    }

    /**
     * The command buttons act on the running receipt.
     */
    private void refreshCommands() {
        // Relies on reloadScreen having set a CommandButtonAdapter on each grid; each gets the
        // current main receipt.
        for (GridView commandGridView : new GridView[]{commandList1GridView, commandList2GridView, commandList3GridView}) {
            ((CommandButtonAdapter) commandGridView.getAdapter()).setData(getMainReceipt());
        }
    }

    private void onProductGroupClick(AdapterView<?> parent, View view, int position, long id) {
        ProductGroup group = (ProductGroup) productGroupAdapter.getItem(position);
        // Home goes to the root group, Back to the parent of the current group; any other item
        // becomes the current group.
        if (group instanceof ProductGroupAdapter.HomeGroupItem) {
            group = ProductGroup.findById(-1L);
        } else if (group instanceof ProductGroupAdapter.BackGroupItem) {
            group = ProductGroup.findById(selectedGroup.getParentProductGroupId());
        }
        selectedGroup = group;
        refreshProducts();
    }

    private void onProductClick(AdapterView<?> parent, View view, int position, long id) {
        bookProduct((Product) productGridAdapter.getItem(position), 1.0, null);
    }

    /**
     * Books the product on the running receipt, which is created first if the settings allow it.
     * In price-request mode the position is booked pending and opens at once for entering its
     * price; cancelling there discards it.
     */
    private ReceiptPosition bookProduct(Product product, double quantity, Double price) {
        // Uses the shown receipt or creates one; an id of -1 means none could be created.
        Receipt receipt = receiptDisplay.getOrCreateReceipt(receiptDisplay.getReceipt());
        if (receipt.getId() == -1L) {
            ToastHelper.showMessage(this, R.string.txt_receiptOpenNone);
            return null;
        }
        if (!receipt.canBeChanged()) {
            ToastHelper.showMessageText(this, getString(R.string.txt_receiptReadonly).replace("$1", receipt.getReceiptNumber()));
            return null;
        }
        // The price-request command object holds the mode flag; it decides both whether the
        // position is booked pending and whether its detail opens.
        PriceRequestCommand priceRequest = (PriceRequestCommand) CommandEnum.PRICE_REQUEST.getAction();
        // Warehouse receipts (types 10 to 13) book warehouse positions on their warehouse; goods in
        // (type 10) is booked as a negative quantity.
        ReceiptPosition position = receipt.createOrMergePositionFromProduct(getController(), receipt.getReceiptType() >= 10 ? 10 : 0,
                product, receipt.getReceiptType() == 10 ? -quantity : quantity, price, false, receipt.getPaymentService(), priceRequest.isAddActive());
        // The position may have been merged into an existing one, so highlighting by id marks the
        // position that took the quantity.
        receiptDisplay.highlightPosition(position.getId(), true, true);
        receiptDisplay.refresh();
        if (priceRequest.isAddActive()) {
            // The consumer holds this activity, the command and the position, matching the
            // parameters of applyPriceRequest.
            ReceiptPositionHelper.openPositionDetail(this, position, new ActivityIntConsumer(this, priceRequest, position));
        }
        // With auto home every booking returns the product grid to the root group.
        if (Setting.ENABLE_PRODUCTGROUP_AUTO_HOME.getBoolean()) {
            selectedGroup = ProductGroup.findById(-1L);
            refreshProducts();
        }
        refreshCommands();
        return position;
    }

    /**
     * Enter on the keypad, keyboard or scanner: the input is split by InputProcessor into product
     * code, customer, quantity, price, discount and booking text, and the product is booked. An
     * unknown code offers the quick creation of an article where that is enabled.
     */
    private void processInput() {
        String input = inputEditText.getText().toString();
        // Cleared before parsing, so the field is ready for the next scan even when this input
        // fails.
        inputEditText.setText("");
        inputProcessor.processInput(input);
        Message error = inputProcessor.getError();
        // Every problem is shown; only an error stops here, a warning goes on to book.
        if (error.isProblem()) {
            ToastHelper.showStatus(this, error);
            if (error.isError()) {
                return;
            }
        }
        if (inputProcessor.getCustomer() != null) {
            // The first customer matching the search is set on the receipt, which is created if
            // needed; no match leaves the receipt unchanged.
            for (Object customer : Customer.getAll()) {
                if (((Customer) customer).matchesSearch(inputProcessor.getCustomer())) {
                    receiptDisplay.getOrCreateReceipt(getMainReceipt()).setCustomer(((Customer) customer).getId());
                    receiptDisplay.refresh();
                    break;
                }
            }
        }
        String code = inputProcessor.getProduct() != null ? inputProcessor.getProduct() : inputProcessor.getMiscInput();
        // An input holding only a customer or other parts without a code ends here after the
        // customer step.
        if (code == null || code.length() == 0) {
            return;
        }
        // The first active product in the visible sorted list that matches wins; inactive products
        // are skipped.
        for (Object candidate : Product.getVisibleSorted()) {
            Product product = (Product) candidate;
            if (product.getStatus() == ObjectStatus.ACTIVE && product.matchesSearch(code, true)) {
                bookInput(product);
                return;
            }
        }
        if (Setting.ENABLE_PRODUCT_AUTOCREATE.getBoolean()) {
            final ProductQuickCreateDialog dialog = new ProductQuickCreateDialog(this);
            dialog.setProductText(code);
            // In the home group or any group with a negative id the new article gets no group.
            dialog.setProductGroupId(selectedGroup.getId() < 0 ? -1L : selectedGroup.getId());
            dialog.setOnDismissListener(dialogInterface -> {
                // Only result code 1 books; the parser still holds this input, so quantity, price,
                // discount and text apply to the new article.
                if (dialog.getResultCode() == 1) {
                    refreshProducts();
                    bookInput(dialog.getProduct());
                }
            });
            dialog.show();
        } else {
            ToastHelper.showMessage(this, R.string.lbl_notFound);
        }
    }

    private void bookInput(Product product) {
        // Quantity defaults to 1.0 when none was typed; the price is passed as parsed and may be
        // null.
        ReceiptPosition position = bookProduct(product, inputProcessor.getQuantity() != null ? inputProcessor.getQuantity() : 1.0,
                inputProcessor.getPrice());
        // Null means no receipt or a read-only one; bookProduct has already shown the message.
        if (position == null) {
            return;
        }
        if (inputProcessor.getDiscount() != null) {
            ReceiptPositionUtils.addDiscount(position, inputProcessor.getDiscount(), getString(R.string.lbl_discount));
        }
        if (inputProcessor.getBookingText() != null) {
            ReceiptPositionUtils.setMemoText(position, inputProcessor.getBookingText());
        }
        receiptDisplay.refresh();
    }

    /**
     * Keys bound to a command run it; Enter books the input; everything else is typed into the
     * input field, so scanners and the keypad type there whatever has the focus. Back never
     * leaves the main screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A key bound to a command runs it only if the command's state is 0; otherwise the
            // loop goes on and the key may end up typed into the input field.
            for (CommandEnum commandEnum : CommandEnum.values()) {
                if (commandEnum.getKeyCode() == keyCode) {
                    Command command = commandEnum.getAction();
                    command.init(this, this);
                    command.setReceipt(getMainReceipt());
                    if (command.getState() == 0) {
                        command.execute();
                        return true;
                    }
                }
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                processInput();
                return true;
            }
            // Back on key down clears the input instead of leaving the screen.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                inputEditText.setText("");
                return true;
            }
        }
        // Back on key up is consumed too, so the activity never closes by Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // All remaining events, including the key up of handled keys, go to the input field;
        // returning true keeps the default handling out.
        inputEditText.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public void onKeyEvent(KeyEvent keyEvent) {
        // The on-screen keypad uses the same path as hardware keys.
        dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onCommandStarted(Command command) {
        if (commandListMoreDialog != null) {
            commandListMoreDialog.dismiss();
        }
    }

    /**
     * A command leaves the receipt to be shown in its receipt (-1 for none).
     */
    @Override
    public void onCommandFinished(Command command) {
        // Skipped while closing, e.g. after exitApp, so no views are updated on a finishing
        // screen.
        if (isFinishing()) {
            return;
        }
        // Taken before the display changes. Example: paying receipt A leaves the command with
        // another receipt; A is complete and the ids differ, so the invoice of A is shown.
        Receipt shownReceipt = getMainReceipt();
        receiptDisplay.setReceipt(command.getReceipt(), true, true);
        // A payment command leaves the receipt once it is paid.
        if (command instanceof CashPaymentCommand && Setting.ENABLE_INVOICE_AUTO_DISPLAY.getBoolean()
                && shownReceipt.isPaymentComplete() && shownReceipt.getId() != command.getReceipt().getId()) {
            Command invoiceDisplay = CommandEnum.RECEIPT_DISPLAYINVOICE.getAction();
            invoiceDisplay.init(this, null);
            invoiceDisplay.setReceipt(shownReceipt);
            invoiceDisplay.onEvent(true);
        }
        refreshProducts();
        refreshCommands();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultHandled()) {
            return;
        }
        // 1 is the settings screen, 3 and 4 the password prompts for settings and statistics.
        if (requestCode == 1) {
            // Only result code 900 from the settings screen rebuilds the screen.
            if (resultCode == 900) {
                reloadScreen();
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Started with request code 1 so its result is handled like a direct start.
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(this, StatisticsActivity.class));
                overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
            }
        }
    }

    public void onCashboxNameBoxClick(View view) {
        // With security handling 0 the lock command is not run from the name box.
        if (Setting.SECURITY_HANDLING.getIntValue() != 0) {
            Command command = CommandEnum.LOCKSCREEN.getAction();
            command.init(this, this);
            command.setReceipt(getMainReceipt());
            if (command.getState() == 0) {
                command.execute();
            }
        }
    }

    public void onNetworkTrafficImageClick(View view) {
        startActivity(new Intent(this, ServiceSyncStatusActivity.class));
    }

    public void onSettingsBtnClick(View view) {
        // Settings open without a prompt when the edition level is 0, security handling is not 1,
        // no password is stored or its parsed length is not positive.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0 ||
                Setting.SECURITY_HANDLING.getIntValue() != 1 ||
                Setting.SETTINGS_PASSWORD.getValue().length() == 0 ||
                PasswordUtil.parsePasswordLength(Setting.SETTINGS_PASSWORD.getValue()) <= 0) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 1);
            overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
        } else {
            Intent passwordActivity = new Intent(this, PasswordActivity.class);
            passwordActivity.putExtra("message", R.string.txt_passwordSettings);
            // With pwEncode the prompt hashes the entry and compares it with this stored value.
            passwordActivity.putExtra("pwcompare", Setting.SETTINGS_PASSWORD.getValue());
            passwordActivity.putExtra("pwhint", R.string.txt_passwordForgotten_Settings);
            passwordActivity.putExtra("allowExit", true);
            passwordActivity.putExtra("pwEncode", true);
            startActivityForResult(passwordActivity, 3);
        }
    }

    public void onStatisticsBtnClick(View view) {
        // Statistics open without a prompt when the edition level is 0, security handling is not 1
        // or no statistics password is stored.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0 ||
                Setting.SECURITY_HANDLING.getIntValue() != 1 ||
                Setting.STATISTICS_PASSWORD.getValue().length() == 0) {
            startActivity(new Intent(this, StatisticsActivity.class));
            overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
        } else {
            Intent passwordActivity = new Intent(this, PasswordActivity.class);
            passwordActivity.putExtra("message", R.string.txt_passwordStatistics);
            passwordActivity.putExtra("pwcompare", Setting.STATISTICS_PASSWORD.getValue());
            passwordActivity.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
            passwordActivity.putExtra("allowExit", true);
            passwordActivity.putExtra("pwEncode", true);
            startActivityForResult(passwordActivity, 4);
        }
    }

    /**
     * Runs the command on the receipt with this id, only if its state is 0.
     */
    private void runCommand(CommandEnum commandEnum, long receiptId) {
        Command command = commandEnum.getAction();
        command.init(this, this);
        command.setReceiptById(receiptId);
        if (command.getState() == 0) {
            command.execute();
        }
    }

    private boolean isSplitShown() {
        return receiptSplitBox.getVisibility() == View.VISIBLE;
    }

    /**
     * While splitting, moves quantity (or, without singleItem, one unit) of the position to the
     * other receipt.
     */
    private void moveToOtherReceipt(long receiptId, long positionId, boolean singleItem, double quantity) {
        Receipt source = Receipt.findById(receiptId);
        // The target is the display not holding the source; getOrCreateReceipt creates its receipt
        // when it is still empty.
        ReceiptDisplay target = receiptSplitBox.getReceipt().getId() == receiptId ? receiptDisplay : receiptSplitBox;
        ReceiptUpdater.moveReceiptPosition(getController(), source, target.getOrCreateReceipt(source), positionId, singleItem, quantity);
        receiptSplitBox.refresh();
        receiptDisplay.refresh();
    }

    /**
     * The head of an online order opens its order dialog; one of a takeaway order (held in the
     * memo) opens the takeaway dialog.
     */
    @Override
    public void onReceiptClicked(long receiptId) {
        Receipt receipt = Receipt.findById(receiptId);
        // An online order is checked first; a takeaway dialog opens only if the trimmed memo forms
        // a complete order, otherwise nothing happens.
        if (ExternalOrderData.fromContextData(receipt.getContextJson()) != null) {
            new ExternalOrderEditDialog(this, receiptId).show();
        } else if (new TakeawayOrder(receipt.getMemoText().trim()).isComplete()) {
            TakeawayEditDialog dialog = new TakeawayEditDialog(this, receipt.isEditable(false));
            dialog.bind(receipt);
            dialog.show();
        }
    }

    @Override
    public void onReceiptLongClicked(long rId) {
    }

    @Override
    public void onCustomerClicked(long rId) {
        runCommand(CommandEnum.RECEIPT_CUSTOMER, rId);
    }

    @Override
    public void onCustomerLongClicked(long rId) {
        runCommand(CommandEnum.RECEIPT_CUSTOMERREMOVE, rId);
    }

    @Override
    public void onPositionClicked(long rId, long rpId) {
        if (isSplitShown()) {
            // While splitting, a tap moves one unit to the other receipt instead of opening the
            // position.
            moveToOtherReceipt(rId, rpId, false, 0);
            return;
        }
        Message message = ReceiptPositionHelper.openPosition(this, rId, rpId);
        if (message.isProblem()) {
            ToastHelper.showStatus(this, message);
        }
    }

    @Override
    public void onPositionLongClicked(long rId, long rpId) {
        // A long click does the same as a click.
        onPositionClicked(rId, rpId);
    }

    /**
     * A position dragged from one receipt of the split onto the other moves there as a whole.
     */
    @Override
    public void onPositionDeleted(long receiptId, long rpId) {
        if (isSplitShown()) {
            // The whole current quantity moves, with singleItem set.
            moveToOtherReceipt(receiptId, rpId, true, ReceiptPosition.findPosition(receiptId, rpId).getQuantity());
        }
    }

    @Override
    public void setPositionQuantity(long rId, long rpId, boolean absolute, double quantity) {
        // While splitting the quantity is moved; otherwise only an absolute quantity is applied
        // and a relative one is ignored.
        if (isSplitShown()) {
            moveToOtherReceipt(rId, rpId, absolute, quantity);
        } else if (absolute) {
            changePositionQuantity(rId, rpId, quantity);
        }
    }

    @Override
    public void increasePositionQuantity(long rId, long rpId) {
        // Example: quantity 2 becomes 3; decreasing does the same with minus one.
        changePositionQuantity(rId, rpId, ReceiptPosition.findPosition(rId, rpId).getQuantity() + 1);
    }

    @Override
    public void decreasePositionQuantity(long rId, long rpId) {
        changePositionQuantity(rId, rpId, ReceiptPosition.findPosition(rId, rpId).getQuantity() - 1);
    }

    private void changePositionQuantity(long rId, long rpId, double quantity) {
        // A problem is shown but the data is still post-processed and the receipt redrawn.
        Message message = ReceiptPositionUtils.changeQuantity(ReceiptPosition.findPosition(rId, rpId), quantity, true);
        if (message.isProblem()) {
            ToastHelper.showStatus(this, message);
        }
        DbManager.postProcessData();
        receiptDisplay.refresh();
    }

    @Override
    public void onRemarkClicked(long receiptId) {
        final Receipt receipt = Receipt.findById(receiptId);
        final ActionDialog dialog = new ActionDialog(this);
        dialog.setTitle(R.string.lbl_remark);
        dialog.showInputField(true);
        dialog.setInputText(receipt.getRemark());
        dialog.setActionButtonTextRes(R.string.lbl_OK);
        dialog.setOnDismissListener(dialogInterface -> {
            // Only result code 3 stores the entered remark; any other way of closing keeps the old
            // one.
            if (dialog.getResultCode() == 3) {
                receipt.setRemark(dialog.getInputText());
                receiptDisplay.refresh();
            }
        });
        dialog.show();
    }
}
