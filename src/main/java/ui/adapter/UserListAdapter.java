/*
 * Lists users as rows with a name, an optional picture and a diagonal stroke marker. The
 * constructor builds the list once: it loads all users, drops those failing a text filter and a
 * group filter, then sorts by User.userOrder. getView colors each row from the user and the theme,
 * dims or strikes rows by user and group status and by cashbox membership, and sizes the picture
 * against the parent's width. indexOfId and getUsers give callers positions and the list itself.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.User;

import app.util.ImageHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui2.UiUtils;

import app.devices.printing.ObjectStatus;

public class UserListAdapter extends BaseAdapter {

    private final int iconSize;
    private final int listScreenDistance;
    private final int backgroundColor;
    private final int textColor;
    private final List users;


    public UserListAdapter(Context context, long userGroupId, String filter) {
        // 70 dp converted to pixels, used both as the requested bitmap size and as the normal
        // picture width.
        this.iconSize = UiUtils.dpToPixels(context, 70);
        this.listScreenDistance = UiUtils.getThemeDimensionPixelSize(context, R.attr.listviewDetailScreenDistance);
        this.backgroundColor = UiUtils.getThemeColor(context, R.attr.listItemBackgroundColor);
        this.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

        this.users = User.getAll();

        // filter these users by name or number
        if(filter != null && filter.length() > 0) {
            String compareFilter = filter.toLowerCase();
            Iterator<User> userIt = users.iterator();
            while (userIt.hasNext()) {

                User user = userIt.next();

                if(!user.getUserName().toLowerCase().contains(compareFilter) &&
                    !user.getUserNumber().toLowerCase().startsWith(compareFilter) &&
                    !user.getUserNumber().toLowerCase().contains("\n" + compareFilter)) {
                    userIt.remove();
                }
            }
        }

        // filter by group
        if(userGroupId != -1) {
            Iterator<User> userIt = users.iterator();
            while (userIt.hasNext()) {

                User user = userIt.next();

                if (user.getUserGroupID() != userGroupId) {
                    userIt.remove();
                }
            }
        }

        // finally sort the users
        Collections.sort(users, User.userOrder);
    }


    public int indexOfId(long id) {
        // Linear scan that returns the first matching position, or -1 when no user has the id.
        int resultIndex = -1;
        int index = -1;
        for(User listEntry : (List<User>) users) {
            index++;
            if(listEntry.getId() == id) {
                resultIndex = index;
                break;
            }
        }

        return resultIndex;
    }


    public List getUsers() {
        // Returns the adapter's own list, not a copy, so a caller that changes it changes what the
        // adapter shows.
        return this.users;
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
        if (convertView == null) {
            // Inflated with attachToRoot false, so the parent's layout params apply while the list
            // itself attaches the row.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_user_listitem, parent, false);
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.userNameTextView);
        final View diagonalStrokeView = convertView.findViewById(R.id.diagonalStrokeView);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.userImageView);

        User user = (User) users.get(position);

        // The background is rebuilt for every row because its color comes from the user, with the
        // theme color as fallback.
        convertView.setBackground(UiUtils.createCustomSelectorDrawable(
                parent.getContext(),
                user.getBgColorOr(backgroundColor),
                UiUtils.maxAlpha,
                0,
                true,
                0,
                listScreenDistance));

        nameView.setText(user.getUserName());
        nameView.setTextColor(user.getColor(parent.getContext(), textColor));

        ObjectStatus userStatus = user.getStatus();
        ObjectStatus groupStatus = user.getUserGroup().getStatus();

        // Hidden users or groups, and users or groups outside the current cashbox, get a name at
        // alpha 100 of 255 plus the stroke. Inactive ones get full alpha plus the stroke, and all
        // others get full alpha and no stroke. Alpha is set in every branch because a recycled row
        // may still carry a dimmed color.
        if(userStatus == ObjectStatus.INVISIBLE ||
                groupStatus == ObjectStatus.INVISIBLE ||
                !user.isForCurrentCashbox()  ||
                !user.getUserGroup().containsCashbox()) {

            nameView.setTextColor(nameView.getTextColors().withAlpha(100));
            diagonalStrokeView.setVisibility(View.VISIBLE);
        }
        else if(userStatus == ObjectStatus.INACTIVE || groupStatus == ObjectStatus.INACTIVE) {
            nameView.setTextColor(nameView.getTextColors().withAlpha(0xFF));
            diagonalStrokeView.setVisibility(View.VISIBLE);
        }
        else {
            nameView.setTextColor(nameView.getTextColors().withAlpha(0xFF));
            diagonalStrokeView.setVisibility(View.GONE);
        }

        String imagePath = user.getImagePath();

        // An empty path means the user has no picture, and the image view is then hidden.
        if(imagePath.length() > 0) {
            imageView.setImageBitmap(ImageHelper.loadImage(parent.getContext(), imagePath, iconSize, iconSize));
            imageView.setVisibility(View.VISIBLE);

            // Picture width is capped at a quarter of the parent's measured width when the parent
            // is narrower than four icons. With iconSize 140 and a parent 400 wide, 400 < 560, so
            // the width is 100; with a parent 600 wide it stays 140.
            if (parent.getMeasuredWidth() < iconSize * 4) {
                imageView.getLayoutParams().width = parent.getMeasuredWidth()/4;
            } else {
                imageView.getLayoutParams().width = iconSize;
            }

            // Paths containing "icon" are scaled to fit whole; all other images are cropped to
            // fill the view.
            if(imagePath.contains("icon")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        else {
            imageView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
