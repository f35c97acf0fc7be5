/*
 * Declares native calls for an IC card reader backed by the iccard7003 library, loaded on every
 * device with no model check. Load failures are only logged, so later native calls fail instead.
 */
package android.pt;

import app.core.AppLog;

public class Ciccard7816 {
	private static final String TAG = "Speedy";
    static {
        try {
            System.loadLibrary("iccard7003");
            AppLog.infoTagged(TAG, "Ciccard7816: successfully loaded iccard7003 lib");
        } catch (Throwable e) {
            AppLog.errorTagged(TAG, "Ciccard7816: error loading iccard7003 lib");
            e.printStackTrace();
        }
    }
	  public  native int open();
	  public  native int seek();
	  public  native int activate();
      public  native int exeAPDU(byte[] sendData,int sendLen,byte[] recData);
      public  native int close();
}
