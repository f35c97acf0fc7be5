// Stand-in for the AIDL callback interface IInquireResultListener of the card payment app's service.
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;

import cn.dorvovan.smartconnect.model.InquireResultEntity;

public interface IInquireResultListener {
    void onInquireResult(InquireResultEntity result);

    abstract class Stub extends Binder implements IInquireResultListener {
    }
}
