/*
 * Parses one sample service answer, once from a string and once from a UTF-8 byte stream, into an
 * XmlNode tree. It then checks the root's name and direct children, child lookup by name,
 * attributes, text, and a search that reaches nested nodes.
 */
package com.evsanor.pressreader.android.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The plain Application keeps the app's own application class from starting for these parser
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlNodeTest {

    private static final String DQ_RESPONSE =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<nd>\n"
                    + "  <command name=\"ReloadCatalog\"><data>cat-7</data></command>\n"
                    + "  <response>\n"
                    + "    <error-code>0</error-code>\n"
                    + "    <issue result=\"0\" cid=\"1234\"/>\n"
                    + "    <products>\n"
                    + "      <product-id sku=\"sku.one\" is-subscription=\"1\"/>\n"
                    + "      <product-id sku=\"sku.two\" is-subscription=\"0\"/>\n"
                    + "    </products>\n"
                    + "  </response>\n"
                    + "</nd>";

    @Test
    public void parsesAServiceAnswerIntoTheChildrenOfNd() throws Exception {
        XmlNode root = new XmlNode();
        root.parseString(DQ_RESPONSE);

        assertEquals("nd", root.getName());
        // Only the root's direct children count: command and response, not the nodes nested under
        // response.
        assertEquals(2, root.getChildren().size());
        XmlNode command = root.getChildren().get(0);
        assertEquals("command", command.getName());
        assertEquals("ReloadCatalog", command.getAttribute("name"));
        assertEquals("cat-7", command.getChildAt(0).getText());

        XmlNode response = root.getChild("response");
        assertTrue(response.hasChild("error-code"));
        assertEquals(0, Integer.parseInt(response.getChild("error-code").getText()));
        assertFalse(response.hasChild("error-message"));
        // getChild gives null for an absent name instead of throwing, so hasChild and a null check
        // agree.
        assertNull(response.getChild("error-message"));
        assertEquals("0", response.getChild("issue").getAttributes().get("result"));
        // An element holding only child elements and the whitespace between them reads as empty
        // text.
        assertEquals("", response.getChild("products").getText());
        assertEquals(2, response.getChild("products").getChildren().size());
        assertEquals("sku.two", response.getChild("products").getChildAt(1).getAttribute("sku"));
        // A missing attribute gives null, not an empty string.
        assertNull(response.getChild("issue").getAttribute("missing"));
    }

    @Test
    public void readsAStreamTheSameWay() throws Exception {
        XmlNode root = new XmlNode(new ByteArrayInputStream(DQ_RESPONSE.getBytes(StandardCharsets.UTF_8)));
        // findNode reaches product-id three levels below the root and returns the first match,
        // sku.one rather than sku.two.
        assertEquals("sku.one", root.findNode("product-id").getAttribute("sku"));
        assertEquals("1234", root.findNode("issue").getAttribute("cid"));
    }
}
