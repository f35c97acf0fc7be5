/*
 * Holds one shared count and total, created on the first getInstance call and reused by every
 * caller after that.
 */
package app.dialogs;

public class SharedTotals
{
    public long count;
    public long total;

    private static SharedTotals instance;

    public static SharedTotals getInstance()
    {
        if (instance == null)
        {
            instance = new SharedTotals();
        }
        return instance;
    }


}
