// Stand-in for the connection callback of the dual-screen SDK (customer display).
package sunmi.ds.callback;

public interface IConnectionCallback {
  enum ConnState { CONNECTED }

  void onConnected(ConnState state);

  void onDisConnect();
}
