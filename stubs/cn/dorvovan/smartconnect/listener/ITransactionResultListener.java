// Stand-in for the AIDL callback interface ITransactionResultListener of the card payment app's service.
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;

import cn.dorvovan.smartconnect.model.TransactionResultEntity;

public interface ITransactionResultListener {
    void onTransactionV2Result(String result);

    void onTransactionResult(TransactionResultEntity result);

    abstract class Stub extends Binder implements ITransactionResultListener {
    }
}
