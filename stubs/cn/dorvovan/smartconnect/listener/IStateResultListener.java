// Stand-in for the AIDL callback interface IStateResultListener of the card payment app's service.
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;

public interface IStateResultListener {
    void onStateResult(String result);

    abstract class Stub extends Binder implements IStateResultListener {
    }
}
