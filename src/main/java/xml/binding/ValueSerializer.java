/*
 * Contract for moving a member's type information between objects and XML nodes. write receives
 * the member, the object and a NodeMap and returns a boolean; read returns a ValueHolder
 * describing what to build, or null. Both receive a shared context map and may throw reflection
 * and XML parsing exceptions.
 */
package xml.binding;

import org.simpleframework.xml.core.PersistenceException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.xmlpull.v1.XmlPullParserException;

import org.simpleframework.xml.stream.NodeMap;

public interface ValueSerializer {
    boolean write(MemberInfo memberInfo,
                  Object object,
                  NodeMap node,
                  Map context) throws IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException,
            PersistenceException;

    ValueHolder read(MemberInfo memberInfo,
                     NodeMap node,
                     Map context) throws IOException,
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException,
            XMLStreamException,
            PersistenceException, XmlPullParserException;
}
