// Stand-in for the POS device vendor's serial number provider, which exists only on that hardware:
// this machine has no such provider, so it reports no serial number.
package y1;

public class b_2 {

    public static String b() {
        return null;
    }
}
