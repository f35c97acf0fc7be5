/*
 * Edits one item view on an overview screen from a dialog. bind hands the dialog the target view
 * and a scale factor, and each control then changes that view directly: its FrameLayout layout
 * params, rotation, text size, highlight, image and transparency. Each change is followed by a
 * refresh of the view or a new size readout. A static mode decides whether the arrow buttons
 * change width and height or the left and top margins, and tapping the title switches that mode.
 * bind must run before any control is used, because every listener dereferences the target without
 * a null check.
 */
package app.overview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonAutoRepeat;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.devices.printing.ContextManager;
import app.model.Setting;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

public class CustomerOverviewEditDialog extends ImmersiveDialog {

    /**
     * Static, so the chosen mode is shared by all instances and kept from one dialog to the next
     * while the process lives. Each new dialog starts in whatever mode the last one ended in.
     */
    private static AdjustMode adjustMode = AdjustMode.ADJUST_SIZE;

    private enum AdjustMode {
        ADJUST_SIZE,
        ADJUST_POSITION
    }

    private Context context;

    private TextView titleView;
    private SwitchWithLabel backgroundSwitch;
    private SwitchWithLabel imageSwitch;
    private SeekBar transparencySeekBar;
    private TextView transparencyLabel;
    private TextView sizeInfoText;

    /**
     * Set only by bind and null until then, so every listener below depends on bind having run.
     */
    private OverviewItemView targetView;
    /**
     * Factor between the target's pixel layout values and the unscaled values shown in the
     * readout. It only divides values for display and never changes the view itself.
     */
    private float scale;


    public CustomerOverviewEditDialog(Context context) {
        super(context);
        this.context = context;

        // ask for no title to be shown
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_customer_overview_edit_dialog);

        // Control Variables
        titleView               = (TextView) findViewById(R.id.titleTextView);
        backgroundSwitch        = (SwitchWithLabel) findViewById(R.id.showBackgroundSwitch);
        imageSwitch             = (SwitchWithLabel) findViewById(R.id.showImageSwitch);
        transparencySeekBar     = (SeekBar) findViewById(R.id.adjustTransparencySeekBar);
        transparencyLabel       = (TextView)findViewById(R.id.transparencyLabel);
        sizeInfoText            = (TextView) findViewById(R.id.sizeInfoText);

        // initialize transparency label and title
        updateTransparencyLabel();
        updateTitle();


        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the two modes, then the title icon and text are redrawn
                // to show the new one.
                if (adjustMode == AdjustMode.ADJUST_SIZE) {
                    adjustMode = AdjustMode.ADJUST_POSITION;
                }
                else {
                    adjustMode = AdjustMode.ADJUST_SIZE;
                }
                updateTitle();
            }
        });


        findViewById(R.id.bringToForegroundBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Removing and re-adding the target appends it as the parent's last child, and a
                // FrameLayout draws children in order, so the target is drawn over its siblings.
                ViewGroup parent = (ViewGroup)targetView.getParent();
                parent.removeView(targetView);
                parent.addView(targetView);
                ToastHelper.showMessageWithDuration(context, R.string.lbl_brought2Foreground, 900);
            }
        });

        findViewById(R.id.bringToBackgroundBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ViewGroup parent = (ViewGroup)targetView.getParent();
                parent.removeView(targetView);
                // Re-adding at index 0 makes the target the first child, so it is drawn beneath
                // all its siblings.
                parent.addView(targetView, 0);
                ToastHelper.showMessageWithDuration(context, R.string.lbl_brought2Background, 900);
            }
        });

        ((ButtonAutoRepeat) findViewById(R.id.moveUpBtn)).setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the target sits in a FrameLayout. The params are changed in
                // place and set again so the view lays itself out anew. In size mode, up grows the
                // height by one pixel; in position mode, it lifts the view by lowering the top
                // margin.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) targetView.getLayoutParams();
                if (adjustMode == AdjustMode.ADJUST_SIZE) {
                    layoutParams.height = layoutParams.height + 1;
                }
                else {
                    layoutParams.topMargin = layoutParams.topMargin - 1;
                }
                targetView.setLayoutParams(layoutParams);
                updateSizeInfo();
            }
        });

        ((com.brideto.commonslib.view.ButtonAutoRepeat) findViewById(R.id.moveDownBtn)).setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) targetView.getLayoutParams();
                if (adjustMode == AdjustMode.ADJUST_SIZE) {
                    // Height never shrinks below 1: 3 goes to 2, then 1, and further presses keep
                    // 1. Any value of 1 or less, including negative special values, is replaced by
                    // 1. Margins in position mode have no bound and may go negative.
                    if (layoutParams.height > 1) {
                        layoutParams.height = layoutParams.height - 1;
                    }
                    else {
                        layoutParams.height = 1;
                    }
                }
                else {
                    layoutParams.topMargin = layoutParams.topMargin + 1;
                }
                targetView.setLayoutParams(layoutParams);
                updateSizeInfo();
            }
        });

        ((com.brideto.commonslib.view.ButtonAutoRepeat) findViewById(R.id.leftBtn)).setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) targetView.getLayoutParams();
                if (adjustMode == AdjustMode.ADJUST_SIZE) {
                    // Same floor as for the height: width stops at 1 pixel however often left is
                    // pressed.
                    if (layoutParams.width > 1) {
                        layoutParams.width = layoutParams.width - 1;
                    }
                    else {
                        layoutParams.width = 1;
                    }
                }
                else {
                    layoutParams.leftMargin = layoutParams.leftMargin - 1;
                }
                targetView.setLayoutParams(layoutParams);
                updateSizeInfo();
            }
        });

        ((com.brideto.commonslib.view.ButtonAutoRepeat) findViewById(R.id.rightBtn)).setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) targetView.getLayoutParams();
                if (adjustMode == AdjustMode.ADJUST_SIZE) {
                    layoutParams.width = layoutParams.width + 1;
                }
                else {
                    layoutParams.leftMargin = layoutParams.leftMargin + 1;
                }
                targetView.setLayoutParams(layoutParams);
                updateSizeInfo();
            }
        });

        ((com.brideto.commonslib.view.ButtonAutoRepeat) findViewById(R.id.turnLeftBtn)).setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation changes by one degree per step with no wrap, so it can pass 360 or drop
                // below 0.
                targetView.setRotation(targetView.getRotation()-1);
                updateSizeInfo();
            }
        });

        ((com.brideto.commonslib.view.ButtonAutoRepeat) findViewById(R.id.turnRightBtn)).setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetView.setRotation(targetView.getRotation()+1);
                updateSizeInfo();
            }
        });

        ((com.brideto.commonslib.view.ButtonAutoRepeat) findViewById(R.id.fontSmallerBtn)).setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Font size changes apply only when the target is a CustomerOverviewItemView;
                // other item views ignore both font buttons. Nothing here stops the size from
                // reaching zero or below.
                if (targetView instanceof com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView) {
                    com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView ci = (com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView) targetView;
                    ci.setTextSizeSp(ci.getTextSizeSp()-1);
                    updateSizeInfo();
                }
            }
        });

        ((com.brideto.commonslib.view.ButtonAutoRepeat) findViewById(R.id.fontBiggerBtn)).setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targetView instanceof com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView) {
                    com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView ci = (com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView) targetView;
                    ci.setTextSizeSp(ci.getTextSizeSp() + 1);
                    updateSizeInfo();
                }
            }
        });

        // The highlight is written to the target and the target is refreshed. The transparency
        // controls are then shown or hidden to match the switch.
        backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                targetView.setHighlighted(isChecked);
                targetView.refresh();
                updateTransparencyVisibility();
            }
        });

        imageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                targetView.setImageVisible(isChecked);
                targetView.refresh();
            }
        });

        // Progress runs from 0 to 100 and is shown with a percent sign.
        transparencySeekBar.setMax(100);
        // Shows the stored transparency setting until bind or a progress change replaces it with
        // the seek bar's own value.
        transparencyLabel.setText(ContextManager.getString(R.string.lbl_adjustTransparency) + " " + Setting.TRANSPARENCY.getValue() + "%");
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateTransparencyLabel();
                targetView.setTransparency(progress);
                targetView.refresh();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        findViewById(R.id.removeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove item from the overview
                targetView.removeFromParent();
                // The dialog closes at once, while its targetView field still points at the
                // removed view.
                CustomerOverviewEditDialog.this.dismiss();
            }
        });

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerOverviewEditDialog.this.dismiss();
            }
        });
    }


    private void updateTransparencyVisibility() {
        // The seek bar and its label are visible only while the background switch is on. When the
        // switch is off they are GONE and take no space.
        if (backgroundSwitch.isCheckedAndResetSilent(false)) {
            transparencyLabel.setVisibility(View.VISIBLE);
            transparencySeekBar.setVisibility(View.VISIBLE);
        }
        else {
            transparencyLabel.setVisibility(View.GONE);
            transparencySeekBar.setVisibility(View.GONE);
        }
    }


    private void updateSizeInfo() {
        // With no target, the readout is cleared and hidden.
        if (targetView == null) {
            sizeInfoText.setText("");
            sizeInfoText.setVisibility(View.GONE);
        }
        else {
            sizeInfoText.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) targetView.getLayoutParams();
            StringBuilder sb = new StringBuilder();
            // Each pixel value is divided by scale and truncated. For example, a height of 300
            // with scale 1.5 shows 200, and 301 also shows 200.
            sb.append("\u21D5 ").append((int)(layoutParams.height/scale)).append(",  ");
            sb.append("\u21D4 ").append((int)(layoutParams.width/scale));
            if(targetView instanceof com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView) {
                // Text size is shown only for CustomerOverviewItemView targets, and it is also
                // divided by scale.
                sb.append(",  Aa ").append((int)((((com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView) targetView).getTextSizeSp()) / scale));
            }
            sb.append("\nx = ").append((int)(layoutParams.leftMargin/scale)).append(", ");
            sb.append("y = ").append((int)(layoutParams.topMargin/scale)).append(", ");
            // Rotation is cast to int, so 12.7 degrees shows as 12 and -0.5 as 0.
            sb.append("\u21BB ").append((int)targetView.getRotation()).append("°");

            sizeInfoText.setText(sb.toString());
            sizeInfoText.setTextColor(context.getResources().getColor(R.color.ppm_dark_grey));
        }
    }


    private void updateTitle() {
        // The mode sets both the icon drawn left of the title and the title text.
        if (adjustMode == AdjustMode.ADJUST_SIZE) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.adjust), null, null, null );
            titleView.setText(R.string.lbl_adjustSize);
        }
        else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.move), null, null, null );
            titleView.setText(R.string.lbl_adjustPosition);
        }
    }


    private void updateTransparencyLabel() {
        // Reads the seek bar rather than the target, so it must run after the progress has been
        // set.
        transparencyLabel.setText(ContextManager.getString(R.string.lbl_adjustTransparency) + " " + transparencySeekBar.getProgress() + "%");
    }


    /**
     * Points the dialog at a new target, copies its highlight, image and transparency state into
     * the controls, then refreshes the derived views. Order matters: setProgress runs before
     * updateTransparencyLabel so the label shows the target's value, and the switches are set
     * before updateTransparencyVisibility reads the background switch. Calling it again moves the
     * dialog to another item.
     */
    public void bind(OverviewItemView targetView, float scale) {
        this.targetView = targetView;
        this.scale = scale;

        backgroundSwitch.setCheckedQuietly(targetView.isHighlighted(), false);
        imageSwitch.setCheckedQuietly(targetView.isImageVisible(), false);
        transparencySeekBar.setProgress(targetView.getTransparency());

        updateTransparencyVisibility();
        updateTransparencyLabel();
        updateSizeInfo();
    }
}
