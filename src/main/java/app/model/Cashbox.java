/*
 * Represents a cashbox purely by its name and gathers known cashbox names from settings, closing
 * runs and receipts. Equality, hash and id all derive from the name, so instances built separately
 * for one name collapse in the hash sets the collectors use. A refresh runs refreshCashboxList,
 * registerDevice, ResultConsumer, notifyResult, fetchDeviceList, and DeviceListCallback then
 * stores the returned device descriptions in CASHBOX_NAME_LIST, which collectCashboxNames reads.
 * renameCashbox rewrites the cashbox assignments of seven entity kinds line by line and then
 * starts such a refresh.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import java.util.Objects;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.payment.ServiceAccountManagement;
import app.util.JsonHelper;
import app.util.Message;

/**
 * Db-Klasse für einen Cashbox. Die Klasse fungiert als 'Type' der Tabelle für alle Entities, die an einzelne Cashboxen gebunden sein können.
 * Beispielsweise sind dies Art, Kunden oder Nutzer.
 */
public class Cashbox extends ChangeTrackedEntity {
    /**
     * String hash widened to long; distinct names can share a hash, so getId may repeat while
     * equals still tells them apart.
     */
    private final long hashId;
    private final String name;

    private Cashbox(String name){
        hashId = name.hashCode();
        this.name = name;
    }

    /**
     * Verarbeitet das Ergebnis des Konto-Aufrufs: bei Erfolg wird die Geräteliste vom Server geholt,
     * sonst wird das Ergebnis an den Callback weitergereicht.
     */
    public static void notifyResult(Consumer resultCallBack, Message message) {
        dispatchResult(resultCallBack, message);
    }

    @Override
    public String getLabel(){
        return name;
    }

    /**
     * Joins labels with newlines and no trailing separator; an empty list yields an empty string,
     * and selectByNames reverses the format.
     */
    public static String joinNames(List<Cashbox> cashboxes){
        StringBuilder sb = new StringBuilder();
        for(Cashbox box : cashboxes){
            if(sb.length() > 0){
                sb.append("\n");
            }
            sb.append(box.getLabel());
        }

        return sb.toString();
    }

    /**
     * For each line of names, in that order, takes the first box whose label matches exactly;
     * unmatched lines are dropped and a repeated line adds the box again. Example: lines B, X, B
     * over boxes [A, B] give [B, B].
     */
    public static List<Cashbox> selectByNames(List<Cashbox> cashboxes, String names){
        String[] newNames = names.split("\n");
        List<Cashbox> newList = new ArrayList<>();

        for (String newName : newNames) {
            for (Cashbox box : cashboxes) {
                if(newName.equals(box.getLabel())){
                    newList.add(box);
                    break;
                }
            }
        }

        return newList;
    }

    /**
     * Always includes the current cashbox name, adds names of closing runs whose Status is not 5
     * when onlyUnclosedBooks is set, and the stored CASHBOX_NAME_LIST lines when refresh is set;
     * refresh only reads that setting and starts no network call. Result order follows the
     * HashSet.
     */
    public static List<Cashbox> collectCashboxNames(boolean onlyUnclosedBooks, boolean refresh) {
        String cashboxName = Setting.CASHBOX_NAME.getValue();
        Set<Cashbox> resultSet = new HashSet<>();
        resultSet.add(new Cashbox(cashboxName));

        if(onlyUnclosedBooks) {
            Cursor cursor = DbOpenHelper.getDB().query("ClosingRuns", new String[]{"CashboxName"}, "Status<>5", null, "CashboxName", null, null);
            try {
                while (cursor.moveToNext()) {
                    String boxName = cursor.getString(0);
                    if(!boxName.isBlank()) {
                        resultSet.add(new Cashbox(boxName));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if(refresh) {
            String[] availableCashboxList = Setting.CASHBOX_NAME_LIST.getValue().split("\n");
            for (String boxName : availableCashboxList) {
                // Lines are trimmed first; blank ones, such as those from devices without a
                // Description, are skipped.
                boxName = boxName.trim();
                if(!boxName.isBlank()) {
                    resultSet.add(new Cashbox(boxName));
                }
            }
        }

        return new ArrayList<>(resultSet);
    }

    /**
     * Takes each receipt's ReceiptOrigin, or its CashboxName when the origin is empty or null,
     * over receipts whose ReceiptStatusID is not 5. Example: CashboxName Front with ReceiptOrigin
     * Tablet contributes Tablet only.
     */
    public static List<Cashbox> loadReceiptCashboxNames() {
        String cashboxName = Setting.CASHBOX_NAME.getValue();
        Set<Cashbox> resultSet = new HashSet<>();
        resultSet.add(new Cashbox(cashboxName));
        String sql = "SELECT DISTINCT CASE WHEN length(ReceiptOrigin)>0 THEN ReceiptOrigin ELSE CashboxName END " +
                     "FROM Receipts " +
                     "WHERE ReceiptStatusID<>5 " +
                     "GROUP BY CashboxName, ReceiptOrigin;";
        Cursor cursor = DbOpenHelper.getDB().rawQuery(sql, null);

        try {
            while (cursor.moveToNext()) {
                String boxName = cursor.getString(0);
                if(!boxName.isBlank()) {
                    resultSet.add(new Cashbox(boxName));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new ArrayList<>(resultSet);
    }

    /**
     * Returns the list element named like the current setting, or a fresh instance with that name,
     * which equals such an element anyway because equality is by name.
     */
    public static Cashbox findCurrentCashbox(List<Cashbox> cashboxes){
        String currentName = Setting.CASHBOX_NAME.getValue();

        for(Cashbox box : cashboxes){
            if(box.name.equals(currentName)){
                return box;
            }
        }

        return new Cashbox(currentName);
    }

    /**
     * Failures go straight to the callback; on success the callback is answered later by
     * DeviceListCallback, and the list is fetched even when the callback is null.
     */
    private static void dispatchResult(Consumer resultCallBack, Message message) {
        if (message.isSuccess()) {
            fetchDeviceList(resultCallBack);
        } else if (resultCallBack != null) {
            resultCallBack.accept(message);
        }
    }

    public static void renameCashbox(String oldName, String newName) {
        // MULTILINE makes ^ and $ match at each line break and quote makes the old name literal,
        // so only whole lines equal to it change. Example: renaming Bar to Front turns lines Bar,
        // Bar 2 into Front, Bar 2.
        Pattern pattern = Pattern.compile("^" + Pattern.quote(oldName) + "$", Pattern.MULTILINE);

        for (Product p : (List<Product>) Product.getSortedProducts()) {
            String modifiedCashboxes = pattern.matcher(p.getCashboxes()).replaceAll(newName);
            p.setCashboxes(modifiedCashboxes);
        }

        for (ProductGroup pg : (List<ProductGroup>) ProductGroup.getAll()) {
            String modifiedCashboxes = pattern.matcher(pg.getCashboxes()).replaceAll(newName);
            pg.setCashboxes(modifiedCashboxes);
        }

        for (Customer customer : (List<Customer>) Customer.getAll()) {
            String modifiedCashboxes = pattern.matcher(customer.getCashboxes()).replaceAll(newName);
            customer.setCashboxes(modifiedCashboxes);
        }

        for (CustomerGroup customerGroup : (List<CustomerGroup>) CustomerGroup.getAll()) {
            String modifiedCashboxes = pattern.matcher(customerGroup.getCashboxes()).replaceAll(newName);
            customerGroup.setCashboxes(modifiedCashboxes);
        }

        for (User user : (List<User>) User.getAll()) {
            String modifiedCashboxes = pattern.matcher(user.getCashboxes()).replaceAll(newName);
            user.setCashboxes(modifiedCashboxes);
        }

        for (UserGroup userGroup : UserGroup.getAll()) {
            String modifiedCashboxes = pattern.matcher(userGroup.getCashboxes()).replaceAll(newName);
            userGroup.setCashboxes(modifiedCashboxes);
        }

        for (TimeRecordTask task : (List<TimeRecordTask>) TimeRecordTask.getAll()) {
            String modifiedCashboxes = pattern.matcher(task.getCashboxes()).replaceAll(newName);
            task.setCashboxes(modifiedCashboxes);
        }

        // With a null callback the outcome of this refresh is reported to no one.
        refreshCashboxList (ContextManager.getContext(), null);
    }

    public static void refreshCashboxList(Context context, Consumer<Message> resultCallBack) {
        // Both account name and password must be non-empty; otherwise only a warning is sent and
        // no registration starts.
        if (Setting.SERVICE_ACCOUNT_NAME.getValue().length() == 0 || Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() == 0) {
            if (resultCallBack != null) {
                resultCallBack.accept(Message.newWarning().setText(R.string.txt_servicesNoAccount) );
            }
        } else {
            // ResultConsumer routes the registration result through notifyResult, which continues
            // with fetchDeviceList on success.
            ServiceAccountManagement.registerDevice(context, Setting.SERVICE_ACCOUNT_NAME.getValue(), Setting.SERVICE_ACCOUNT_PASSWD.getValue(), new ResultConsumer(resultCallBack));
        }
    }

    /**
     * Holt vom Server die Liste der Geräte eines Benutzers
     */
    private static void fetchDeviceList(Consumer resultCallBack){
        final Setting baseUrlSetting = Setting.SERVICE_SERVER_BASEURL;
        final String baseUrl = baseUrlSetting.getValue();
        // Account name and password are URL-encoded into the query; APP_UUID is appended as
        // stored.
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("/srvAccountDeviceGetList.php");
        sb.append("?accountName=").append(NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_NAME.getValue()));
        sb.append("&accountPasswd=").append(NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_PASSWD.getValue()));
        sb.append("&appUUID=").append(Setting.APP_UUID.getValue());

        NetworkManager.getInstance().addTrustedHosts(baseUrlSetting.getValue(), null);

        NetworkRequest nr = new NetworkRequest();
        // Sets a five-second read timeout; the response code and data go to DeviceListCallback.
        nr.setReadTimeoutSeconds(5);
        nr.setListener(new DeviceListCallback(resultCallBack));
        nr.requestAsync(sb.toString(), null, null);
    }

    /**
     * Compares names only, matching hashCode, so Cashbox works as a HashSet element in the
     * collectors.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Cashbox)) return false;
        Cashbox cashbox = (Cashbox) o;
        return Objects.equals(name, cashbox.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    protected void saveToDatabase() {

    }

    @Override
    public RecordType getEntityType() {
        return RecordType.CASHBOX;
    }

    @Override
    public long getId(){
        return hashId;
    }

    @Override
    public String[] getLabels() {
        return new String[] {getLabel()};
    }

    @Override
    public String toString() {
        return Cashbox.class.getSimpleName() + " {" +
                " id=" + hashId +
                ", name='" + name + "'" +
                " }";
    }

    /**
     * Turns the device-list response into CASHBOX_NAME_LIST and reports success or an error
     * Message to the consumer when one is given.
     */
    private static class DeviceListCallback implements NetworkRequest.ResponseListener {
        private final Consumer consumer;

        public DeviceListCallback(Consumer consumer){
            this.consumer = consumer;
        }

        @Override
        public void onResponse(int responseCode, String message, String receivedData) {
            // Any status other than 200 reports the HTTP message text as an error and leaves the
            // stored list unchanged.
            if(responseCode != HttpURLConnection.HTTP_OK){
                if(consumer != null){
                    consumer.accept(Message.newError().setText(message));
                }
            } else {
                JSONObject object;
                try {
                    object = new JSONObject(receivedData);
                    JSONArray deviceList = object.getJSONArray("deviceList");
                    StringBuilder sb = new StringBuilder();

                    for (int idx = 0; idx < deviceList.length(); idx++) {
                        if(sb.length() > 0){
                            sb.append("\n");
                        }
                        JSONObject deviceRecord = deviceList.getJSONObject(idx);
                        // An entry without Description adds an empty line, keeping one line per
                        // device: descriptions Front, none, Back store Front, an empty line, Back.
                        sb.append(JsonHelper.getStringOrDefault(deviceRecord, "Description", ""));
                    }

                    // Replaces the stored list entirely, and only after every entry has parsed.
                    Setting.CASHBOX_NAME_LIST.setValue(sb.toString());

                    if(consumer != null){
                        consumer.accept(Message.newSuccess());
                    }
                } catch (JSONException e) {
                    AppLog.warnThrowable("Cashbox.refreshCashboxListFromNetwork_step2: failed parsing JSON.", e);
                    if(consumer != null){
                        consumer.accept(Message.newError().setText(e.getClass() + " " + e.getMessage()));
                    }
                }
            }
        }
    }
}
