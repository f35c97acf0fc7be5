// Stand-in for the entry point of the PhonePOS payment app SDK (used by PhonePosPaymentDriver):
// hands out the client for the payment app's package.
package t4;

public class a_2 {
    public static u4.a_2 a(String packageName) {
        return new u4.a_2(packageName);
    }
}
