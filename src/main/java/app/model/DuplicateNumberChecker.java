/*
 * Checks one or more newline-separated numbers against every product, customer, user and balance,
 * and collects each clash in one Message. forcedIgnoredObject is compared by reference, so the
 * entity being edited can be left out of its own check. Each entity type has its own matching
 * test: products use matchesSearch with the exact-number setting, customers use matchesSearch,
 * users use hasMemoLine and balances use containsLine. Every hit marks the message as an error and
 * appends a new line built from the txt_hasSameNumber template.
 */
package app.model;

import com.brideto.cashbox.samposone.R;

import java.util.List;

import app.devices.printing.ContextManager;
import app.util.Message;

abstract public class DuplicateNumberChecker {
    public static Message findDuplicateNumbers(String productNumber, ChangeTrackedEntity forcedIgnoredObject) {
        // An empty input skips all lookups and yields a plain success message.
        if (productNumber.isEmpty()) {
            return Message.newSuccess();
        }

        // Each line is checked on its own, so for "100\n200" an entity that matches both lines is
        // reported twice, once per line.
        String[] productNumbers = productNumber.split("\n");
        Message result = Message.newSuccess();

        List<Product> products = Product.getSortedProducts();
        for (Product product : products) {
            if (product != forcedIgnoredObject) {
                for (String pNumber : productNumbers) {
                    // The boolean from SEARCH_BY_PRODUCT_NUMBER_EXACTLY is read again and passed
                    // to matchesSearch for every product and line.
                    if (product.matchesSearch(pNumber, Setting.SEARCH_BY_PRODUCT_NUMBER_EXACTLY.getBoolean())) {
                        // markError and the append calls chain on the same message, so clashes
                        // from all four entity types add up instead of stopping at the first. In
                        // the template, $1 becomes the type label, $2 the entity label and $3 its
                        // stored number.
                        result
                            .markError()
                            .appendNewline()
                            .appendText(ContextManager.getString(R.string.txt_hasSameNumber)
                                    .replace("$1", ContextManager.getString(R.string.lbl_product))
                                    .replace("$2", product.getLabel())
                                    .replace("$3", product.getProductNumber()));
                    }
                }
            }
        }
        List<Customer> customers = Customer.getAll();
        for (Customer customer : customers) {
            if (customer != forcedIgnoredObject) {
                for (String pNumber : productNumbers) {
                    if (customer.matchesSearch(pNumber)) {
                        result
                                .markError()
                                .appendNewline()
                                .appendText(ContextManager.getString(R.string.txt_hasSameNumber)
                                                .replace("$1", ContextManager.getString(R.string.lbl_customer))
                                                .replace("$2", customer.getLabel())
                                                .replace("$3", customer.getCustomerNumber())
                                        );
                    }
                }
            }
        }
        List<User> users = User.getAll();
        for (User user : users) {
            if (user != forcedIgnoredObject) {
                for (String pNumber : productNumbers) {
                    if (user.hasMemoLine(pNumber)) {
                        result
                                .markError()
                                .appendNewline()
                                .appendText(ContextManager.getString(R.string.txt_hasSameNumber)
                                                .replace("$1", ContextManager.getString(R.string.lbl_user))
                                                .replace("$2", user.getLabel())
                                                .replace("$3", user.getUserNumber())
                                );
                    }
                }
            }
        }
        List<Balance> balances = Balance.getAll();
        for (Balance balance : balances) {
            if (balance != forcedIgnoredObject) {
                for (String pNumber : productNumbers) {
                    // A balance takes its type label from the resource id of balance.getType(),
                    // not from a fixed string, so different balance kinds can be named differently
                    // in the message.
                    if (balance.containsLine(pNumber)) {
                        result
                                .markError()
                                .appendNewline()
                                .appendText(ContextManager.getString(R.string.txt_hasSameNumber)
                                                .replace("$1", ContextManager.getString(balance.getType().getLabelResId()))
                                                .replace("$2", balance.getLabel())
                                                .replace("$3", balance.getNumber())
                                );
                    }
                }
            }
        }

        // This is still a success message when nothing matched.
        return result;
    }
}
