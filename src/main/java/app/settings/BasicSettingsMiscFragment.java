/*
 * Shows and edits miscellaneous app settings: security mode and passwords, business-day shift,
 * default warehouse, coupons, deposit handling, backup directory and count, fullscreen, sound
 * volumes and theme. onCreateView binds the widgets, onViewCreated sets adapters, ranges and
 * listeners, and onResume calls loadSettings, which copies Setting values into the widgets and
 * then runs updateViewVisibility to show only what the license edition and features allow. onPause
 * calls saveSettings, which writes back only widgets that report a change. Some actions take
 * effect at once instead: security mode selection, the deposit switch, volume release, theme
 * selection and directory selection. Password buttons open PasswordActivity for a result, and
 * onActivityResult hashes and stores the new password before reloading.
 */
package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.coupons.CouponSettingsActivity;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SeekBarWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.model.AccountType;
import app.model.AppConfig;
import app.model.Balance;
import app.model.DepositHandler;
import app.model.LicenseManager;
import app.model.RecordType;
import app.model.Setting;

import java.io.File;
import java.util.List;

import app.dialogs.TextDrawableAdapter;

import app.ui2.BaseActivity;
import app.ui2.ToastHelper;

import app.devices.printing.PasswordUtil;

import services.AppServiceLocator;

/**
 * Fragment für diverse Einstellungen, insbesondere auch für Sicherheit.
 */
public class BasicSettingsMiscFragment extends Fragment {
  /**
   * Request codes for PasswordActivity; onActivityResult maps each one back to the password
   * setting it replaces, so the four values must stay distinct.
   */
  private static final int REQ_PW_LOCK = 301;
  private static final int REQ_PW_SETTINGS = 302;
  private static final int REQ_PW_STATISTICS = 303;
  private static final int REQ_PW_POS = 304;

  /**
   * Widget references are bound in onCreateView and nulled in onDetach; every method below assumes
   * it runs between those two calls.
   */
  private SpinnerWithLabel securityHandlingSpinner;
  private TextView userMgmtHintText;
  private SwitchWithLabel multiUserSwitch;
  private SelectionButtonWithLabel screenLockPasswordButton;
  private TextView screenLockPasswordWarning;
  private SelectionButtonWithLabel settingsPasswordButton;
  private TextView settingsPasswordWarning;
  private SelectionButtonWithLabel statisticsPasswordButton;
  private SelectionButtonWithLabel posEditPasswordButton;
  private NumberPickerWithLabel businessDayShiftPicker;
  private SelectionButtonWithLabel defaultWarehouseButton;
  private ButtonWithScaledImage couponSettingsButton;
  private SwitchWithLabel depositHandlingSwitch;
  private DirectorySelectionView backupDirectorySelection;
  private NumberPickerWithLabel maxBackupCountPicker;
  private TextView backupWarningText;
  private SwitchWithLabel fullscreenSwitch;
  private SeekBarWithLabel successSoundVolume;
  private SeekBarWithLabel errorSoundVolume;
  private SpinnerWithLabel themeSpinner;

  /**
   * Fills every widget from its stored Setting, rebuilds the backup warning text and recomputes
   * visibility last. Runs on resume, after a password result and after a directory pick.
   */
  private void loadSettings() {
    securityHandlingSpinner.setSelection(Setting.SECURITY_HANDLING.getIntValue(), false, true);

    // The hint text depends only on the USER_MANAGEMENT feature; updateViewVisibility sets the
    // same text again in its SCALE branch.
    if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
      userMgmtHintText.setText(R.string.txt_securityHandling_userFeatureHint);
    }
    else {
      userMgmtHintText.setText(R.string.txt_securityHandling_userFeatureMissing);
    }
    multiUserSwitch.setCheckedQuietly(Setting.QUICK_USER_SWITCH.getBoolean(), true);

    // The buttons show the masked form of the stored value rather than the value itself; a
    // non-empty text later makes updateViewVisibility show the matching warning label.
    screenLockPasswordButton.setText(PasswordUtil.maskPassword(Setting.LOCK_PASSWORD.getValue()));
    settingsPasswordButton.setText(PasswordUtil.maskPassword(Setting.SETTINGS_PASSWORD.getValue()));
    statisticsPasswordButton.setText(PasswordUtil.maskPassword(Setting.STATISTICS_PASSWORD.getValue()));
    posEditPasswordButton.setText(PasswordUtil.maskPassword(Setting.RECEIPTEDIT_PASSWORD.getValue()));

    // The label is derived from the picker value, so it has to be refreshed right after the value
    // is set.
    businessDayShiftPicker.setValue(Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), false, true);
    updateBusinessDayLabel();

    // The stored id is resolved to a Balance entity so the button can show the selected warehouse.
    defaultWarehouseButton.setSelectedEntity(Balance.getById(Setting.WAREHOUSE_DEFAULT_ID.getLong()), true);

    depositHandlingSwitch.setCheckedQuietly(Setting.ENABLE_DEPOSIT_HANDLING.getBoolean(), true);

    backupDirectorySelection.setPath(Setting.BACKUP_DIRECTORY.getValue(), true);
    maxBackupCountPicker.setValue(Setting.BACKUP_MAX_COUNT.getIntValue(), false, true);

    // The warning stays empty unless the backup selection is visible and the stored directory is
    // missing, not a directory, or not both readable and writable. The visibility tested here is
    // the one left by the previous updateViewVisibility run, because that method only runs at the
    // end of this one.
    String warningText = "";
    String directory = Setting.BACKUP_DIRECTORY.getValue();
    if (backupDirectorySelection.getVisibility() == View.VISIBLE && directory != null) {
      File dir = new File(directory);
      if (!dir.exists() || !dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
        // Placeholder "$1" becomes the directory path and "$2" the app namespace.
        warningText = getString(R.string.txt_directoryNotReadable).replace("$1", Setting.BACKUP_DIRECTORY.getValue()).replace("$2", LicenseManager.getAppNamespace());
      }
    }
    backupWarningText.setText(warningText);

    fullscreenSwitch.setCheckedQuietly(Setting.ENABLE_FULLSCREEN.getBoolean(), true);
    successSoundVolume.setProgressValue(Setting.AUDIO_VOLUME_SUCCESS_SOUND.getIntValue(), true);
    errorSoundVolume.setProgressValue(Setting.AUDIO_VOLUME_ERROR_SOUND.getIntValue(), true);

    // The stored theme value is matched to a spinner position through TextItemAdapter, so the
    // adapter set in onViewCreated must already be in place.
    int themePos = ((TextItemAdapter) themeSpinner.getAdapter()).findPosition(Setting.APP_THEME.getValue());
    themeSpinner.setSelection(themePos, false, true);

    // This has to come last, because visibility reads the backup warning text and the security
    // mode loaded above.
    updateViewVisibility();
  }


  /**
   * Hides every managed widget, then turns widgets back on according to the edition level and
   * licensed features. The later blocks only switch widgets on; the exception is
   * backupWarningText, which follows whether it has text. The two sound volume bars are not
   * touched here and keep their layout visibility.
   */
  private void updateViewVisibility() {
    securityHandlingSpinner.setVisibility(View.GONE);
    userMgmtHintText.setVisibility(View.GONE);
    multiUserSwitch.setVisibility(View.GONE);
    screenLockPasswordButton.setVisibility(View.GONE);
    screenLockPasswordWarning.setVisibility(View.GONE);
    settingsPasswordButton.setVisibility(View.GONE);
    settingsPasswordWarning.setVisibility(View.GONE);
    statisticsPasswordButton.setVisibility(View.GONE);
    posEditPasswordButton.setVisibility(View.GONE);
    businessDayShiftPicker.setVisibility(View.GONE);
    defaultWarehouseButton.setVisibility(View.GONE);
    couponSettingsButton.setVisibility(View.GONE);
    depositHandlingSwitch.setVisibility(View.GONE);
    backupDirectorySelection.setVisibility(View.GONE);
    maxBackupCountPicker.setVisibility(View.GONE);
    backupWarningText.setVisibility(View.GONE);
    fullscreenSwitch.setVisibility(View.GONE);
    themeSpinner.setVisibility(View.GONE);

    // Level 0 shows only fullscreen. Level 1 shows the password buttons whatever the security mode
    // is. Level 2 depends on SECURITY_HANDLING and on licensed version thresholds. Level 3 shows
    // only deposit handling. Any other level leaves only the feature-driven widgets below.
    // Example: level 2 with mode 0 shows the spinner, deposit and fullscreen, but no password
    // buttons and no user hint.
    switch (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)) {
      case 0:
        fullscreenSwitch.setVisibility(View.VISIBLE);
        break;
      case 1:
        securityHandlingSpinner.setVisibility(View.VISIBLE);
        screenLockPasswordButton.setVisibility(View.VISIBLE);
        settingsPasswordButton.setVisibility(View.VISIBLE);
        statisticsPasswordButton.setVisibility(View.VISIBLE);
        posEditPasswordButton.setVisibility(View.VISIBLE);
        depositHandlingSwitch.setVisibility(View.VISIBLE);
        fullscreenSwitch.setVisibility(View.VISIBLE);
        break;
      case 2:
        securityHandlingSpinner.setVisibility(View.VISIBLE);
        if (Setting.SECURITY_HANDLING.getIntValue() == 1) {
          screenLockPasswordButton.setVisibility(View.VISIBLE);
          settingsPasswordButton.setVisibility(View.VISIBLE);
          statisticsPasswordButton.setVisibility(View.VISIBLE);
          posEditPasswordButton.setVisibility(View.VISIBLE);
        }
        else if (Setting.SECURITY_HANDLING.getIntValue() == 2) {
          userMgmtHintText.setVisibility(View.VISIBLE);
        }
        depositHandlingSwitch.setVisibility(View.VISIBLE);
        fullscreenSwitch.setVisibility(View.VISIBLE);

        if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
          businessDayShiftPicker.setVisibility(View.VISIBLE);
        }
        if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
          backupDirectorySelection.setVisibility(View.VISIBLE);
          maxBackupCountPicker.setVisibility(View.VISIBLE);
          // Shown only when loadSettings put a warning text into it.
          backupWarningText.setVisibility(backupWarningText.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_2)) {
          // The theme spinner stays hidden when its adapter offers no entries.
          if (themeSpinner.getCount() > 0) {
            themeSpinner.setVisibility(View.VISIBLE);
          }
        }
        break;
      case 3:
        depositHandlingSwitch.setVisibility(View.VISIBLE);
        break;
    }

    // The SCALE feature adds the security widgets and backup widgets on top of whatever the
    // edition enabled. In mode 2 it also resets the hint text in the same way loadSettings does.
    if (LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
      securityHandlingSpinner.setVisibility(View.VISIBLE);
      if (Setting.SECURITY_HANDLING.getIntValue() == 1) {
        screenLockPasswordButton.setVisibility(View.VISIBLE);
        settingsPasswordButton.setVisibility(View.VISIBLE);
        statisticsPasswordButton.setVisibility(View.VISIBLE);
        posEditPasswordButton.setVisibility(View.VISIBLE);
      }
      else if (Setting.SECURITY_HANDLING.getIntValue() == 2) {
        userMgmtHintText.setVisibility(View.VISIBLE);
        if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
          userMgmtHintText.setText(R.string.txt_securityHandling_userFeatureHint);
        }
        else {
          userMgmtHintText.setText(R.string.txt_securityHandling_userFeatureMissing);
        }
      }
      backupDirectorySelection.setVisibility(View.VISIBLE);
      maxBackupCountPicker.setVisibility(View.VISIBLE);
      backupWarningText.setVisibility(backupWarningText.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    // The quick user switch needs the USER_MANAGEMENT feature, security mode 2 and a sufficiently
    // high licensed version, all at once.
    if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT) && Setting.SECURITY_HANDLING.getIntValue() == 2) {
      if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
        multiUserSwitch.setVisibility(View.VISIBLE);
      }
    }

    // The BALANCE feature unlocks both the default warehouse choice and the coupon settings entry.
    if (LicenseManager.hasFeature(LicenseManager.Feature.BALANCE)) {
      defaultWarehouseButton.setVisibility(View.VISIBLE);
      couponSettingsButton.setVisibility(View.VISIBLE);
    }
    // A warning is shown only for a visible button whose masked text is non-empty.
    if (screenLockPasswordButton.getVisibility() == View.VISIBLE && screenLockPasswordButton.getText().length() > 0) {
      screenLockPasswordWarning.setVisibility(View.VISIBLE);
    }
    if (settingsPasswordButton.getVisibility() == View.VISIBLE && settingsPasswordButton.getText().length() > 0) {
      settingsPasswordWarning.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Returns true only when the host is a BaseActivity that reports itself as a tablet. The result
   * only decides the business-day picker's prefix text in onViewCreated.
   */
  private boolean isPasswordEnabled() {
    if (getActivity() instanceof BaseActivity) {
      return ((BaseActivity) getActivity()).isTablet();
    }
    else {
      return false;
    }
  }

  /**
   * Each request method forwards its own code, so the result is stored under the matching password
   * setting.
   */
  private void requestLockPassword(View v) {
    startPasswordActivity(v, REQ_PW_LOCK);
  }

  private void requestSettingsPassword(View v) {
    startPasswordActivity(v, REQ_PW_SETTINGS);
  }

  private void requestStatisticsPassword(View v) {
    startPasswordActivity(v, REQ_PW_STATISTICS);
  }

  private void requestPosEditPassword(View v) {
    startPasswordActivity(v, REQ_PW_POS);
  }

  /**
   * Tapping the warning repeats its full text as a toast.
   */
  private void copyBackupWarning(View v) {
    ToastHelper.showMessageText(v.getContext(), backupWarningText.getText().toString());
  }

  /**
   * The new value is ignored here; updateBusinessDayLabel reads the value from the picker itself.
   */
  private void onBusinessDayChanged(View v, double value) {
    updateBusinessDayLabel();
  }

  /**
   * This method is static and depends only on the clicked view's context, so it can be wired as a
   * method reference.
   */
  private static void openCouponSettings(View v) {
    Intent activityIntent = new Intent(v.getContext(), CouponSettingsActivity.class);
    v.getContext().startActivity(activityIntent);
  }

  /**
   * Deposit handling is switched on or off immediately. ENABLE_DEPOSIT_HANDLING itself is written
   * later by saveSettings when the switch reports a change.
   */
  public static void onDepositSwitchChanged(CompoundButton compoundButton, boolean checked) {
    if (checked) {
      DepositHandler.enableDeposit();
    }
    else {
      DepositHandler.disableDeposit();
    }
  }

  /**
   * The spinner position is stored directly as the mode, so the item order in onViewCreated fixes
   * the values: 0 none, 1 password, 2 user. Visibility is refreshed right away so the matching
   * widgets appear.
   */
  private void onSecurityModeSelected(SpinnerWithLabel source, View view, int position, long id) {
    Setting.SECURITY_HANDLING.setIntValue(position);
    updateViewVisibility();
  }

  /**
   * Both volume bars share this listener, and only releasing the thumb acts. It saves all pending
   * changes and then plays the success or error signal, chosen by the bar's view id, so the new
   * volume can be heard.
   */
  private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      saveSettings();
      if (seekBar.getId() == R.id.audioVolumeSuccessSound) {
        AppServiceLocator.getInstance().signalSuccess();
      }
      else if (seekBar.getId() == R.id.audioVolumeErrorSound) {
        AppServiceLocator.getInstance().signalError();
      }
    }
  };

  /**
   * Saves first so the new theme is stored, then sends a broadcast restricted to this app's own
   * package. Nothing is sent while the fragment has no activity.
   */
  private void onThemeSelected(SpinnerWithLabel source, View view, int position, long id) {
    saveSettings();
    Context context = getActivity();
    if (context != null) {
      Intent broadcastIntent = new Intent("com.brideto.THEME_CHANGED_BROADCAST");
      broadcastIntent.setPackage(context.getPackageName());
      context.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * After a directory pick, the new path is saved and then reloaded so the readability warning and
   * its visibility are recomputed for it.
   */
  private final SelectionButtonWithLabel.SelectionChangedListener directorySelectionListener = new SelectionButtonWithLabel.SelectionChangedListener() {
    @Override
    public void onSelectionChanged(List selected) {
      saveSettings();
      loadSettings();
    }

    @Override
    public void onSelectionCleared() {
    }
  };

  /**
   * Writes a setting only when its widget reports a pending change, so the repeated calls from
   * onPause, volume release, theme and directory changes leave untouched settings as they are.
   */
  private void saveSettings() {
    if (securityHandlingSpinner.isSelectionChanged()) {
      Setting.SECURITY_HANDLING.setIntValue(securityHandlingSpinner.getSelectedPosition(true));
    }
    if (multiUserSwitch.getSilentChange()) {
      // Quick user switching is stored as true only in security mode 2 with the switch checked.
      // Example: in mode 1 a checked switch stores false. The mode written just above already
      // counts here.
      boolean val = (Setting.SECURITY_HANDLING.getIntValue() == 2) && multiUserSwitch.isCheckedAndResetSilent(true);
      Setting.QUICK_USER_SWITCH.setBoolean(val);
    }
    if (businessDayShiftPicker.isDirty()) {
      Setting.BUSINESS_DAY_SHIFT_HOURS.setIntValue((int) businessDayShiftPicker.getValue(true));
    }
    if (defaultWarehouseButton.isSelectionPending()) {
      // Only the id of the chosen Balance is stored, the same id loadSettings resolves again.
      Setting.WAREHOUSE_DEFAULT_ID.setLongValue(defaultWarehouseButton.getSelectedEntity(true).getId());
    }
    if (depositHandlingSwitch.getSilentChange()) {
      Setting.ENABLE_DEPOSIT_HANDLING.setBoolean(depositHandlingSwitch.isCheckedAndResetSilent(true));
    }
    if (backupDirectorySelection.isSelectionPending()) {
      Setting.BACKUP_DIRECTORY.setValue(backupDirectorySelection.getPath(true));
    }
    if (maxBackupCountPicker.isDirty()) {
      Setting.BACKUP_MAX_COUNT.setIntValue((int) maxBackupCountPicker.getValue(true));
    }
    if (fullscreenSwitch.getSilentChange()) {
      Setting.ENABLE_FULLSCREEN.setBoolean(fullscreenSwitch.isCheckedAndResetSilent(true));
    }
    if (successSoundVolume.isUserDragged()) {
      Setting.AUDIO_VOLUME_SUCCESS_SOUND.setIntValue(successSoundVolume.readProgress(true));
    }
    if (errorSoundVolume.isUserDragged()) {
      Setting.AUDIO_VOLUME_ERROR_SOUND.setIntValue(errorSoundVolume.readProgress(true));
    }
    if (themeSpinner.isSelectionChanged()) {
      AppConfig.ThemeEntry selectedEntry = (AppConfig.ThemeEntry) themeSpinner.getSelection(true);
      // The theme is stored as its resource entry name rather than the numeric id, which is the
      // form loadSettings matches against the adapter.
      Setting.APP_THEME.setValue(themeSpinner.getContext().getResources().getResourceEntryName(selectedEntry.getResId()));
    }
  }

  /**
   * Builds "business day: from - to o'clock" from the whole-hour shift. Example: 0 gives "0:00 -
   * 24:00"; 4 gives "today 4:00 - tomorrow 4:00".
   */
  private void updateBusinessDayLabel() {
    String fromPart = (businessDayShiftPicker.getValue(false) == 0 ? "" : getString(R.string.lbl_today) + " ") + ((int) businessDayShiftPicker.getValue(false)) + ":00";
    String toPart = (businessDayShiftPicker.getValue(false) == 0 ? "24:00" : getString(R.string.lbl_tomorrow) + " " +  ((int) businessDayShiftPicker.getValue(false)) + ":00");

    businessDayShiftPicker.setLabel(getString(R.string.lbl_businessDay) + ": " + fromPart + " - " + toPart + " " + getString(R.string.lbl_oclock));
  }

  /**
   * Only RESULT_OK with one of the four known codes changes anything; a cancelled dialog leaves
   * the stored password as it was. The "pw" extra is hashed with an empty first argument and
   * stored, then loadSettings refreshes the masked button text and the warnings.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQ_PW_LOCK && resultCode == Activity.RESULT_OK) {
      Setting.LOCK_PASSWORD.setValue(PasswordUtil.hashPassword("", data.getStringExtra("pw")));
      loadSettings();
    }
    else if (requestCode == REQ_PW_SETTINGS && resultCode == Activity.RESULT_OK) {
      Setting.SETTINGS_PASSWORD.setValue(PasswordUtil.hashPassword("", data.getStringExtra("pw")));
      loadSettings();
    }
    else if (requestCode == REQ_PW_STATISTICS && resultCode == Activity.RESULT_OK) {
      Setting.STATISTICS_PASSWORD.setValue(PasswordUtil.hashPassword("", data.getStringExtra("pw")));
      loadSettings();
    }
    else if (requestCode == REQ_PW_POS && resultCode == Activity.RESULT_OK) {
      Setting.RECEIPTEDIT_PASSWORD.setValue(PasswordUtil.hashPassword("", data.getStringExtra("pw")));
      loadSettings();
    }
  }


  /**
   * Only inflates the layout and binds fields here; adapters, ranges and listeners are set in
   * onViewCreated, which runs after this returns.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_basicsettings_misc, container, false);

    // allgemeine Initialisierungen
    securityHandlingSpinner = view.findViewById(R.id.securityHandlingSpinner);
    userMgmtHintText = view.findViewById(R.id.userMgmtHintTextView);
    multiUserSwitch = view.findViewById(R.id.userMgtMultiUserSwitch);
    screenLockPasswordButton = view.findViewById(R.id.screenLockPasswordBtn);
    screenLockPasswordWarning = view.findViewById(R.id.screenLockPasswordWarningTextView);
    settingsPasswordButton = view.findViewById(R.id.settingsPasswordBtn);
    settingsPasswordWarning = view.findViewById(R.id.settingsPasswordWarningTextView);
    statisticsPasswordButton = view.findViewById(R.id.statisticsPasswordBtn);
    posEditPasswordButton = view.findViewById(R.id.posEditPasswordBtn);
    businessDayShiftPicker = view.findViewById(R.id.businessDayShiftHoursPicker);

    defaultWarehouseButton = view.findViewById(R.id.defaultWarehouseBtn);
    couponSettingsButton = view.findViewById(R.id.couponSettingsBtn);

    depositHandlingSwitch = view.findViewById(R.id.enableDepositHandlingSwitch);
    backupDirectorySelection = view.findViewById(R.id.backupDirectorySelection);
    maxBackupCountPicker = view.findViewById(R.id.maxBackupCountPicker);
    backupWarningText = view.findViewById(R.id.backupWarningTextView);

    fullscreenSwitch = view.findViewById(R.id.enableFullscreen);
    successSoundVolume = view.findViewById(R.id.audioVolumeSuccessSound);
    errorSoundVolume = view.findViewById(R.id.audioVolumeErrorSound);
    themeSpinner = view.findViewById(R.id.themeSpinner);

    return view;
  }

  /**
   * Drops every widget reference once the fragment leaves its activity, so none of the methods
   * above may run after this.
   */
  @Override
  public void onDetach() {
    super.onDetach();

    // allgemeine Bereinigungen
    securityHandlingSpinner = null;
    userMgmtHintText = null;
    multiUserSwitch = null;
    screenLockPasswordButton = null;
    screenLockPasswordWarning = null;
    settingsPasswordButton = null;
    settingsPasswordWarning = null;
    statisticsPasswordButton = null;
    posEditPasswordButton = null;
    businessDayShiftPicker = null;

    defaultWarehouseButton = null;
    couponSettingsButton = null;

    depositHandlingSwitch = null;
    backupDirectorySelection = null;
    maxBackupCountPicker = null;
    backupWarningText = null;

    fullscreenSwitch = null;
    successSoundVolume = null;
    errorSoundVolume = null;
    themeSpinner = null;
  }


  /**
   * Pausing is the general point where pending widget edits are persisted.
   */
  public void onPause() {
    super.onPause();
    saveSettings();
  }


  /**
   * Reloads on every resume, so the widgets also reflect values changed while another screen such
   * as PasswordActivity or CouponSettingsActivity was in front.
   */
  public void onResume() {
    super.onResume();
    loadSettings();
  }


  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Static handlers are attached as method references because they need no fragment state.
    depositHandlingSwitch.setOnCheckedChangeListener(BasicSettingsMiscFragment::onDepositSwitchChanged);

    couponSettingsButton.setOnClickListener(BasicSettingsMiscFragment::openCouponSettings);

    // The choices are the visible warehouse-type balances; the third argument is the entity looked
    // up for id -1.
    defaultWarehouseButton.setEntities(RecordType.BALANCE, Balance.getVisibleListByType(AccountType.WAREHOUSE, true), Balance.getById(-1L));
    defaultWarehouseButton.setMultiselect(false);

    // Adapter für Spinner setzen
    int[] spinnerItems = new int []{
        R.string.txt_securityHandling_none,
        R.string.txt_securityHandling_password,
        R.string.txt_securityHandling_user};
    // This item order defines the stored SECURITY_HANDLING values 0, 1 and 2 used throughout the
    // fragment.
    securityHandlingSpinner.setAdapter(new TextDrawableAdapter(view.getContext(), spinnerItems));

    securityHandlingSpinner.setOnItemSelectedListener((source, view1, position, id) -> BasicSettingsMiscFragment.this.onSecurityModeSelected(source, view1, position, id));
    screenLockPasswordButton.setOnClickListener(v -> BasicSettingsMiscFragment.this.requestLockPassword(v));
    settingsPasswordButton.setOnClickListener(v -> BasicSettingsMiscFragment.this.requestSettingsPassword(v));
    statisticsPasswordButton.setOnClickListener(v -> BasicSettingsMiscFragment.this.requestStatisticsPassword(v));
    posEditPasswordButton.setOnClickListener(v -> BasicSettingsMiscFragment.this.requestPosEditPassword(v));

    successSoundVolume.setOnSeekBarChangeListener(volumeChangeListener);
    errorSoundVolume.setOnSeekBarChangeListener(volumeChangeListener);

    // The picker's range comes from the setting's own bounds, and the step and decimal settings
    // below restrict it to whole hours.
    businessDayShiftPicker.setMinValue(Setting.BUSINESS_DAY_SHIFT_HOURS.getMinValue());
    businessDayShiftPicker.setMaxValue(Setting.BUSINESS_DAY_SHIFT_HOURS.getMaxValue());
    // Whether a prefix is shown depends on isPasswordEnabled, so tablets hosted by BaseActivity
    // get an empty prefix.
    if (isPasswordEnabled()) {
      businessDayShiftPicker.setPrefixText("");
    }
    else {
      businessDayShiftPicker.setPrefixText(getString(R.string.lbl_shiftBy));
    }
    businessDayShiftPicker.setSuffixText(getString(R.string.lbl_hours));
    businessDayShiftPicker.setStepSize(1);
    businessDayShiftPicker.setNumberOfAllowedDecimalPlaces(0);
    businessDayShiftPicker.setOnValueChangedListener((v, value) -> BasicSettingsMiscFragment.this.onBusinessDayChanged(v, value));
    // Sets a first label from the picker's current value; loadSettings sets the stored value and
    // label again on resume.
    updateBusinessDayLabel();

    // The backup count uses the setting's bounds, is editable and takes only whole numbers.
    maxBackupCountPicker.setMinValue(Setting.BACKUP_MAX_COUNT.getMinValue());
    maxBackupCountPicker.setMaxValue(Setting.BACKUP_MAX_COUNT.getMaxValue());
    maxBackupCountPicker.setReadonly(false);
    maxBackupCountPicker.setNumberOfAllowedDecimalPlaces(0);
    maxBackupCountPicker.setStepSize(1);

    backupWarningText.setOnClickListener(v -> BasicSettingsMiscFragment.this.copyBackupWarning(v));
    backupDirectorySelection.setOnSelectionChangedListener(directorySelectionListener);

    // adapter für spinner setzen
    themeSpinner.setAdapter(new TextItemAdapter(view.getContext()));
    themeSpinner.setOnItemSelectedListener((source, view1, position, id) -> BasicSettingsMiscFragment.this.onThemeSelected(source, view1, position, id));
  }


  /**
   * Opens PasswordActivity with a new-password message, exit allowed and the "pwEncode" flag. The
   * entered password comes back through onActivityResult under the given request code.
   */
  public void startPasswordActivity(View source, int request) {
    Intent activityIntent = new Intent(source.getContext(), PasswordActivity.class);
    activityIntent.putExtra("message", R.string.txt_passwordNew);
    activityIntent.putExtra("allowExit", true);
    activityIntent.putExtra("pwEncode", true);
    startActivityForResult(activityIntent, request);
  }
}
