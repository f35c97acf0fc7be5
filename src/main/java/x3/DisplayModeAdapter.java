package x3;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.dialogs.TextDrawableAdapter;

/**
 * Spinner items of the scale display mode; the position is the stored mode id
 * (0 = on demand, 1 = always).
 */
public class DisplayModeAdapter extends TextDrawableAdapter
{
  private static final int[] MODE_LABELS = {R.string.lbl_scaleDisplayModeOnDemand, R.string.lbl_scaleDisplayModeAlways};

  public DisplayModeAdapter(Context context)
  {
    super(context, MODE_LABELS);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  public int getPositionForId(int modeId)
  {
    return (modeId >= 0 && modeId < MODE_LABELS.length) ? modeId : 0;
  }
}
