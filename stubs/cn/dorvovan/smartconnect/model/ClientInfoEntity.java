// Stand-in for the card payment app's client info model; only passed along in a request.
package cn.dorvovan.smartconnect.model;

public class ClientInfoEntity {
}
