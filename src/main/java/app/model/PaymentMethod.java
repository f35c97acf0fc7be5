/*
 * Keeps the list of payment methods in a process-wide cache and stores it as CSV text in the
 * PAYMENT_METHODS setting, plus a fixed cash method that is never stored. The cache is filled
 * lazily from that setting, then extended with receipt payment-method names no longer configured,
 * and written back by flushPending. A change listener on the setting empties the cache whenever
 * the setting changes from outside, so the next read reloads it. Each entity also carries tip
 * options as JSON, and the tip methods read limits and ranges from those options to filter buttons
 * and format limit texts.
 */
package app.model;

import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.payment.driver.PaymentDriver;
import app.payment.driver.PaymentMethodType;
import app.util.JsonHelper;
import app.util.Utility;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class PaymentMethod extends ChangeTrackedEntity {

    /**
     * One tip choice: for fix buttons value is a currency amount, for percentage buttons it is a
     * percent of the receipt amount, and fix tells the two kinds apart.
     */
    public static class TipButton {
        public double value = 0.0d;
        public boolean fix = false;
        public boolean favorite = false;
    }

    /**
     * Guards cache and loaded; Java monitors are reentrant, so loadAllFromDB can call nextId while
     * already holding it.
     */
    private static final Object       lock             = new Object();
    /**
     * Holds the stored methods in CSV row order, which is the order flushPending writes; the cash
     * method is never added here.
     */
    private static final List         cache            = new ArrayList();
    /**
     * Built once at class init with id 0 and the localized cash label; it is handed out as the
     * fallback and is never persisted.
     */
    private static final PaymentMethod cashMethod = createCash();

    /* ***************************************************************************************
     * cache management
     * ***************************************************************************************/
    private static boolean loaded = false;
    /**
     * Writes pending edits first, so changes made to cached objects are kept before the cache is
     * dropped and reloaded on next access.
     */
    public static void invalidate() {
        flushPending();
        synchronized (lock) {
            cache.clear();
            loaded = false;
        }
    }

    /**
     * Loading first makes nextId see the stored ids; the new entry sits only in memory until
     * flushPending writes it.
     */
    public static PaymentMethod create() {
        loadAllFromDB(false);
        synchronized (lock) {
            final PaymentMethod paymentMethod = new PaymentMethod(nextId());
            cache.add(paymentMethod);
            return paymentMethod;
        }
    }

    /**
     * Ids are one more than the cache maximum, so they start at 1 and stay clear of the cash id 0;
     * for a cache with ids 1, 2 and 5 this returns 6.
     */
    private static long nextId() {
        synchronized (lock) {
            long max = 0;
            for (final Object obj : cache) {
                final PaymentMethod paymentMethod = (PaymentMethod) obj;
                if (paymentMethod.getId() > max) {
                    max = paymentMethod.getId();
                }
            }
            return max + 1L;
        }
    }

    private static PaymentMethod createCash() {
        final PaymentMethod paymentMethod = new PaymentMethod(0L);
        paymentMethod.name = ContextManager.getString(R.string.lbl_paymentMethodCash);
        return paymentMethod;
    }

    /**
     * Registered in the static block so that any outside change to the setting empties the cache;
     * writers here detach it while storing their own value.
     */
    private static final Setting.SettingListener resetListener = PaymentMethod::reset;

    static {
        Setting.PAYMENT_METHODS.addChangeListener(resetListener);
    }
    /**
     * The listener is detached while the setting is emptied so reset does not run on this write;
     * the cache is then cleared directly and a deletion protocol entry is recorded.
     */
    public static void deleteAll() {
        Setting.PAYMENT_METHODS.removeChangeListener(resetListener);
        Setting.PAYMENT_METHODS.setValue("");
        Setting.PAYMENT_METHODS.addChangeListener(resetListener);
        synchronized (lock) {
            cache.clear();
            loaded = false;
        }
        ProtocolEntry.insert3(RecordType.PAYMENTMETHOD, -1L, "", ContextManager.getString(R.string.txt_dataDeleted));
    }

    public static PaymentMethod getCashMethod() {
        return cashMethod;
    }

    /**
     * Only drops the cache without flushing, because it runs after the stored value has already
     * changed.
     */
    private static void reset() {
        synchronized (lock) {
            cache.clear();
            loaded = false;
        }
    }

    /**
     * Rebuilds the cache only when forced or not yet loaded; ids are handed out 1, 2, 3 in row
     * order since the cache is cleared first.
     */
    private static void loadAllFromDB(boolean forceReload) {
        synchronized (lock) {
            if (forceReload || !loaded) {
                cache.clear();

                // read from preferences
                final String s = Setting.PAYMENT_METHODS.getValue();
                // Columns are name, type, note, status code, options JSON, then the flags
                // partialPayment, changeAllowed, cashDrawerOpen, signatureRequired and enabled; a
                // short row keeps the field defaults for its missing columns.
                try (CsvListReader reader = new CsvListReader(new StringReader(s), CsvPreference.STANDARD_PREFERENCE)) {
                    List<String> line = reader.read();
                    while (line != null) {
                        final PaymentMethod paymentMethod = new PaymentMethod(nextId());
                        if (line.size() > 0) paymentMethod.name = line.get(0);
                        if (line.size() > 1) paymentMethod.type = line.get(1);
                        if (line.size() > 2) paymentMethod.note = line.get(2);
                        // A missing status column means ACTIVE; an unparseable code falls back to
                        // the ACTIVE code before the lookup.
                        if (line.size() > 3)
                            paymentMethod.status = ObjectStatus.fromCode(Utility.parseIntOrDefault(line.get(3), ObjectStatus.ACTIVE.getCode()));
                        else
                            paymentMethod.status = ObjectStatus.ACTIVE;

                        // Deleted rows skip their options, so they keep an empty JSON object and
                        // no tip buttons.
                        if (line.size() > 4 && paymentMethod.status != ObjectStatus.DELETED) {
                            paymentMethod.options = JsonHelper.parseObject(line.get(4));
                            loadTipButtons(paymentMethod);
                        }
                        if (line.size() > 5) paymentMethod.partialPayment  = Boolean.parseBoolean(line.get(5));
                        if (line.size() > 6) paymentMethod.changeAllowed   = Boolean.parseBoolean(line.get(6));
                        if (line.size() > 7) paymentMethod.cashDrawerOpen  = Boolean.parseBoolean(line.get(7));
                        if (line.size() > 8) paymentMethod.signatureRequired = Boolean.parseBoolean(line.get(8));
                        if (line.size() > 9) paymentMethod.enabled = Boolean.parseBoolean(line.get(9));
                        cache.add(paymentMethod);

                        line = reader.read();
                    }
                } catch (IOException e) {
                    // A read failure is logged and loading continues with whatever rows were read,
                    // then the receipt names are still added.
                    AppLog.errorTagged("Speedy", "PaymentMethod.loadAllFromDB: Error reading payment method configuration: " + e.getClass() + " " + e.getMessage());
                }


                // add deleted payment methods
                final Cursor cursor = DbOpenHelper.getDB().query("Receipts", new String[] {"PaymentMethod"}, null, null, "PaymentMethod", null, null);
                if(cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        String receiptPaymentMethodName = cursor.getString(0);
                        // Names are trimmed before the exact match against cached names, and blank
                        // or null names are ignored.
                        if (receiptPaymentMethodName != null) receiptPaymentMethodName = receiptPaymentMethodName.trim();
                        if(receiptPaymentMethodName != null && !receiptPaymentMethodName.isEmpty()) {
                            boolean exists = false;
                            for (final Object obj : cache) {
                                final PaymentMethod paymentMethod = (PaymentMethod) obj;
                                if(receiptPaymentMethodName.equals(paymentMethod.name)) {
                                    exists = true;
                                    break;
                                }
                            }

                            // Names found on receipts but not configured get a DELETED entry, so
                            // they are in the cache and are written back by the next flushPending.
                            if(!exists) {
                                // add a payment method object for all payment method names that are probably still in use
                                final PaymentMethod paymentMethod = new PaymentMethod(nextId());
                                paymentMethod.name = receiptPaymentMethodName;
                                paymentMethod.type = "";
                                paymentMethod.note = "";
                                paymentMethod.status = ObjectStatus.DELETED;
                                paymentMethod.options = new JSONObject();
                                cache.add(paymentMethod);
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                // loaded is set only after both sources are read, so a reload started elsewhere
                // waits on the lock rather than seeing a half-built cache.
                cursor.close();
                loaded = true;
            }
        }
    }

    /**
     * Does nothing before the first load, so an unloaded cache never overwrites the stored setting
     * with an empty list.
     */
    public static void flushPending() {
        final List toSave;
        synchronized (lock) {
            if(!loaded) return;
            // A snapshot is taken under the lock and written outside it, so CSV building does not
            // hold the cache lock.
            toSave = new ArrayList(cache);
        }

        try (StringWriter writer = new StringWriter();
             CsvListWriter csvWriter = new CsvListWriter(writer, CsvPreference.STANDARD_PREFERENCE)) {
            for (Object element : toSave) {
                final PaymentMethod paymentMethod = (PaymentMethod) element;
                // Column order must match the indexes read in loadAllFromDB; options are written
                // as JSON text that JsonHelper.parseObject reads back.
                csvWriter.write(paymentMethod.getLabel(),
                        paymentMethod.getType(),
                        paymentMethod.getNote(),
                        paymentMethod.status.getCode(),
                        paymentMethod.getOptions(),
                        paymentMethod.isPartialPayment(),
                        paymentMethod.isChangeAllowed(),
                        paymentMethod.isCashDrawerOpen(),
                        paymentMethod.isSignatureRequired(),
                        paymentMethod.isEnabled());
            }
            csvWriter.flush();
            writer.flush();
            // Without detaching the listener, storing the value would trigger reset and clear the
            // cache that was just written.
            Setting.PAYMENT_METHODS.removeChangeListener(resetListener);
            Setting.PAYMENT_METHODS.setValue(writer.toString());
            Setting.PAYMENT_METHODS.addChangeListener(resetListener);
            Setting.saveAll();
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "PaymentMethod.saveAllToDB: Error writing payment method configuration: " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * The two arrays are read in separate try blocks, so a bad entry in the fix list does not stop
     * the percentage list; an entry without a numeric value throws from getDouble and ends only
     * its own array, keeping the buttons added before it.
     */
    private static void loadTipButtons(final PaymentMethod paymentMethod) {
        try {
            final JSONArray fixTipBtnsJsonArr = JsonHelper.getArrayOrEmpty(paymentMethod.options, "fixTipBtns");
            if (fixTipBtnsJsonArr != null) {
                for (int i = 0; i < fixTipBtnsJsonArr.length(); i++) {
                    final JSONObject tipBtnJson = JsonHelper.getObjectAtOrEmpty(fixTipBtnsJsonArr, i);
                    final TipButton btn = new TipButton();
                    btn.value = tipBtnJson.getDouble("value");
                    btn.fix = true;
                    btn.favorite = tipBtnJson.optBoolean("favorite", false);
                    paymentMethod.fixTipButtons.add(btn);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            final JSONArray percentageTipBtnsJsonArr = JsonHelper.getArrayOrEmpty(paymentMethod.options, "percentageTipBtns");
            if (percentageTipBtnsJsonArr != null) {
                for (int i = 0; i < percentageTipBtnsJsonArr.length(); i++) {
                    final JSONObject tipBtnJson = JsonHelper.getObjectAtOrEmpty(percentageTipBtnsJsonArr, i);
                    final TipButton btn = new TipButton();
                    btn.value = tipBtnJson.getDouble("value");
                    btn.fix = false;
                    btn.favorite = tipBtnJson.optBoolean("favorite", false);
                    paymentMethod.percentageTipButtons.add(btn);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* ***************************************************************************************
     * Business Logic
     * ***************************************************************************************/
    public static PaymentMethod findByName(final String paymentMethodName, boolean includeDeleted) {
        // Null or empty names resolve to cash before the cache is searched; other names are
        // matched after trimming both sides, and unknown names also fall back to cash.
        loadAllFromDB(false);
        if(paymentMethodName == null || paymentMethodName.isEmpty()) {
            return PaymentMethod.cashMethod;
        }

        final String normalizedName = paymentMethodName.trim();
        synchronized (lock) {
            for (final Object obj : cache) {
                final PaymentMethod paymentMethod = (PaymentMethod) obj;
                if(paymentMethod.status == ObjectStatus.DELETED && includeDeleted) {
                    continue;
                }
                if (paymentMethod.name != null && paymentMethod.name.trim().equals(normalizedName)) {
                    return paymentMethod;
                }
            }
        }

        // the cash payment method is the fallback for unknown names
        return PaymentMethod.cashMethod;
    }

    /**
     * GENERIC is kept only when generic is true and CASH only when cash is true; all other types
     * are always included.
     */
    public static List getTypes(boolean cash, boolean generic) {
        final List paymentMethodTypes = new ArrayList();
        for (final PaymentMethodType paymentMethodType : PaymentMethodType.values()) {
            if(paymentMethodType != PaymentMethodType.GENERIC || generic) {
                if(paymentMethodType != PaymentMethodType.CASH || cash) {
                    paymentMethodTypes.add(paymentMethodType);
                }
            }
        }
        return paymentMethodTypes;
    }

    public static List getAll(boolean includeDeleted, boolean includeCash, boolean forceReload) {
        return getAll(includeDeleted, includeCash, forceReload, true);
    }

    /**
     * Returns a new list, but its elements are the cached objects themselves, so edits to them are
     * written by the next flushPending; cash comes first when requested.
     */
    public static List getAll(boolean includeDeleted, boolean includeCash, boolean forceReload, boolean includeInvisible) {
        loadAllFromDB(forceReload);
        final List paymentMethods = new ArrayList();
        if (includeCash) {
            paymentMethods.add(cashMethod);
        }
        synchronized (lock) {
            for (final Object obj : cache) {
                final PaymentMethod paymentMethod = (PaymentMethod) obj;
                final ObjectStatus status = paymentMethod.status;
                if (status == ObjectStatus.DELETED && !includeDeleted || status == ObjectStatus.INVISIBLE && !includeInvisible) {
                    continue;
                }
                paymentMethods.add(paymentMethod);
            }
        }
        return paymentMethods;
    }

    /* ***************************************************************************************
     * members and methods for saving and loading from database
     * ***************************************************************************************/
    private String                      name = "";
    private String                      type = "";
    private String                      note = "";
    private JSONObject                  options = new JSONObject();
    private ObjectStatus                status = ObjectStatus.ACTIVE;
    /**
     * Filled from the options JSON on load; flushPending writes only options, so these lists reach
     * storage through that JSON.
     */
    List<TipButton> percentageTipButtons = new ArrayList<>();
    List<TipButton> fixTipButtons = new ArrayList<>();
    private boolean enabled = true;
    private boolean signatureRequired = false;
    private boolean cashDrawerOpen = false;
    private boolean partialPayment = false;
    private boolean changeAllowed = false;
    private final long id;

    private PaymentMethod(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }
    /* ***************************************************************************************
     * Getter and setter methods
     * ***************************************************************************************/
    public boolean isCashMethod() {
        // Only the cash object has id 0, because nextId starts stored ids at 1.
        return getId() == PaymentMethod.cashMethod.getId();
    }

    public boolean hasAnyTip() {
        return isPercentageTipEnabled() || isFixTipEnabled() || isFlexTipEnabled();
    }
    /**
     * True only when flex tip is the single tip mode switched on.
     */
    public boolean isTipFlexOnly() {
        return !isPercentageTipEnabled() && !isFixTipEnabled() && isFlexTipEnabled();
    }
    @Override
    public String getLabel() {
        return this.name == null ? "" : this.name;
    }
    /**
     * Null becomes an empty name and surrounding spaces are removed, matching the trimmed
     * comparison in findByName.
     */
    public void setName(final String name) {
        this.name = (name == null ? "" : name).trim();
    }

    @Override
    protected void saveToDatabase() {
        flushPending();
    }


    @Override
    public String[] getLabels() {
        return new String[] {getLabel()};
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.PAYMENTMETHOD;
    }

    public boolean isPartialPayment() {
        return partialPayment;
    }

    public void setPartialPayment(boolean partialPayment) {
        this.partialPayment = partialPayment;
    }

    public boolean isChangeAllowed() {
        return changeAllowed;
    }

    public void setChangeAllowed(boolean changeAllowed) {
        this.changeAllowed = changeAllowed;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * An empty or unknown stored type, as on entries created from receipt names, reads as GENERIC.
     */
    public PaymentMethodType getType() {
        for (PaymentMethodType paymentMethodType : PaymentMethodType.values()) {
            if (paymentMethodType.name().equals(type)) {
                return paymentMethodType;
            }
        }

        return PaymentMethodType.GENERIC;
    }
    public void setType(PaymentMethodType type) {
        this.type = type.name();
    }
    public JSONObject getOptions() {
        return options == null ? new JSONObject() : options;
    }

    public void setOptions(JSONObject options) {
        this.options = options;
    }

    @Override
    public void release() {
        status = ObjectStatus.DELETED;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ObjectStatus getStatus() {
        return status;
    }

    public void setStatus(ObjectStatus status) {
        this.status = status;
    }

    // paymentCategories Business Logic
    public PaymentDriver getPaymentCategory() {
        return getType().getDriver();
    }

    public boolean isCashDrawerOpen() {
        return cashDrawerOpen;
    }

    public void setCashDrawerOpen(boolean cashDrawerOpen) {
        this.cashDrawerOpen = cashDrawerOpen;
    }

    public void addFixTipButton() {
        final TipButton button = new TipButton();
        button.fix = true;
        fixTipButtons.add(button);
    }

    public void addPercentageTipButton() {
        final TipButton button = new TipButton();
        button.fix = false;
        percentageTipButtons.add(button);
    }

    public List<TipButton> getPercentageTipButtons() {
        return percentageTipButtons;
    }

    /**
     * filters the list of percentage tip buttons and removes invalid values
     **/
    public List<TipButton> filterPercentageTipButtons(final double amount) {
        final List<TipButton> filteredList = new ArrayList<>(percentageTipButtons);
        final Iterator<TipButton> iter = filteredList.iterator();
        while (iter.hasNext()) {
            TipButton btn = iter.next();
            if (getMaxTipTotal() != null && (btn.value / 100) * amount > Utility.parseDoubleOrDefault(getMaxTipTotal(), 0d)) {
                iter.remove();
            } else if (getMaxTipPercent() != null && btn.value > Utility.parseDoubleOrDefault(getMaxTipPercent(), 0d)) {
                iter.remove();
            }
        }
        return filteredList;
    }

    public void setPercentageTipButtons(List<TipButton> percentageTipButtons) {
        this.percentageTipButtons = percentageTipButtons;
    }

    public List<TipButton> getFixTipButtons() {
        return fixTipButtons;
    }

    /**
     * checks if the payment method has tip buttons that are valid for the amount
     **/
    public boolean hasTipButtons(double amount) {
        // A kind counts only if its option flag is on, the amount lies in its range and at least
        // one button survives filtering; flex tip is not considered.
        final boolean percentageTipApplicable = isPercentageTipEnabled() && isPercentageTipApplicable(amount) && !filterPercentageTipButtons(amount).isEmpty();
        final boolean fixTipApplicable = isFixTipEnabled() && isFixTipApplicable(amount) && !filterFixTipButtons(amount).isEmpty();
        return percentageTipApplicable || fixTipApplicable;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }
    /**
     * filters the list of fix tip buttons and removes invalid values
     **/
    public List<TipButton> filterFixTipButtons(final double amount) {
        final List<TipButton> filteredList = new ArrayList<>(fixTipButtons);
        final Iterator<TipButton> iter = filteredList.iterator();
        while (iter.hasNext()) {
            TipButton btn = iter.next();
            if (getMaxTipTotal() != null && btn.value > Utility.parseDoubleOrDefault(getMaxTipTotal(), 0d)) {
                iter.remove();
            } else if (getMaxTipPercent() != null && btn.value > Utility.parseDoubleOrDefault(getMaxTipPercent(), 0d) / 100 * amount) {
                iter.remove();
            }
        }
        return filteredList;
    }

    public void setFixTipButtons(List<TipButton> fixTipButtons) {
        this.fixTipButtons = fixTipButtons;
    }

    // Options
    public String getFixTipFrom() {
        return JsonHelper.getStringOrDefault(options, "fixTipFrom", null);
    }
    public String getFixTipTo() {
        return JsonHelper.getStringOrDefault(options, "fixTipTo", null);
    }
    public String getMaxTipPercent() {
        return JsonHelper.getStringOrDefault(options, "maxTipPercent", null);
    }

    public String getMaxTipTotal() {
        return JsonHelper.getStringOrDefault(options, "maxTipTotal", null);
    }
    public String getPercentageTipFrom() {
        return JsonHelper.getStringOrDefault(options, "percentageTipFrom", null);
    }
    public String getPercentageTipTo() {
        return JsonHelper.getStringOrDefault(options, "percentageTipTo", null);
    }
    /**
     * Shows maxTipTotal when it is set and below the percent limit, or when no percent limit
     * applies; otherwise the percent limit. With amount 100, total 10 and percent 15 the text uses
     * 10, and with only percent 15 it uses 15.
     */
    public String getMaxTipText(final double amount) {
        String maxTipText = "";
        double maxTotal = Utility.parseDoubleOrDefault(getMaxTipTotal(), 0d);
        double maxPercent = amount * Utility.parseDoubleOrDefault(getMaxTipPercent(), 0d) / 100d;
        if ((maxTotal > 0 && maxTotal < maxPercent) || maxPercent == 0) {
            maxTipText = Utility.formatRounded(maxTotal, 2, Utility.TWO_DECIMAL_FORMAT) +  " " + Setting.CURRENCY.getValue();
        } else {
            maxTipText = Utility.formatRounded(maxPercent, 2, Utility.TWO_DECIMAL_FORMAT) +  " " + Setting.CURRENCY.getValue();
        }

        return maxTipText;
    }

    public boolean isFixTipEnabled() {
        // Reads options directly, so these flags rely on options being non-null, as load and
        // construction set it.
        return options.optBoolean("isFixTipEnabled", false);
    }
    public boolean isPercentageTipEnabled() {
        return options.optBoolean("isPercentageTipEnabled", false);
    }

    //FlexTip
    public boolean isFlexTipEnabled() {
        return options.optBoolean("isFlexTipEnabled", false);
    }
    public boolean isTerminalTipEnabled() {
        return options.optBoolean("isTerminalTipEnabled", false);
    }

    /**
     * Both bounds are inclusive and a missing bound is open; with from 10 and to 100, amounts 10
     * and 100 apply but 100.01 does not.
     */
    public boolean isFixTipApplicable(double amount) {
        boolean minLimitReached = getFixTipFrom() == null || amount >= Utility.parseDoubleOrDefault(getFixTipFrom(), 0d);
        boolean maxLimitReached = getFixTipTo() == null || amount <= Utility.parseDoubleOrDefault(getFixTipTo(), 0d);
        return minLimitReached && maxLimitReached;
    }

    public boolean isPercentageTipApplicable(double amount) {
        boolean minLimitReached = getPercentageTipFrom() == null || amount >= Utility.parseDoubleOrDefault(getPercentageTipFrom(), 0d);
        boolean maxLimitReached = getPercentageTipTo() == null || amount <= Utility.parseDoubleOrDefault(getPercentageTipTo(), 0d);
        return minLimitReached && maxLimitReached;
    }

    /**
     * Computes how far the receipt tip goes past each limit and shows the larger excess; with tip
     * 12 on net 100, total limit 10 gives 2 and percent limit 8 gives 4, so 4 is shown.
     */
    public String getTipAmountText(final Receipt receipt) {
        String maxTipText = "";
        double maxTotal = getMaxTipTotal() != null && receipt.getAmountTipValue() > Utility.parseDoubleOrDefault(getMaxTipTotal(), 0d) ? receipt.getAmountTipValue() - Utility.parseDoubleOrDefault(getMaxTipTotal(), 0d): 0d;
        double maxPercent = getMaxTipPercent() != null && (receipt.getAmountTipValue()/ receipt.getAmountSumNetValue())*100 > Utility.parseDoubleOrDefault(getMaxTipPercent(), 0d) ? receipt.getAmountTipValue()- receipt.getAmountSumNetValue() * Utility.parseDoubleOrDefault(getMaxTipPercent(), 0d)/100 : 0d;

        if ((maxTotal > 0 && maxTotal > maxPercent)) {
            maxTipText = Utility.formatRounded(maxTotal, 2, Utility.TWO_DECIMAL_FORMAT) +  " " + Setting.CURRENCY.getValue();
        } else {
            maxTipText = Utility.formatRounded(maxPercent, 2, Utility.TWO_DECIMAL_FORMAT) +  " " + Setting.CURRENCY.getValue();
        }

        return maxTipText;
    }

    /**
     * The percent check is skipped for a zero amount, so no division by zero occurs; a tip of 6 on
     * 40 is 15 percent and exceeds a limit of 10.
     */
    public boolean exceedsTipLimit(final double amount,final double tipAmount){
        boolean maxTipTotalExceeded = getMaxTipTotal() != null && tipAmount > Utility.parseDoubleOrDefault(getMaxTipTotal(), 0d);
        boolean isPercentExceeded = amount != 0 && getMaxTipPercent() != null && (tipAmount / amount)*100 > Utility.parseDoubleOrDefault(getMaxTipPercent(), 0d);
        return maxTipTotalExceeded || isPercentExceeded;
    }

    /**
     * Shifts this entry one place toward the end of the cache, changing its CSV row position on
     * the next flush; the last entry stays put and ids are unchanged.
     */
    public  void moveUp(){
        synchronized (PaymentMethod.lock) {
            final int ixOf = cache.indexOf(this);
            if(ixOf != cache.size() - 1) {
                cache.remove(this);
                cache.add(ixOf + 1, this); // move up one element
            }
        }
    }
    /**
     * Shifts this entry one place toward the start of the cache; an entry already at index 0 is
     * left where it is.
     */
    public void moveDown(){
        synchronized (PaymentMethod.lock) {
            final int ixOf = cache.indexOf(this);
            if(ixOf != 0) {
                cache.remove(this);
                cache.add(ixOf - 1, this); // move down one element
            }
        }
    }
}
