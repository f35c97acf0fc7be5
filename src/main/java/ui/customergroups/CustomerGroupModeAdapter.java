/*
 * Offers the customer-group display modes as plain text rows in a fixed order: manual, two
 * alphabetical variants, by customer number and by rating. The graphical mode is added only when
 * the licence grants user management at version 3.5 or later. Rows are identified by their integer
 * mode code through getItemId and findPosition. getItem returns null, so callers work only with
 * codes and positions.
 */
package ui.customergroups;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.PaddedAdapter;
import app.model.LicenseManager;
import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerGroupModeAdapter extends PaddedAdapter {

    /**
     * These are static, so every construction overwrites them for all instances; getView applies
     * them only when it creates a new TextView.
     */
    private static int padding;
    private static int textSize;
    private static int textColor;

    private Context context;
    private List modes = new ArrayList();

    public CustomerGroupModeAdapter(Context context) {
        super();
        this.context = context;

        padding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

        // The list order is the display order, so mode 5 appears before mode 4 on screen.
        modes.clear();
        modes.add(0);
        modes.add(1);
        modes.add(2);
        modes.add(5);
        modes.add(4);
        if(LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT) && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
            modes.add(3);
        }
    }

    /**
     * Compares the unboxed code against the long argument and returns -1 when the mode is not
     * offered, for example mode 3 without the licence feature.
     */
    public int findPosition(long displayMode) {
        int pos = -1;
        for(int i=0; i < modes.size(); i++) {
            if((Integer)modes.get(i) == displayMode) return i;
        }
        return pos;
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        long id = 0;
        // A position past the end yields 0 instead of throwing.
        if (position<modes.size()) {
            id = (Integer)modes.get(position);
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView t;

        if(convertView==null) {
            t=new TextView(context);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            t.setTextColor(textColor);
            t.setPadding(padding, padding, padding, padding);
        }
        else {
            // A reused view keeps the styling set when it was created; only its text is replaced
            // below.
            t= (TextView) convertView;
        }

        int mode =(Integer)modes.get(position);
        // Every code added in the constructor has a case here; a code without one would leave a
        // recycled view showing its old text.
        switch (mode) {
            case 1:
                t.setText(context.getResources().getText(R.string.txt_customerGroupDisplayMode_alphabeticallySortedName1));
                break;
            case 2:
                t.setText(context.getResources().getText(R.string.txt_customerGroupDisplayMode_alphabeticallySortedName2));
                break;
            case 5:
                t.setText(context.getResources().getText(R.string.txt_customerGroupDisplayMode_sortedByCustomerNumber));
                break;
            case 4:
                t.setText(context.getResources().getText(R.string.txt_customerGroupDisplayMode_sortedByRating));
                break;
            case 0:
                t.setText(context.getResources().getText(R.string.txt_customerGroupDisplayMode_manuallySorted));
                break;
            case 3:
                t.setText(context.getResources().getText(R.string.txt_customerGroupDisplayMode_graphically));
                break;
        }
        return t;
    }
}
