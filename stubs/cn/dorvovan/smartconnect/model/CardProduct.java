// Stand-in for the card payment app's CardProduct enum; its constants are not known here.
package cn.dorvovan.smartconnect.model;

public enum CardProduct {
}
