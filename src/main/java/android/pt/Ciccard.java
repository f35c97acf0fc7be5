/*
 * Wraps a native IC-card reader library that is chosen by device model when the class is first
 * initialized. It loads ciccard on X701 and GP7002 and iccard7003 on PT7003, and loads nothing on
 * other models. Instances then open the reader, find a card, reset or power it down, exchange
 * APDUs and close it.
 */
package android.pt;

import android.os.Build;

import app.core.AppLog;

public class Ciccard {
	private static final String TAG = "Speedy";


    static {
        String model = Build.MODEL;
        if (model.equals("X701")||model.equals("GP7002")) {
            try {
                System.loadLibrary("ciccard");
                AppLog.infoTagged(TAG, "Ciccard: successfully loaded ciccard lib");
            } catch (Throwable e) {
                // Catching Throwable also catches UnsatisfiedLinkError, so a missing library is
                // only logged and class initialization still succeeds. The native calls then fail
                // when they are invoked.
                AppLog.errorTagged(TAG, "Ciccard: error loading ciccard lib");
                e.printStackTrace();
            }
        }else if(model.equals("PT7003")){
            try {
                System.loadLibrary("iccard7003");
                AppLog.infoTagged(TAG, "Ciccard: successfully loaded iccard7003 lib");
            } catch (Throwable e) {
                AppLog.errorTagged(TAG, "Ciccard: error loading iccard7003 lib");
                e.printStackTrace();
            }
        }

    }
	public native int openIccard();
	
	public native int closeIccard();

	public native int seekIcCard();

	/**
	 * 执行APDU指令，与IC卡交互。
	 */
	public native int SentApduToIcCard(byte[] caApduCmd,int siApduCmdLen,byte[] caApduResp);
	
	public native int rstIcCard();
	
	public native int pwrDnIcCard();
}
