/*
 * Builds Article objects from SAX events for a run of article elements, each rooted at the element
 * passed in as root. The listeners registered in the constructor share the currentArticle field.
 * The root start listener creates and registers an article, child listeners fill in its text path,
 * regions and cross-links, and the root end listener takes the results of the per-article text and
 * image parsers before appending the article to the list. setSection must be called before an
 * article element starts, and reset restarts the sort order and empties the result for a new pass.
 */
package com.evsanor.pressreader.android.core.articlexml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.IssueRef;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageRef;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.article.TextBlock;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xml.sax.Attributes;

public class ArticleXmlParser {
	/**
	 * Stays null until the first article element ends, so getArticles returns null when nothing
	 * was parsed.
	 */
	private List<Article> articles = null;
	/**
	 * Page whose section every new article is tagged with; the root start listener reads it, so it
	 * must be set before an article begins.
	 */
	private Page section;
	/**
	 * The article being filled; every child listener writes to it, so each of them relies on a
	 * root start event having come first.
	 */
	private Article currentArticle;
	/**
	 * Gives articles their sort order in document order, 0, 1, 2 and so on, until reset.
	 */
	private int articleCount = 0;
	
	public ArticleXmlParser(final IssueLayout issueLayout, Element root) {
		// These parsers gather content while an article is open and are built and reset in the
		// root end listener, so the next article starts empty.
		final TextBlock.TextBlockParser leadParser = new TextBlock.TextBlockParser(root.getChild("title"));
		final TextBlock.TextBlockParser subtitleParser = new TextBlock.TextBlockParser(root.getChild("subtitle"));
		final TextBlock.TextBlockParser copyrightParser = new TextBlock.TextBlockParser(root.getChild("copyright"));
		final TextBlock.TextBlockParser bylineParser = new TextBlock.TextBlockParser(root.getChild("byline"));
		final TextBlock.TextBlockParser subsectionParser = new TextBlock.TextBlockParser(root.getChild("subsection"));
		final TextBlock.TextBlockParser annotationParser = new TextBlock.TextBlockParser(root.getChild("annotation"));
		final ImageBlock.ImageBlockParser imageBlockParser = new ImageBlock.ImageBlockParser(root.getChild("image"));
		
		root.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				currentArticle = new Article();
				currentArticle.sortOrder = articleCount++;
				currentArticle.format = issueLayout;
				currentArticle.altLayout = section;
				currentArticle.url = attributes.getValue("AID");
				currentArticle.name = attributes.getValue("region-id");
				currentArticle.displayName = attributes.getValue("article-key");
				currentArticle.source = issueLayout.getLibraryItem().getIssueInfo();
				currentArticle.setHomeFeedSection(new HomeFeedSection(section.section));

				// article-rate is read with the Canadian number format, where '.' is the decimal
				// separator, so "0.75" gives 0.75; a value that fails to parse is printed and
				// ratio keeps its default.
				String ratio = attributes.getValue("article-rate");
				if (ratio != null && ratio.length() > 0) {
					try {
						NumberFormat nf = NumberFormat.getInstance(Locale.CANADA);
						currentArticle.ratio = nf.parse(ratio).doubleValue();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
				// The article joins the layout at start, before its content is parsed, while the
				// list returned by getArticles only gains it at the end.
				issueLayout.addArticle(currentArticle);
				imageBlockParser.setIssue(currentArticle);
			}
		});
		
		Element textBlock = root.getChild("text");
		textBlock.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				currentArticle.textPath = attributes.getValue("file");
			}
		});
		
		Element rect = root.getChild("rect");
		rect.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String text) {
				PageRegion region = PageRegion.parse(text);
				if (region != null) {
					currentArticle.rects.add(region);
				}
			}
		});
		
		Element crossLinkArticle = root.getChild("toCrossLinkArticle");
		crossLinkArticle.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				// AID must be a UUID string, or UUID.fromString throws. The rect child below
				// relies on this link already existing, which holds because an element's start
				// comes before its children's end events.
				currentArticle.nextLink = new IssueRef(currentArticle, UUID.fromString(attributes.getValue("AID")));
			}
		});
		
		Element crossLinkRect = crossLinkArticle.getChild("rect");
		crossLinkRect.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String text) {
				PageRegion region = PageRegion.parse(text);
				if (region != null) {
					currentArticle.nextLink.setRect(region);
				}
			}
		});
		
		Element backCrossLinkArticle = root.getChild("fromCrossLinkArticle");
		backCrossLinkArticle.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				// Same rule as the forward link: AID must be a UUID, and the nested rect depends
				// on prevLink being set here first.
				currentArticle.prevLink = new IssueRef(currentArticle, UUID.fromString(attributes.getValue("AID")));
			}
		});
		
		Element backCrossLinkRect = backCrossLinkArticle.getChild("rect");
		backCrossLinkRect.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String text) {
				PageRegion region = PageRegion.parse(text);
				if (region != null) {
					currentArticle.prevLink.setRect(region);
				}
			}
		});
		
		Element crossLinkPage = root.getChild("toCrossLinkPage");
		crossLinkPage.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				// PageNo is parsed as a decimal integer; a missing or non-numeric value throws
				// NumberFormatException.
				currentArticle.pageLayout = new PageRef(currentArticle, Integer.parseInt(attributes.getValue("PageNo")));
			}
		});
		
		Element crossLinkPageRect = crossLinkPage.getChild("rect");
		crossLinkPageRect.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String text) {
				PageRegion region = PageRegion.parse(text);
				if (region != null) {
					currentArticle.pageLayout.setRect(region);
				}
			}
		});
		
		root.setEndElementListener(new EndElementListener() {
			
			@Override
			public void end() {
				
				currentArticle.lead = leadParser.build();
				leadParser.reset();
				
				currentArticle.header = subtitleParser.build();
				subtitleParser.reset();
				
				currentArticle.footer = copyrightParser.build();
				copyrightParser.reset();
				
				currentArticle.title = bylineParser.build();
				bylineParser.reset();
				
				currentArticle.byline = subsectionParser.build();
				subsectionParser.reset();
				
				currentArticle.summary = annotationParser.build();
				annotationParser.reset();
				
				// The image blocks are taken and then cleared so they don't carry over into the
				// next article.
				currentArticle.blocks = imageBlockParser.getArticles();
				imageBlockParser.clearArticles();
				
				if (articles == null){
					articles = new ArrayList<Article>();
				}
				
				// A missing title leaves lead as an empty TextBlock rather than null.
				if (currentArticle.lead == null){
					currentArticle.lead = new TextBlock();
				}
				
				// The publication name is looked up once before it is handed to the article
				if (issueLayout.getLibraryItem().getPublicationName() == null){
					issueLayout.getLibraryItem().refreshPublicationName();
				}
				
				// kicker and originalLanguage both receive the publication name.
				currentArticle.kicker = issueLayout.getLibraryItem().getPublicationName();
				currentArticle.originalLanguage = issueLayout.getLibraryItem().getPublicationName();
				articles.add(currentArticle);
			}
		});
	}

	/**
	 * Returns the shared list itself, or null if no article has ended since construction or the
	 * last reset.
	 */
	public List<Article> getArticles(){
		return articles;
	}
	
	/**
	 * Clears the results and restarts the sort order; section and currentArticle keep their
	 * values.
	 */
	public void reset(){
		articles = null;
		articleCount = 0;
	}
	
	public void setSection(Page section){
		this.section = section;
	}
}
