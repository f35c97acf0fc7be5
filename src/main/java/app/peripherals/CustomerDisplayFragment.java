/*
 * Settings screen for a customer display: the user picks a driver type and address, edits welcome
 * and exit texts, a background image or color, a promotion image folder and its cycle time, font
 * size, transparency, a light or dark font toggle and a speech volume, all stored in Setting
 * entries. onActivityCreated binds the views and wires the listeners. onResume calls loadSettings,
 * which copies stored values into the controls and shows only the controls the chosen driver uses.
 * onPause calls saveSettings, which writes back only the controls that report a change. Most
 * listeners call saveSettings before loadSettings so pending edits are stored before the reload
 * overwrites the controls, while the font color, the background and the cleared promotion folder
 * are written directly by their own listeners.
 */
package app.peripherals;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayDriverType;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.ImageViewWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SeekBarWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.dialogs.AssetImageSelectionDialog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.PopupMenuDialog;
import app.model.Setting;
import app.ui2.ActivityResultListener;
import app.ui2.UiUtils;
import app.ui2.ToastHelper;
import app.util.ImageHelper;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class CustomerDisplayFragment extends Fragment {
    /**
     * The views below are looked up in onActivityCreated and are null until then, so saveSettings
     * and loadSettings must not run earlier.
     */
    private DeviceDriverSelection driverSelection;
    private TextView messageText;
    private ImageView displayImage;
    private ButtonWithScaledImage functionTestButton;
    private EditTextWithLabel welcomeText;
    private EditTextWithLabel exitText;
    private ImageViewWithLabel backgroundImage;
    private DirectorySelectionView promotionDirPath;
    private ButtonWithScaledImage promotionDirPathClearButton;
    private NumberPickerWithLabel promotionCyclePicker;
    private NumberPickerWithLabel fontSizePicker;
    private NumberPickerWithLabel transparencyPicker;
    private ToggleButtonWithScaledImage themeToggle;
    private SeekBarWithLabel audioVolumeSeekBar;

    private void initState() {

    }

    /**
     * Each control's value is written to its Setting only when that control reports a change, so
     * untouched controls never overwrite stored values. DbManager.postProcessData runs once at the
     * end, even when nothing was written. The driver type is stored as the selected type's address
     * label, which loadSettings later matches against the CustomerDisplayDriverType values.
     */
    private void saveSettings() {
        if (driverSelection.isDataChanged()) {
            Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.setValue(driverSelection.getSelectedDriver(true).getAddressLabel());
            Setting.CUSTOMER_DISPLAY_DRIVER_ADDRESS.setValue(driverSelection.getAddress(true));
        }
        if (welcomeText.isUserEdited()) {
            Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.setValue(welcomeText.getTextAndResetEdited(true).toString());
        }
        if (exitText.isUserEdited()) {
            Setting.CUSTOMER_DISPLAY_TEXT_EXIT.setValue(exitText.getTextAndResetEdited(true).toString());
        }
        if (promotionDirPath.isSelectionPending()) {
            Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.setValue(promotionDirPath.getPath(true));
        }
        if (promotionCyclePicker.isDirty()) {
            // The pickers return a wider numeric type that is narrowed to int for setIntValue;
            // their ranges come from the same Setting's min and max, set in onActivityCreated.
            Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.setIntValue((int) promotionCyclePicker.getValue(true));
        }
        if (fontSizePicker.isDirty()) {
            Setting.CUSTOMER_DISPLAY_FONT_SIZE.setIntValue((int) fontSizePicker.getValue(true));
        }
        if (transparencyPicker.isDirty()) {
            Setting.CUSTOMER_DISPLAY_TRANSPARENCY.setIntValue((int) transparencyPicker.getValue(true));
        }
        if (audioVolumeSeekBar.isUserDragged()) {
            Setting.AUDIO_VOLUME_TEXT2SPEEACH.setIntValue(audioVolumeSeekBar.readProgress(true));
        }
        DbManager.postProcessData();
    }

    /**
     * Copies stored settings into the controls, resolves the stored driver type, shows that type's
     * image and then decides which controls are visible for it. It runs on resume and after every
     * change that must refresh the screen.
     */
    private void loadSettings() {
        driverSelection.setSelectedDriver(Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.getValue(), true);
        driverSelection.setAddress(Setting.CUSTOMER_DISPLAY_DRIVER_ADDRESS.getValue(), true);

        // Linear search over all driver types for the one whose address label equals the stored
        // type; an empty or unknown stored value leaves NONE, which hides every optional control
        // below.
        CustomerDisplayDriverType customerDisplayDriverSelected = CustomerDisplayDriverType.NONE;
        for (CustomerDisplayDriverType customerDisplayDriverType : CustomerDisplayDriverType.values()) {
            if (customerDisplayDriverType.getAddressLabel().equals(Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.getValue())) {
                customerDisplayDriverSelected = customerDisplayDriverType;
                break;
            }
        }

        // The driver name is passed to ImageHelper.loadImage as the image name; an empty name
        // hides the image view instead.
        String displayDrawableName = (customerDisplayDriverSelected != null) ? customerDisplayDriverSelected.getDriverName() : "";
        if((displayDrawableName != null) && (displayDrawableName.length() > 0)) {
            displayImage.setVisibility(View.VISIBLE);
            displayImage.setImageBitmap(ImageHelper.loadImage(getView().getContext(), displayDrawableName, -1, -1));
        } else {
            displayImage.setVisibility(View.GONE);
        }

        welcomeText.setTextKeepSelection(Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue(), true);
        exitText.setTextKeepSelection(Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue(), true);
        promotionDirPath.setPath(Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getValue(), true);
        promotionCyclePicker.setValue(Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getIntValue(), false, true);
        fontSizePicker.setValue(Setting.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue(), false, true);
        transparencyPicker.setValue(Setting.CUSTOMER_DISPLAY_TRANSPARENCY.getIntValue(), false, true);
        audioVolumeSeekBar.setProgressValue(Setting.AUDIO_VOLUME_TEXT2SPEEACH.getIntValue(), true);
        
        // The toggle writes only two font colors: opaque white when checked and opaque black when
        // unchecked. Any stored value other than empty or opaque black shows the toggle checked,
        // so a stored "#ff112233" also appears checked.
        String fontColor = Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue();
        if(fontColor==null || fontColor.length()==0 || fontColor.equals("#ff000000")) {
            themeToggle.setChecked(false);
        } else {
            themeToggle.setChecked(true);
        }
        // The listener writes the color straight to the setting on each change rather than waiting
        // for saveSettings. On the first load it is attached after setChecked, so setting the
        // initial state does not cause a write.
        themeToggle.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            Setting.CUSTOMER_DISPLAY_FONT_COLOR.setValue("#ffffffff");
                        } else {
                            Setting.CUSTOMER_DISPLAY_FONT_COLOR.setValue("#ff000000");
                        }
                    }
                });
        
        // The background setting holds either a color or an image path. Empty clears the image, a
        // value starting with "ff" or "#" is treated as a hex color, and anything else is treated
        // as an image path.
        String background = Setting.CUSTOMER_DISPLAY_BACKGROUND.getValue();
        if(background==null || background.length()==0) {
            backgroundImage.setImagePath(null, -1, -1);
        } else {
            if(background.startsWith("ff") || background.startsWith("#")) {
                // The leading '#' is removed before parsing, so "#ff336699" and "ff336699" give
                // the same color.
                if(background.startsWith("#")) {
                    background = background.substring(1);
                }

                // colored image
                Bitmap coloredImageBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                // The 100 by 100 bitmap filled with the parsed color is the preview; opaque white
                // is passed to Utility.parseColor as its second argument.
                coloredImageBitmap.eraseColor(Utility.parseColor(background, Integer.valueOf(0xffffffff)));
                backgroundImage.showImage(coloredImageBitmap, "");
            } else {
                // show background image
                backgroundImage.setImagePath(Setting.CUSTOMER_DISPLAY_BACKGROUND.getValue(), 200, -1);
            }
        }
        // Every optional control is hidden first, and the switch below shows again only those its
        // driver type uses, so switching types never leaves controls of the previous type visible.
        messageText.setVisibility(View.GONE);
        functionTestButton.setVisibility(View.GONE);
        welcomeText.setVisibility(View.GONE);
        exitText.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
        promotionDirPath.setVisibility(View.GONE);
        promotionDirPathClearButton.setVisibility(View.GONE);
        promotionCyclePicker.setVisibility(View.GONE);
        fontSizePicker.setVisibility(View.GONE);
        transparencyPicker.setVisibility(View.GONE);
        themeToggle.setVisibility(View.GONE);
        audioVolumeSeekBar.setVisibility(View.GONE);

        switch(customerDisplayDriverSelected) {
            // These four types get the test button, both texts, the background and the font
            // toggle, but no promotion, font size or transparency controls.
            case NATIVE_SIIPRINTER_BT:
            case NATIVE_SIIPRINTER_USB:
            case NATIVE_SIIPRINTER_NETWORK:
            case NATIVE_SIIDSPA01:
                functionTestButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                exitText.setVisibility(View.VISIBLE);
                backgroundImage.setVisibility(View.VISIBLE);
                themeToggle.setVisibility(View.VISIBLE);
                break;
            // These three types show the same display controls as ANDROID_NETWORK and additionally
            // check the overlay permission.
            case HDMI:
            case NATIVE_SUNMI2:
            case NATIVE_HPENGAGE:
                functionTestButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                exitText.setVisibility(View.VISIBLE);
                backgroundImage.setVisibility(View.VISIBLE);
                promotionDirPath.setVisibility(View.VISIBLE);
                promotionDirPathClearButton.setVisibility(View.VISIBLE);
                promotionCyclePicker.setVisibility(View.VISIBLE);
                fontSizePicker.setVisibility(View.VISIBLE);
                transparencyPicker.setVisibility(View.VISIBLE);
                themeToggle.setVisibility(View.VISIBLE);

                // From API 23 the overlay permission is checked; when Settings.canDrawOverlays
                // reports it missing, a highlighted warning appears whose link opens this app's
                // overlay permission screen.
                if (Build.VERSION.SDK_INT >= 23) {
                    if(!Settings.canDrawOverlays(ContextManager.getContext())) {
                        AppLog.warnTagged("Speedy", "CustomerDisplayDriverNativeHPEngage.init: user has revoked overlay permission!");
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setTextColor(UiUtils.getThemeColor(ContextManager.getContext(), R.attr.controlTextColorHighlight));
                        UiUtils.setHtmlTextWithLinks(messageText, getString(R.string.txt_customerDisplayHdmiWarning), new UiUtils.UrlClickListener() {
                            @Override
                            public void onUrlClick(String url) {
                                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                        Uri.parse("package:" + ContextManager.getContext().getPackageName()));
                                // NEW_TASK lets the settings screen start even when the context
                                // used is not an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ContextManager.getContext().startActivity(intent);
                            }
                        });
                    }
                }
                break;
            case ANDROID_NETWORK:
                functionTestButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                exitText.setVisibility(View.VISIBLE);
                backgroundImage.setVisibility(View.VISIBLE);
                promotionDirPath.setVisibility(View.VISIBLE);
                promotionDirPathClearButton.setVisibility(View.VISIBLE);
                promotionCyclePicker.setVisibility(View.VISIBLE);
                fontSizePicker.setVisibility(View.VISIBLE);
                transparencyPicker.setVisibility(View.VISIBLE);
                themeToggle.setVisibility(View.VISIBLE);
                break;
            // Speech output uses only the volume slider, the test button and a hint whose link
            // opens the system text-to-speech settings.
            case TEXT2SPEECH:
                audioVolumeSeekBar.setVisibility(View.VISIBLE);
                functionTestButton.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setTextColor(UiUtils.getThemeColor(ContextManager.getContext(), R.attr.controlTextColor));
                UiUtils.setHtmlTextWithLinks(messageText, getString(R.string.lbl_customerDisplayText2SpeechHint), new UiUtils.UrlClickListener() {
                    @Override
                    public void onUrlClick(String url) {
                        // If starting the settings screen throws, the exception class and message
                        // are shown as a toast instead of propagating.
                        try {
                            Intent  callGPSSettingIntent = new Intent();
                            callGPSSettingIntent.setAction("com.android.settings.TTS_SETTINGS");
                            callGPSSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ContextManager.getContext().startActivity(callGPSSettingIntent);
                        } catch (Exception e1) {
                            ToastHelper.showMessageText(getActivity(), e1.getClass().toString()+" "+e1.getMessage());
                        }
                    }
                });
                break;
            case NONE:
                break;
            // This type offers only the function test.
            case NATIVE_SUNMI_D3_MINI:
                functionTestButton.setVisibility(View.VISIBLE);
                break;
            // Any type not listed above gets the test button plus the welcome and exit texts.
            default:
                functionTestButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                exitText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Binds all views and wires the listeners. onCreateView runs before this and onResume after
     * it, so the fields are set before the first loadSettings.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        driverSelection = (DeviceDriverSelection) getView().findViewById(R.id.customerDisplayDriverSelectionView);
        displayImage = (ImageView) getView().findViewById(R.id.customerDisplayImageView);
        functionTestButton = (ButtonWithScaledImage) getView().findViewById(R.id.functionTestBtn);
        messageText = (TextView) getView().findViewById(R.id.messageTextView);
        welcomeText = (EditTextWithLabel) getView().findViewById(R.id.welcomeEditText);
        exitText = (EditTextWithLabel) getView().findViewById(R.id.exitEditText);
        backgroundImage = (ImageViewWithLabel) getView().findViewById(R.id.backgroundImageView);
        promotionDirPath = (DirectorySelectionView) getView().findViewById(R.id.promotionDirPathSelection);
        promotionDirPathClearButton = (ButtonWithScaledImage) getView().findViewById(R.id.promotionDirPathClearBtn);
        promotionCyclePicker = (NumberPickerWithLabel) getView().findViewById(R.id.promotionCycleNumberPicker);
        fontSizePicker = (NumberPickerWithLabel) getView().findViewById(R.id.fontSizeNumberPicker);
        transparencyPicker = (NumberPickerWithLabel) getView().findViewById(R.id.transparencyNumberPicker);
        themeToggle = (ToggleButtonWithScaledImage) getView().findViewById(R.id.themeToggleBtn);
        audioVolumeSeekBar = (SeekBarWithLabel) getView().findViewById(R.id.audioVolume);

        messageText.setVisibility(View.GONE);
        driverSelection.setDriverList(CustomerDisplayDriverType.values());
        driverSelection.setDriverLabelText(getString(R.string.lbl_driverType));
        driverSelection.setAddressLabelText(getString(R.string.lbl_driverAddress));
        // Changing the driver saves pending edits first and then reloads, which rebuilds the
        // visible controls for the new type. Without the save, loadSettings would replace unsaved
        // edits with the stored values.
        driverSelection.setDriverSelectListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveSettings();
                loadSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        functionTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending edits are saved before the test message is sent, so the settings hold
                // the values on screen when CustomerDisplayManager writes it.
                saveSettings();
                CustomerDisplayManager.getInstance().writeTestMessage();
            }
        });
        welcomeText.setLabel(getString(R.string.lbl_customerDisplayOutputText) + " '"+ getString(R.string.lbl_welcome)+ "'");
        exitText.setLabel(getString(R.string.lbl_customerDisplayOutputText) + " '"+ getString(R.string.lbl_thanks)+ "'");
        // Tapping the background offers four choices. The popup's selected index, read on dismiss,
        // follows the order of the labels: 0 embedded asset image, 1 gallery image, 2 color, 3
        // delete.
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> labels = new ArrayList<String>();
                labels.add(getResources().getString(R.string.lbl_chooseEmbeddedBackgroundImage));
                labels.add(getResources().getString(R.string.lbl_chooseImageGallery));
                labels.add(getResources().getString(R.string.lbl_chooseColor));
                labels.add(getResources().getString(R.string.lbl_delete));

                PopupMenuDialog popup = new PopupMenuDialog(getActivity());
                popup.setLabels(labels);
                popup.show();
                popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        switch (popup.getSelectedIndex()) {
                            case 0:
                                final AssetImageSelectionDialog assetDialog = new AssetImageSelectionDialog(getActivity());
                                assetDialog.addAssetImage("backgrounds", null);
                                assetDialog.setIconSize(180);
                                assetDialog.setShowLabels(true);
                                assetDialog.setSelectedImage(Setting.CUSTOMER_DISPLAY_BACKGROUND.getValue());
                                assetDialog.show();
                                // saveSettings runs before the chosen asset name is stored, so
                                // other pending edits survive the reload that displays the new
                                // background.
                                assetDialog.setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                                String drawableName = assetDialog.getSelectedImage();
                                                saveSettings();
                                                Setting.CUSTOMER_DISPLAY_BACKGROUND.setValue(drawableName);
                                                loadSettings();
                                            }
                                        });
                                break;
                            case 1:
                                // On API 23 and above without storage read permission: if a
                                // rationale should be shown, only a toast appears and the picker
                                // is not opened. Otherwise the permission is requested and the
                                // picker is launched right away, without waiting for the answer.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (((BaseThemedActivity) getActivity()).checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        if (((BaseThemedActivity) getActivity()).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                            ToastHelper.showMessage((BaseThemedActivity) getActivity(), R.string.txt_permissionAccessStorage);
                                            break;
                                        } else {
                                            ((BaseThemedActivity) getActivity()).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
                                        }
                                    }
                                }
                                Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                ((BaseThemedActivity) getActivity()).setResultListener(new ActivityResultListener() {
                                    @Override
                                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                        // The gallery returns a content URI, and its DATA column
                                        // is queried for a file path. A null cursor or an empty
                                        // result leaves the setting unchanged, and the finally
                                        // block closes the cursor on both the early return and the
                                        // normal path.
                                        if ((resultCode == Activity.RESULT_OK) &&(data != null)) {
                                            Uri selectedImage = data.getData();
                                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                                            if (cursor == null) {
                                                return;
                                            }
                                            String picturePath;
                                            try {
                                                if (!cursor.moveToFirst()) {
                                                    return;
                                                }
                                                picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                                            } finally {
                                                cursor.close();
                                            }
                                            // Only the setting is written here; the new image
                                            // appears on the screen at the next loadSettings, for
                                            // example on resume.
                                            Setting.CUSTOMER_DISPLAY_BACKGROUND.setValue(picturePath);
                                        }
                                    }
                                });
                                // A device without a gallery app raises ActivityNotFoundException,
                                // which is reported as a toast.
                                try {
                                    ((BaseThemedActivity) getActivity()).startActivityForResult(pickImageIntent, 999);
                                } catch (ActivityNotFoundException e1) {
                                    ToastHelper.showMessage(getActivity(), R.string.txt_imageGalleryAppMissing);
                                }
                                // These run right after the picker is launched, before any result
                                // arrives, so they store pending edits and reload the current
                                // values.
                                saveSettings();
                                loadSettings();
                                break;
                            case 2:
                                final ColorPickerDialog colorPicker = new ColorPickerDialog(getActivity());
                                colorPicker.setColorHex(Setting.CUSTOMER_DISPLAY_BACKGROUND.getValue());
                                // On dismiss, the picked hex color is stored and loadSettings then
                                // renders it as a colored preview.
                                colorPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        saveSettings();
                                        Setting.CUSTOMER_DISPLAY_BACKGROUND.setValue(colorPicker.getSelectedColorHex());
                                        loadSettings();
                                    }
                                });
                                colorPicker.show();
                                break;
                            // Delete stores an empty value, which loadSettings renders as no
                            // background image.
                            case 3:
                                saveSettings();
                                Setting.CUSTOMER_DISPLAY_BACKGROUND.setValue("");
                                loadSettings();
                                break;
                            // Any other index does nothing.
                            default:
                                break;
                        }
                    }
                });
            }
        });
        // Clearing resets the view and writes the empty folder straight to the setting, so the
        // clear does not depend on a later save.
        promotionDirPathClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promotionDirPath.setPath("", true);
                Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.setValue("");
            }
        });
        // Picker ranges come from the matching Setting limits; transparency moves in steps of 5,
        // the other pickers in steps of 1.
        promotionCyclePicker.setMinValue(Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getMinValue());
        promotionCyclePicker.setMaxValue(Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getMaxValue());
        promotionCyclePicker.setStepSize(1);
        promotionCyclePicker.setSuffixText(getString(R.string.lbl_secondsShort));
        fontSizePicker.setMinValue(Setting.CUSTOMER_DISPLAY_FONT_SIZE.getMinValue());
        fontSizePicker.setMaxValue(Setting.CUSTOMER_DISPLAY_FONT_SIZE.getMaxValue());
        fontSizePicker.setStepSize(1);
        transparencyPicker.setMinValue(Setting.CUSTOMER_DISPLAY_TRANSPARENCY.getMinValue());
        transparencyPicker.setMaxValue(Setting.CUSTOMER_DISPLAY_TRANSPARENCY.getMaxValue());
        transparencyPicker.setStepSize(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_peripherals_customerdisplay, container, false);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stores any pending edits.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        initState();
        // Each return to the screen reloads from the settings, which also shows a background
        // picked from the gallery.
        loadSettings();
    }
}
