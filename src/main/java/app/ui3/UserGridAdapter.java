/*
 * Lists the users selectable at this cashbox in a grid, showing name, group, an optional picture
 * and each user's own colors. refreshUsers rebuilds the list from User.getAll: it drops hidden or
 * deleted users and groups and those not assigned to this cashbox, applies the optional
 * name/number filter, then sorts by User.userOrder. The constructor and every notifyDataSetChanged
 * call run refreshUsers, so the list reflects the store as of the last refresh. Inactive users
 * stay visible but are struck through and cannot be tapped.
 */
package app.ui3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.User;
import app.model.UserGroup;

import app.util.ImageHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui2.UiUtils;

import app.devices.printing.ObjectStatus;

public class UserGridAdapter extends BaseAdapter {

    // interner Datenspeicher
    private List users;

    // interne Variablen
    private final int imageSize;
    private final int backgroundColor;
    private final int textColor;
    /**
     * Search text fixed at construction; null or empty turns filtering off.
     */
    private final String filter;

    public UserGridAdapter(Context context, String filter) {
        super();

        this.imageSize = UiUtils.dpToPixels(context, 200);
        this.backgroundColor = UiUtils.getThemeColor(context, R.attr.listItemBackgroundColor);
        this.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
        this.filter = filter;
        refreshUsers();
    }

    private void refreshUsers() {
        this.users = User.getAll();
        for(Iterator<User> itr = users.iterator(); itr.hasNext();) {
            final User u = itr.next();
            final UserGroup g = u.getUserGroup();

            // A user is dropped if the user or its group is INVISIBLE or DELETED, or if either is
            // not tied to the current cashbox.
            if( u.getStatus() == ObjectStatus.INVISIBLE || u.getStatus() == ObjectStatus.DELETED
                    || g.getStatus() == ObjectStatus.INVISIBLE || g.getStatus() == ObjectStatus.DELETED
                    || !u.isForCurrentCashbox()
                    || !g.containsCashbox() ) {
                // aktuell nicht angezeigte Benutzer werden aus der Liste entfernt
                itr.remove();
            }
        }

        if(this.filter!=null && this.filter.length()>0) {
            // Matches case-insensitively on the start of the user name, the start of the user
            // number, or the start of any later line of the user number. For example, the filter
            // "ab" keeps the number "12\nAB7" because its second line starts with "ab".
            String lowerCaseFilter = this.filter.toLowerCase();
            for(Iterator<User> itr = users.iterator(); itr.hasNext();) {
                final User u = itr.next();
                if( !u.getUserName().toLowerCase().startsWith(lowerCaseFilter) &&
                    !u.getUserNumber().toLowerCase().startsWith(lowerCaseFilter) &&
                    !u.getUserNumber().toLowerCase().contains("\n"+lowerCaseFilter)
                ) {
                    // nicht zum Filter passende Benutzer werden aus der Liste entfernt
                    itr.remove();
                }
            }
        }

        // Sorting happens after filtering, so positions follow the visible order.
        Collections.sort(users, User.userOrder);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((User)users.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Wir stellen die View fertig
        View rlTmp;
        if(convertView == null) {
            rlTmp = LayoutInflater.from(parent.getContext()).inflate( R.layout.fragment_user_griditem, parent, false  );
        } else {
            rlTmp = convertView;
        }
        View llUserName = rlTmp.findViewById(R.id.userNameBox);
        TextView tvUserName = (TextView) rlTmp.findViewById(R.id.userNameText);
        TextView tvUserGroup = (TextView) rlTmp.findViewById(R.id.userGroupText);
        final View diagonalStrokeView = rlTmp.findViewById(R.id.diagonalStrokeView);
        ImageView ivPicture = (ImageView) rlTmp.findViewById(R.id.userImageView);

        // Die Daten binden wir an
        final User item = (User) users.get(position);
        tvUserName.setText(item.getUserName());
        tvUserGroup.setText(item.getUserGroup().getName());

        // Hintergrund- und Textfarbe kommen vom Benutzer
        rlTmp.setBackground( UiUtils.createSelectorDrawable(parent.getContext(), item.getBgColorOr(backgroundColor)) );
        // Like the background, which falls back to the theme's list item color, the text color
        // falls back to the theme's control text color when the user has none.
        int color = item.getColor( parent.getContext(), textColor );
        tvUserName.setTextColor(color);
        tvUserGroup.setTextColor(color);

        // Wir setzen ein "X", wenn der Nutzer nicht verwendet werden kann
        final ObjectStatus userStatus = item.getStatus();
        final ObjectStatus userGroupStatus = item.getUserGroup().getStatus();
        // INVISIBLE takes precedence over INACTIVE. The other branches reset the name alpha to 255
        // because a recycled tile may still carry the dimmed alpha of 100.
        if( userStatus == ObjectStatus.INVISIBLE || userGroupStatus == ObjectStatus.INVISIBLE ) {
            tvUserName.setTextColor( tvUserName.getTextColors().withAlpha(100) );
            diagonalStrokeView.setVisibility(View.VISIBLE);
        } else if( userStatus == ObjectStatus.INACTIVE || userGroupStatus == ObjectStatus.INACTIVE ) {
            tvUserName.setTextColor( tvUserName.getTextColors().withAlpha(255) );
            diagonalStrokeView.setVisibility(View.VISIBLE);
        } else {
            tvUserName.setTextColor( tvUserName.getTextColors().withAlpha(255) );
            diagonalStrokeView.setVisibility(View.GONE);
        }

        final String imagePath = item.getImagePath();
        if (imagePath.length()>0) {
            ivPicture.setImageBitmap(ImageHelper.loadImage(parent.getContext(), imagePath, this.imageSize, this.imageSize));
            ivPicture.setVisibility(View.VISIBLE);
            // A picture whose path contains "icon" is shown whole; any other picture is cropped to
            // fill the view.
            if(imagePath.contains("icon")) {
                ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                ivPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // With a picture the name is one line pinned to the bottom. Without one the name may
            // wrap to five lines and is vertically centered.
            tvUserName.setMaxLines(1);
            tvUserName.setSingleLine(true);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)llUserName.getLayoutParams();
            // The opposite rule is removed first because a recycled tile may still hold it from
            // its previous user.
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            llUserName.setLayoutParams(params);
        } else {
            ivPicture.setVisibility(View.GONE);
            tvUserName.setMaxLines(5);
            tvUserName.setSingleLine(false);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)llUserName.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            llUserName.setLayoutParams(params);
        }

        return rlTmp;
    }

    @Override
    public boolean isEnabled(int position) {
        final User item = (User) users.get(position);
        ObjectStatus userStatus = item.getStatus();
        ObjectStatus userGroupStatus = item.getUserGroup().getStatus();
        // Only users whose own status and group status are both ACTIVE can be tapped, so
        // struck-through tiles do not respond.
        return userStatus == ObjectStatus.ACTIVE && userGroupStatus == ObjectStatus.ACTIVE;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads from the store before notifying, so observers see the refreshed list rather than
        // the old one.
        refreshUsers();
        super.notifyDataSetChanged();
    }
}
