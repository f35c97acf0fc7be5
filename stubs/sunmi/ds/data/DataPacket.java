// Stand-in for the packet sent to the second screen by the dual-screen SDK (customer display).
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

public class DataPacket {
  private final DSData.DataType dataType;
  private final String recPackName;
  private final String data;
  private final long fileId;
  private final long taskId;
  private final ISendCallback callback;
  private final boolean report;

  private DataPacket(Builder builder) {
    dataType = builder.dataType;
    recPackName = builder.recPackName;
    data = builder.data;
    fileId = builder.fileId;
    taskId = builder.taskId;
    callback = builder.callback;
    report = builder.report;
  }

  public String getData() { return data; }
  public long getTaskId() { return taskId; }
  public ISendCallback getCallback() { return callback; }

  public static class Builder {
    private final DSData.DataType dataType;
    private String recPackName;
    private String data;
    private long fileId;
    private long taskId;
    private ISendCallback callback;
    private boolean report;

    public Builder(DSData.DataType dataType) {
      this.dataType = dataType;
    }

    public Builder recPackName(String recPackName) { this.recPackName = recPackName; return this; }
    public Builder data(String data) { this.data = data; return this; }
    public Builder fileId(long fileId) { this.fileId = fileId; return this; }
    public Builder taskId(long taskId) { this.taskId = taskId; return this; }
    public Builder addCallback(ISendCallback callback) { this.callback = callback; return this; }
    public Builder isReport(boolean report) { this.report = report; return this; }

    public DataPacket build() {
      return new DataPacket(this);
    }
  }
}
