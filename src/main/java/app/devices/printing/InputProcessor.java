/*
 * Splits one scanned or typed input string into booking fields (customer, product, quantity,
 * price, discount, booking text and leftover text), plus an error or warning message. processInput
 * clears the previous result and then tries three parsers in turn: configured fixed-width
 * patterns, built-in EAN-13 prefix rules, and delimiter-separated fields. The first parser that
 * reports success ends the run. Results stay in instance fields and are read through the getters
 * until the next processInput call, so one instance holds one result at a time.
 */
package app.devices.printing;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.model.Country;
import app.model.Product;
import app.model.Setting;
import app.util.Message;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InputProcessor {
    /**
     * Result fields, where null means no value was found; processInput resets all of them at the
     * start of every call.
     */
    private String customer = null;
    private Double quantity = null;
    private Double price = null;
    private Double discount = null;
    private String bookingText = null;
    private String product = null;
    private String miscInput = null;
    private Message error = null;

    /**
     * weighed is set when a quantity came from a pattern or a weight EAN code, and priceFromCode
     * when a price did; delimiter parsing sets neither.
     */
    private boolean weighed = false;
    private boolean priceFromCode = false;
    /**
     * Holds the trimmed, lowercased, non-empty lines of the pattern setting; processCustomPatterns
     * walks a copy, so changes to this list during a pass do not affect that pass.
     */
    private List customPatterns = new ArrayList();

    /**
     * Scratch buffers for processCustomPatterns, cleared before each candidate pattern; their
     * contents are read only after a pattern has fully matched.
     */
    StringBuilder fallbackProductBuffer = new StringBuilder();
    StringBuilder customerBuffer = new StringBuilder();
    StringBuilder productBuffer = new StringBuilder();
    StringBuilder quantityBuffer = new StringBuilder();
    StringBuilder priceBuffer = new StringBuilder();
    StringBuilder discountBuffer = new StringBuilder();
    StringBuilder bookingTextBuffer = new StringBuilder();

    public InputProcessor() {
        loadCustomPatterns();

        // Keeps customPatterns in step with the setting, so each change reloads the list for this
        // instance.
        Setting.INPUT_PROCESSING_PATTERNS.addChangeListener(() -> InputProcessor.this.reloadPatterns());
    }

    /**
     * Rebuilds customPatterns from the setting, one pattern per line. A null or blank setting
     * leaves the list empty, which makes processCustomPatterns return false at once.
     */
    private void loadCustomPatterns() {
        AppLog.debugTagged("Speedy","InputProcessing.initCustomPatterns...");
        customPatterns.clear();
        String patternString = Setting.INPUT_PROCESSING_PATTERNS.getValue();
        if(patternString == null) {
            return;
        }
        patternString = patternString.trim();
        if(patternString.length() == 0) {
            return;
        }
        // Splitting on \n alone leaves a trailing \r on CRLF lines, but the trim below removes it.
        String[] patterns = patternString.split("\n");
        for(String currentLine : patterns) {
            // Because patterns are lowercased here, a delimiter that is an uppercase letter can
            // never match a pattern character.
            currentLine = currentLine.trim().toLowerCase();
            if(currentLine.length() > 0) {
                customPatterns.add(currentLine);
            }
        }
    }

    private void reloadPatterns() {
        loadCustomPatterns();
    }

    /**
     * Tries each pattern that has the same length as the input and uses the first one whose every
     * position matches. On a match it parses the collected buffers into the result fields and
     * returns true; otherwise it returns false and leaves the fields as they were.
     */
    private boolean processCustomPatterns(String input) {
        // each pattern char is a field delimiter, '?' (any char) or a literal char that must match the input

        if(customPatterns.isEmpty()){
            return false;
        }
        // Each delimiter is the first char of its setting, falling back to the first char of the
        // default when the value is empty. Fields are tested in the order customer, product,
        // quantity, price, discount, booking text, so if two settings share a char, the earlier
        // field takes it.
        char customerDelim =
                Setting.KEYBOARD_DELIMITER_CUSTOMER.getValue().length() > 0 ?
                        Setting.KEYBOARD_DELIMITER_CUSTOMER.getValue().charAt(0) :
                        ((String) Setting.KEYBOARD_DELIMITER_CUSTOMER.getDefault()).charAt(0);
        char productDelim =
                Setting.KEYBOARD_DELIMITER_PRODUCT.getValue().length() > 0 ?
                        Setting.KEYBOARD_DELIMITER_PRODUCT.getValue().charAt(0) :
                        ((String) Setting.KEYBOARD_DELIMITER_PRODUCT.getDefault()).charAt(0);
        char quantityDelim =
                Setting.KEYBOARD_DELIMITER_QUANTITY.getValue().length() > 0 ?
                        Setting.KEYBOARD_DELIMITER_QUANTITY.getValue().charAt(0) :
                        ((String) Setting.KEYBOARD_DELIMITER_QUANTITY.getDefault()).charAt(0);
        char priceDelim =
                Setting.KEYBOARD_DELIMITER_PRICE.getValue().length() > 0 ?
                        Setting.KEYBOARD_DELIMITER_PRICE.getValue().charAt(0) :
                        ((String) Setting.KEYBOARD_DELIMITER_PRICE.getDefault()).charAt(0);
        char discountDelim =
                Setting.KEYBOARD_DELIMITER_DISCOUNT.getValue().length() > 0 ?
                        Setting.KEYBOARD_DELIMITER_DISCOUNT.getValue().charAt(0) :
                        ((String) Setting.KEYBOARD_DELIMITER_DISCOUNT.getDefault()).charAt(0);
        char bookingTextDelim =
                Setting.KEYBOARD_DELIMITER_BOOKINGTEXT.getValue().length() > 0 ?
                        Setting.KEYBOARD_DELIMITER_BOOKINGTEXT.getValue().charAt(0) :
                        ((String) Setting.KEYBOARD_DELIMITER_BOOKINGTEXT.getDefault()).charAt(0);


        String currentLine;
        boolean matchingPatternFound = false;

        for(Iterator iterator = new ArrayList(customPatterns).iterator(); iterator.hasNext(); ) {
            currentLine = (String) iterator.next();

            // Patterns are fixed-width: position j of the pattern describes position j of the
            // input, so a length mismatch rules the pattern out.
            if(currentLine.length() == 0 || currentLine.length() != input.length()){
                continue;
            }
            fallbackProductBuffer.setLength(0);
            customerBuffer.setLength(0);
            productBuffer.setLength(0);
            quantityBuffer.setLength(0);
            priceBuffer.setLength(0);
            discountBuffer.setLength(0);
            bookingTextBuffer.setLength(0);

            boolean patternIsMatching = true;
            // The fallback product collects the literal and '?' positions before the first field
            // position, and it stays closed once any field char has been seen.
            boolean fallbackIsOpen = true;
            int j;
            for(j = 0; j < currentLine.length(); j++) {
                char patternChar = currentLine.charAt(j);

                // Example, assuming product delimiter 'p' and quantity delimiter 'q': pattern
                // '29pppqqq?' against input '291230457' gives fallback '29', product '123' and
                // quantity '045' (45.0), and the last char is ignored.
                if(patternChar == customerDelim) {
                    customerBuffer.append(input.charAt(j));
                    fallbackIsOpen = false;
                } else if(patternChar == productDelim) {
                    productBuffer.append(input.charAt(j));
                    fallbackIsOpen = false;
                } else if(patternChar == quantityDelim) {
                    quantityBuffer.append(input.charAt(j));
                    fallbackIsOpen = false;
                } else if(patternChar == priceDelim) {
                    priceBuffer.append(input.charAt(j));
                    fallbackIsOpen = false;
                } else if(patternChar == discountDelim) {
                    discountBuffer.append(input.charAt(j));
                    fallbackIsOpen = false;
                } else if(patternChar == bookingTextDelim) {
                    bookingTextBuffer.append(input.charAt(j));
                    fallbackIsOpen = false;
                } else if(patternChar == '?') {
                    // ignore -- anything allowed here
                    if(fallbackIsOpen) {
                        fallbackProductBuffer.append(input.charAt(j));
                    }
                } else if(patternChar != Character.toLowerCase(input.charAt(j))) {
                    patternIsMatching = false;
                    break;
                } else {
                    if(fallbackIsOpen){
                        fallbackProductBuffer.append(input.charAt(j));
                    }
                }
            }

            if(patternIsMatching) {
                matchingPatternFound = true;
                AppLog.debugTagged("Speedy","InputProcessing.processCustomPatterns: pattern '"+currentLine+"' matched for inputString '" +input + "'");

                // The first matching pattern wins, and later patterns are not tried.
                break;
            }
        }

        if (matchingPatternFound) {
            // Explicit product positions take priority; without them, the leading literal part of
            // the code serves as the product.
            if(productBuffer.length() > 0) {
                this.product = productBuffer.toString();
            } else {
                this.product = fallbackProductBuffer.toString();
            }
            if(customerBuffer.length() > 0) {
                this.customer = customerBuffer.toString();
            }
            // An empty or unparseable quantity buffer yields null, and weighed then stays false.
            this.quantity = Utility.parseDoubleOrDefault(quantityBuffer.toString(), null);
            if(this.quantity != null) {
                this.weighed = true;

                // check if the item should be in kg - for products in the search filter
                for (Iterator iterator = Product.getVisibleSorted().iterator(); iterator.hasNext(); ) {
                    Product currentObject = (Product) iterator.next();
                    if (currentObject.getStatus() == ObjectStatus.ACTIVE) {
                        if (currentObject.matchesSearch(product, false)) {

                            if(currentObject.getQuantityUnitOrDefault().equals("kg")) {
                                this.quantity /= 1000.0;
                                break;
                            }
                        }
                    }
                }
            }
            String priceString = priceBuffer.toString();
            this.price = Utility.parseDoubleOrDefault(priceString, null);
            if(this.price != null) {
                // A price without '.' or ',' is read as cents, so '1999' becomes 19.99 while
                // '19.99' stays as it is.
                if(!priceString.contains(".") && !priceString.contains(",")) {
                    this.price /= 100.0; // als Cent-Eingabe interpretieren
                }
                this.priceFromCode = true;
            }
            // The discount is stored as parsed, or as null when empty or unparseable, and this
            // path produces no error message.
            this.discount = Utility.parseDoubleOrDefault(discountBuffer.toString(), null);
            if(bookingTextBuffer.length() > 0) {
                this.bookingText = bookingTextBuffer.toString();
            }

            return true;
        }

        return false;
    }

    /**
     * Cuts the input into fields, each ending at its enabled delimiter char. It returns false only
     * when no field is enabled; otherwise it returns true even if no delimiter occurs, and the
     * whole input then ends up in miscInput.
     */
    private boolean processDelimiterPattern(String inputString) {
        if(Setting.KEYBOARD_ENTER_CUSTOMER.getBoolean()
                || Setting.KEYBOARD_ENTER_PRICE.getBoolean()
                || Setting.KEYBOARD_ENTER_QUANTITY.getBoolean()
                || Setting.KEYBOARD_ENTER_PRODUCT.getBoolean()
                || Setting.KEYBOARD_ENTER_DISCOUNT.getBoolean()
                || Setting.KEYBOARD_ENTER_BOOKINGTEXT.getBoolean()
        ) {

            // Trennzeichen für Artikel, Kunde, Menge und Preis aus den Einstellungen holen (null bedeutet kein Zeichen)
            Character customerDelim = null;
            // Only enabled fields get a delimiter, so a disabled field's char stays ordinary text.
            // charAt(0) needs a non-empty setting value, and the exception from an empty one is
            // caught in processInput.
            if(Setting.KEYBOARD_ENTER_CUSTOMER.getBoolean()) {
                customerDelim = Setting.KEYBOARD_DELIMITER_CUSTOMER.getValue().charAt(0);
            }

            Character productDelim = null;
            if(Setting.KEYBOARD_ENTER_PRODUCT.getBoolean()) {
                productDelim = Setting.KEYBOARD_DELIMITER_PRODUCT.getValue().charAt(0);
            }

            Character quantityDelim = null;
            if(Setting.KEYBOARD_ENTER_QUANTITY.getBoolean()) {
                quantityDelim = Setting.KEYBOARD_DELIMITER_QUANTITY.getValue().charAt(0);
            }

            Character priceDelim = null;
            if(Setting.KEYBOARD_ENTER_PRICE.getBoolean()) {
                priceDelim = Setting.KEYBOARD_DELIMITER_PRICE.getValue().charAt(0);
            }

            Character discountDelim = null;
            if(Setting.KEYBOARD_ENTER_DISCOUNT.getBoolean()) {
                discountDelim = Setting.KEYBOARD_DELIMITER_DISCOUNT.getValue().charAt(0);
            }

            Character bookingTextDelim = null;
            if(Setting.KEYBOARD_ENTER_BOOKINGTEXT.getBoolean()) {
                bookingTextDelim = Setting.KEYBOARD_DELIMITER_BOOKINGTEXT.getValue().charAt(0);
            }

            // einzelne Eingabefelder aus dem Eingabestring zerlegen
            int posOld = 0;
            // Example, assuming quantity delimiter 'x' and price delimiter 'p' are enabled along
            // with KEYBOARD_PRICE_NO_DECIMAL: input '3x250p4001' gives quantity 3.0, price 2.50
            // and miscInput '4001'.
            for (int i = 0; i < inputString.length(); i++) {
                // A repeated delimiter overwrites the earlier value of that field, and the else-if
                // order decides which field wins when two enabled delimiters are the same char.
                if (customerDelim != null && inputString.charAt(i) == customerDelim) {
                    this.customer = inputString.substring(posOld, i);
                    posOld = i + 1;
                } else if (productDelim != null && inputString.charAt(i) == productDelim) {
                    this.product = inputString.substring(posOld, i);
                    posOld = i + 1;
                } else if (quantityDelim != null && inputString.charAt(i) == quantityDelim) {
                    this.quantity = Utility.parseDoubleOrDefault(inputString.substring(posOld, i), null);
                    if(this.quantity == null) {
                        // A parse error does not stop the scan; each later error replaces the
                        // previous message, so only the last one is reported.
                        this.error =
                                Message.newError().setText(
                                        ContextManager.getString(R.string.lbl_inputError).replace("$1", inputString.substring(posOld, i)) +
                                                " (" + ContextManager.getString(R.string.lbl_quantity) + ")");
                    }
                    posOld = i + 1;
                } else if (priceDelim != null && inputString.charAt(i) == priceDelim) {
                    this.price = Utility.parseDoubleOrDefault(inputString.substring(posOld, i), null);
                    if(this.price == null) {
                        this.error =
                                Message.newError().setText(
                                        ContextManager.getString(R.string.lbl_inputError).replace("$1", inputString.substring(posOld, i)) +
                                                " (" + ContextManager.getString(R.string.lbl_price) + ")");
                    } else {
                        if (Setting.KEYBOARD_PRICE_NO_DECIMAL.getBoolean()) {
                            if (!inputString.substring(posOld, i).contains(".") && !inputString.substring(posOld, i).contains(",")) {
                                this.price /= 100.0; // als Cent-Eingabe interpretieren
                            }
                        }
                    }
                    posOld = i + 1;
                } else if (discountDelim != null && inputString.charAt(i) == discountDelim) {
                    this.discount = Utility.parseDoubleOrDefault(inputString.substring(posOld, i), null);
                    // The discount must parse and lie between -100 and 100 inclusive; an
                    // out-of-range value is still kept in discount, alongside the error.
                    if(this.discount == null || this.discount < -100 || this.discount > 100) {
                        this.error =
                                Message.newError().setText(
                                        ContextManager.getString(R.string.lbl_inputError).replace("$1", inputString.substring(posOld, i)) +
                                                " (" + ContextManager.getString(R.string.lbl_discount) + ")");
                    }
                    posOld = i + 1;
                } else if (bookingTextDelim != null && inputString.charAt(i) == bookingTextDelim) {
                    this.bookingText = inputString.substring(posOld, i);
                    posOld = i + 1;
                }
                // Text after the last delimiter becomes miscInput, while input that ends on a
                // delimiter leaves miscInput null.
                if (i == inputString.length() - 1) { // Rest der Eingabe steht am Ende des Strings
                    if(posOld < inputString.length()) {
                        miscInput = inputString.substring(posOld);
                    }
                }

            }

            return true;
        }
        return false;
    }

    /**
     * Decodes a 13-digit code by its first three digits and returns false for prefixes it does not
     * handle. Prices and weights come from fixed offsets, and the last digit takes no part in
     * them.
     */
    private boolean processHardcodedEAN13(String inputString) {
        // EAN13 prefixes with encoded price, weight or item code; encoded prices are in cents

        String prefix = inputString.substring(0,3);
        int  prefixInt = Utility.parseIntOrDefault(prefix, -1);
        // These four prefixes keep the first 8 digits as the product and digits 9 to 12 as a price
        // in cents, so '4191234512995' gives product '41912345' and price 12.99. Prefixes 439 and
        // 434 also set a warning message.
        if( prefixInt == 419 || prefixInt == 414 ||
            prefixInt == 439 || prefixInt == 434 ){
            this.product = inputString.substring(0,8);
            this.quantity = 1.0;
            this.price = Utility.parseIntOrDefault(inputString.substring(8,12), null) / 100.0; // price
            this.priceFromCode = true;

            if(prefixInt == 439 || prefixInt == 434){
                this.error = Message.newWarning().setText(R.string.txt_barcodescannerInputProcessingEAN13_ageRestriction);
            }

            return true;
        } else
        if(prefixInt == 978 || prefixInt == 979 ){
            this.product = inputString;
            this.quantity = 1.0;
            this.price = null;

            return true;
        } else
        if(prefixInt >= 200 && prefixInt <= 299){
            // Within 200 to 299, the first two digits choose the rule and digits 3 to 7 form an
            // item code. The two exact item codes under 22 must be tested before the general 21/22
            // branch, which would otherwise take them.
            String subPrefix = inputString.substring(0,2);
            int subPrefixInt = Utility.parseIntOrDefault(subPrefix, -1);

            String itemCode = inputString.substring(2,7); // artikelcode
            int itemCodeInt = Utility.parseIntOrDefault(itemCode, -1);

            if(subPrefixInt == 22 && itemCodeInt == 10000) {
                this.product = inputString.substring(0, 7);
                this.quantity = 1.0;
                this.price = Utility.parseIntOrDefault(inputString.substring(7,12), 0) / 100.0; // price
                this.priceFromCode = true;

                return true;

            } else if(subPrefixInt == 22 && itemCodeInt == 20000) {
                this.product = inputString.substring(0, 7);
                this.quantity = 1.0;
                // Same layout as the branch above but negated, so digits 8 to 12 reading '00500'
                // give a price of -5.00.
                this.price = Utility.parseIntOrDefault(inputString.substring(7,12), 0) * -1 / 100.0; // price
                this.priceFromCode = true;

                return true;

            } else if((subPrefixInt == 21 ||
                    subPrefixInt == 22 ||
                    (subPrefixInt == 23 && Setting.COUNTRY.getValue().equals(Country.AUSTRIA.getCode()))
                )
                ) {
                // Prefix 23 counts here only when the COUNTRY setting equals Austria's code. The
                // product is the first 7 digits and the price is digits 8 to 12, in cents.
                this.product = inputString.substring(0, 7);
                this.quantity = 1.0;
                this.price = Utility.parseIntOrDefault(inputString.substring(7, 12), 0) / 100.0; // price
                this.priceFromCode = true;

                return true;
            } else if(subPrefixInt == 28 ||
                    subPrefixInt == 29 ||
                    (subPrefixInt == 27 && Setting.COUNTRY.getValue().equals(Country.AUSTRIA.getCode()))
                ) {
                // Weight codes take digits 8 to 12 as the quantity and leave the price null. For
                // example, '2812345012508' gives product '2812345' and quantity 1250, which the kg
                // check below reduces to 1.25.
                this.product = inputString.substring(0, 7);
                this.quantity = Utility.parseIntOrDefault(inputString.substring(7, 12), 0) * 1.0;
                this.weighed = true;
                this.price = null;

                // check if the item should be in kg - for products in the search filter
                for (Iterator iterator = Product.getVisibleSorted().iterator(); iterator.hasNext(); ) {
                    Product currentObject = (Product) iterator.next();
                    if (currentObject.getStatus() == ObjectStatus.ACTIVE) {
                        if (currentObject.matchesSearch(product, false)) {

                            if (currentObject.getQuantityUnitOrDefault().equals("kg")) {
                                this.quantity /= 1000.0;
                                break;
                            }
                        }
                    }
                }

                return true;
            }

        }
        return false;
    }

    public String getBookingText() {
        return bookingText;
    }

    public String getCustomer() {
        return customer;
    }

    public Double getDiscount() {
        return discount;
    }

    public String getMiscInput() {
        return miscInput;
    }

    public String getProduct() {
        return product;
    }

    public Double getQuantity() {
        return quantity;
    }

    public Double getPrice() {
        return price;
    }

    public Message getError() {
        return error;
    }

    public boolean hasPriceFromCode() {
        return priceFromCode;
    }

    public boolean isWeighed() {
        return weighed;
    }

    public void processInput(String inputString) {
        this.customer = null;
        this.product = null;
        this.quantity = null;
        this.discount = null;
        this.bookingText = null;
        this.price = null;
        this.miscInput = null;
        // error is never null after a call: it starts as Message.empty() and is replaced only by
        // an error or a warning.
        this.error = Message.empty();

        this.weighed = false;
        this.priceFromCode = false;

        // inputString must not be null, since this check runs outside the try; an empty string
        // returns with everything cleared.
        if(inputString.length() == 0) {
            return;
        }

        try {
            if(processCustomPatterns(inputString)){
                AppLog.debugTagged("Speedy","InputProcessing.processCustomPatterns: for input " +inputString +" detected product " +product + ", customer " +customer +", quantity " +quantity + ", price " +price  + ", discount " +discount +", bookingText " +bookingText +", miscInput " +miscInput);
                return;
            }

            // The EAN-13 rules run only when the INPUT_PROCESSING setting contains 'EAN13' and the
            // input is exactly 13 chars long.
            if(Setting.INPUT_PROCESSING.getValue().contains("EAN13") && inputString.length() == 13) {
                if(processHardcodedEAN13(inputString)){
                    AppLog.debugTagged("Speedy","InputProcessing.processHardcodedEAN13: for input " +inputString +" detected product " +product + ", customer " +customer +", quantity " +quantity + ", price " +price  + ", discount " +discount +", bookingText " +bookingText + ", miscInput " +miscInput);
                    return;
                }
            }

            if(processDelimiterPattern(inputString)) {
                AppLog.debugTagged("Speedy", "InputProcessing.processDelimiterPattern: for input " + inputString + " detected product " + product + ", customer " + customer + ", quantity " + quantity + ", price " + price + ", discount " + discount + ", bookingText " + bookingText + ", miscInput " + miscInput);
                return;
            }

            // Reached only when no pattern matched, no EAN rule applied and no delimiter field is
            // enabled, so the raw input is handed on as miscInput.
            miscInput = inputString;

        } catch (Exception ex) {
            // Any exception from a parser discards the partial result: the fields are cleared, the
            // raw input goes to miscInput, and error carries the exception class and text.
            AppLog.warnTagged("Speedy","InputProcessing.processInput crashed with " +ex.getClass() + " " +ex.getMessage() + ". Inputstring was " +inputString);
            this.product = null;
            this.customer = null;
            this.quantity = null;
            this.price = null;
            this.discount = null;
            this.bookingText = null;
            this.miscInput = inputString;
            this.error = Message.newError()
                    .setText(ContextManager.getString(R.string.lbl_error))
                    .appendNewline()
                    .appendText(ex.getClass() + " " +ex.getMessage());
            this.weighed = false;
            this.priceFromCode = false;
        }
    }
}
