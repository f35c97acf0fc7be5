/*
 * Exposes a type, a settable value and a reference flag for values built during reading.
 */
package xml.binding;

public interface ValueHolder {
    Class getType();

    Object getValue();

    boolean isReference();

    void setValue(Object object);
}
