// Stand-in for the PhonePOS SDK transaction callback: success, result unknown, failed.
package v4;

public interface a_2 {
    void a(w4.h_2 result);

    void b(w4.d_2 result);

    void c(w4.d_2 result);
}
