// Stand-in for the data item of the dual-screen SDK (customer display).
package sunmi.ds.data;

public class DSData {
  public enum DataType {
    DATA(1), CMD(2), FILE(3);

    public final int typeCode;

    DataType(int typeCode) {
      this.typeCode = typeCode;
    }
  }
}
