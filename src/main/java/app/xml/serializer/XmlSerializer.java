/*
 * Implements ObjectSerializer with an XmlBinder built from a DataExchange value strategy and a
 * UTF-8 XML declaration. It reads objects from XML strings and writes them as UTF-8 text,
 * rethrowing any failure as an unchecked RuntimeException.
 */
package app.xml.serializer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import xml.binder.XmlBinder;

import xml.format.XmlDeclaration;

import serialization.ObjectSerializer;

import xml.binding.ValueSerializer;

import xml.strategy.DataExchange;

public class XmlSerializer implements ObjectSerializer {

    final private ValueSerializer referenceStrategy = new DataExchange();
    final private XmlBinder serializer = new XmlBinder(referenceStrategy, new XmlDeclaration("<?xml version='1.0' encoding='UTF-8'?>"));
    @Override
    public Object fromXml(String xml, Class clazz) {
        try {
            return serializer.read(clazz, xml, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toXml(final Object value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            serializer.write(value, output);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        try {
            // Decodes the written bytes as UTF-8, the same encoding named in the declaration.
            return new String(output.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
