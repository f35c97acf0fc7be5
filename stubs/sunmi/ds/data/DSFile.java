// Stand-in for a file received through the dual-screen SDK (customer display).
package sunmi.ds.data;

public class DSFile {
}
