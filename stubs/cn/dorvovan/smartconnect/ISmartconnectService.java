// Stand-in for the AIDL interface of the card payment app's service (bound by PaymentDriverGPTOM).
// Only an in-process implementation can be bound: asInterface accepts the service's own Stub.
package cn.dorvovan.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;

public interface ISmartconnectService {
    void transactionRegisterV2(String register, ITransactionRegisterListener listener) throws RemoteException;

    void transactionRequestV2(String request, ITransactionResultListener listener) throws RemoteException;

    void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException;

    void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ISmartconnectService {
        public static ISmartconnectService asInterface(IBinder binder) {
            return binder instanceof ISmartconnectService ? (ISmartconnectService) binder : null;
        }
    }
}
