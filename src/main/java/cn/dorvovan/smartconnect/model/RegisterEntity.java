/*
 * Holds a single client ID string and reports a fixed version of 1.
 */
package cn.dorvovan.smartconnect.model;

public class RegisterEntity {
    private String clientID;
    public int getVersion(){
        return 1;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
}
