// Stand-in for the card payment app's CardEntryType enum; its constants are not known here.
package cn.dorvovan.smartconnect.model;

public enum CardEntryType {
}
