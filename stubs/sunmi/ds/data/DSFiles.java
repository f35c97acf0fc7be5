// Stand-in for a set of files received through the dual-screen SDK (customer display).
package sunmi.ds.data;

public class DSFiles {
}
