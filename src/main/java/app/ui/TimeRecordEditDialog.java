/*
 * Shows a modal dialog for one time record. It holds a date picker or a read-only date text, a
 * task label with an optional image, an optional time-zone line, and close, cancel and delete
 * buttons. The setters fill it after construction. Each button stores a code in action and
 * dismisses the dialog: 1 for close, 2 for cancel, 3 for delete. getAction and getDate then report
 * the outcome.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.date.DatePicker;

import app.devices.printing.ContextManager;
import app.ui2.ImmersiveDialog;
import app.util.Utility;
import org.joda.time.DateTime;


public class TimeRecordEditDialog extends ImmersiveDialog {
    private Context context;
    private DatePicker datePicker;
    private TextView startDateLabel;
    private TextView timeZoneText;
    private TextView dateTimeText;
    private TextView taskText;
    private ButtonWithScaledImage closeButton;
    private ButtonWithScaledImage cancelButton;
    private ButtonWithScaledImage deleteButton;

    /**
     * Stays -1 when the dialog is dismissed without a button. It is never reset, so a reused
     * dialog keeps the last code.
     */
    private int action = -1;


    public DateTime getDate() {
        // Comes from the picker, so it reflects user edits rather than the text that setDate
        // wrote.
        return datePicker.getDate();
    }


    public int getAction() {
        return action;
    }


    public void setDate(final DateTime date) {
        // Both the picker and the read-only text get the value, so either mode shows the same
        // date; setDateTimeVisible picks which one is visible.
        datePicker.setDate(date);

        dateTimeText.setText(Utility.formatDateTime(date, Utility.DATE_TIME_FORMAT));
    }


    public void setTaskImage(final Bitmap bm) {
        // A null bitmap removes the left-hand drawable from the task label.
        if (bm != null) {
            final BitmapDrawable x = new BitmapDrawable(context.getResources(), bm);
            taskText.setCompoundDrawablesWithIntrinsicBounds(x, null, null, null);
        } else {
            taskText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }


    public void setTaskText(final String txt) {
        taskText.setText(txt);
    }


    public void setTimeZone(final String zoneLabel) {
        // A null or empty label hides the line; otherwise it shows the localized zone label, a
        // colon and the zone.
        if (zoneLabel != null && zoneLabel.length() > 0) {
            timeZoneText.setVisibility(View.VISIBLE);
            timeZoneText.setText(ContextManager.getString(R.string.lbl_timeZone) + ": " + zoneLabel);
        } else {
            timeZoneText.setVisibility(View.GONE);
        }
    }


    public void setDateTimeVisible(final boolean value) {
        // true shows the editable picker; false shows the formatted text instead.
        if (!value) {
            datePicker.setVisibility(View.GONE);
            dateTimeText.setVisibility(View.VISIBLE);
        } else {
            datePicker.setVisibility(View.VISIBLE);
            dateTimeText.setVisibility(View.GONE);
        }
    }


    public void setDeleteVisible(final boolean value) {
        if (!value) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }


    public TimeRecordEditDialog(final Context context) {
        super(context);

        this.context = context;

        // Android requires window features to be requested before setContentView, so this call
        // must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_timerecord_edit);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
        cancelButton = (ButtonWithScaledImage) findViewById(R.id.cancelBtn);
        deleteButton = (ButtonWithScaledImage) findViewById(R.id.deleteBtn);
        taskText = (TextView) findViewById(R.id.taskTextView);
        timeZoneText = (TextView) findViewById(R.id.timeZoneText);
        dateTimeText = (TextView) findViewById(R.id.dateTimeText);
        startDateLabel = (TextView) findViewById(R.id.startDateLabelText);

        startDateLabel.setText(context.getString(R.string.lbl_dateStart) + ":");
        // The dialog starts in picker mode.
        dateTimeText.setVisibility(View.GONE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                action = 1;
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                action = 2;
                dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                action = 3;
                dismiss();
            }
        });
    }
}
