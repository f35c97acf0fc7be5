// Stand-in for the binder interface of the POS device's built-in service that drives its small
// two-line customer LCD (commands 1 init, 2 wake, 3 sleep, 4 clear). The LCD keeps the two lines
// it is sent.
package sunmi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SunmiService extends IInterface {
  void sendLCDCommand(int command) throws RemoteException;

  void sendLCDDoubleString(String line1, String line2, IInterface callback) throws RemoteException;

  abstract class Stub extends Binder implements SunmiService {
    public static SunmiService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(SunmiService.class.getName());
      if (local instanceof SunmiService) {
        return (SunmiService) local;
      }
      return new Lcd();
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }

  class Lcd extends Stub {
    private String line1 = "";
    private String line2 = "";
    private boolean awake;

    @Override
    public void sendLCDCommand(int command) {
      switch (command) {
        case 1: case 2: awake = true; break;
        case 3: awake = false; break;
        case 4: line1 = ""; line2 = ""; break;
        default: break;
      }
    }

    @Override
    public void sendLCDDoubleString(String line1, String line2, IInterface callback) {
      this.line1 = line1;
      this.line2 = line2;
    }
  }
}
