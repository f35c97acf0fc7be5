// Stand-in for the LCD manager of the built-in customer display SDK of the POS device (names as
// the caller uses them: e = instance for a context, j = command, h = show text lines). The display
// keeps the lines and alignments it is sent.
package x1;

import android.content.Context;

public class b_2 {
  private static b_2 instance;
  private String[] lines = new String[0];
  private int[] align = new int[0];
  private int lastCommand = -1;

  public static synchronized b_2 e(Context context) {
    if (instance == null) {
      instance = new b_2();
    }
    return instance;
  }

  public void j(int command) {
    lastCommand = command;
  }

  public void h(String[] lines, int[] align) {
    this.lines = lines.clone();
    this.align = align.clone();
  }
}
