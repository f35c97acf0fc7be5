/*
 * Carries one step's count query to the server and brings its reply back; count holds the client's
 * own count.
 */
package speedy.reorg;

public class SyncQuery {
    public String name = "";
    public String table = "";
    public String fields = "";
    public String where = "";
    public Object count = null;

    public String[] result = null;
    public String resultMessage = "";
    public double runtimeSecs = 0.0;
}
