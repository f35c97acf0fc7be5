// Stand-in for the send callback of the dual-screen SDK (customer display).
package sunmi.ds.callback;

public interface ISendCallback {
  void onSendSuccess(long taskId);

  void onSendProcess(long current, long max);

  void onSendFail(int err, String msg);
}
