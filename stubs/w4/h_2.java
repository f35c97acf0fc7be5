// Stand-in for the PhonePOS SDK success result; a() is its receipt.
package w4;

public class h_2 {
    private final z6.o_2 receipt;

    public h_2(z6.o_2 receipt) {
        this.receipt = receipt;
    }

    public z6.o_2 a() {
        return receipt;
    }

    public String b() {
        return receipt.f().get(0);
    }

    public String c() {
        return "approved";
    }

    public String d() {
        return "success";
    }
}
