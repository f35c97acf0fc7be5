/*
 * Shows the currently logged-in users as tiles with a name and optional picture, and highlights
 * the current user. The count, item, id and view methods each call User.getLoggedInUsers() afresh,
 * so the adapter keeps no copy of the list.
 */
package app.ui3;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Setting;
import app.model.User;

import app.util.ImageHelper;

import java.util.List;

import app.ui2.UiUtils;

public class UserFlatAdapter extends BaseAdapter{
    private List users = null;
    private LayoutInflater inflater;
    /**
     * Both sizes are static, so every instance shares them, and each constructor call overwrites
     * them with 100dp in pixels.
     */
    private static int imageSize;
    private static int maxWidth;
    private Context context;

    public UserFlatAdapter(Context context) {
        super();

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageSize = UiUtils.dpToPx(100);
        this.maxWidth = UiUtils.dpToPx(100);
    }


    @Override
    public int getCount() {
        return User.getLoggedInUsers().size();
    }

    @Override
    public Object getItem(int position) {
        return User.getLoggedInUsers().get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((User)User.getLoggedInUsers().get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Wir stellen die View fertig
        View rlTmp;
        if(convertView == null) {
            rlTmp = inflater.inflate( R.layout.fragment_user_griditem_flat, parent, false  );
        } else {
            rlTmp = convertView;
        }

        final TextView tvTmp = (TextView) rlTmp.findViewById(R.id.userNameTextView);
        final ImageView ivPicture = (ImageView) rlTmp.findViewById(R.id.userImageView);

        // Die Daten binden wir an
        final User item = (User) User.getLoggedInUsers().get(position);
        tvTmp.setText(item.getUserName());
        tvTmp.setTextSize(Setting.RECEIPT_FONT_SIZE.getIntValue());

        final String imagePath = item.getImagePath();
        // With a picture the name is only vertically centered. Without one the picture view is
        // hidden and the name is centered both ways.
        if (imagePath.length()>0) {
            ivPicture.setImageBitmap(ImageHelper.loadImage(this.context, imagePath, this.imageSize, this.imageSize));
            ivPicture.setVisibility(View.VISIBLE);
            tvTmp.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            ivPicture.setVisibility(View.GONE);
            tvTmp.setGravity(Gravity.CENTER);
        }

        // The current user gets a highlighted tile. Every other user gets the default button
        // background, grey text and a picture faded to alpha 150 of 255.
        if(item.isCurrentUser()) {
            int bgColor = item.getBgColorOr(0);
            // A stored background color of 0 counts as none and falls back to semi-transparent
            // black with white text.
            if( bgColor == 0 ) {
                rlTmp.setBackgroundColor(UiUtils.getColor(this.context, R.color.my_transparent_semi_black_light));
                tvTmp.setTextColor(Color.WHITE);
            } else {
                rlTmp.setBackgroundColor(bgColor);
                tvTmp.setTextColor(item.getColor( this.context, Color.WHITE));
            }
            ivPicture.setImageAlpha(255);
        } else {
            rlTmp.setBackground(UiUtils.getDrawable(this.context, R.drawable.background_user_button));
            tvTmp.setTextColor(Color.GRAY);
            ivPicture.setImageAlpha(150);
        }

        // Tile width is the product button size setting, capped at maxWidth and written directly
        // into the view's layout params. For example, with maxWidth 200 px a setting of 80 gives
        // 80 and a setting of 300 gives 200.
        if(Setting.PRODUCT_BUTTON_SIZE.getIntValue() < maxWidth ) {
            rlTmp.getLayoutParams().width = Setting.PRODUCT_BUTTON_SIZE.getIntValue();
        } else {
            rlTmp.getLayoutParams().width = maxWidth;
        }


        return rlTmp;
    }
}
