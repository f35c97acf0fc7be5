/*
 * Holds the class chosen for a non-array member and the value set into it later; isReference
 * always returns false.
 */
package xml.binding;

class ObjectValue implements ValueHolder {

  private Class type;
  private Object value;

  public ObjectValue(Class type) {
    this.type = type;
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
