/*
 * Lists synchronisation modes, each with a numeric code and string resources for its label and
 * help text; fromCode maps stored codes back to modes.
 */
package app.support;

import com.brideto.cashbox.samposone.R;

public enum SyncMode {
    SYNCMODE_ARCHIVEONLY(10, R.string.lbl_servicesSyncMode_ArchiveOnly, R.string.lbl_servicesSyncMode_ArchiveOnly_help),
    SYNCMODE_ARCHIVE_AND_RECEIVE_MASTERDATA(20, R.string.lbl_servicesSyncMode_ArchiveAndReceiveMasterdata, R.string.lbl_servicesSyncMode_ArchiveAndReceiveMasterdata_help),
    SYNCMODE_ARCHIVE_AND_RECEIVE_ALL_WITH_LOCKING(30, R.string.lbl_servicesSyncMode_ArchiveAndReceiveAllWithLocking, R.string.lbl_servicesSyncMode_ArchiveAndReceiveAllWithLocking_help),
    /**
     * CUSTOM has code 0 and help resource 0, so getHelpRes returns 0 for it.
     */
    SYNCMODE_CUSTOM(0, R.string.lbl_servicesSyncMode_Custom, 0);

    private final int code;
    private final int labelRes;
    private final int helpRes;

    SyncMode(int code, int labelRes, int helpRes) {
        this.code = code;
        this.labelRes = labelRes;
        this.helpRes = helpRes;
    }

    /**
     * Linear scan over all modes; a code with no match, e.g. 15, yields SYNCMODE_CUSTOM, the same
     * as code 0.
     */
    public static SyncMode fromCode(int code) {
        for (SyncMode mode : values()) {
            if (mode.code == code) return mode;
        }
        // default fallback if none found
        return SYNCMODE_CUSTOM;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getHelpRes() {
        return helpRes;
    }


    public int getCode() {
        return code;
    }
}
