package terminal.connection;

import java.util.Optional;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parser for XML messages
 */
public class XmlMessageParser {

    private DocumentBuilder documentBuilder;

    private XPath xPath;

    private XPathExpression requestIdExpression;

    private XPathExpression requestTypeExpression;



    public XmlMessageParser() {
        compileExpressions();
    }

    /**
     * Any failure is rethrown unchecked, so the constructor fails instead of leaving the parser
     * half configured.
     */
    private void compileExpressions() {

        try {

            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // If the parser rejects this feature, parsing still goes ahead with only entity
            // expansion turned off.
            try {
                // Reject DOCTYPE declarations so that no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (final ParserConfigurationException e) {
                // feature not supported by this parser
            }
            factory.setExpandEntityReferences(false);

            // This one builder serves every call, and DocumentBuilder is not thread-safe, so
            // concurrent calls on one parser need outside locking.
            documentBuilder = factory.newDocumentBuilder();

            xPath = XPathFactory
                    .newInstance()
                    .newXPath();

            // "//" matches the attribute on any element; callers use only the first match in
            // document order.
            requestIdExpression = xPath.compile("//@RequestID");
            requestTypeExpression = xPath.compile("//@RequestType");

        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Extracts and returns the requestType from the message's XML structure
     * @param response the received message in XML form
     * @return the value of the request type if it could be found
     */
    public Optional<String> getRequestType(final String response) {

        // Malformed XML or a missing RequestType attribute yields an empty result; a null response
        // throws NullPointerException, which is not caught.
        Optional<String> retVal = Optional.empty();

        try {

            final byte[] content = response.getBytes("UTF-8");
            final InputStream is = new ByteArrayInputStream(content);

            final Document doc = documentBuilder.parse(is);

            // Extract the request type
            final NodeList requestType = (NodeList) requestTypeExpression.evaluate(doc, XPathConstants.NODESET);
            if (requestType != null && requestType.getLength() > 0) {
                retVal = Optional.of(requestType.item(0).getNodeValue());
            }

        } catch (final IOException | XPathExpressionException | SAXException e) {
         // ignored.
        }

        return retVal;
    }

    /**
     * @param response the response message to check
     * @return {@code true} when the message is of the "AbortRequest" type
     */
    public boolean isAbortRequest(final String response) {

        // Unparseable XML gives false, and the comparison is case-sensitive, so "abortrequest"
        // also gives false.
        boolean retVal = false;

        try {

            final byte[] content = response.getBytes("UTF-8");
            final InputStream is = new ByteArrayInputStream(content);

            final Document doc = documentBuilder.parse(is);

            // Extract the RequestType
            final NodeList requestType = (NodeList) requestTypeExpression.evaluate(doc, XPathConstants.NODESET);
            if (requestType != null && requestType.getLength() > 0) {
                retVal = "AbortRequest".equals(requestType.item(0).getNodeValue());
            }

        } catch (final IOException | XPathExpressionException | SAXException e) {
            //ignored
        }

        return retVal;
    }

    /**
     * @param message the message to check
     * @return {@code true} when the message contains a card service or service element
     */
    public boolean isServiceMessage(final String message) {

        boolean retVal;

        // A null message gives false.
        retVal = message != null;
        if (retVal) {
            // A case-insensitive substring test with no XML parsing, so any tag starting
            // "<service" or "<cardservice" matches, even inside a comment.
            retVal &= message.toLowerCase().contains("<cardservice")
                    || message.toLowerCase().contains("<service");
        }

        return retVal;
    }
}
