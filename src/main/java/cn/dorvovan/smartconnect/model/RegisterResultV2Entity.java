/*
 * Holds a result with a boxed result code, a client ID, a response message, a transaction ID and
 * an optional nested ErrorResultEntity. Unlike RegisterResultEntity it is not Parcelable and
 * reports version 2.
 */
package cn.dorvovan.smartconnect.model;

public class RegisterResultV2Entity {
    private String clientID;
    private ErrorResultEntity error;
    private String responseMessage;
    private String transactionId;
    private Integer resultCode;

    /**
     * The only public constructor sets just the result code; every other field stays null until a
     * setter fills it.
     */
    public RegisterResultV2Entity(Integer resultCode) {
        this.resultCode = resultCode;
    }
    private RegisterResultV2Entity(){}
    public String getClientID() {
        return clientID;
    }

    public ErrorResultEntity getError() {
        return error;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Fixed version 2, not stored in a field.
     */
    public int getVersion() {
        return 2;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setError(ErrorResultEntity error) {
        this.error = error;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
