// Stand-in for the dual-screen SDK kernel of the POS device (customer display on the second
// screen). The second screen keeps every data packet it is sent; send callbacks are answered.
package sunmi.ds;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.data.DataPacket;

public class DSKernel {
  private static final List<String> shown = new ArrayList<>();
  private final List<IReceiveCallback> receiveCallbacks = new ArrayList<>();
  private long nextTaskId = 1;

  public static DSKernel newInstance() {
    return new DSKernel();
  }

  public static String getDSDPackageName() {
    return SF.SUNMI_DSD_PACKNAME;
  }

  public void init(Context context, IConnectionCallback connectionCallback) {
    connectionCallback.onConnected(IConnectionCallback.ConnState.CONNECTED);
  }

  public void addReceiveCallback(IReceiveCallback callback) {
    receiveCallbacks.add(callback);
  }

  public void sendData(DataPacket packet) {
    synchronized (shown) {
      shown.add(packet.getData());
    }
    long taskId = packet.getTaskId() != 0 ? packet.getTaskId() : nextTaskId++;
    if (packet.getCallback() != null) {
      packet.getCallback().onSendSuccess(taskId);
    }
  }

  /** What the second screen has been sent, oldest first. */
  public static List<String> getShownData() {
    synchronized (shown) {
      return new ArrayList<>(shown);
    }
  }
}
