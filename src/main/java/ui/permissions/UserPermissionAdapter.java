/*
 * Shows a user group's permissions as rows, each either a section headline or a permission with a
 * value label and a SeekBar for its access level. The constructor sorts the group's permission
 * list in place and resolves theme styling once. getView styles each recycled row and wires the
 * SeekBar so that dragging writes the chosen level's value straight back into the UserPermission
 * object. Levels map to SeekBar progress in steps of progressScale, and levelIndexFor and
 * levelValueAt convert between stored values and level indices.
 */
package ui.permissions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.AccessLevel;
import app.model.UserGroup;
import app.model.UserPermission;

import java.util.Collections;
import java.util.List;

import app.ui2.UiUtils;

public class UserPermissionAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List permissions;
    private Drawable headerBackground;
    private int headerTextColor;
    private int headerTextSize;
    private int textColor;
    private int switchTextSize;

    // SeekBar hat nur einen int-Wert, daher wird der Wert mit start 0 (entspricht Auswahl an Position 1) durch den ProgressScale-Faktor geteilt bzw. multipliziert.
    private static int progressScale = 100;

    public UserPermissionAdapter(Context context, UserGroup currentUserGroup) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        permissions = currentUserGroup.getPermissions();
        Collections.sort(permissions, new UserPermission.PermissionComparator());

        this.headerBackground = context.getDrawable(UiUtils.getThemeResourceId(this.context, R.attr.headlineBackgroundDrawable));
        this.headerTextColor = UiUtils.getThemeColor(this.context, R.attr.headlineTextColor);
        this.headerTextSize = UiUtils.getThemeDimensionPixelSize(this.context, R.attr.headlineTextSize);
        this.textColor = UiUtils.getThemeColor(this.context, android.R.attr.textColor);
        this.switchTextSize = UiUtils.getThemeDimensionPixelSize(this.context, R.attr.switchTextSize);
    }

    /**
     * Returns the value of the option at a level index. Callers pass indices from rounded
     * progress, which stays within 0 to length-1 because the SeekBar max is
     * (length-1)*progressScale.
     */
    private static int levelValueAt(int levelIndex, AccessLevel[] valueOptions) {
        return valueOptions[levelIndex].getValue();
    }

    /**
     * Picks the highest index whose option value does not exceed the permission value and stops at
     * the first larger one, so the options must be in ascending value order. Example: option
     * values 0, 10, 20 with value 15 give index 1; a value below the first option gives 0.
     */
    private static int levelIndexFor(int permissionValue, AccessLevel[] valueOptions) {
        int result = 0;
        for (int i = 0; i < valueOptions.length; i++) {
            if (valueOptions[i].getValue() <= permissionValue) {
                result = i;
            } else {
                break;
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return permissions.size();
    }

    @Override
    public Object getItem(int position) {
        return permissions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id; every position reports -1.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_userpermission_listitem, parent, false);
        }
        UserPermission userPermission = (UserPermission)permissions.get(position);
        final TextView textViewName = (TextView) convertView.findViewById(R.id.permissionNameTextView);
        final TextView textViewValue = (TextView) convertView.findViewById(R.id.permissionValueTextView);
        final SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.permissionValueEdit);

        textViewName.setText(userPermission.getPermissionName());
        // A row with no value options is a headline. Both branches set background, colours, text
        // size, padding and visibility, because a recycled view may switch between headline and
        // permission rows.
        if (userPermission.getValueOptions() == null) {
            // Headline
            textViewName.setBackground(headerBackground);
            textViewName.setTextColor(headerTextColor);
            textViewName.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
            textViewName.setPadding(5, 0, 5, 0);
            convertView.setPadding(0, 100, 0, 0);
            textViewValue.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
        }
        else {
            // Permission
            textViewName.setBackground(null);
            textViewName.setTextColor(textColor);
            textViewName.setTextSize(TypedValue.COMPLEX_UNIT_PX, switchTextSize);
            textViewName.setPadding(0, 0, 0, 0);
            convertView.setPadding(0, 0, 0, 0);
            textViewValue.setText(userPermission.getValueText());
            textViewValue.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            // eigentlich Progress (0 bis Max) mit Schritten, gemessen in Level (0 bis Max-1)
            // daher Max = Max * ProgressScale
            seekBar.setMax((userPermission.getValueOptions().length-1)*progressScale);
            // This is set before the listener is replaced, so on a recycled row the old listener
            // may fire. It ignores the call because fromUser is false, which leaves the permission
            // value untouched.
            seekBar.setProgress(levelIndexFor(userPermission.getValue(), userPermission.getValueOptions())*progressScale);
            // The listener reads the position from this tag rather than from a captured variable,
            // so it always targets the row the view currently shows.
            seekBar.setTag(position);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (!fromUser) return;

                    int position = (Integer)sb.getTag();
                    UserPermission userPermission = (UserPermission) permissions.get(position);
                    // Rounds free progress to the nearest level: with progressScale 100, progress
                    // 149 gives 1.49 and level 1, while 150 gives level 2.
                    int levelIndex = Math.round((float)progress/progressScale);

                    userPermission.setValue(levelValueAt(levelIndex, userPermission.getValueOptions()));

                    // Finds the value label through the SeekBar's parent and skips the text update
                    // when the parent does not contain it.
                    TextView textViewValue = (TextView) ((ViewGroup) sb.getParent()).findViewById(R.id.permissionValueTextView);
                    if (textViewValue != null) {
                        textViewValue.setText(userPermission.getValueText());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    // Snaps the thumb to the nearest level multiple on release, using the same
                    // rounding as onProgressChanged. That programmatic change arrives with
                    // fromUser false, so the value already stored is not rewritten.
                    sb.setProgress(Math.round((float)(sb.getProgress())/progressScale) * progressScale);
                }
            });
        }
        return convertView;
    }
}
