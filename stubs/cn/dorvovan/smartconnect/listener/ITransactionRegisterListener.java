// Stand-in for the AIDL callback interface ITransactionRegisterListener of the card payment app's service.
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;

import cn.dorvovan.smartconnect.model.RegisterResultEntity;

public interface ITransactionRegisterListener {
    void onRegisterV2Result(String result);

    void onRegisterResult(RegisterResultEntity result);

    abstract class Stub extends Binder implements ITransactionRegisterListener {
    }
}
