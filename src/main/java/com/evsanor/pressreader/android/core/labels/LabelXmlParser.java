/*
 * Collects page labels for a library item from SAX events on Page, Expunge and Rect elements in
 * the given namespace. When the root element ends, it replaces the item's stored labels with them.
 * A Page start sets the page number that later Expunge elements copy, and each Rect is appended to
 * the label most recently started.
 */
package com.evsanor.pressreader.android.core.labels;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.expunge.db.ExpungeDb;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.MutableRef;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class LabelXmlParser {
	/**
	 * Labels gathered from every Expunge element; nothing in this class clears the list.
	 */
	private List<PageLabel> labels = new ArrayList<PageLabel>();

	public LabelXmlParser(final MyLibraryItem item, final String ns, Element root) {
		root.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// If no labels were found, the stored rows are left as they are; otherwise the old
				// rows are deleted before the new ones are saved.
				if (!labels.isEmpty()) {
					ExpungeDb.deleteExpunges(item);
					ExpungeDb.saveExpunges(labels);
				}
			}
		});

		// The MutableRefs carry the current page number and label between listeners that are
		// otherwise separate.
		final MutableRef<Integer> pageNumberRef = new MutableRef<Integer>();
		final MutableRef<PageLabel> expungeRef = new MutableRef<PageLabel>();
		
		Element page = root.getChild(ns, "Page");
		page.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				pageNumberRef.value = Integer.valueOf(attributes.getValue("PageNumber"));
			}
		});

		Element expungeElement = page.getChild(ns, "Expunge");
		expungeElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				PageLabel label = new PageLabel();
				expungeRef.value = label;
				
				// Every label carries the item's row id, not an id of its own.
				label.id = item.getRowId();
				label.pageNumber = pageNumberRef.value;
				label.label = attributes.getValue("Label");
				// Numeric attributes are parsed as decimal; a missing one throws
				// NumberFormatException.
				label.labelOrientation = Integer.parseInt(attributes.getValue("LabelOrientation"));
				label.fontName = attributes.getValue("FontName");
				label.fontSize = Integer.parseInt(attributes.getValue("FontSize"));
				// Colors arrive without alpha; force them fully opaque
				label.fontColor = 0xFF000000 | Integer.parseInt(attributes.getValue("FontColor"));
				// valueOf needs the exact constant name, such as Solid or Thick, or it throws
				// IllegalArgumentException.
				label.borderStyle = PageLabel.BorderStyle.valueOf(attributes.getValue("BorderStyle"));
				label.borderThickness = PageLabel.BorderThickness.valueOf(attributes.getValue("BorderThickness"));
				// For example, BorderColor 16711680 (0xFF0000) becomes 0xFFFF0000.
				label.borderColor = 0xFF000000 | Integer.parseInt(attributes.getValue("BorderColor"));
				label.fillColor = 0xFF000000 | Integer.parseInt(attributes.getValue("FillColor"));
				
				labels.add(label);
			}
		});
		
		Element expungeRect = expungeElement.getChild(ns, "Rect");
		expungeRect.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String text) {
				// Rect text goes to the label of the enclosing Expunge, which expungeRef holds.
				PageLabel label = expungeRef.value;
				label.rects.add(PageRegion.parse(text));
			}
		});
	}
	
}
