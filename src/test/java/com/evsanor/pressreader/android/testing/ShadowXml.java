/*
 * Each of the three Xml.parse overloads wraps its input in a SAX InputSource and passes it to one
 * private parse, which builds a namespace-aware reader, attaches the caller's handler and runs it;
 * the handler's callbacks all come during that call.
 */
package com.evsanor.pressreader.android.testing;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * The phone's part under Robolectric: Android's Xml.parse runs on the native Expat parser, which the host lacks.
 * This feeds the same ContentHandler from the JDK's namespace-aware SAX parser (registered in robolectric.properties).
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            // The string is read from memory, so an IOException is not expected; it becomes an
            // AssertionError because this overload declares only SAXException.
            parse(new InputSource(new StringReader(xml)), contentHandler);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        parse(new InputSource(in), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // Android's enum names use underscores where charset names use hyphens: UTF_8 becomes
        // UTF-8, ISO_8859_1 becomes ISO-8859-1.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            // Naming the JDK's built-in factory class, with a null class loader, picks it directly
            // instead of whatever a service lookup on the class path would find.
            SAXParserFactory factory = SAXParserFactory.newInstance(
                    "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // Wrapped so callers see only the exceptions their overloads declare.
            throw new SAXException(e);
        }
    }
}
