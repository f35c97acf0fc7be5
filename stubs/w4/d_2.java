// Stand-in for the PhonePOS SDK failure result.
package w4;

public class d_2 {
    private final String reason;

    public d_2(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
