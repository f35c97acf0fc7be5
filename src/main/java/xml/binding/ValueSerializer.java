package xml.binding;

import exceptions.BindingException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.xmlpull.v1.XmlPullParserException;

import xml.node.XmlNode;

public interface ValueSerializer {
    boolean write(MemberInfo memberInfo,
                  Object object,
                  XmlNode node,
                  Map context) throws IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException,
            BindingException;

    ValueHolder read(MemberInfo memberInfo,
                     XmlNode node,
                     Map context) throws IOException,
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException,
            XMLStreamException,
            BindingException, XmlPullParserException;
}
