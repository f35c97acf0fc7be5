/*
 * Holds a component type and a length read from XML, plus a value set later; isReference always
 * returns false.
 */
package xml.binding;

class ArrayValue implements ValueHolder {

  private Class type;
  private Object value;
  private int length;

  public ArrayValue(Class type, int length) {
    this.type = type;
    this.length = length;
  }

  @Override
  public Class getType() {
    return type;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public boolean isReference() {
    return false;
  }

  @Override
  public void setValue(Object component) {
    this.value = component;
  }
}
