// Stand-in for the constants of the dual-screen SDK of the POS device (customer display).
package sunmi.ds;

public class SF {
  /** Package of the app on the customer-facing screen that receives the packets. */
  public static final String SUNMI_DSD_PACKNAME = "sunmi.ds.display";
}
