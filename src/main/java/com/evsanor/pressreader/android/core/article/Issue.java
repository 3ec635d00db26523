/*
 * Identifies one newspaper issue and derives values from its id string. The first four characters
 * of the id are the newspaper id, and characters 4 to 11 are a yyyyMMdd date. Instances come from
 * the constructors, from a catalog id, or from fromJson, which picks the versioned or the legacy
 * JSON layout. Masthead image URLs are filled in through a ServiceConfig subscription. The display
 * name and the library item are looked up on first request and then cached in fields.
 */
package com.evsanor.pressreader.android.core.article;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.UrlBuilder;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Issue {

	private String issueId;
	private String newspaperId;
    private String title;
    private String whiteMastheadUrl;
    private String colorMastheadUrl;
    private Date date;
    private int smartVersion;
    private String language;
    private String displayName;
	/**
	 * Filled lazily by getLibraryItem.
	 */
	@Deprecated
    private MyLibraryItem libraryItem;

    /**
     * The newspaper id and the date are derived from the id immediately. A date that is missing or
     * cannot be parsed leaves the date null.
     */
    public Issue(String issueId, String title) {
		this.issueId = issueId;
		this.title = title;
		this.newspaperId = extractNewspaperId(issueId);
		date = extractDate(issueId);
	}

	public Issue(String issueId, String title, String language, int smartVersion) {
		this(issueId, title);
		this.language = language;
		this.smartVersion = smartVersion;
	}

	public Issue() {
    }

	public static Issue of(String issueId, String title) {
		return new Issue(issueId, title);
	}

    public static Issue withId(String issueId) {
        return new Issue(issueId, "");
    }

    // The first four characters of an issue id are the newspaper id
    public static String extractNewspaperId(String issueId) {
    	if (!TextUtils.isEmpty(issueId)) {
    		return issueId.substring(0, 4);
    	} else {
    		return null;
    	}
    }

	public static Date extractDate(String issueId) {
    	return parseDate(extractDateString(issueId));
    }

    /**
     * Returns the eight characters at positions 4 to 11, and only when the id has at least twelve
     * characters. Otherwise it returns null.
     */
    public static String extractDateString(String issueId) {
    	if (!TextUtils.isEmpty(issueId) && issueId.length() > 11) {
    		return issueId.substring(4, 12);
    	} else {
    		return null;
    	}
    }

    public void setLanguage(String language) {
        this.language = language;
    }
    
    /**
     * Any parse failure gives null instead of an exception.
     */
    private static Date parseDate(String dateStr) {
    	if (!TextUtils.isEmpty(dateStr)) {
			try {
				return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateStr);
			} catch (Throwable t) {
				return null;
			}
		} else {
			return null;
		}
    }

    /**
     * When both "issueVer" and "version" are present, "issueVer" wins. A missing or unreadable
     * version gives 0.
     */
    private static Issue fromVersionedJson(JsonObject jsonObject) {
        JsonObject newspaper = JsonHelper.getJsonObject(jsonObject, "newspaper");
        String title = JsonHelper.getString(newspaper, "name", null);
        String date = JsonHelper.getString(jsonObject, "date", null);
        String cid = JsonHelper.getString(newspaper, "cid", null);
        String edition = "000000";
        int version = 0;
        if (jsonObject.has("issueVer")) {
            version = JsonHelper.getInt(jsonObject, "issueVer", 0);
        } else if (jsonObject.has("version")) {
            version = JsonHelper.getInt(jsonObject, "version", 0);
        }

        // Built as cid, date, six-zero edition, two-digit version and "001001". Extraction finds the
        // date at 4 to 11 only when cid has four characters.
        String issueId = String.format(Locale.US, "%s%s%s%02d%s", cid, date, edition, version, "001001");

        final Issue parsed = new Issue(issueId, title);
        parsed.smartVersion = version;
        parsed.displayName = JsonHelper.firstString(jsonObject, null, "slugs.newspaper");

        return applyMastheads(parsed, newspaper);
    }

    /**
     * The masthead URLs are assigned inside the ServiceConfig callback, so hasColorMasthead and
     * hasWhiteMasthead stay false until the config delivers a value. Each URL ends with
     * "?encoding=png", which is why the getters append their height with "&".
     */
    private static Issue applyMastheads(Issue parsed, JsonObject jsonObject) {
        JsonObject mastheads = JsonHelper.firstJsonObject(jsonObject, "Mastheads", "mastheads");
        if (mastheads != null) {
            ServiceConfig.getInstance().subscribe(service -> {
                String colorMasthead = JsonHelper.firstString(mastheads, null, "ColorImageId", "colorImageId");
                String whiteMasthead = JsonHelper.firstString(mastheads, null, "WhiteImageId", "whiteImageId");
                if (colorMasthead != null) {
                    parsed.colorMastheadUrl = service.getDownloadUrl() + colorMasthead + "?encoding=png";
                }
                if (whiteMasthead != null) {
                    parsed.whiteMastheadUrl = service.getDownloadUrl() + whiteMasthead + "?encoding=png";
                }
            });
        }

        return parsed;
    }

    private static Issue fromLegacyJson(JsonObject jsonObject) {
        final String id = JsonHelper.firstString(jsonObject, null, "id", "Id");
        final String title = JsonHelper.firstString(jsonObject, null, "title", "Title");
        final Issue issue = new Issue(id, title);
        issue.language = JsonHelper.firstString(jsonObject, null, "Language", "language");
        return applyMastheads(issue, jsonObject);
    }

	/**
	 * The title comes from the catalog entry for the id's first four characters, or is empty if
	 * there is no entry.
	 */
	public static Issue fromCatalogId(String catalogId) {
		Publication publication = AppContainer
				.peekInstance()
				.getCatalogMetaProvider()
				.findByCid(extractNewspaperId(catalogId));
        return new Issue(
        		catalogId,
				publication != null
						? publication.getTitle()
						: "");
	}

	@SuppressLint("CheckResult")
	public static Issue fromJson(JsonObject jsonObject) {
		// The versioned layout is chosen when either version key is present, and the legacy one
		// otherwise.
		if (jsonObject.isJsonNull()) {
			return null;
		}

		final boolean isVerVersion = jsonObject.has("issueVer") || jsonObject.has("version");

		return isVerVersion ? fromVersionedJson(jsonObject) : fromLegacyJson(jsonObject);
	}

	public String getNewspaperId() {
		return newspaperId;
	}
	
	/**
	 * For example, a height of 64 appends "&height=64" to the stored URL.
	 */
	public String getColorMastheadUrl(int height) {
		return hasColorMasthead() ? colorMastheadUrl + String.format("&height=%s", height) : null;
	}
	
	public Date getDate() {
		return date;
	}
	
	public String getDateString() {
		return issueId.substring(4, 12);
	}
	
	public String formatDate(String format, Locale locale) {
		return new SimpleDateFormat(format, locale).format(date);
	}
	
	public String getIssueId() {
		return issueId;
	}
	
    public String getLanguage() {
		return language;
	}

    /**
     * The library is searched by issue id, ignoring case. If nothing is found, a new synced item
     * holding just the issue id is created. Either result is cached in the field, so later calls
     * skip the lookup.
     */
    public MyLibraryItem getLibraryItem() {
        if (libraryItem == null) {
            libraryItem = AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase(issueId);
        }
        if (libraryItem == null) {
            libraryItem = new MyLibraryItem();
            libraryItem.setIssueId(issueId);
            libraryItem.setSynced(true);
        }
        return libraryItem;
    }

    public String getThumbnailUrl(Service service, int pageIndex) {
        return buildImageUrl(service, pageIndex, 240);
    }
    
    /**
     * The base URL is null when there is no network or no service. The base URL request blocks the
     * calling thread. The parameters are the newspaper id, page index, date, smart version and
     * requested width.
     */
    public String buildImageUrl(final Service service, final int pageIndex, final int width) {
        return new UrlBuilder().buildUrlFromProvider(new UrlBuilder.UrlProvider() {
            
            @Override
            public String getBaseUrl() {
                return NetworkMonitor.isNetworkConnected()
                		&& service != null
                        ? ServiceContentClient.fetchThumbnailUrl(service).blockingGet()
                        : null;
            }

            @Override
            public UrlBuilder.Parameters getParameters() {
                return new UrlBuilder.Parameters(newspaperId, pageIndex, date, null, smartVersion, null, width, null, null);
            }
        });
    }
    
    /**
     * Starts from the newspaper id and replaces it with the catalog slug or cid when a publication
     * is found. The value is cached even when the lookup fails, so the catalog is not searched
     * again.
     */
    public String getDisplayName() {
    	if (displayName == null) {
	    	displayName = getNewspaperId();
	        Publication publication = AppContainer.peekInstance().getCatalogMetaProvider().findByCid(getNewspaperId());
	        if (publication != null) {
	        	displayName = publication.getSlugOrCid();
	        }
    	}
        return displayName;
    }
	
	public String getTitle() {
		return title;
	}

	public int getSmartVersion() {
		return smartVersion;
	}

	public String getWhiteMastheadUrl(int height) {
		return hasWhiteMasthead() ? whiteMastheadUrl + String.format("&height=%s", height) : null;
	}

	public boolean hasColorMasthead() {
		return colorMastheadUrl != null;
	}
	
	public boolean hasWhiteMasthead() {
		return whiteMastheadUrl != null;
	}

}
