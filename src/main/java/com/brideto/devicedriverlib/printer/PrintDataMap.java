package com.brideto.devicedriverlib.printer;

import java.util.HashMap;

/**
 * The PrintDataMap is just a subclass from HashMap<PrintDataKey, Object> with some added enumerations for better reference.
 * 
 */
public class PrintDataMap extends HashMap<PrintDataMap.PrintDataKey, Object> {
    
    public enum PrintDataKey {
    	OBJECT_PRODUCT,
    	OBJECT_RECEIPT,
    	OBJECT_RECEIPT_POSITION,
    	OBJECT_CLOSING_RUN,
    	OBJECT_REPORT,
        OBJECT_NOTIFICATION,
    	INT_REPORT_MODE,
    	STRING_INFO_TEXT, 
    	BOOL_PRINT_ADDONTEXT1,
    	OBJECT_TERMINAL_END_OF_DAY
    }
}
