/*
 * Models downloadable resource bundles. Each has a name, a storage folder under the app's
 * resources directory, an optional entry file, candidate download URLs, and installed and latest
 * version strings. A fixed set of instances is created statically and registered by name in
 * registry, which the downloader iterates and locks while updating. The installed version is read
 * from the downloader's shared preferences at construction, and subclasses adjust the entry file,
 * URLs, directory, installation check or update eligibility. compareVersions orders dotted version
 * strings numerically.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.LanguageInfo;
import com.evsanor.pressreader.android.di.AppContainer;

import pdf.odyssey.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceCategory {
    public static final ResourceCategory onlineViewFiles = new ResourceCategory("online-view-files");
    public static final ResourceCategory onlineViewFonts = new ResourceCategory("online-view-fonts");
    public static final DialogsResource dialogs = new DialogsResource();
    public static final PdfFontsResource pdfFonts = new PdfFontsResource();
    public static final OnlineViewResource onlineView = new OnlineViewResource();
    public static final BookServicesResource bookServices = new BookServicesResource();
    public static final BookEventsResource bookEvents = new BookEventsResource();
    public static final BookCatalogResource bookCatalog = new BookCatalogResource();
    public static final BookAccessResource bookAccess = new BookAccessResource();
    public static final BookPurchaseResource bookPurchase = new BookPurchaseResource();
    public static final BookUsersResource bookUsers = new BookUsersResource();
    public static final HelpCenterResource helpCenter = new HelpCenterResource();
    public static final CommonHelpCenterResource commonHelpCenter = new CommonHelpCenterResource();
    public static final UploadLogsResource uploadLogs = new UploadLogsResource();

    /**
     * Keys match each instance's name, so registry lookups and the downloader's preference keys
     * agree; the static block runs after every instance above is built.
     */
    public static final ConcurrentHashMap<String, ResourceCategory> registry = new ConcurrentHashMap<>();

    static {
        registry.put("online-view-files", onlineViewFiles);
        registry.put("online-view-fonts", onlineViewFonts);
        registry.put("dialogs", dialogs);
        registry.put("pdf-fonts-files", pdfFonts);
        registry.put("online-view", onlineView);
        registry.put("help-center", helpCenter);
        registry.put("common-help-center", commonHelpCenter);
        registry.put("book-services", bookServices);
        registry.put("book-catalog-services", bookCatalog);
        registry.put("book-access-services", bookAccess);
        registry.put("book-purchase-services", bookPurchase);
        registry.put("book-users-services", bookUsers);
        registry.put("book-events-services", bookEvents);
        registry.put("upload-logs", uploadLogs);
    }

    public final String name;
    /**
     * Usually equal to name, but online-view-fonts shares the online-view-files folder.
     */
    public String folderName;
    public String entryFile;
    private final List<String> urls = new ArrayList<>();
    /**
     * Holds the installed version loaded from preferences, or "0" when none was recorded;
     * latestVersion starts empty and the downloader compares the two.
     */
    public String installedVersion = "";
    public String latestVersion = "";
    public boolean hasEntryFile = false;

    /**
     * Subclasses clear this to exclude themselves from updates, though isUpdatable still returns
     * true for the two online-view file categories regardless.
     */
    protected boolean checkRemote = true;

    public ResourceCategory(String name) {
        this.name = name;
        this.folderName = name;

        // Requires the application container to be ready, since every static instance runs this
        // when the class is first loaded.
        Context context = AppContainer.peekInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(ResourceDownloader.PREFERENCES_RESOURCE_INFO, Context.MODE_PRIVATE);

        installedVersion = prefs.getString(name, "0");

        if ("online-view-fonts".equalsIgnoreCase(name)) {
            folderName = "online-view-files";
            entryFile = "fonts";
        } else if ("online-view-files".equalsIgnoreCase(name)) {
            entryFile = "ftvhtmlmain.html";
            hasEntryFile = true;
        }
    }

    /**
     * For example, dialogs keeps the default true and is updated, while book-services sets it
     * false and is skipped; PdfFontsResource replaces this rule entirely.
     */
    public boolean isUpdatable() {
        return name.equals("online-view-files") || name.equals("online-view-fonts") || checkRemote;
    }

    /**
     * Null or empty URLs are dropped. Additions, reads and clears all synchronize on the list, so
     * the downloader can read it while other threads change it.
     */
    public void addUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        synchronized (urls) {
            urls.add(url);
        }
    }

    public void clearUrls() {
        synchronized (urls) {
            urls.clear();
        }
    }

    public String getFirstUrl() {
        synchronized (urls) {
            return urls.isEmpty() ? null : urls.get(0);
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate without holding the lock.
     */
    public List<String> getUrls() {
        synchronized (urls) {
            return new ArrayList<>(urls);
        }
    }

    /**
     * Only these two categories clear the cache. The WebView is created on the main thread because
     * Android requires WebView access there.
     */
    public void clearWebCache() {
        if (name.equals("online-view-files") || name.equals("dialogs")) {
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    WebView webView = new WebView(AppContainer.peekInstance().getAppContext());
                    webView.clearCache(true);
                }
            });
        }
    }

    public File getDirectory() {
        return new File(DataStorageHelper.getDefaultStorageFile(), "resources/" + folderName);
    }

    /**
     * With an entry file, the category counts as installed when that file exists inside the
     * directory; otherwise the directory alone must exist.
     */
    public boolean isInstalled() {
        if (!TextUtils.isEmpty(entryFile)) {
            File f = new File(getDirectory(), entryFile);
            return f.exists();
        } else {
            File f = getDirectory();
            return f.exists();
        }
    }

    public static class HelpCenterResource extends ResourceCategory {
        public HelpCenterResource() {
            this("help-center");
        }

        /**
         * The URL is added in the protected constructor, so subclasses start with it and must
         * clear it if they want none.
         */
        protected HelpCenterResource(String name) {
            super(name);

            checkRemote = false;
            entryFile = "help.html";

            Context context = AppContainer.peekInstance().getAppContext();
            addUrl(context.getResources().getString(StringIds.help_center_url));
        }
    }

    public static class CommonHelpCenterResource extends ResourceCategory.HelpCenterResource {
        CommonHelpCenterResource() {
            super("common-help-center");
            clearUrls();
        }
    }

    public static class OnlineViewResource extends ResourceCategory {
        public OnlineViewResource() {
            super("online-view");
            checkRemote = false;
        }

        /**
         * With base B and location "paper", builds B + "paper/?accessToken=" + the encoded token;
         * returns null when no base URL is found.
         */
        public String buildAccessUrl(Service service, String accessToken, String newspaperLocation) {
            String baseUrl = getBaseUrl(service);
            if (TextUtils.isEmpty(baseUrl)) {
                return null;
            }

            String path = String.format("%s/?accessToken=%s", newspaperLocation, Uri.encode(accessToken));
            return baseUrl + path;
        }

        public String buildAuthUrl(Service service, String ticket) {
            String baseUrl = getBaseUrl(service);
            if (TextUtils.isEmpty(baseUrl)) {
                return null;
            }

            // The device's default language is normalized before being sent as lng, and the ticket
            // is URL-encoded.
            String path = String.format("auth/?ticket=%s&lng=%s", Uri.encode(ticket), LanguageInfo.normalizeLanguage(Locale.getDefault().getLanguage()));
            return baseUrl + path;
        }

        /**
         * Falls back in order from the service's account id to the first configured URL to the
         * built-in online_view_url string.
         */
        public String getBaseUrl(Service service) {
            String baseUrl = service != null ? service.getAccountId() : null;
            if (TextUtils.isEmpty(baseUrl)) {
                baseUrl = getFirstUrl();
            }
            if (TextUtils.isEmpty(baseUrl)) {
                baseUrl = AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.online_view_url);
            }
            return baseUrl;
        }
    }

    public static class BookEventsResource extends ResourceCategory {
        public BookEventsResource() {
            super("book-events-services");
            checkRemote = false;
        }

        /**
         * Unlike buildAccessUrl, no slash is inserted before the query string, and there is no
         * fallback beyond the first URL.
         */
        public String buildEventUrl(String accessToken, String newspaperLocation) {
            String baseUrl = getFirstUrl();
            if (TextUtils.isEmpty(baseUrl)) {
                return null;
            }

            String path = String.format("%s?accessToken=%s", newspaperLocation, Uri.encode(accessToken));
            return baseUrl + path;
        }
    }

    public static class BookUsersResource extends ResourceCategory {
        public BookUsersResource() {
            super("book-users-services");
            checkRemote = false;
        }
    }

    public static class BookPurchaseResource extends ResourceCategory {
        public BookPurchaseResource() {
            super("book-purchase-services");
            checkRemote = false;
        }
    }

    public static class BookAccessResource extends ResourceCategory {
        public BookAccessResource() {
            super("book-access-services");
            checkRemote = false;
        }
    }

    public static class BookCatalogResource extends ResourceCategory {
        public BookCatalogResource() {
            super("book-catalog-services");
            checkRemote = false;
        }
    }

    public static class BookServicesResource extends ResourceCategory {
        public BookServicesResource() {
            super("book-services");
            checkRemote = false;
        }
    }

    public static class PdfFontsResource extends ResourceCategory {
        public PdfFontsResource() {
            super("pdf-fonts-files");
        }

        @Override
        public boolean isInstalled() {
            // Counts as installed only when the directory exists and contains at least one entry.
            File dir = getDirectory();
            String[] files = dir.list();
            return dir.exists() && files != null && files.length > 0;
        }

        @Override
        public boolean isUpdatable() {
            // Counts as updatable only when the PDF library reports support, ignoring checkRemote.
            return PdfDocument.isPDFSupported();
        }
    }

    public static class DialogsResource extends ResourceCategory {
        public DialogsResource() {
            super("dialogs");

            this.entryFile = "alert3.html";
            this.hasEntryFile = true;
        }

        /**
         * Always resolved against getDirectory, so it follows the dialogs_new redirection below.
         */
        public File getDialogFile() {
            return new File(getDirectory(), "alert3.html");
        }

        @Override
        public boolean isInstalled() {
            return getDialogFile().exists();
        }

        //dialogs resource is a specific case and can be stored in different folders
        @Override
        public File getDirectory() {
            // Prefers the base folder when it holds platformAdapter.js, then a nested dialogs_new
            // folder holding that file, and otherwise falls back to the base folder.
            File f = super.getDirectory();
            if (new File(f, "platformAdapter.js").exists()) {
                return f;
            } else {
                File x = new File(f, "dialogs_new/platformAdapter.js");
                if (x.exists()) {
                    return new File(f, "dialogs_new");
                } else {
                    return f;
                }
            }
        }
    }

    public static class UploadLogsResource extends ResourceCategory {
        public UploadLogsResource() {
            super("upload-logs");
            checkRemote = false;
        }

        public String getUploadUrl() {
            // Appends the fixed upload path to the first configured URL.
            return String.format("%s/v1/upload", getFirstUrl());
        }
    }

    /**
     * Compares dot-separated parts numerically and pads the shorter version with zeros. "1.10" vs
     * "1.9" returns 1 because 10 > 9, and "1.0" vs "1" returns 0. Strings equal ignoring case
     * return 0 at once.
     */
    public static int compareVersions(String v1, String v2) {
        if (v1.equalsIgnoreCase(v2)) {
            return 0;
        }

        String[] ver1 = v1.split("\\.");
        String[] ver2 = v2.split("\\.");
        int length = Math.max(ver1.length, ver2.length);
        int result = 0;

        for (int i = 0; i < length; i++) {
            int c1 = parseVersionPart(i, ver1);
            int c2 = parseVersionPart(i, ver2);
            if (c1 != c2) {
                result = c1 > c2 ? 1 : -1;
                break;
            }
        }

        return result;
    }

    private static int parseVersionPart(int index, String[] parts) {
        // Missing, empty or non-numeric parts count as 0, so "1.beta" compares equal to "1.0".
        if (index >= parts.length || TextUtils.isEmpty(parts[index])) {
            return 0;
        }

        int val = 0;

        try {
            val = Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {

        }

        return val;
    }
}
