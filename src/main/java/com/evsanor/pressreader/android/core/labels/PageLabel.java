/*
 * Holds one label's page, text, font, colors, border settings and the page regions it covers; the
 * loader and the XML parser fill it, and the renderer draws it.
 */
package com.evsanor.pressreader.android.core.labels;

import com.evsanor.pressreader.android.core.article.PageRegion;

import java.util.ArrayList;
import java.util.List;

public class PageLabel {
	
	/**
	 * The loader maps stored integers to these constants by position, so reordering them changes
	 * how saved labels read back.
	 */
	public enum BorderStyle{
		None,
		Solid
	}
	
	/**
	 * Order matters here too: the loader reads constants by position, and the renderer takes the
	 * border inset from the ordinal.
	 */
	public enum BorderThickness{
		Thin,
		Medium,
		Thick
	}
	
	/**
	 * Holds the library item's row id, which every label of that item shares.
	 */
	public long id;
	public int pageNumber;
	public String label;
	public int labelOrientation;
	public String fontName;
	public int fontSize;
	/**
	 * ARGB color ints; the XML parser forces their alpha to fully opaque.
	 */
	public int fontColor;
	public BorderStyle borderStyle;
	public BorderThickness borderThickness;
	public int borderColor;
	public int fillColor;
	/**
	 * Starts empty so that the parsers can append regions directly.
	 */
	public List<PageRegion> rects = new ArrayList<PageRegion>();
	
	public int getBorderColor() {
		return borderColor;
	}
	
	public BorderStyle getBorderStyle() {
		return borderStyle;
	}
	
	public BorderThickness getBorderThickness() {
		return borderThickness;
	}
	
	public int getFillColor() {
		return fillColor;
	}
	
	public int getFontColor() {
		return fontColor;
	}
	
	public String getFontName() {
		return fontName;
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
	public String getLabel() {
		return label;
	}
	
	public long getId() {
		return id;
	}
	
	public int getLabelOrientation() {
		return labelOrientation;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public List<PageRegion> getRects() {
		return rects;
	}
}
