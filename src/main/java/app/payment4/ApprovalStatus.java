/*
 * Two approval outcomes, each of which toString prints as its label, so DENIED prints as "Denied".
 */
package app.payment4;

/**
 * Approval status
 */
public enum ApprovalStatus {
    ACCEPTED("Accepted"),
    DENIED("Denied");

    private String label;

    ApprovalStatus(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;

    }
}
