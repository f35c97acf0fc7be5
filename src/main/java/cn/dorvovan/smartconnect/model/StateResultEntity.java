/*
 * Holds the state of one transaction: a result code, a transaction ID, a state number, a
 * repeatable flag, and created and updated timestamps. All six fields are boxed or object types,
 * so each can be null.
 */
package cn.dorvovan.smartconnect.model;

import java.util.Date;

public class StateResultEntity {
    private Integer resultCode;
    private String transactionId;
    private Integer state;
    private Boolean isRepeatable;
    private Date created;
    private Date updated;
    /**
     * Takes all six values at once; the setters can change any of them later.
     */
    public StateResultEntity(Integer resultCode, String transactionId, Integer state, Boolean isRepeatable, Date created, Date updated){
        this.resultCode =resultCode;
        this.transactionId = transactionId;
        this.state = state;
        this.isRepeatable = isRepeatable;
        this.created = created;
        this.updated = updated;
    }
    /**
     * Private, so outside code cannot build an instance without supplying the six constructor
     * arguments.
     */
    private StateResultEntity(){

    }

    public Date getCreated() {
        return created;
    }

    /**
     * Returns the boxed flag, which is null when the constructor or the setter received null.
     */
    public Boolean getRepeatable() {
        return isRepeatable;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public Integer getState() {
        return state;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setRepeatable(Boolean repeatable) {
        isRepeatable = repeatable;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
