// Stand-in for the card payment app's redirect model: the activity the app returns to after paying.
package cn.dorvovan.smartconnect.model;

public class TransactionRequestRedirectInfoEntity {
    private String packageName;
    private String clazz;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }
}
