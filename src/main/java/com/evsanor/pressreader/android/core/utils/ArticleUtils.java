/*
 * Turns an Article into the forms the app hands out. One is a JSON object of text blocks, images,
 * tags and analytics profiles for an article view. Another is a plain-text copy put on the
 * clipboard, and another is an HTML snippet with a link. The clipboard methods share their closing
 * text through buildFooterText. Every method reads global state through
 * AppContainer.peekInstance(). buildArticleJson blocks the calling thread on RxJava results for
 * the thumbnail URL and the tracker configs.
 */
package com.evsanor.pressreader.android.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerConfig;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.Tag;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleUtils {

	private static final int MAX_PREVIEW_CHARS = 255;

	/**
	 * Fields are put in order inside one try, so a JSONException returns whatever was already
	 * written. Analytics profiles are added in a separate try that swallows every exception, so a
	 * failure there keeps the article data.
	 */
	@SuppressLint("StringFormatInvalid")
	public static JSONObject buildArticleJson(Article article, String rootPath) {

		JSONObject jsonArticle = new JSONObject();
		try {
			jsonArticle.put("Uid", article.getUrl());
			jsonArticle.put("Id", article.getDisplayName());
			jsonArticle.put("ArticleId", article.getRootArticleId());
			if (article.getTitleText() != null) {
				jsonArticle.put("Byline", article.getTitleText().getText());
			}
			if (article.getHeader() != null) {
				jsonArticle.put("Subtitle", article.getHeader().getText());
			}
			if (article.getFooter() != null) {
				jsonArticle.put("Copyright", article.getFooter().getText());
			}
			if (article.getSummary() != null) {
				jsonArticle.put("Annotation", article.getSummary().getText());
			}
			jsonArticle.put("Rate", article.getRatio());
			jsonArticle.put("PostsCount", article.getCommentCount());
			jsonArticle.put("LikeItVotes", article.getSpanY());
			jsonArticle.put("HateItVotes", article.getSpanZ());
			jsonArticle.put("CurrentUserVote", article.getSpanX());
			jsonArticle.put("BookmarkId", article.getLegacyName());
			jsonArticle.put("Page", article.getAltLayout().getNumber());
			jsonArticle.put("PageName", article.getAltLayout().getName());
			jsonArticle.put("Section", article.getAltLayout().getSection());


			jsonArticle.put("Language", article.getSource().getLanguage());
			jsonArticle.put("OriginalLanguage", article.getSource().getLanguage());
			jsonArticle.put("isDetailed", 1);


			JSONObject issue = new JSONObject();
			issue.put("Id", article.getSource().getIssueId());
			issue.put("isRadioAvailable", article.getSource().getLibraryItem().isRadioSupported() ? 1 : 0);
			issue.put("mid", article.getSource().getLibraryItem().getMessageId());
			issue.put("Title", article.getSource().getTitle());

			jsonArticle.put("Issue", issue);

			if (article.getHomeFeedSection() != null && article.getHomeFeedSection().getTitle() != null) {
				jsonArticle.put("Title", article.getHomeFeedSection().getTitle());
			} else {
				jsonArticle.put("Title", "");
			}

			// Blocks hold the paragraphs of the whole article chain;
			// CurrentTextLength counts only the text of this article.
			JSONArray text = new JSONArray();
			int startIdx = 0;
			int topLevelTextSize = 0;
			int blockNumber = 0;
			for (Article chainedArticle : article.getChain(true)) {
				// startIdx becomes the number of blocks emitted before this article's first line.
				// For example, if the chain's first article has 4 lines, it is 4. The == 0 guard
				// keeps the first value set; an article at the head of the chain stays at 0.
				if (chainedArticle.getDisplayName().equals(article.getDisplayName()) && startIdx == 0) {
					startIdx = blockNumber;
				}
				for (String line : chainedArticle.getLinesWith(false, true)) {
					text.put(line);
					if (chainedArticle.getDisplayName().equals(article.getDisplayName())) {
						topLevelTextSize += line.length();
					}
					blockNumber++;
				}
			}
			if (AppContainer.peekInstance().getCoreServices().getAppMode().shouldShowCopyright()) {
				text.put(String.format(AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.M7), Calendar.getInstance().get(Calendar.YEAR)));
			}
			jsonArticle.put("Blocks", text);
			// Text under 10 characters is reported as 0. For example, 9 characters gives 0 and 10
			// gives 10.
			jsonArticle.put("CurrentTextLength", topLevelTextSize < 10 ? 0 : topLevelTextSize);
			jsonArticle.put("StartBlockIdx", startIdx);

			// The continued-from fields are written only when the previous link leads to an issue
			// page. nextPage holds that page.
			if (article.getPrevLink() != null && article.getPrevLink().getIssue() != null && article.getPrevLink().getIssue().getPage() != null) {
				Page nextPage = article.getPrevLink().getIssue().getPage();
				jsonArticle.put("ContinuedFromPage", nextPage.getNumber());
				jsonArticle.put("ContinuedFromPageName", nextPage.getName());
			}

			// default image url
			String defaultImageUrl = null;
			// The thumbnail URL is fetched only when no rootPath is given, and blockingGet waits
			// for it. A null service leaves defaultImageUrl null.
			if (TextUtils.isEmpty(rootPath)) {
				Service service = AppContainer.peekInstance().getAccount().getCurrentService();
				if (service != null) {
					defaultImageUrl = ServiceContentClient.fetchThumbnailUrl(service).blockingGet();
				}
			}

			// Images
			JSONArray arrImages = new JSONArray();
			List<ImageBlock> imageList = article.getAllBlocks();
			// Images without a rect are skipped. With rootPath, the URL is rootPath plus a query
			// built from the image. Without it, the image is dropped when the device is offline,
			// when offline mode is on, or when no thumbnail URL was found; otherwise the image's
			// own URL is used. Id is the 1-based index in the full list, so skipped images leave
			// gaps, for example ids 1 and 3.
			for (int i = 0; i < imageList.size(); i++) {
				ImageBlock image = imageList.get(i);
				if (image.getRect() != null) {
					JSONObject imgJSON = new JSONObject();
					if (!TextUtils.isEmpty(rootPath)) {
						imgJSON.put("Url", rootPath + "?" + ArticleImageUtils.buildArticleQuery(image));
					} else if (!NetworkMonitor.isNetworkConnected() || AppContainer.peekInstance().getCoreServices().getAppMode().isOfflineMode()) {
						continue;
					} else if (!TextUtils.isEmpty(defaultImageUrl)) {
						imgJSON.put("Url", image.getUrl());
					} else {
						continue;
					}
					imgJSON.put("Id", i + 1);
					imgJSON.put("Width", image.getRect().width);
					imgJSON.put("Height", image.getRect().height);
					imgJSON.put("Text", image.getCaption() != null ? image.getCaption().getText() : "");
					imgJSON.put("Byline", image.getByline() != null ? image.getByline().getText() : "");
					arrImages.put(imgJSON);
				}
			}
			jsonArticle.put("Images", arrImages);

			// tags
			JSONArray arrTags = new JSONArray();

			// Each tag writes itself into a fresh object, and the array ends up nested as
			// Classification.Tags.
			List<Tag> tags = article.getSections();
			for (int i = 0; i < tags.size(); i++) {
				Tag tag = tags.get(i);
				JSONObject tagJson = new JSONObject();
				tag.toJson(tagJson);
				arrTags.put(tagJson);
			}

			JSONObject tagObject = new JSONObject();
			tagObject.put("Tags", arrTags);
			jsonArticle.put("Classification", tagObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return jsonArticle;
		}

		try {
			// Profiles are added only when Google Analytics is enabled. An empty config list
			// returns without an AnalyticProfiles key.
			if (AppContainer.peekInstance().getCoreServices().getAnalyticsSettings().isEnableGoogleAnalytics()) {
				List<TrackerConfig> trackerProfiles = AppContainer.peekInstance().getPermissions().getConfigsForIssue(article.getSource()).blockingGet();
				if (trackerProfiles.isEmpty()) {
					return jsonArticle;
				}

				JSONArray arrProfiles = new JSONArray();
				for (TrackerConfig config : trackerProfiles) {
					arrProfiles.put(profileToJson(config));
				}
				if (arrProfiles.length() > 0) {
					jsonArticle.put("AnalyticProfiles", arrProfiles);
				}
			}
		} catch (Exception e) {
		}

		return jsonArticle;
	}

	/**
	 * Adds the footer text after a blank line to the given text. It then copies the result to the
	 * clipboard with a toast rather than opening any dialog.
	 */
	public static void showAlert(String copyright) {
		copyright += "\n\n" + buildFooterText(AppContainer.peekInstance().getAppContext().getString(StringIds.i1), AppContainer.peekInstance().getAppContext().getString(StringIds.h1));
		Context context = AppContainer.peekInstance().getAppContext();
		ClipboardUtilsKt.copyToClipboardWithToast(context, context.getString(StringIds.d1), copyright, context.getString(StringIds.d1));
	}

	/**
	 * Builds plain text in this order: section title, title text, footer, source title, date and a
	 * blank line. The summary follows with ". ", then each line, then the footer. The date uses
	 * the default locale, for example "5 March 2021". The clip label is the section title, which
	 * is empty when there is none.
	 */
	public static void showShareDialog(Article article) {
		StringBuilder text = new StringBuilder();
		String title = "";
		if (article.getHomeFeedSection() != null && article.getHomeFeedSection().getTitle() != null) {
			title = article.getHomeFeedSection().getTitle();
			text.append(title).append("\n");
		}
		if (article.getTitleText() != null) {
			text.append(article.getTitleText().getText());
			text.append("\n");
		}
		if (article.getFooter() != null) {
			text.append(article.getFooter().getText());
			text.append("\n");
		}

		text.append(article.getSource().getTitle());
		text.append("\n");
		text.append(new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(article.getSource().getDate()));

		text.append("\n").append("\n");

		if (article.getSummary() != null) {
			text.append(article.getSummary().getText());
			text.append(". ");
		}

		for (String line : article.getLinesWith(true, false)) {
			text.append(line);
			text.append("\n");
		}

		text.append("\n\n").append(buildFooterText(AppContainer.peekInstance().getAppContext().getString(StringIds.i1), AppContainer.peekInstance().getAppContext().getString(StringIds.h1)));

		Context context = AppContainer.peekInstance().getAppContext();
		ClipboardUtilsKt.copyToClipboardWithToast(context, title, text.toString(), context.getString(StringIds.d1));
	}

	public static String removeSoftHyphens(String input) {
		return input.replace("\u00ad", ""); // U+00AD soft hyphen
	}

	/**
	 * The preview is the summary plus whole lines until it passes MAX_PREVIEW_CHARS. An
	 * exception from getLines keeps whatever preview was built.
	 */
	public static String buildHtmlSnippet(Article article, String url) {
		StringBuilder preview = new StringBuilder();
		if (article.getSummary() != null && !TextUtils.isEmpty(article.getSummary().getText())) {
			preview.append(article.getSummary().getText());
			preview.append(". ");
		}

		try {
			List<String> lines = article.getLines();
			if (lines != null) {
				for (String line : lines) {
					preview.append(line);
					// The length check runs after each append, so the preview can pass the limit
					// by up to one line. For example, at 250 characters, a 40-character line gives
					// 290 before the loop stops.
					if (preview.length() > MAX_PREVIEW_CHARS) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuilder htmlSnippet = new StringBuilder();
		if (article.getHomeFeedSection() != null && !TextUtils.isEmpty(article.getHomeFeedSection().getTitle())) {
			htmlSnippet.append("<b>").append(article.getHomeFeedSection().getTitle()).append("</b>").append("<br>");
		}

		htmlSnippet.append(article.getSource().getTitle());
		htmlSnippet.append(" | ");
		// The date is formatted in US form, for example "Mar 5 2021".
		htmlSnippet.append(new SimpleDateFormat("MMM d yyyy", Locale.US).format(article.getSource().getDate()));
		htmlSnippet.append("<br>").append("<br>");

		if (article.getTitleText() != null && !TextUtils.isEmpty(article.getTitleText().getText())) {
			htmlSnippet.append(article.getTitleText().getText()).append("<br>");
		}

		// "..." is appended even when the preview holds the whole text.
		htmlSnippet.append("<br>").append(preview).append("...");

		htmlSnippet.append(String.format(" <a href=\"%s\">%s</a>", url, AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.B4)));
		htmlSnippet.append("<br>").append("<br>");

		// Link addition
		htmlSnippet.append(String.format("<a href=\"%s\">%s</a>", url, url));
		htmlSnippet.append("<br>").append("<br>").append("&#8212&#8212&#8212").append("<br>").append("<br>");

		htmlSnippet.append(AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.f1));

		return htmlSnippet.toString();
	}

	private static String buildFooterText(String enterSuggestion, String enterCorrection) {
		// Joins two resource strings, then puts the current year in place of $YEAR and the two
		// arguments in place of $SENT and $RECEIPT. A placeholder that is absent leaves the text
		// unchanged.
		String text = AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.f1);
		text += AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.g1);
		text = text
				.replace("$YEAR", "" + Calendar.getInstance().get(Calendar.YEAR))
				.replace("$SENT", enterSuggestion)
				.replace("$RECEIPT", enterCorrection);
		return text;
	}

	public static boolean canAccessArticles(Service service) {
		AppConfig appConfig = AppContainer.peekInstance().getCoreServices();
		// && binds tighter than ||. Access is granted when the service is non-null and registered,
		// when authorization is not mandatory, or when the app is free. For example, a null
		// service in a free app gives true.
		return service != null && service.isRegisteredUser() || !appConfig.getOemBuildParams().getMandatoryAuthorization() || appConfig.getOemBuildParams().isFreeApp();
	}

	private static JSONObject profileToJson(TrackerConfig config) {
		JSONObject json = new JSONObject();
		try {
			json.put("Id", config.id);
			json.put("Type", config.type);
			json.put("TrackerId", config.trackerID);
			json.put("Version", config.version);
		} catch (JSONException e) {
			// A failed put is only logged, and the partly filled object is still returned.
			e.printStackTrace();
		}
		return json;
	}
}
