// Stand-in for the PhonePOS SDK transaction request: payment, refund, reversal or recovery.
package y4;

public class a_2 {
    public final String type;
    public final w4.c_2 amount;
    public final String traceNumber;

    private a_2(String type, w4.c_2 amount, String traceNumber) {
        this.type = type;
        this.amount = amount;
        this.traceNumber = traceNumber;
    }

    public static a_2 f(w4.c_2 amount) {
        return new a_2("payment", amount, null);
    }

    public static a_2 h(w4.c_2 amount, String traceNumber) {
        return new a_2("refund", amount, traceNumber);
    }

    public static a_2 i(String traceNumber) {
        return new a_2("void", null, traceNumber);
    }

    public static a_2 e() {
        return new a_2("recovery", null, null);
    }
}
