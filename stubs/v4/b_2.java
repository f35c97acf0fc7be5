// Stand-in for the PhonePOS SDK recovery callback: last transaction succeeded, failed.
package v4;

public interface b_2 {
    void a(w4.d_2 result);

    void b(w4.d_2 result);
}
