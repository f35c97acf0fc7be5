/*
 * Holds the product price levels in a static array built from up to four settings. Each setting
 * stores one level as "name;status;default;print". reload rebuilds the array when the class loads,
 * when any of the four settings changes and when the license status changes. The edition feature
 * level decides the size: 2 gives four levels, 3 gives two, and any other value gives one built-in
 * level. Edits change only the in-memory objects until flushPending writes every level back to its
 * setting.
 */
package app.model;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;

import java.util.ArrayList;
import java.util.List;

public class PriceLevel extends ChangeTrackedEntity {
    private ObjectStatus status = ObjectStatus.ACTIVE;
    private String name = "";
    private boolean printOnReceipt = false;

    private boolean isDefault = false;

    /**
     * A single listener instance is registered on all four settings.
     */
    private static final Setting.SettingListener refreshListener = PriceLevel::reload;
    private static PriceLevel[] levels;
    private int level;

    static{
        // The array is filled before the listeners are registered, so getAll never sees a null
        // array after class initialization.
        PriceLevel.reload();
        Setting.PRODUCT_PRICE_LEVEL1.addChangeListener(refreshListener);
        Setting.PRODUCT_PRICE_LEVEL2.addChangeListener(refreshListener);
        Setting.PRODUCT_PRICE_LEVEL3.addChangeListener(refreshListener);
        Setting.PRODUCT_PRICE_LEVEL4.addChangeListener(refreshListener);
        LicenseManager.addStatusListener(PriceLevel::onChange);
    }

    private PriceLevel(String dbStr, int level){
        this.level = level;
        parseDbString(dbStr);
    }

    /**
     * An unknown level falls back to the first entry rather than null.
     */
    public static PriceLevel getByLevel(int level){
        for(PriceLevel prPriceLevel : PriceLevel.levels){
            if (prPriceLevel.level == level){
                return prPriceLevel;
            }
        }
        return PriceLevel.levels[0];
    }

    public static List getActive(){
        List activeLevels = new ArrayList<>();
        for(PriceLevel lvl : PriceLevel.getAll()){
            if(lvl.getStatus() == ObjectStatus.ACTIVE){
                activeLevels.add(lvl);
            }
        }
        return activeLevels;
    }

    public static PriceLevel[] getAll(){
        return levels;
    }

    /**
     * For example, a level named "Staff" with status code 0 that is the default and not printed
     * gives "Staff;0;1;0".
     */
    private String toDbString(){
        String dbStr = name + ";" + status.getCode() + ";" + (isDefault() ? "1" : "0") + ";" + (printOnReceipt ? "1" : "0");
        AppLog.debugTagged("Speedy", "ProductPriceLevel.getDBString: " + dbStr);
        return dbStr;
    }

    public static PriceLevel getDefault(){
        for(PriceLevel prPriceLevel : PriceLevel.getAll()){
            if(prPriceLevel.isDefault){
                return prPriceLevel;
            }
        }
        // With no level flagged as default, the first one is used.
        return PriceLevel.getAll()[0];
    }

    public static List getVisible(){
        List visibleLevels = new ArrayList<>();
        for(PriceLevel prLvl : PriceLevel.getAll()){
            if(prLvl.getStatus() != ObjectStatus.INVISIBLE){
                visibleLevels.add(prLvl);
            }
        }
        return visibleLevels;
    }

    private static void onChange(boolean bSuccess){
        PriceLevel.reload();
    }

    private static void reload(){
        int iEdition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        switch (iEdition) {
            default: //den String von ;0;1;0 mit dem ersten Element als Name mit der Stufe 1 in die Liste aufnehmen
                // ";0;1;0" splits into an empty name, status code 0, default set and printing off,
                // so the single level shows the localized sales-price label.
                PriceLevel.levels = new PriceLevel[]{new PriceLevel(";0;1;0", 1)};
                break;
            case 2: //alle 4 Preisstufen in die Liste aufnehmen
                PriceLevel.levels = new PriceLevel[]{
                        new PriceLevel(Setting.PRODUCT_PRICE_LEVEL1.getValue(), 1),
                        new PriceLevel(Setting.PRODUCT_PRICE_LEVEL2.getValue(), 2),
                        new PriceLevel(Setting.PRODUCT_PRICE_LEVEL3.getValue(), 3),
                        new PriceLevel(Setting.PRODUCT_PRICE_LEVEL4.getValue(), 4)
                };
                break;
            case 3: //nur die ersten beiden Preisstufen in die Liste aufnehmen
                PriceLevel.levels = new PriceLevel[]{
                        new PriceLevel(Setting.PRODUCT_PRICE_LEVEL1.getValue(), 1),
                        new PriceLevel(Setting.PRODUCT_PRICE_LEVEL2.getValue(), 2)
                };
                break;
        }
    }

    /**
     * A string with fewer than two fields keeps the field defaults. A leading empty name is kept
     * by split, so ";0;1;0" still yields four fields. A status that does not parse is logged, and
     * the status stays as it was.
     */
    private void parseDbString(String dbStr){
        String[] fields = dbStr.split(";");
        if(fields.length < 2){
            AppLog.errorTagged("Speedy", "parseDBString: received too few arguments from db: " + dbStr);
        }else{
            name = fields[0];
            try {
                status = ObjectStatus.fromCode(Integer.parseInt(fields[1]));
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "parseDBString: Not a number: " + fields[1]);
            }

            if (fields.length >= 3) {
                isDefault = fields[2].equals("1");
            }
            if (fields.length >= 4) {
                printOnReceipt = fields[3].equals("1");
            }
        }
    }

    /**
     * Each slot present in the array goes to its own setting; with two levels, LEVEL3 and LEVEL4
     * keep their stored values.
     */
    public static void flushPending(){
        String price1Sz = null;
        if (PriceLevel.levels.length > 0){
            price1Sz = PriceLevel.levels[0].toDbString();
        }
        String price2Sz = null;
        if (PriceLevel.levels.length > 1){
            price2Sz = PriceLevel.levels[1].toDbString();
        }
        String price3Sz = null;
        if (PriceLevel.levels.length > 2){
            price3Sz = PriceLevel.levels[2].toDbString();
        }
        String price4Sz = null;
        if(PriceLevel.levels.length > 3){
            price4Sz = PriceLevel.levels[3].toDbString();
        }

        if(price1Sz != null){
            Setting.PRODUCT_PRICE_LEVEL1.setValue(price1Sz);
        }
        if(price2Sz != null) {
            Setting.PRODUCT_PRICE_LEVEL2.setValue(price2Sz);
        }
        if(price3Sz != null) {
            Setting.PRODUCT_PRICE_LEVEL3.setValue(price3Sz);
        }
        if(price4Sz != null) {
            Setting.PRODUCT_PRICE_LEVEL4.setValue(price4Sz);
        }
    }

    /**
     * A level that is already hidden returns true, since hiding it again cannot lower the count.
     * Otherwise more than one visible level must exist. For example, with level 1 visible and
     * level 2 hidden, hiding level 1 counts 1 and is refused.
     */
    public boolean hasMultipleVisibleLevels() {
        if(this.getStatus() == ObjectStatus.INVISIBLE){
            return true;
        }
        int iVisibleCount = 0;
        for (PriceLevel prLv : PriceLevel.levels) {
            if (prLv.getStatus() != ObjectStatus.INVISIBLE){
                iVisibleCount++;
            }
        }
        return iVisibleCount > 1;
    }

    public int getLevel() {
        return level;
    }

    /**
     * An empty name falls back to a localized label: "sales price" for level 1 and "price level N"
     * for higher levels.
     */
    public String getName(){
        if(name.isEmpty()){
            if(level > 1){
                return ContextManager.getString(R.string.lbl_priceLevel) + " " + level;
            }else{
                return ContextManager.getString(R.string.lbl_productSalesPrice);
            }
        }else{
            return name;
        }
    }

    public ObjectStatus getStatus() {
        return status;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isPrintOnReceipt(){
        return printOnReceipt;
    }

    /**
     * The protocol entry is written before the flags change, so it records the old default's name.
     * The change is stored only when flushPending runs.
     */
    public void makeDefault(){
        ProtocolEntry.logChangeWithResource(RecordType.PRICELEVEL, -1, "", R.string.lbl_priceLevel_default, PriceLevel.getDefault().getName(), this.getName());
        for(PriceLevel prPriceLevel : PriceLevel.getAll()){
            if(prPriceLevel.isDefault){
                prPriceLevel.isDefault = false;
            }
        }
        this.isDefault = true;
    }

    public void setName(String name){
        // Semicolons would break the stored field layout, so they become commas.
        name = name.replace(";", ",").trim();
        ProtocolEntry.logChangeWithResource(RecordType.PRICELEVEL, this.level, getName(), R.string.lbl_name, this.name, name);
        this.name = name;
    }

    public void setPrintOnReceipt(boolean printOnReceipt){
        if(printOnReceipt == this.printOnReceipt){
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.PRICELEVEL, this.level, getName(), R.string.lbl_priceLevel_print_on_receipt, Boolean.toString(this.printOnReceipt), Boolean.toString(printOnReceipt));
        this.printOnReceipt = printOnReceipt;
    }

    public void setStatus(ObjectStatus status) {
        if(status != this.status) {
            // Hiding is silently skipped when it would leave no visible level; other status
            // changes always apply.
            if (status == ObjectStatus.INVISIBLE) {
                if (hasMultipleVisibleLevels()) {
                    ProtocolEntry.logChangeWithResource(RecordType.PRICELEVEL, this.level, getName(), R.string.lbl_status, this.status.getLabel(), status.getLabel());
                    this.status = status;
                }
            } else {
                ProtocolEntry.logChangeWithResource(RecordType.PRICELEVEL, this.level, getName(), R.string.lbl_status, this.status.getLabel(), status.getLabel());
                this.status = status;
            }
        }
    }

    @Override
    public RecordType getEntityType() {
        return null;
    }

    @Override
    public long getId() {
        // The level number serves as the id.
        return this.getLevel();
    }

    @Override
    public String getLabel() {
        return this.getName();
    }

    @Override
    protected void saveToDatabase() {
        // Saving any single level writes all levels back to their settings.
        PriceLevel.flushPending();
    }
}
