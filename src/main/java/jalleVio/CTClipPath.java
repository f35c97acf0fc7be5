/*
 * Describes an XML element type with a single string value V, backed by an XmlBeans schema type,
 * and offers a nested factory that creates or parses instances of it. Every factory method goes
 * through the context type loader and passes the static type handle, so the input is read as that
 * schema type and the result is cast to this interface. Each entry point has a twin that takes
 * XmlOptions, and the shorter one passes null options instead. V is then read and written on the
 * returned object through its getters and setters.
 */
package jalleVio;

import javax.xml.stream.XMLStreamReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface CTClipPath extends XmlObject
{
    /**
     * Resolved once, when the interface is initialized, by looking up the compiled type system
     * through this interface's class loader and resolving a named handle in it. Every factory
     * method below passes this value, so it decides which schema type they create, parse and
     * validate against.
     */
    public static final SchemaType type = (SchemaType)XmlBeans.typeSystemForClassLoader(CTClipPath.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sE130CAA0A01A7CDE5A2B4FEB8B311707").resolveHandle("ctclippath6d78type");
    
    /**
     * Returns V as a plain Java string; use xgetV when the schema-typed value itself is needed.
     */
    String getV();
    
    /**
     * Gives V as an XmlString, so it can be handled as an XML value rather than as bare text.
     */
    XmlString xgetV();
    
    /**
     * Replaces V with the given text.
     */
    void setV(String p0);
    
    /**
     * Replaces V with a typed XmlString value instead of text.
     */
    void xsetV(XmlString p0);
    
    /**
     * Static entry points that build CTClipPath objects from nothing or from the various XML
     * sources below.
     */
    public static final class Factory
    {
        /**
         * Creates an empty instance with default options.
         */
        public static CTClipPath newInstance() {
            return (CTClipPath)XmlBeans.getContextTypeLoader().newInstance(CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath newInstance(final XmlOptions xmlOptions) {
            return (CTClipPath)XmlBeans.getContextTypeLoader().newInstance(CTClipPath.type, xmlOptions);
        }
        
        /**
         * Parses the XML text held in the string, and throws XmlException when it cannot be read
         * as this type.
         */
        public static CTClipPath parse(final String s) throws XmlException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(s, CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath parse(final String s, final XmlOptions xmlOptions) throws XmlException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(s, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Reads the document from a file, so it can fail with IOException as well as XmlException.
         */
        public static CTClipPath parse(final File file) throws XmlException, IOException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(file, CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath parse(final File file, final XmlOptions xmlOptions) throws XmlException, IOException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(file, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Loads the document from the URL, which can also raise IOException.
         */
        public static CTClipPath parse(final URL url) throws XmlException, IOException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(url, CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath parse(final URL url, final XmlOptions xmlOptions) throws XmlException, IOException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(url, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Parses the raw bytes from the stream.
         */
        public static CTClipPath parse(final InputStream inputStream) throws XmlException, IOException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(inputStream, CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath parse(final InputStream inputStream, final XmlOptions xmlOptions) throws XmlException, IOException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(inputStream, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Reads character input from a Reader rather than bytes.
         */
        public static CTClipPath parse(final Reader reader) throws XmlException, IOException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(reader, CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath parse(final Reader reader, final XmlOptions xmlOptions) throws XmlException, IOException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(reader, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Parses from a StAX reader, and declares only XmlException.
         */
        public static CTClipPath parse(final XMLStreamReader xmlStreamReader) throws XmlException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(xmlStreamReader, CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath parse(final XMLStreamReader xmlStreamReader, final XmlOptions xmlOptions) throws XmlException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(xmlStreamReader, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Builds the object from an existing DOM node instead of serialized text.
         */
        public static CTClipPath parse(final Node node) throws XmlException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(node, CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath parse(final Node node, final XmlOptions xmlOptions) throws XmlException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(node, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Uses the XmlBeans XMLInputStream type, which adds XMLStreamException to the checked
         * exceptions.
         */
        public static CTClipPath parse(final XMLInputStream xmlInputStream) throws XmlException, XMLStreamException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(xmlInputStream, CTClipPath.type, (XmlOptions)null);
        }
        
        public static CTClipPath parse(final XMLInputStream xmlInputStream, final XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return (CTClipPath)XmlBeans.getContextTypeLoader().parse(xmlInputStream, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Wraps the stream so that events passing through it are validated against this type,
         * instead of being parsed into an object.
         */
        public static XMLInputStream newValidatingXMLInputStream(final XMLInputStream xmlInputStream) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xmlInputStream, CTClipPath.type, (XmlOptions)null);
        }
        
        public static XMLInputStream newValidatingXMLInputStream(final XMLInputStream xmlInputStream, final XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xmlInputStream, CTClipPath.type, xmlOptions);
        }
        
        /**
         * Private, so Factory is never instantiated and holds only static methods.
         */
        private Factory() {
        }
    }
}
