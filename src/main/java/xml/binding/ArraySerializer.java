/*
 * Records and reads array type information as XML attributes. On write, it stores an array's
 * length and, when the runtime class differs from the declared member type, a class name. On read,
 * those attributes select an ArrayValue of the stated size, an ObjectValue of a named class, or
 * null when the declared type already fits.
 */
package xml.binding;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.xmlpull.v1.XmlPullParserException;

import xml.node.XmlAttribute;
import xml.node.XmlNode;

public class ArraySerializer implements ValueSerializer {

    private final String lengthAttribute;
    private final String classAttribute;
    private final ClassResolver classResolver = new ClassResolver();

    /**
     * Attribute names are class and length; the two-argument constructor takes the class name
     * first.
     */
    public ArraySerializer() {
        this("class", "length");
    }

    public ArraySerializer(String classAttribute, String lengthAttribute) {
        this.lengthAttribute = lengthAttribute;
        this.classAttribute = classAttribute;
    }

    private ValueHolder createArrayValue(Class componentType,
                                         XmlNode node) throws IOException,
            XMLStreamException,
            XmlPullParserException {
        XmlAttribute length = node.getAttribute(lengthAttribute);
        int size = 0;

        // With no length attribute the size stays 0; a non-numeric value makes parseInt throw
        // NumberFormatException.
        if (length != null) {
            size = Integer.parseInt(length.getValue());
        }
        return new ArrayValue(componentType, size);
    }

    private Class readComponentType(MemberInfo memberInfo,
                                    XmlNode node) throws IOException,
            ClassNotFoundException,
            XMLStreamException,
            XmlPullParserException {
        // Starts from the declared type, unwrapped to its component for arrays; a class attribute
        // replaces it with the class ClassResolver loads.
        XmlAttribute entry = node.getAttribute(classAttribute);
        Class type = memberInfo.getType();
        if (type.isArray()) {
            type = type.getComponentType();
        }
        if (entry != null) {
            String className = entry.getValue();

            type = classResolver.loadClass(className);
        }
        return type;
    }

    private Class writeLength(Class type, Object source, XmlNode node) {
        int length = Array.getLength(source);

        // The length attribute is written only when its name is not null; the array's component
        // type is returned.
        if (lengthAttribute != null) {
            node.setAttribute(lengthAttribute, String.valueOf(length));
        }
        return type.getComponentType();
    }

    @Override
    public ValueHolder read(MemberInfo memberInfo,
                            XmlNode node,
                            Map context) throws IOException,
            ClassNotFoundException,
            XMLStreamException,
            XmlPullParserException {
        Class componentType = readComponentType(memberInfo, node);
        Class source = memberInfo.getType();

        if (source.isArray()) {
            return createArrayValue(componentType, node);
        }
        // A non-array member yields an ObjectValue only when the class attribute named another
        // class; otherwise null.
        if (source != componentType) {
            return new ObjectValue(componentType);
        }
        return null;

    }

    @Override
    public boolean write(MemberInfo memberInfo,
                         Object source,
                         XmlNode node,
                         Map context) {
        Class actualType = source.getClass();
        Class type = memberInfo.getType();
        Class componentType = actualType;

        if (actualType.isArray()) {
            componentType = writeLength(actualType, source, node);
        }
        // Example: member declared Object holding a String[] gets length and class
        // java.lang.String, the component name. This method returns false in every case.
        if (actualType != type) {
            node.setAttribute(classAttribute, componentType.getName());
        }
        return false;
    }
}
