/*
 * Holds the values of one booking record as fields that can only be set.
 */
package app.elteren;

/**
 * One card booking record of a terminal end-of-day report (CB/CT/DC/DT/DA/TA/CC items).
 */
public class BookingRecord {
    private String cb;
    private Double ct;
    /**
     * dc and cc are ints and are 0 until set. The Double amounts stay null, so an amount that was
     * never set differs from a zero amount.
     */
    private int dc;
    private Double dt;
    private Double da;
    private Double ta;
    private int cc;

    public void setCb(String cb) {
        this.cb = cb;
    }

    public void setCt(Double ct) {
        this.ct = ct;
    }

    public void setDc(int dc) {
        this.dc = dc;
    }

    public void setDt(Double dt) {
        this.dt = dt;
    }

    public void setDa(Double da) {
        this.da = da;
    }

    public void setTa(Double ta) {
        this.ta = ta;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }
}
