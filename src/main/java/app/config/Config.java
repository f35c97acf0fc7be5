package app.config;

import com.brideto.cashbox.samposone.R;

/**
 * Raw resources the network code reads.
 */
public final class Config {
    /** Fingerprints of the trusted server certificates (lines "fingerprint-sha1=..."). */
    public static final int CERTIFICATES_RESOURCE = R.raw.trusted_certificates;
    /** Keystore of the HTTPS server. */
    public static final int KEYSTORE_RESOURCE = R.raw.server_keystore;
}
