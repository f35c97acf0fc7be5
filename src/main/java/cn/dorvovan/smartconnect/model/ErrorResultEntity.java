/*
 * Holds an error reply as three strings (a code, a support ID and exception text), set through the
 * public constructor or the setters and read back through the getters.
 */
package cn.dorvovan.smartconnect.model;

public class ErrorResultEntity {
    private String errorCode;
    private String supportID;
    private String exception;
    public ErrorResultEntity(String errorCode, String supportID, String exception){
        this.errorCode = errorCode;
        this.supportID = supportID;
        this.exception = exception;
    }
    /**
     * Always reports version 1; the value is fixed and not stored in a field.
     */
    public Integer getVersion(){
        return 1;
    }
    /**
     * Private, so outside code must supply all three values through the public constructor.
     */
    private ErrorResultEntity(){

    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getException() {
        return exception;
    }

    public String getSupportID() {
        return supportID;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setSupportID(String supportID) {
        this.supportID = supportID;
    }
}
