/*
 * Holds a single static create method that takes print data, a request id, a flag and two strings
 * and constructs a RequestFactory.
 */
package pos.payment;

public class RequestFactory {

    public static RequestFactory create(PrintData printData, String requestId, boolean deprecated, String horizontalScrollablePrefix, String titleName) {
        new RequestFactory();
        // always fails with a NullPointerException
        throw null;
    }
}
