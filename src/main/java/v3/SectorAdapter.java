package v3;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.ui2.TextListAdapter;

import java.util.Arrays;

/**
 * Sector list of the demo data import. The positions are fixed: 0 no entry, 1 gastronomy,
 * 2 beauty, 3 café, 4 franchise (password).
 */
public class SectorAdapter extends TextListAdapter {

    public SectorAdapter(Context context) {
        super(context, Arrays.asList(
                context.getString(R.string.lbl_sectorNone),
                context.getString(R.string.lbl_sectorGastronomy),
                context.getString(R.string.lbl_sectorBeauty),
                context.getString(R.string.lbl_sectorCafe),
                context.getString(R.string.lbl_sectorFranchise)));
    }
}
