/*
 * Builds an in-memory element tree from XML with a pull parser. parseStream or parseString resets
 * this node through read, which moves to the root's start tag and lets readElement fill this node
 * and recurse into every nested element. Parser errors reach callers as IOException. The getters
 * then query the finished tree, and getChildren hands out the live list, so changes to it change
 * this node.
 */
package com.evsanor.pressreader.android.util.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed XML element: name, attributes, text and child elements. Parsing fills this node from
 * the document's root element, so for a service answer the children are those of {@code <nd>}.
 */
public class XmlNode {

    /**
     * Stays null when the document has no element at all.
     */
    private String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<XmlNode> children = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();

    public XmlNode() {
    }

    public XmlNode(InputStream stream) throws IOException {
        parseStream(stream);
    }

    public void parse(InputStream stream) throws IOException {
        parseStream(stream);
    }

    public void parseStream(InputStream stream) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser work out the encoding from the stream itself.
            parser.setInput(stream, null);
            read(parser);
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    public void parseString(String xml) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            read(parser);
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private void read(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Resetting first lets one node be parsed again without keeping anything from the previous
        // document.
        name = null;
        attributes.clear();
        children.clear();
        text.setLength(0);

        int event = parser.getEventType();
        // Steps over everything before the root element. A document without any element leaves the
        // node empty.
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next();
        }
        if (event == XmlPullParser.START_TAG) {
            readElement(parser, this);
        }
    }

    /**
     * Expects the parser on a START_TAG and consumes events up to the matching END_TAG. Each
     * nested START_TAG is handled by a recursive call, which consumes that child's own END_TAG, so
     * the loop here stops only at this element's end.
     */
    private static void readElement(XmlPullParser parser, XmlNode node) throws XmlPullParserException, IOException {
        node.name = parser.getName();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                XmlNode child = new XmlNode();
                readElement(parser, child);
                node.children.add(child);
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                node.text.append(parser.getText());
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The element's own text; whitespace that only separates child elements gives "". */
    public String getText() {
        // For example, "<nd>\n  <x/>\n</nd>" has only whitespace around its child, so this returns
        // "". A leaf made only of whitespace keeps it.
        if (!children.isEmpty() && text.toString().trim().isEmpty()) {
            return "";
        }
        return text.toString();
    }

    public String getValue() {
        return getText();
    }

    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public boolean hasAttribute(String attributeName) {
        return attributes.containsKey(attributeName);
    }

    public Map<String, String> getAttributes() {
        // The view is read-only but still backed by the map, so a later parse shows through it.
        return Collections.unmodifiableMap(attributes);
    }

    public List<XmlNode> getChildren() {
        return children;
    }

    public XmlNode getChildAt(int index) {
        return children.get(index);
    }

    /** The first direct child of that name, or null. */
    public XmlNode getChild(String childName) {
        for (XmlNode child : children) {
            // A null childName throws NullPointerException here.
            if (childName.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    public boolean hasChild(String childName) {
        return getChild(childName) != null;
    }

    /** The first element of that name below this one, depth first, or null. */
    public XmlNode findNode(String nodeName) {
        // Searches depth first, in pre-order: a match deep inside an earlier child is found before
        // a direct child further on. This node's own name is never matched.
        for (XmlNode child : children) {
            if (nodeName.equals(child.name)) {
                return child;
            }
            XmlNode found = child.findNode(nodeName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drops the parsed content (children, attributes, text) so it can be freed. */
    public void clear() {
        // name is kept, so getName still reports the element after the content is dropped.
        children.clear();
        attributes.clear();
        text.setLength(0);
    }

    @Override
    public String toString() {
        return "<" + name + " " + attributes + ">" + (children.isEmpty() ? getText() : children.size() + " children");
    }
}
