// Stand-in for the PhonePOS SDK client. It books what it is sent: a payment or refund is approved
// with a receipt carrying the sent amount and currency and a new trace number; a reversal is
// approved only for a trace number it issued. It never leaves a result open, so a recovery always
// reports that there is nothing to recover.
package u4;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class a_2 {
    private static final Set<String> issuedTraceNumbers = new HashSet<>();
    private static int nextTraceNumber = 1;
    private final String packageName;

    public a_2(String packageName) {
        this.packageName = packageName;
    }

    public void a(y4.a_2 request, v4.a_2 callback, Context context) {
        if ("void".equals(request.type) && !issuedTraceNumbers.remove(request.traceNumber)) {
            callback.c(new w4.d_2("unknown trace number " + request.traceNumber));
            return;
        }
        try {
            String traceNumber = String.valueOf(nextTraceNumber++);
            if ("payment".equals(request.type)) {
                issuedTraceNumbers.add(traceNumber);
            }
            JSONObject receipt = new JSONObject();
            receipt.put("transactionType", request.type);
            receipt.put("traceNumber", traceNumber);
            receipt.put("transactionId", packageName + "-" + traceNumber);
            if (request.amount != null) {
                receipt.put("amount", request.amount.amount.movePointRight(2).longValue());
                receipt.put("currency", request.amount.currency.getCurrencyCode());
            }
            callback.a(new w4.h_2(new z6.o_2(receipt.toString())));
        } catch (Exception e) {
            callback.c(new w4.d_2(e.getMessage()));
        }
    }

    public void b(y4.a_2 request, v4.b_2 callback, Context context) {
        callback.b(new w4.d_2("no open transaction"));
    }
}
