/*
 * Describes one image region of an article and builds instances from SAX XML, JSON or an
 * ArticleImage. Each block keeps its position rectangle, region GUID, text id, caption, byline and
 * owning Article. Its image URL is worked out on first request from those fields and from the
 * current service's thumbnail endpoint, then cached. ImageBlockParser registers listeners on a SAX
 * element and collects one block per element into a list. The owning article must be set on the
 * parser before parsing starts so that each block is tied to it.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;
import com.evsanor.pressreader.android.util.Values;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;

public class ImageBlock {

	public Article issue;
	protected long articleId;
	protected PageRegion rect;
	protected String url;
	protected UUID regionGuid;
	protected String textId;
	protected TextBlock caption;
	protected TextBlock byline;

	/**
	 * @param caption the caption to set
	 */
	public void setCaption(TextBlock caption) {
		this.caption = caption;
	}

	protected ImageBlock() {
	}

	// common used url part
	private static String currentServiceUrl() {
		Service service = AppContainer.peekInstance().getSubscriptionsProvider().isOnline() ? AppContainer.peekInstance().getAccount().getCurrentService() : null;
		return service != null ? (String) ServiceContentClient.fetchThumbnailUrl(service).blockingGet() : null;
	}

	/**
	 * When the service is unavailable, a non-empty key still gives a URL whose base is the text
	 * "null".
	 */
	static String buildRegionUrl(String key) {
		return appendRegionKey(currentServiceUrl(), key);
	}

	/**
	 * Returns null for a null or empty key. For example, a base of "base" and the key "a/b" give
	 * "base?regionKey=a%2Fb". The unencoded key is used only if UTF-8 encoding is unsupported.
	 */
	private static String appendRegionKey(String baseUrl, String regionKey) {
		if (TextUtils.isEmpty(regionKey)) return null;

		String url;
		try {
			url = baseUrl + "?regionKey=" + URLEncoder.encode(regionKey, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
			url = baseUrl + "?regionKey=" + regionKey;
		}

		return url;
	}

	public Article getIssue() {
        return issue;
    }

	public TextBlock getByline() {
		return byline;
	}

	public TextBlock getCaption() {
		return caption;
	}

	public long getArticleId() {
		return articleId;
	}

	/**
	 * The result is the longer side divided by the shorter, so it does not depend on orientation.
	 * A 300x200 or a 200x300 rect both give 1.5. The result is 0 when there is no rect or when
	 * either side is 0.
	 */
	public float getAspectRatio() {
		float aspectRatio = 0;
		if (getRect() != null) {
			int max = Math.max(getRect().height, getRect().width);
			int min = Math.min(getRect().height, getRect().width);

			if (max != 0 && min != 0) {
				aspectRatio = (max * 1f / min);
			}
		}

		return aspectRatio;
	}

	/**
	 * Two blocks are compared through getUrl(), which may compute and cache the URL and block on a
	 * service request. The owning articles are compared only by their URLs.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ImageBlock article = (ImageBlock) o;

		if (articleId != article.articleId) return false;
		if (!Values.objectsEqual(getUrl(), article.getUrl())) return false;
		if (!Values.objectsEqual(rect, article.rect)) return false;
		if (!Values.objectsEqual(regionGuid, article.regionGuid)) return false;
		if (!Values.objectsEqual(textId, article.textId)) return false;
		if (!Values.objectsEqual(caption, article.caption)) return false;
		if (!Values.objectsEqual(byline, article.byline)) return false;

		String currentIssueUrl = (issue != null) ? issue.getUrl() : null;
		String comparableIssueUrl = (article.issue != null) ? article.issue.getUrl() : null;
		return !!Values.objectsEqual(currentIssueUrl, comparableIssueUrl);
	}

	public PageRegion getRect() {
		return rect;
	}

	public UUID getRegionGuid() {
		return regionGuid;
	}

	/**
	 * The URL is cached after the first non-null result. Without an issue source but with a
	 * textId, it is the config download URL followed by the textId. Otherwise the service
	 * thumbnail URL is used, with the textId as region key or, failing that, with the region GUID
	 * and the issue id. If none of these cases applies, the URL stays null and is tried again on
	 * the next call.
	 */
	public String getUrl() {
		if (url == null) {
			Issue issueRef = issue != null ? issue.source : null;
			if (issueRef == null && textId != null) {
				ServiceConfig config = ServiceConfig.getInstance().getValue();
				if (config != null) {
					url = config.getDownloadUrl() + textId;
				}
			} else {
				String serviceUrl = currentServiceUrl();
				if (!TextUtils.isEmpty(serviceUrl)) {
					if (textId != null) {
						url = appendRegionKey(serviceUrl, textId);
					} else if (issueRef != null) {
						url = String.format("%s?regionguid=%s&file=%s", serviceUrl, regionGuid, issueRef.getIssueId());
					}
				}
			}
		}
		return url;
	}

	/**
	 * Uses the same fields as equals, including the lazily computed URL, so equal blocks give
	 * equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = (int) articleId;
		result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
		result = 31 * result + (rect != null ? rect.hashCode() : 0);
		result = 31 * result + (regionGuid != null ? regionGuid.hashCode() : 0);
		result = 31 * result + (textId != null ? textId.hashCode() : 0);
		result = 31 * result + (caption != null ? caption.hashCode() : 0);
		result = 31 * result + (byline != null ? byline.hashCode() : 0);
		result = 31 * result + (issue != null ? issue.getUrl().hashCode() : 0);
		return result;
	}

	public void copyTextFrom(ImageBlock article) {
		this.caption = article.getCaption();
		this.byline = article.getByline();
	}

	/**
	 * Copy constructor. It copies the references to the region, caption, byline and article, so
	 * the copy shares them with the source.
	 */
	public ImageBlock(ImageBlock article) {
		this.articleId = article.articleId;
		this.rect = article.rect;
		this.url = article.url;
		this.issue = article.issue;
		this.regionGuid = article.regionGuid;
		this.textId = article.textId;
		this.caption = article.caption;
		this.byline = article.byline;
	}

	/**
	 * Builds one image block per SAX element. The caption and byline parsers are reset after each
	 * element so their text does not carry into the next article.
	 */
	public static class ImageBlockParser {

		private ImageBlock current;
		private Article issue;
		private List<ImageBlock> articles = null;
		private final TextBlock.TextBlockParser captionBuilder;
		private final TextBlock.TextBlockParser bylineBuilder;

		public ImageBlockParser(Element articlesElement) {
			// The caption and byline child parsers are registered before this element's listeners.
			captionBuilder = new TextBlock.TextBlockParser(articlesElement.getChild("caption"));
			bylineBuilder = new TextBlock.TextBlockParser(articlesElement.getChild("byline"));

			articlesElement.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					// The "regionguid" and "id" attributes must be present and well formed.
					// Otherwise UUID.fromString or Long.valueOf throws inside the listener.
					current = new ImageBlock();
				    current.regionGuid = UUID.fromString(attributes.getValue("regionguid"));
				    current.articleId = Long.valueOf(attributes.getValue("id"));
				    // The parser's current article is captured when the element starts, so
				    // setIssue must be called before parsing.
				    current.issue = ImageBlockParser.this.issue;
				}
			});

			articlesElement.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					current.rect = PageRegion.parse(body);
				}
			});

			articlesElement.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					current.caption = captionBuilder.build();
					current.byline = bylineBuilder.build();
					// The list is created on the first finished element, so getArticles returns
					// null when no element has been parsed.
					if (articles == null) articles = new ArrayList<ImageBlock>();
					articles.add(current);
					captionBuilder.reset();
					bylineBuilder.reset();
				}
			});
		}

		/**
		 * Only the JSON fields found are set. A block with no id keeps articleId 0 and a null
		 * textId.
		 */
		public static ImageBlock parseJson(JsonObject json) {
			ImageBlock parsed = new ImageBlock();

			// A numeric id is the article id, a string id is a text id
			final JsonPrimitive idJp = JsonHelper.firstJsonPrimitive(json, "Id", "id");
			if (idJp != null) {
				if (idJp.isNumber()) parsed.articleId = idJp.getAsLong();
				else if (idJp.isString()) {
					try {
						parsed.textId = idJp.getAsString();
					} catch (Exception e) {
						//ignore
					}
				}
			}

			JsonElement bylineJson = json.get("Byline");
			if (bylineJson != null && !bylineJson.isJsonNull()) {
				parsed.byline = new TextBlock(bylineJson);
			}
			JsonElement captionJson;
			// A non-empty "Title" or "caption" string takes precedence over a "Text" element for
			// the caption.
			final String caption = JsonHelper.firstString(json, null, "Title", "caption");
			if (caption != null && !TextUtils.isEmpty(caption)) {
				parsed.caption = new TextBlock(caption);
			} else {
				captionJson = json.get("Text");
				if (captionJson != null && !captionJson.isJsonNull()) {
					parsed.caption = new TextBlock(captionJson);
				}
			}

			final int imgWidth = JsonHelper.firstInt(json, 0, -1, "Width", "width", "size.width");
			final int imgHeight = JsonHelper.firstInt(json, 0, -1, "Height", "height", "size.height");
			// The region is placed at the origin and sized to the image. Here only its size
			// matters.
			parsed.rect = new PageRegion(0, 0, imgWidth, imgHeight);

			JsonElement url = json.get("Url");
			if (url != null && !url.isJsonNull()) {
				parsed.url = url.getAsString();
			}

			return parsed;
		}

		/**
		 * The caption and byline are set to empty text blocks rather than null.
		 */
		public static ImageBlock fromItem(ArticleImage item) {
			ImageBlock article = new ImageBlock();
			article.rect = new PageRegion(0, 0, item.getWidth(), item.getHeight());
			article.url = item.getThumbnailUrl();
			article.byline = new TextBlock();
			article.caption = new TextBlock();
			return article;
		}

		public List<ImageBlock> getArticles() {
			return articles;
		}

		/**
		 * Later parses start a fresh list. A list that was returned earlier is not emptied.
		 */
		public void clearArticles() {
			articles = null;
		}

		public void setIssue(Article issue) {
			this.issue = issue;
		}
	}
}
