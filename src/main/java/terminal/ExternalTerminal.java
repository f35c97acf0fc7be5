package terminal;

import communication.CommunicationDelegate;
import password.PasswordLevel;
import printer.PrinterStatus;

import java.util.List;

/**
 * External Terminal.
 */
public class ExternalTerminal {

    private String ipAddress;

    private int port;

    private int compatibilityPort;

    /**
     * Not final, because withMode changes it in place; since mode feeds hashCode, changing it
     * while the object is a key in a hash-based collection makes it unreachable there.
     */
    private CompatibilityMode mode;

    private SocketMode socketMode;

    private TerminalType terminalType;

    private LanguageCode languageCode;

    /**
     * Boxed, so it stays null when the builder never sets it.
     */
    private Integer shiftNumber;

    private String workstationId;

    private String terminalId;

    private CommunicationDelegate communicationDelegate;

    private TerminalAccess terminalAccessedBy;

    private String merchantEmailAddress;

    private String customerEmailAddress;

    /**
     * The only final field, but the reference it holds can still change state.
     */
    private final PrinterStatus printerStatus;

    /**
     * Raw list stored as passed, with no copy; the getter hands back the same reference, so
     * changes by any holder are visible here.
     */
    private List terminalDisplayText;

    private boolean requestTransactionInformation;

    private boolean supportMifareCards;

    private PasswordLevel passwordLevel;

    private boolean partialApprovalAllowed;

    private static TerminalAccess localAccess() {
        return TerminalAccess.LOCAL;
    }

    private static TerminalType attendedType() {
        return TerminalType.ATTENDED;
    }

    /**
     * Package-private, so callers go through newBuilder; no argument is checked, so nulls, zero or
     * negative ports are kept as given.
     */
    ExternalTerminal(final String ipAddress,
                     final int port,
                     final int compatibilityPort,
                     final CompatibilityMode mode,
                     final SocketMode socketMode,
                     final TerminalType terminalType,
                     final LanguageCode languageCode,
                     final Integer shiftNumber,
                     final String workstationId,
                     final String terminalId,
                     final CommunicationDelegate communicationDelegate,
                     final TerminalAccess terminalAccessedBy,
                     final String merchantEmailAddress,
                     final String customerEmailAddress,
                     final PrinterStatus printerStatus,
                     final List terminalDisplayText,
                     final boolean requestTransactionInformation,
                     final boolean supportMifareCards,
                     final PasswordLevel passwordLevel,
                     final boolean partialApprovalAllowed) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.compatibilityPort = compatibilityPort;
        this.mode = mode;
        this.socketMode = socketMode;
        this.terminalType = terminalType;
        this.languageCode = languageCode;
        this.shiftNumber = shiftNumber;
        this.workstationId = workstationId;
        this.terminalId = terminalId;
        this.communicationDelegate = communicationDelegate;
        this.terminalAccessedBy = terminalAccessedBy;
        this.merchantEmailAddress = merchantEmailAddress;
        this.customerEmailAddress = customerEmailAddress;
        this.printerStatus = printerStatus;
        this.terminalDisplayText = terminalDisplayText;
        this.requestTransactionInformation = requestTransactionInformation;
        this.supportMifareCards = supportMifareCards;
        this.passwordLevel = passwordLevel;
        this.partialApprovalAllowed = partialApprovalAllowed;
    }

    /**
     * This class represents the external terminal compatibility mode.
     */
    public enum CompatibilityMode {

        /**
         * The external Terminal is in {@code COMPATIBLE} mode.
         */
        COMPATIBLE,

        /**
         * The external Terminal is in {@code INCOMPATIBLE} mode.
         */
        INCOMPATIBLE
    }

    /**
     * This class represents the external terminal socket mode.
     */
    public enum SocketMode {

        /**
         * The External Terminal has a {@code SINGLE_SOCKET} connection.
         */
        SINGLE_SOCKET,

        /**
         * The External Terminal has a {@code DUAL_SOCKET} connection.
         */
        DUAL_SOCKET
    }

    /**
     * This class represents the External Terminal
     * {@code terminalType}.
     */
    public enum TerminalType {

        /**
         * The External Terminal status of {@code TerminalType}.
         */
        ATTENDED,

        /**
         * The External Terminal status of {@code TerminalType}.
         */
        UNATTENDED,

        /**
         * The External Terminal status of {@code TerminalType}.
         */
        ATTENDED_OPI_NL,

        /**
         * The External Terminal status of {@code TerminalType}.
         */
        ATTENDED_OPI_DE,

        /**
         * The External Terminal status of {@code TerminalType}.
         */
        ATTENDED_OPI_CH,

        /**
         * The External Terminal status of {@code TerminalType}.
         */
        UNATTENDED_OPI_DE,

        /**
         * The External Terminal status of {@code TerminalType}.
         */
        UNATTENDED_OPI_NL,

        /**
         * The External Terminal status of {@code TerminalType}.
         */
        UNATTENDED_OPI_CH
    }

    /**
     * This function create a new builder of type {@code Builder} to instantiate
     * {@code ExternalTerminal}.
     *
     * @return This function return {@code Builder}.
     */
    public static Builder newBuilder() {
        // Each call returns a fresh builder whose fields start at Java defaults: null, 0 and
        // false.
        return new Builder();
    }

    /**
     * Access used by Builder.build when terminalAccessedBySet is false.
     */
    static TerminalAccess defaultAccess() {
        return localAccess();
    }

    /**
     * Type used by Builder.build when setTerminalType was never called.
     */
    static TerminalType defaultTerminalType() {
        return attendedType();
    }

    /*
     * (non -Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            final ExternalTerminal externalTerminal = (ExternalTerminal) o;
            if (this.port != externalTerminal.port) {
                return false;
            } else if (this.compatibilityPort != externalTerminal.compatibilityPort) {
                return false;
            } else if ((this.ipAddress != null) ? !this.ipAddress.equals(externalTerminal.ipAddress)
                : externalTerminal.ipAddress != null) {
                return false;
            } else return (this.mode == externalTerminal.mode);
        }
    }

    /**
     * This function return instance of {@link CommunicationDelegate}.
     *
     * @return Returns {@link CommunicationDelegate}.
     */
    public CommunicationDelegate getCommunicationDelegate() {
        return this.communicationDelegate;
    }

    /**
     * This function return an integer value of {@code compatibilityPort}.
     *
     * @return Returns an integer value of {@code compatibilityPort}.
     */
    public int getCompatibilityPort() {
        return this.compatibilityPort;
    }

    /**
     * This function return customer email address(({@code customerEmailAddress}))
     * in string format.
     *
     * @return Returns {@code customerEmailAddress}.
     */
    public String getCustomerEmailAddress() {
        return this.customerEmailAddress;
    }

    /*
     * (non -Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Uses the same four fields as equals so equal terminals hash alike; for example,
        // ipAddress null, port 1, compatibilityPort 2 and mode null give 0, then 1, then 33, then
        // 1023. Overflow wraps silently.
        int ret = (this.ipAddress == null) ? 0 : this.ipAddress.hashCode();
        ret = 31 * ret + port;
        ret = 31 * ret + compatibilityPort;
        ret = 31 * ret + ((this.mode != null) ? this.mode.hashCode() : 0);
        return ret;
    }

    /**
     * This function return IP Address in string format.
     *
     * @return Returns IP Address in string format.
     */
    public String getIpAddress() {
        return this.ipAddress;
    }

    /**
     * This function return instance of {@link LanguageCode}.
     *
     * @return Returns {@link LanguageCode}.
     */
    public LanguageCode getLanguageCode() {
        return this.languageCode;
    }

    /**
     * This function return merchant email in string format.
     *
     * @return Returns merchant Email in string format.
     */
    public String getMerchantEmailAddress() {
        return this.merchantEmailAddress;
    }

    /**
     * This function return instance of {@link CompatibilityMode}.
     *
     * @return Returns {@link CompatibilityMode}.
     */
    public CompatibilityMode getMode() {
        return this.mode;
    }

    /**
     * This function return instance of {@link ExternalTerminal}.
     *
     * @param mode This is the {@link CompatibilityMode}.
     *
     * @return Returns an instance of {@link ExternalTerminal}.
     */
    public ExternalTerminal withMode(final CompatibilityMode mode) {
        // Mutates this instance rather than returning a copy; returns this for chaining.
        this.mode = mode;
        return this;
    }

    /**
     *  This function return boolean value of {@code partialApprovalAllowed}.
     *
     * @return Returns boolean value of {@code partialApprovalAllowed}.
     */
    public boolean isPartialApprovalAllowed() {
        return this.partialApprovalAllowed;
    }

    /**
     * This function return instance of {@link PasswordLevel}.
     *
     * @return Returns {@link PasswordLevel}.
     */
    public PasswordLevel getPasswordLevel() {
        return this.passwordLevel;
    }

    /**
     * This function returns integer value of {@code port}.
     *
     * @return Returns integer value of {@code port}.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * This function return {@link PrinterStatus}.
     *
     * @return Returns {@link PrinterStatus}.
     */
    public PrinterStatus getPrinterStatus() {
        return (this.printerStatus);
    }

    /**
     * This function return boolean value of {@code requestTransactionInformation}.
     *
     * @return Returns boolean value of {@code requestTransactionInformation}.
     */
    public boolean isRequestTransactionInformation() {
        return this.requestTransactionInformation;
    }

    /**
     * This function return integer value of shiftNumber.
     *
     * @return Returns integer value of shiftNumber.
     */
    public Integer getShiftNumber() {
        return this.shiftNumber;
    }

    /**
     * This function return instance of {@link SocketMode}.
     *
     * @return Returns {@link SocketMode}.
     */
    public SocketMode getSocketMode() {
        return this.socketMode;
    }

    /*
     * (non -Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Built from the getters, so the display text list is rendered by its own toString.
        return "ExternalTerminal(ipAddress=" + this.getIpAddress() + ", port=" + this.getPort() + ", compatibilityPort=" + this
            .getCompatibilityPort() + ", mode=" + this.getMode() + ", socketMode=" + this.getSocketMode() + ", terminalType=" + this
            .getTerminalType() + ", languageCode=" + this.getLanguageCode() + ", shiftNumber=" + this.getShiftNumber() + ", workstationId=" + this
            .getWorkstationId() + ", terminalId=" + this.getTerminalId() + ", communicationDelegate=" + this.getCommunicationDelegate() + ", terminalAccessedBy=" + this
            .getTerminalAccessedBy() + ", merchantEmailAddress=" + this.getMerchantEmailAddress() + ", customerEmailAddress=" + this
            .getCustomerEmailAddress() + ", printerStatus=" + this.getPrinterStatus() + ", terminalDisplayText=" + this
            .getTerminalDisplayText() + ", requestTransactionInformation=" + this.isRequestTransactionInformation() + ", supportMifareCards=" + this
            .isSupportMifareCards() + ", passwordLevel=" + this.getPasswordLevel() + ", partialApprovalAllowed=" + this.isPartialApprovalAllowed() + ")";
    }

    /**
     * This function return boolean value of {@code supportMifareCards}.
     *
     * @return Returns boolean value of {@code supportMifareCards}.
     */
    public boolean isSupportMifareCards() {
        return this.supportMifareCards;
    }

    /**
     * This function return instance of {@link TerminalAccess}.
     *
     * @return Returns {@link TerminalAccess}.
     */
    public TerminalAccess getTerminalAccessedBy() {
        return this.terminalAccessedBy;
    }

    /**
     * This function return the terminal display text.
     *
     * @return Returns the terminal display text.
     */
    public List getTerminalDisplayText() {
        return this.terminalDisplayText;
    }

    /**
     * This function return external terminal Id in string format.
     *
     * @return Returns external terminal Id in string format.
     */
    public String getTerminalId() {
        return this.terminalId;
    }

    /**
     * This function return instance of {@link TerminalType}.
     *
     * @return Returns {@link TerminalType}.
     */
    public TerminalType getTerminalType() {
        return this.terminalType;
    }

    /**
     * This function return external Terminal workstation id in string format.
     *
     * @return Returns external Terminal workstation id in string format.
     */
    public String getWorkstationId() {
        return this.workstationId;
    }

    /**
     * This class acts as {@code Builder} for {@link ExternalTerminal}.
     */
    public static class Builder {

        private String ipAddress;

        private int port;

        private int compatibilityPort;

        private CompatibilityMode mode;

        private SocketMode socketMode;

        private TerminalType terminalType;

        /**
         * Separates "never set" from "set to null", so setTerminalType(null) yields a null type
         * rather than ATTENDED.
         */
        private boolean terminalTypeSet;

        private LanguageCode languageCode;

        private Integer shiftNumber;

        private String workstationId;

        private String terminalId;

        private CommunicationDelegate communicationDelegate;

        private TerminalAccess terminalAccessedBy;

        /**
         * While false, build uses defaultAccess whatever terminalAccessedBy holds.
         */
        private boolean terminalAccessedBySet;

        private String merchantEmailAddress;

        private String customerEmailAddress;

        private PrinterStatus printerStatus;

        private List terminalDisplayText;

        private boolean requestTransactionInformation;

        private boolean supportMifareCards;

        private PasswordLevel passwordLevel;

        private boolean partialApprovalAllowed;

        /**
         * Package-private; obtain instances through ExternalTerminal.newBuilder.
         */
        Builder() {
        }

        /**
         * Only terminalType and terminalAccessedBy fall back to defaults (ATTENDED, LOCAL); every
         * other field is passed as held. The builder can be reused, and each call creates a new
         * terminal that shares the same list reference.
         */
        public ExternalTerminal build() {
            final TerminalType terminalType1 = (this.terminalTypeSet) ? this.terminalType : ExternalTerminal
                .defaultTerminalType();

            final TerminalAccess terminalAccessedBy1 = (this.terminalAccessedBySet) ? this.terminalAccessedBy : ExternalTerminal.defaultAccess();

            // Arguments must follow the constructor's parameter order. Neighbours of the same type
            // (the two int ports, the four Strings, the booleans) would still compile if swapped.
            return new ExternalTerminal(this.ipAddress, this.port, this.compatibilityPort, this.mode, this.socketMode,
                terminalType1, this.languageCode, this.shiftNumber, this.workstationId, this.terminalId, this.communicationDelegate, terminalAccessedBy1, this.merchantEmailAddress, this.customerEmailAddress, this.printerStatus, this.terminalDisplayText, this.requestTransactionInformation, this.supportMifareCards, this.passwordLevel, this.partialApprovalAllowed);
        }

        /**
         * This setter function Sets compatibility port.
         *
         * @param compatibilityPort This is the {@code int}.
         *
         * @return Returns {@link Builder}.
         */
        public Builder setCompatibilityPort(final int compatibilityPort) {
            // No range check; any int, including 0 or a negative value, is stored.
            this.compatibilityPort = compatibilityPort;
            return this;
        }

        /**
         * This setter function Sets IP Address of {@code String} type.
         *
         * @param ipAddress This is the {@code ipAddress}.
         *
         * @return Returns {@link Builder}.
         */
        public Builder setIpAddress(final String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        /**
         * This setter function Sets mode of type {@link CompatibilityMode}.
         *
         * @param mode This is the {@code mode}.
         *
         * @return Returns {@link Builder}.
         */
        public Builder setMode(final CompatibilityMode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * This setter function Sets port of {@code int} type.
         *
         * @param port This is the {@code port}.
         *
         * @return Returns {@link Builder}.
         */
        public Builder setPort(final int port) {
            // No range check; any int, including 0 or a negative value, is stored.
            this.port = port;
            return this;
        }

        /**
         * This setter function Sets terminalType of type {@link TerminalType}.
         *
         * @param terminalType This is the {@code terminalType}.
         *
         * @return Returns {@link Builder}.
         */
        public Builder setTerminalType(final TerminalType terminalType) {
            this.terminalType = terminalType;
            // Set even when terminalType is null, so build keeps the null.
            this.terminalTypeSet = true;
            return this;
        }

        /*
         * (non -Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {
            // The "$value" entries show the raw held values, not the defaults build would
            // substitute.
            return "ExternalTerminal.Builder(ipAddress=" + this.ipAddress + ", port=" + this.port + ", compatibilityPort=" + this.compatibilityPort + ", mode=" + this.mode + ", socketMode=" + this.socketMode + ", terminalType$value=" + this.terminalType + ", languageCode=" + this.languageCode + ", shiftNumber=" + this.shiftNumber + ", workstationId=" + this.workstationId + ", terminalId=" + this.terminalId + ", communicationDelegate=" + this.communicationDelegate + ", terminalAccessedBy$value=" + this.terminalAccessedBy + ", merchantEmailAddress=" + this.merchantEmailAddress + ", customerEmailAddress=" + this.customerEmailAddress + ", printerStatus=" + this.printerStatus + ", terminalDisplayText=" + this.terminalDisplayText + ", requestTransactionInformation=" + this.requestTransactionInformation + ", supportMifareCards=" + this.supportMifareCards + ", passwordLevel=" + this.passwordLevel + ", partialApprovalAllowed=" + this.partialApprovalAllowed + ")";
        }
    }
}
