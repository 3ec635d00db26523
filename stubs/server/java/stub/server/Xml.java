// Stand-in backend (stub.server.StubServer): reading the app's <nd> XML requests and writing the answers.
package stub.server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** A parsed element (DOM) with the few lookups the handlers need, and a small XML writer. */
final class Xml {
    final Element element;

    private Xml(Element element) {
        this.element = element;
    }

    static Xml parse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // a parser without the feature: the app's requests carry no DOCTYPE anyway
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        Document doc = builder.parse(new ByteArrayInputStream(body));
        return new Xml(doc.getDocumentElement());
    }

    String name() {
        return element.getTagName();
    }

    String attr(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The first direct child of that name, or null. */
    Xml child(String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return new Xml((Element) n);
            }
        }
        return null;
    }

    List<Xml> children(String name) {
        List<Xml> result = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                result.add(new Xml((Element) n));
            }
        }
        return result;
    }

    /** The text of the first element of that name at any depth, trimmed; null when absent. */
    String find(String name) {
        NodeList list = element.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /** The text of a direct child, trimmed; null when absent. */
    String text(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.element.getTextContent().trim();
    }

    String text() {
        return element.getTextContent().trim();
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Writes elements: open/attr/text/close, with attributes written while a start tag is open. */
    static final class Writer {
        private final StringBuilder out = new StringBuilder();
        private final List<String> open = new ArrayList<>();
        private boolean tagOpen;

        Writer start(String name) {
            closeTag();
            out.append('<').append(name);
            open.add(name);
            tagOpen = true;
            return this;
        }

        Writer attr(String name, Object value) {
            if (value != null) {
                out.append(' ').append(name).append("=\"").append(esc(String.valueOf(value))).append('"');
            }
            return this;
        }

        Writer text(Object value) {
            closeTag();
            if (value != null) {
                out.append(esc(String.valueOf(value)));
            }
            return this;
        }

        Writer end() {
            String name = open.remove(open.size() - 1);
            if (tagOpen) {
                out.append("/>");
                tagOpen = false;
            } else {
                out.append("</").append(name).append('>');
            }
            return this;
        }

        /** A child element holding only text. */
        Writer el(String name, Object value) {
            return start(name).text(value == null ? "" : value).end();
        }

        private void closeTag() {
            if (tagOpen) {
                out.append('>');
                tagOpen = false;
            }
        }

        @Override
        public String toString() {
            while (!open.isEmpty()) {
                end();
            }
            return out.toString();
        }
    }
}
