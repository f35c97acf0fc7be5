// Stand-in for the PhonePOS SDK payment receipt: its entries are JSON texts.
package z6;

import java.util.Collections;
import java.util.List;

public class o_2 {
    private final List<String> entries;

    public o_2(String entry) {
        entries = Collections.singletonList(entry);
    }

    public List<String> f() {
        return entries;
    }
}
