/*
 * Each constant pairs a Command with built-in display defaults: enabled flag, label resource, icon
 * path, color attribute and key code. Per-constant override fields sit on top of these defaults.
 * loadOverrides parses the overrides lazily from Setting.COMMAND_CONFIG on the first getter or
 * setter call, guarded by commandsLoaded. A change listener on that setting runs initialize, which
 * resets and re-parses. Setters and reset mark configDirty, and saveConfig writes every customized
 * constant back as one semicolon-separated line while its own listener is detached. getTextColor
 * caches a light or dark text drawable chosen from the effective background color.
 */
package command;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.Setting;
import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;

/**
 * Befehle der Kasse mit ihren Standardwerten.
 * <p/>
 * Text, Farbe, Icon und Tastencode können pro Befehl überschrieben werden; die Überschreibungen werden
 * zeilenweise in {@link Setting#COMMAND_CONFIG} gespeichert (Name;Text;Farbe;Icon;Tastencode).
 */
public enum CommandEnum {

  /**
   * A labelRes of 0 makes getDefaultLabel return an empty string.
   */
  NONE(false, 0,
      "", R.drawable.background_simplebutton_transparent,
      new HiddenCommand(), 0),

  BACK(false, R.string.lbl_back,
      "file:///android_asset/icons/back.png", R.attr.commandButtonColorAccent,
      new BackCommand(), 0),

  RECEIPT_CUSTOMER(false, R.string.lbl_receiptCustomerSelect,
      "file:///android_asset/icons/customer.png", R.attr.commandButtonColorSecondary,
      new CustomerSelectCommand(), 136),

  RECEIPT_CUSTOMERREMOVE(false, R.string.lbl_receiptCustomerRemove,
      "file:///android_asset/icons/delete.png", R.attr.commandButtonColorSecondary,
      new CustomerRemoveCommand(), 0),

  TEST_SMOKETEST_TSE(true, R.string.lbl_test_smokeTestTSE,
      "", R.attr.commandButtonColorAccent,
      new SmokeTestTseCommand(), 0),

  TEST_SMOKETEST_COUPONS(true, R.string.lbl_test_smokeTestCoupons,
      "", R.attr.commandButtonColorAccent,
      new SmokeTestCommand(), 0),

  TEST_SMOKETEST_RECEIPTS(true, R.string.lbl_test_smokeTestReceipts,
      "", R.attr.commandButtonColorAccent,
      new SmokeTestReceiptsCommand(), 0),

  TEST_SMOKETEST_OPEN_RECEIPTS(true, R.string.lbl_test_smokeTestOpenReceipts,
      "", R.attr.commandButtonColorAccent,
          new SmokeTestOpenReceiptsCommand(), 0),

  TEST_SMOKETEST_PRINTER(true, R.string.lbl_test_smokeTestPrinter,
      "", R.attr.commandButtonColorAccent,
          new SmokeTestPrinterCommand(), 0),

  TEST_SMOKETEST_RECORDS(true, R.string.lbl_test_smokeTestRecords,
      "", R.attr.commandButtonColorAccent,
      new SmokeTestTimeRecordsCommand(), 0),

  MENU(true, R.string.lbl_menu,
      "file:///android_asset/icons/menu.png", R.attr.commandButtonColorAccent,
      new OpenMenuCommand(), 0),

  RECEIPT_SELECT(true, R.string.lbl_receiptSelectAll,
      "", R.attr.commandButtonColorSecondary,
      new ReceiptSelectCommand(), 132),

  RECEIPT_SELECT_OPEN(true, R.string.lbl_receiptSelectOpen,
      "", R.attr.commandButtonColorSecondary,
      new OpenReceiptsCommand(), 131),

  RECEIPT_CASH(true, R.string.lbl_receiptCash,
      "file:///android_asset/icons/cash.png", R.attr.commandButtonColorSecondary,
      new CashPaymentCommand(), 137),

  RECEIPT_CASH_DIRECT(true, R.string.lbl_receiptCashDirect,
      "file:///android_asset/icons/cash.png", R.attr.commandButtonColorSecondary,
      new PaymentMethodCommand(), 138),

  RECEIPT_CASHLESS_DIRECT(true, R.string.lbl_receiptCashLessDirect,
          "file:///android_asset/icons/cash.png", R.attr.commandButtonColorSecondary,
          new CashLessDirectCommand(), 0),

  RECEIPT_CANCEL(true, R.string.lbl_receiptCancel,
      "file:///android_asset/icons/delete.png", R.attr.commandButtonColorAccent,
      new ReceiptCancelCommand(), 0),

  RECEIPT_REOPEN(false, 0,
      "", R.attr.commandButtonColorSecondary,
      new ReceiptReopenCommand(), 0),

  RECEIPT_DISCOUNT(true, R.string.lbl_discount,
      "file:///android_asset/icons/discount.png", R.attr.commandButtonColorSecondary,
      new DiscountSelectCommand(), 0),

  RECEIPT_TOGGLE_TAXMODE(true, R.string.lbl_fieldValueTaxHandling,
      "file:///android_asset/icons/toggle.png", R.attr.commandButtonColorSecondary,
      new TaxAlternativeCommand(), 0),

  PRICE_LEVEL_TOGGLE(true, R.string.lbl_priceLevel,
      "file:///android_asset/icons/toggle.png", R.attr.commandButtonColorAccent,
      new PriceLevelCommand(), 0),

  RECEIPT_NEW(true, R.string.lbl_receiptNew,
      "file:///android_asset/icons/add.png", R.attr.commandButtonColorSecondary,
      new ShowReceiptCommand(), 135),

  RECEIPT_WAREHOUSE(true, R.string.lbl_warehouseBooking,
      "file:///android_asset/icons/add.png", R.attr.commandButtonColorSecondary,
      new WarehouseBookingCommand(), 0),

  RECEIPT_NULL(true, R.string.lbl_receiptNull,
      "file:///android_asset/icons/add.png", R.attr.commandButtonColorSecondary,
      new CreateNullReceiptCommand(), 0),

  RECEIPT_PRINTVOUCHER(true, R.string.lbl_receiptPrintVoucher,
      "file:///android_asset/icons/print.png", R.attr.commandButtonColorSecondary,
      new PrintReceiptCommand(), 0),

  RECEIPT_PROTOCOL(true, R.string.lbl_protocolReceipt,
      "file:///android_asset/icons/protocol.png", R.attr.commandButtonColorSecondary,
      new ShowProtocolCommand(), 0),

  RECEIPT_SPLIT(true, R.string.lbl_receiptSplit,
      "file:///android_asset/icons/split.png", R.attr.commandButtonColorSecondary,
      new ReceiptSplitCommand(), 0),

  RECEIPT_PRINTINVOICE(true, R.string.lbl_receiptPrintInvoice,
      "file:///android_asset/icons/print.png", R.attr.commandButtonColorSecondary,
      new ReprintReceiptCommand(), 0),

  RECEIPT_DISPLAYINVOICE(true, R.string.lbl_receiptDisplayInvoice,
      "file:///android_asset/icons/print.png", R.attr.commandButtonColorSecondary,
      new ReceiptInvoiceDisplayCommand(), 0),

  RECEIPT_PRINTLATESTPAIDINVOICE(true, R.string.lbl_receiptPrintLatestPaidInvoice,
      "file:///android_asset/icons/print.png", R.attr.commandButtonColorSecondary,
      new ReprintLastReceiptCommand(), 0),  

  RECEIPT_DISPLAYLATESTPAIDINVOICE(true, R.string.lbl_receiptDisplayLatestPaidInvoice,
      "file:///android_asset/icons/print.png", R.attr.commandButtonColorSecondary,
      new ReceiptDisplayCommand(), 0),

  RECEIPT_SEND(true, R.string.lbl_receiptSendInvoice,
      "file:///android_asset/icons/send.png", R.attr.commandButtonColorSecondary,
      new ReceiptSendCommand(), 0),
  
  RECEIPT_PARK(true, R.string.lbl_receiptPark,
      "file:///android_asset/icons/park.png", R.attr.commandButtonColorAccent,
      new ParkReceiptCommand(), 139),

  RECEIPT_COPY(true, R.string.lbl_receiptCopy,
      "file:///android_asset/icons/copy.png", R.attr.commandButtonColorAccent,
      new ReceiptCopyCommand(), 0),

  RECEIPT_SWITCHUSER(true, R.string.lbl_receiptSwitchUser,
      "file:///android_asset/icons/refresh.png", R.attr.commandButtonColorAccent,
      new ReceiptSwitchUserCommand(), 0),

  RECEIPT_SHOWDIGITALRECEIPTQR(true, R.string.lbl_digitalReceipt,
          "file:///android_asset/icons/print.png", R.attr.commandButtonColorAccent,
          new DigitalReceiptCommand(), 0),

  CLOSING_RUN(true, R.string.lbl_closing,
      "file:///android_asset/icons/report_lock.png", R.attr.commandButtonColorSecondary,
      new DaldaFenCreateCommand(), 0),

  CLOSING_RUN_SIM(false, R.string.lbl_closingSim,
      "", R.attr.commandButtonColorSecondary,
      new DaldaFenSimCommand(), 0),

  CLOSING_RUN_SIM_USER(false, R.string.lbl_closingSimUser,
      "", R.attr.commandButtonColorSecondary,
      new DaldaFenSimUserCommand(), 0),

  PRINTADDONTEXT(true, R.string.lbl_addonText,
      "file:///android_asset/icons/print.png", R.attr.commandButtonColorSecondary,
      new ReceiptPrintAddonCommand(), 0),

  PAYMENT(true, R.string.lbl_payment,
      "file:///android_asset/icons/payed.png", R.attr.commandButtonColorSecondary,
      new PayInOutCommand(), 0),

  LOCKSCREEN(true, R.string.lbl_lockscreen,
      "file:///android_asset/icons/locked.png", R.attr.commandButtonColorAccent,
      new LockCommand(), 142),

  ADD_USER(true, R.string.lbl_loginUser,
      "file:///android_asset/icons/user_new.png", R.attr.commandButtonColorSecondary,
      new SwitchUserCommand(), 0),

  CUSTOMER_OVERVIEW(true, R.string.lbl_customerOverview,
      "file:///android_asset/icons/home.png", R.attr.commandButtonColorAccent,
      new NewCustomerCommand(), 133),

  TIMERECORDING(true, R.string.lbl_timeRecording,
      "file:///android_asset/icons/clock.png", R.attr.commandButtonColorAccent,
      new TimeRecordCommand(), 0),

  SCALE(true, R.string.lbl_scale,
      "file:///android_asset/icons/scale.png", R.attr.commandButtonColorAccent,
      new ScaleTestCommand(), 140),

  EXIT_APP(true, R.string.lbl_exitApp,
      "file:///android_asset/icons/poweroff.png", R.attr.commandButtonColorAccent,
      new ExitAppCommand(), 0),

  PRICE_REQUEST(true, R.string.lbl_priceRequest,
      "file:///android_asset/icons/basic2-164.png", R.attr.commandButtonColorSecondary,
      new PriceRequestCommand(), 0),

  /**
   * The DUMMY constants are enabled, have no label and no icon, and all run a DisabledCommand.
   */
  DUMMY1(true, 0,
      "", R.color.my_transparent,
      new DisabledCommand(), 0),

  DUMMY2(true, 0,
      "", R.color.my_transparent,
      new DisabledCommand(), 0),

  DUMMY3(true, 0,
      "", R.color.my_transparent,
      new DisabledCommand(), 0),

  DUMMY4(true, 0,
      "", R.color.my_transparent,
      new DisabledCommand(), 0),

  DUMMY5(true, 0,
      "", R.color.my_transparent,
      new DisabledCommand(), 0),

  DUMMY6(true, 0,
      "", R.color.my_transparent,
      new DisabledCommand(), 0);

  /**
   * Cleared by initialize(); while false, the next getter or setter re-reads COMMAND_CONFIG into the
   * constants.
   */
  private static boolean commandsLoaded = false;
  /**
   * One flag for all constants. reset and the setters set it; only saveConfig clears it.
   */
  private static boolean configDirty = false;

  private final boolean enabled;
  private final int labelRes;
  private final String iconPath;
  /**
   * Resolved through UiUtils.getThemeColor in getColor when no color override is active.
   */
  private final int buttonColorAttr;
  private final Command action;
  private final int defaultKeyCode;

  CommandEnum(boolean enabled, int labelRes, String iconPath,
              int buttonColorAttr, Command action, int defaultKeyCode) {
    this.enabled = enabled;
    this.labelRes = labelRes;
    this.iconPath = iconPath;
    this.buttonColorAttr = buttonColorAttr;
    this.action = action;
    this.defaultKeyCode = defaultKeyCode;
  }

  /**
   * chooseTextColor picks white or black against the background; white maps to the light text
   * drawable and anything else to the dark one.
   */
  private static int textColorFor(int backgroundColor) {
    final int textColor = UiUtils.chooseTextColor(backgroundColor, Color.WHITE, Color.BLACK);

    if (textColor == Color.WHITE) {
      return R.drawable.textcolor_simplebutton_light;
    }

    return R.drawable.textcolor_simplebutton_dark;
  }

  /**
   * Held in a field so that saveConfig can remove and re-add this same listener instance.
   */
  private static final Setting.SettingListener reloadCallback = () -> initialize();

  static {
    // Runs once when the enum class initializes, after every constant has been constructed.
    Setting.COMMAND_CONFIG.addChangeListener(reloadCallback);
  }

  /**
   * "<default>", a colorOverride of 0 and a keyCodeOverride of -1 mean the built-in value is used. A textColorCache of 0 means the text color
   * is not computed yet.
   */
  private String customText = "<default>";
  private String customIcon = "<default>";
  private int colorOverride = 0;
  private int textColorCache = 0;
  private int keyCodeOverride = -1;

  /**
   * Getters use the override fields only while this is true, and saveConfig writes only constants
   * where it is true.
   */
  private boolean customized = false;

  /**
   * commandsLoaded is cleared after resetAll, which loadOverrides needs to actually re-parse.
   * resetAll also marks the config dirty.
   */
  private static void initialize() {
    // reset calls loadOverrides itself, so on a first call the config is parsed and then cleared.
    // resetAll also sets configDirty, so the next saveConfig rewrites the setting even without a
    // user change.
    resetAll();
    commandsLoaded = false;
    // Re-parses eagerly rather than waiting for the next getter.
    loadOverrides();
  }

  private static void loadOverrides() {
    if (commandsLoaded) return;

    // Set before parsing, so a malformed config is not parsed again until initialize clears the
    // flag.
    commandsLoaded = true;

    final Setting st = Setting.COMMAND_CONFIG;
    // An empty setting leaves every constant at its built-in defaults.
    if (st.getValue().length() > 0) {
      String[] lines = st.getValue().split("\n");
      for (String line : lines) {
        // split drops trailing empty fields, so "BACK;;" gives one part. A line of only semicolons
        // gives zero parts and is skipped here. An empty line gives one empty part, and
        // valueOf("") then fails into the catch below.
        String[] parts = line.split(";");
        if (parts.length == 0) {
          AppLog.warnTagged("Speedy", "CommandEnum.loadAllFromDB: ignore empty line");
          continue;
        }

        try {
          // An unknown name makes valueOf throw IllegalArgumentException, which the catch logs
          // before moving to the next line.
          final CommandEnum cmd = valueOf(parts[0]);
          // A line holding only a name still marks the constant customized, but every value stays
          // at "<default>".
          cmd.customized = true;
          if (parts.length > 1) {
            // For example, "RECEIPT_CASH;Bar;<default>;<default>;150" sets the text to "Bar", the
            // color to 0, keeps the default icon, and sets key 150.
            cmd.customText = parts[1];
          }
          if (parts.length > 2) {
            // A color that cannot be parsed falls back to 0, which means the theme color.
            cmd.colorOverride = parts[2].equals("<default>")
                ? 0
                : Utility.parseColor(parts[2], 0);
            // Clearing the cache makes getTextColor recompute against the new background.
            cmd.textColorCache = 0;
          }
          if (parts.length > 3) {
            cmd.customIcon = parts[3];
          }
          if (parts.length > 4) {
            // -1, the built-in marker, is passed as the fallback for text that cannot be parsed.
            cmd.keyCodeOverride = parts[4].equals("<default>")
                ? -1
                : Utility.parseIntOrDefault(parts[4], -1);
          }
        } catch (Exception e) {
          // Fields assigned before an exception on this line stay set.
          AppLog.warnTagged("Speedy", "CommandEnum.loadAllFromDB: valueOf '" + parts[0] + "' failed with " +
              e.getClass() + " " + e.getMessage());
        }
      }
    }
  }

  /**
   * This changes memory only; saveConfig must run to store the reset state.
   */
  public static void resetAll() {
    // Each reset also sets configDirty.
    for (CommandEnum command : CommandEnum.values()) {
      command.reset();
    }
  }

  public static void saveConfig() {
    // Nothing is written unless a setter or reset ran since the last save.
    if (configDirty) {
      configDirty = false;
      StringBuilder sb = new StringBuilder();

      for (CommandEnum command : CommandEnum.values()) {
        if (command.customized) {
          // Newlines go only between entries, never before the first.
          sb.append(sb.length() > 0 ? "\n" : "");
          // Each row is name;text;color;icon;key, with a 0 color and a -1 key written as
          // "<default>". For example, a key-only override on BACK gives
          // "BACK;<default>;<default>;<default>;150".
          sb.append(command.name()).append(";")
              .append(command.customText).append(";")
              .append(command.colorOverride == 0
                  ? "<default>"
                  : Utility.toHexColor(command.colorOverride, true, true)).append(";")
              .append(command.customIcon).append(";")
              .append(command.keyCodeOverride == -1
                  ? "<default>"
                  : command.keyCodeOverride);
        }
      }

      // the own listener is removed while writing, so saving does not trigger a reload
      Setting st = Setting.COMMAND_CONFIG;
      // Without the removal, the write would run initialize, which would reset every constant,
      // re-parse, and set configDirty again.
      st.removeChangeListener(reloadCallback);
      st.setValue(sb.toString());
      st.addChangeListener(reloadCallback);
    }
  }

  public int getColor() {
    loadOverrides();

    // Otherwise the theme attribute is resolved against the ContextManager context on every call.
    if (customized && colorOverride != 0) {
      return colorOverride;
    }

    return UiUtils.getThemeColor(ContextManager.getContext(), buttonColorAttr);
  }

  /**
   * Does not call loadOverrides; the action is never overridden.
   */
  public Command getAction() {
    return action;
  }

  public String getLabel() {
    loadOverrides();

    // An empty custom text counts as an override, so setCustomText(null) leads to a blank label.
    if (customized && !customText.equals("<default>")) {
      return customText;
    }

    return getDefaultLabel();
  }

  public String getDefaultLabel() {
    // A labelRes of 0 yields an empty string instead of a resource lookup.
    if (labelRes != 0) {
      return ContextManager.getString(labelRes);
    }

    return "";
  }

  public Drawable getIcon() {
    final String path = getIconPath();

    final Context context = ContextManager.getApplicationContext();
    // A null bitmap, for example when the path cannot be loaded, makes getIcon return null.
    final Bitmap bitmap = ImageHelper.loadImage(context, path, -1, -1);

    if (bitmap != null) {
      return UiUtils.bitmapToDrawable(context, bitmap);
    }

    return null;
  }

  public String getIconPath() {
    loadOverrides();

    if (customized && !customIcon.equals("<default>")) {
      return customIcon;
    }

    return iconPath;
  }

  public int getKeyCode() {
    loadOverrides();

    if (customized && keyCodeOverride != -1) {
      return keyCodeOverride;
    }

    return defaultKeyCode;
  }

  public int getTextColor() {
    // Resource ids are non-zero, so 0 works as the "not computed" marker; getColor applies any
    // pending overrides before the color is chosen.
    if (textColorCache == 0) {
      textColorCache = textColorFor(getColor());
    }

    return textColorCache;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void reset() {
    // Loading first ensures that a later lazy load cannot overwrite the values reset below.
    loadOverrides();

    customized = false;
    customText = "<default>";
    customIcon = "<default>";
    colorOverride = 0;
    textColorCache = 0;
    keyCodeOverride = -1;
    // Marked dirty even when the constant had no overrides.
    configDirty = true;
  }

  public void setColor(int color) {
    loadOverrides();

    // Passing 0 clears only the color override; text, icon and key overrides are kept.
    if (color == 0) {
      colorOverride = 0;
      // customized stays true only if another override remains; for example, with only a color
      // set, setColor(0) clears it and saveConfig then omits the constant.
      customized = !customText.equals("<default>") || !customIcon.equals("<default>") || keyCodeOverride != -1;
      textColorCache = 0;
    } else {
      // Setting the same non-zero color again changes nothing and does not mark the config dirty.
      if (colorOverride == color) {
        return;
      }
      colorOverride = color;
      customized = true;

      // Computed eagerly here rather than on the next getTextColor call.
      textColorCache = textColorFor(color);
    }

    configDirty = true;
  }

  public void setCustomText(String customText) {
    loadOverrides();

    // null is stored as an empty string, which is a real override, not "<default>".
    final String text = customText == null ? "" : customText;

    if (this.customText.equals(text)) {
      return;
    }

    // Semicolons are replaced because saveConfig separates fields with them; "Cash;Card" is stored
    // as "Cash Card".
    this.customText = text.replace(";", " ");
    customized = true;
    configDirty = true;
  }

  public void setCustomIcon(String customIcon) {
    loadOverrides();

    final String icon = customIcon == null ? "" : customIcon;

    if (this.customIcon.equals(icon)) {
      return;
    }

    this.customIcon = icon;
    customized = true;
    configDirty = true;
  }

  public void setKeyCode(int keyCode) {
    loadOverrides();

    // An unchanged key code returns early and leaves the config clean.
    if (keyCodeOverride == keyCode) {
      return;
    }

    // a key code may only be assigned to one command
    for (CommandEnum commandEnum : CommandEnum.values()) {
      // Key 0 skips the loop, so several constants can hold 0 at the same time.
      if (keyCode != 0) {
        // getKeyCode includes built-in defaults. For example, giving BACK the key 136 moves
        // RECEIPT_CUSTOMER off its default 136 to an override of 0, marks it customized, and so
        // saves it.
        if (commandEnum != this && commandEnum.getKeyCode() == keyCode) {
          commandEnum.setKeyCode(0);
        }
      }
    }

    keyCodeOverride = keyCode;
    customized = true;
    configDirty = true;
  }
}
