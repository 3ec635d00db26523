/*
 * Models one catalog publication, with static helpers that turn schedule text into a Frequency and
 * build masthead image URLs. Instances come from catalog XML attributes, library orders, documents
 * or the Builder. Each of those paths fills a different subset of fields and leaves the rest at
 * their defaults. Service names, localized type names and download URLs are read from the
 * AppContainer and ServiceConfig singletons, which must be initialised before those methods run.
 * Equality and hashing depend only on cid and issue date, and getDisplayTitle caches its result on
 * the entry.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.Frequency;
import com.evsanor.pressreader.android.core.PublicationConfig;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.model.Document;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.util.xml.XmlNode;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Publication
        extends BaseItem
        implements Cloneable, PublicationConfig {
    private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);

    /**
     * The '+' sits inside the brackets, so each match is a single character: any combining mark,
     * or a literal plus sign. getSearchText applies it after NFKD to strip accents; for example,
     * "Café" becomes "Cafe".
     */
    static final Pattern combiningMarksPattern = Pattern.compile("[\\p{InCombiningDiacriticalMarks}+]");
    /**
     * Matches when each of the first seven characters is either '-' or the weekday letter for that
     * slot, in either case, in S M T W T F S order. DOTALL lets anything, newlines included,
     * follow. "-M-W-F- weekly" matches, while "Weekly" doesn't.
     */
    private static final Pattern scheduleDailyPattern = Pattern.compile("[Ss-][Mm-][Tt-][Ww-][Tt-][Ff-][Ss-].*", Pattern.DOTALL);

    /**
     * Builds a PNG download URL from the JSON mastheads object, preferring the colour image over
     * the white one, and returns null when the object or both ids are absent. With height 120 the
     * result is the download URL, then the id, then "?encoding=png&height=120". A null height is
     * formatted as "height=null".
     */
    public static String mastheadUrlFromJson(JsonObject json, Integer imageHeight) {
        JsonObject mastheads = JsonHelper.firstJsonObject(json, "Mastheads", "mastheads");
        if (mastheads != null) {
            String colorImageId = JsonHelper.firstString(mastheads, null,
                    "ColorImageId", "colorImageId");
            String whiteImageId = JsonHelper.firstString(mastheads, null,
                    "WhiteImageId", "whiteImageId");
            if (colorImageId != null) {
                return ServiceConfig.getInstance().getValue().getDownloadUrl() +
                        colorImageId +
                        "?encoding=png" +
                        String.format("&height=%s", imageHeight);
            } else if (whiteImageId != null) {
                return ServiceConfig.getInstance().getValue().getDownloadUrl() +
                        whiteImageId +
                        "?encoding=png" +
                        String.format("&height=%s", imageHeight);
            }
        }
        return null;
    }

    /**
     * Builds the same URL shape as mastheadUrlFromJson, but prefers the white image and falls back
     * to the colour one.
     */
    public static String whiteMastheadUrlFromJson(JsonObject json, Integer imageHeight) {
        JsonObject mastheads = JsonHelper.firstJsonObject(json, "Mastheads", "mastheads");
        if (mastheads != null) {
            String colorImageId = JsonHelper.firstString(mastheads, null,
                    "ColorImageId", "colorImageId");
            String whiteImageId = JsonHelper.firstString(mastheads, null,
                    "WhiteImageId", "whiteImageId");
            if (whiteImageId != null) {
                return ServiceConfig.getInstance().getValue().getDownloadUrl() +
                        whiteImageId +
                        "?encoding=png" +
                        String.format("&height=%s", imageHeight);
            } else if (colorImageId != null) {
                return ServiceConfig.getInstance().getValue().getDownloadUrl() +
                        colorImageId +
                        "?encoding=png" +
                        String.format("&height=%s", imageHeight);
            }
        }
        return null;
    }

    /**
     * Builds the same URL shape from the stored masthead, colour image first. publication must be
     * non-null, and the result is null when there is no masthead or neither id is set.
     */
    public static String mastheadUrl(Publication publication, Integer imageHeight) {
        if (publication.getMasthead() != null) {
            if (publication.getMasthead().colorImageId != null) {
                return ServiceConfig.getInstance().getValue().getDownloadUrl() +
                        publication.getMasthead().colorImageId +
                        "?encoding=png" +
                        String.format("&height=%s", imageHeight);
            } else if (publication.getMasthead().whiteImageId != null) {
                return ServiceConfig.getInstance().getValue().getDownloadUrl() +
                        publication.getMasthead().whiteImageId +
                        "?encoding=png" +
                        String.format("&height=%s", imageHeight);
            }
        }
        return null;
    }

    /**
     * True for null or empty text, and for any schedule that starts with a seven-character day
     * mask, whatever follows and however many days are marked, so "-------" also counts.
     */
    public static boolean isDailyOrEmpty(String schedule) {
        return TextUtils.isEmpty(schedule) || scheduleDailyPattern.matcher(schedule).matches();
    }

    /**
     * Removes only a case-sensitive "The " at the very start, then trims. "The Times" gives
     * "Times", while "the times" is left unchanged. title must be non-null.
     */
    public static String stripLeadingArticle(String title) {
        return title.replaceFirst("^The ", "").trim();
    }

    /**
     * Exact keywords are tried first, case-insensitively; otherwise the first seven characters are
     * treated as a day mask. Null, empty or unrecognised text yields null.
     */
    public static Frequency parseFrequency(String schedule) {
        Frequency frequency = null;

        if (schedule == null || schedule.length() <= 0) {
            return null;
        }

        String lowerSchedule = schedule.toLowerCase(Locale.US);
        if ("daily".equals(lowerSchedule) || "smtwsfs".equals(lowerSchedule)) {
            return Frequency.Daily;
        } else if ("weekly".equals(lowerSchedule)) {
            return Frequency.Weekly;
        } else if ("biweekly".equals(lowerSchedule) ||
                "bi-weekly".equals(lowerSchedule) ||
                "fortnightly".equals(lowerSchedule) ||
                "smtwtfsbiweekly".equals(lowerSchedule)) {
            return Frequency.BiWeekly;
        } else if ("monthly".equals(lowerSchedule)) {
            return Frequency.Monthly;
        } else if ("bimonthly".equals(lowerSchedule) ||
                "bi-monthly".equals(lowerSchedule)) {
            return Frequency.BiMonthly;
        } else if ("quarterly".equals(lowerSchedule)) {
            return Frequency.Quarterly;
        } else if ("semiannual".equals(lowerSchedule) ||
                "semi annual".equals(lowerSchedule) ||
                "semi-annual".equals(lowerSchedule)) {
            return Frequency.HalfYearly;
        } else if ("annual".equals(lowerSchedule)) {
            return Frequency.Yearly;
        } else if ("biannual".equals(lowerSchedule) ||
                "bi-annual".equals(lowerSchedule)) {
            return Frequency.BiYearly;
        } else if ("irregular".equals(lowerSchedule)) {
            return Frequency.Irregular;
        } else if ("oneoff".equals(lowerSchedule) ||
                "one-off".equals(lowerSchedule)) {
            return Frequency.OneOff;
        }

        // A leading seven-character day mask (e.g. "SMTWTFS" or "-M-W-F-") may be followed by a frequency word
        if (schedule.length() >= 7) {
            // replace removes every occurrence of these seven characters, not only the prefix,
            // before the rest is parsed recursively. The remainder is at least seven characters
            // shorter, so the recursion ends.
            String dayIndex = schedule.substring(0, 7);
            Frequency frequencyTmp = parseFrequency(schedule.replace(dayIndex, "").trim());
            // A remainder wins only when its Frequency constant is declared after Weekly. A
            // remainder parsed as Daily or Weekly falls through to day counting.
            if (frequencyTmp != null && frequencyTmp.ordinal() > Frequency.Weekly.ordinal()) {
                return frequencyTmp;
            }
            // Counts the marked days. "S------" has one and gives Weekly, "SMTWTF-" has six and
            // gives Daily, and "-M-W-F-" has three and leaves the result null.
            if (scheduleDailyPattern.matcher(dayIndex).matches()) {
                int cnt = 0;
                for (int i = 0, len = Math.min(7, dayIndex.length()); i < len; i++) {
                    if (dayIndex.charAt(i) != '-') {
                        cnt++;
                    }
                }
                if (cnt == 1) {
                    frequency = Frequency.Weekly;
                } else if (cnt >= 5) {
                    frequency = Frequency.Daily;
                }
            }
        }
        return frequency;
    }

    /**
     * Separate from relatedPublicationList. getNestedPublications, getServices and hasIssue use
     * this list, while getLatestIssueDate and getMaxRate read the other one.
     */
    private List<Publication> relatedPublications;
    public List<CountryInfo> issueGroups;
    public List<String> alternativeNames;
    public List<Category> issues;
    public List<Category> mastheadList;
    public Date issueDate;
    public Date activatedDate;
    /**
     * Must be above 0 for isRadioSupported to report true.
     */
    public int layoutVersion;
    public Document document;
    public int issueVersion;
    /**
     * Starts as an empty string rather than null, so getExpungeVersion returns "" until this field
     * is assigned.
     */
    public String expungeVersion = "";
    public Publication parent;
    /**
     * fromLibraryItem sets this false while the order is still processing; otherwise entries start
     * visible.
     */
    public boolean visible = true;
    /**
     * isDocument treats only the value 1 as a document, and that also turns off isRadioSupported.
     */
    public int radioDisabled;

    private ImageInfo masthead;
    /**
     * Defaults to Newspaper, the same fallback PublicationType.parse uses.
     */
    private PublicationType type = PublicationType.Newspaper;
    private String title;
    private String displayTitle;
    private String thumbnailImageId;
    private int imageBackgroundColor;
    private int previewWidth;
    private int previewHeight;
    private boolean rightToLeft;
    private String alternativeNamesText;
    private String slug;

    /**
     * Starts empty and has no setter here; callers fill it through the reference returned by
     * getRelatedPublications.
     */
    private List<Publication> relatedPublicationList = new ArrayList<>();
    private boolean featured;
    private boolean expungeFlag;
    private Integer featuredOrderNum;

    private String cid;
    private String parentCid;
    private long orderNum;
    private String parentName;
    private CountryInfo country;
    private LanguageInfo language;
    private String media;
    private String supplementName;
    private int supplementCount;
    private String schedule;
    private String countryIsoCode;
    private String languageIsoCode;
    private String regionalParentCid;
    private String regionalParentName;
    private int rate;
    private boolean enableSmart;
    private boolean exportAllowed;
    private boolean readingAllowed;
    private boolean printingAllowed;
    private boolean subscribed;
    private boolean favorite;
    private boolean free;
    private boolean languageSupported;

    public void setExportAllowed(boolean exportAllowed) {
        this.exportAllowed = exportAllowed;
    }

    public void setFeaturedOrderNum(Integer featuredOrderNum) {
        this.featuredOrderNum = featuredOrderNum;
    }

    /**
     * Only Document entries get a prefixed id; for example, cid "42" gives "doc_id_42". Every
     * other type returns null.
     */
    public String getDocumentCid() {
        return type == PublicationType.Document ? ("doc_id_" + cid) : null;
    }

    public void setExpunged(boolean expungeFlag) {
        this.expungeFlag = expungeFlag;
    }

    public String getThumbnailImageId() {
        return thumbnailImageId;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isExportAllowed() {
        return exportAllowed;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public Integer getFeaturedOrderNum() {
        return featuredOrderNum;
    }

    public void setLanguageSupported(boolean languageSupported) {
        this.languageSupported = languageSupported;
    }

    /**
     * Fluent helper around a single Publication. build() returns that same instance on every call,
     * so with-calls made after build() still change the object already handed out.
     */
    public static class Builder {
        private Publication publication;

        public Builder() {
            this.publication = new Publication();
        }

        public Publication build() {
            return publication;
        }

        public Builder withCid(String cid) {
            publication.setCid(cid);
            return this;
        }

        public Builder withService(Service service) {
            // Copies the service id into the inherited id field, the same field that
            // getServiceName and hasIssue read.
            publication.id = service.getId();
            return this;
        }

        public Builder withTitle(String title) {
            publication.setTitle(title);
            return this;
        }
    }

    public enum PublicationType {
        Newspaper,
        Magazine,
        Book,
        Document;

        /**
         * Matches the three non-default names case-insensitively; null or any other text falls
         * back to Newspaper.
         */
        public static PublicationType parse(String text) {
            if ("Magazine".equalsIgnoreCase(text)) {
                return Magazine;
            } else if ("Book".equalsIgnoreCase(text)) {
                return Book;
            } else if ("Document".equalsIgnoreCase(text)) {
                return Document;
            }
            return Newspaper;
        }

        /**
         * Magazine and Newspaper names come from app resources through AppContainer, which must
         * already exist. Book and Document return fixed English text.
         */
        public String getLocalizedName() {
            switch (this) {
                case Magazine:
                    return AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.magazines);
                case Book:
                    return "Books";
                case Document:
                    return "Document";
                case Newspaper:
                default:
                    return AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.newspapers);
            }
        }

        /**
         * Lower-case names for analytics; the default branch can't be reached with the four
         * current constants.
         */
        public String getAnalyticsName() {
            switch (this) {
                case Magazine:
                    return "magazine";
                case Book:
                    return "book";
                case Document:
                    return "document";
                case Newspaper:
                    return "newspaper";
                default:
                    return "";

            }
        }
    }

    /**
     * Returns the same public field as getIssueDate.
     */
    public Date getIssueDate2() {
        return issueDate;
    }

    /**
     * Starts from this entry's date and keeps the latest non-null date in the related list. A null
     * start is replaced by the first related date, even if that one is also null. Example: with
     * its own date null and related dates null, 1 March and 1 February, the result is 1 March.
     */
    public Date getLatestIssueDate() {
        Date dt = issueDate;
        Iterator<Publication> it = getRelatedPublications().iterator();

        while (it.hasNext()) {
            Publication pub = it.next();
            if (dt == null || pub.issueDate != null && (pub.issueDate.compareTo(dt) > 0)) {
                dt = pub.issueDate;
            }
        }
        return dt;
    }

    /**
     * Takes the maximum of this rate and each related entry's own rate, without recursing further;
     * an empty list returns this rate.
     */
    public int getMaxRate() {
        int r = rate;
        Iterator<Publication> it = getRelatedPublications().iterator();
        while (it.hasNext()) {
            Publication publication = it.next();
            r = Math.max(r, publication.getRate());
        }
        return r;
    }

    public ImageInfo getMasthead() {
        return masthead;
    }

    public void setMasthead(ImageInfo masthead) {
        this.masthead = masthead;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * Reparses the raw schedule text on every call.
     */
    public Frequency getSchedule2() {
        return parseFrequency(schedule);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNestedPublications(List<Publication> nestedPublications) {
        relatedPublications = nestedPublications;
    }

    /**
     * Creates the list on first access, so callers can add to the result even after
     * setNestedPublications(null).
     */
    public List<Publication> getNestedPublications() {
        if (relatedPublications == null) {
            relatedPublications = new ArrayList<>();
        }
        return relatedPublications;
    }

    @Override
    public String getCid() {
        return cid;
    }

    @Override
    public String getServiceName() {
        // Resolves the inherited service id through the account, returning null when no service
        // has that id.
        final Service service = AppContainer.peekInstance().getAccount().findById(id);
        return service != null ? service.getName() : null;
    }

    /**
     * Collects this entry's service and, recursively, each nested publication's services, keyed by
     * name, so when a name appears twice the service put last wins. A Hashtable rejects null keys,
     * so every service needs a name, and the order of the returned list isn't defined.
     */
    public List<Service> getServices() {
        Hashtable<String, Service> map = new Hashtable<>();
        Service service = AppContainer.peekInstance().getAccount().findById(getId());
        if (service != null) {
            map.put(service.getName(), service);
        }
        if (relatedPublications != null && !relatedPublications.isEmpty()) {
            Iterator<Publication> it = relatedPublications.iterator();
            while (it.hasNext()) {
                Publication publication = it.next();
                List<Service> services = publication.getServices();
                for (Service service1 : services) {
                    map.put(service1.getName(), service1);
                }
            }
        }

        List<Service> services = new ArrayList<Service>();
        services.addAll(map.values());
        return services;
    }

    public List<Service> getServicesForCid() {
        return AppContainer.peekInstance().getCatalogMetaProvider().getServicesForCid(cid);
    }

    public static Publication fromAttributes(long serviceId, XmlNode el) {
        Publication result = new Publication();
        // The service id goes into the inherited id; the order number is left at 0.
        result.id = serviceId;
        // cid and parent-cid are lowercased with Locale.US, so code comparing them with other cids
        // must use lowercase too.
        result.cid = el.getAttribute("cid").toLowerCase(Locale.US);
        result.title = el.getAttribute("title");
        result.parentName = el.getAttribute("parent-name");
        result.readingAllowed = Values.isOne(el.getAttribute("reading-allowed"));
        result.printingAllowed = Values.isOne(el.getAttribute("printing-allowed"));
        result.exportAllowed = Values.isOne(el.getAttribute("export-allowed"));
        result.enableSmart = Values.isOne(el.getAttribute("enable-smart"));
        // Parsed as hex, with 0xFFFFFFFF as the default, which is -1 as an int and opaque white as
        // an Android colour.
        result.imageBackgroundColor = Values.parseIntRadixOrDefault(el.getAttribute("image-background-color"), 16, 0xFF << 24 | 0x00FFFFFF);
        result.media = el.getAttribute("media");
        result.rightToLeft = Values.isOne(el.getAttribute("is-right-to-left"));
        result.rate = Values.parseIntRadixOrDefault(el.getAttribute("rate"), 10, 0);
        result.supplementName = el.getAttribute("supplement-name");
        result.schedule = el.getAttribute("schedule");
        result.subscribed = Values.isOne(el.getAttribute("subscribed"));
        result.countryIsoCode = el.getAttribute("countryISOCode");
        // The language name and its ISO code together build the LanguageInfo, and the ISO code is
        // also kept on its own for getLanguageIsoCode.
        result.language = new LanguageInfo(el.getAttribute("language"), el.getAttribute("languageISOCode"));
        result.languageIsoCode = el.getAttribute("languageISOCode");
        result.favorite = Values.isOne(el.getAttribute("is-favorite"));
        result.free = Values.isOne(el.getAttribute("is-free"));
        result.parentCid = el.getAttribute("parent-cid").toLowerCase(Locale.US);
        result.languageSupported = Values.isOne(el.getAttribute("is-language-supported"));
        // Newspaper's name is passed as the default, so a missing type attribute ends up as
        // Newspaper through parse.
        result.type = PublicationType.parse(Values.getStringIfPresent(el, "type", PublicationType.Newspaper.name()));
        result.previewWidth = Values.parseIntRadixOrDefault(el.getAttribute("preview-width"), 10, 0);
        result.previewHeight = Values.parseIntRadixOrDefault(el.getAttribute("preview-height"), 10, 0);
        result.regionalParentCid = el.getAttribute("regional-parent-cid");
        result.regionalParentName = el.getAttribute("regional-parent-name");
        result.alternativeNamesText = el.getAttribute("alternative-names");
        result.slug = el.getAttribute("slug");

        // Country, supplement count, featured flags, issue date and order number stay at their
        // defaults here.
        return result;
    }

    /**
     * Fills only the service id, cid, title, issue date and visibility. When the service name is
     * null or unknown, the inherited id keeps its default.
     */
    public static Publication fromLibraryItem(MyLibraryItem recentOrder) {
        Publication publication = new Publication();
        String serviceName = recentOrder.getServiceName();
        Service service = null;
        if (serviceName != null) {
            service = AppContainer.peekInstance().getAccount().findByName(serviceName);
        }
        if (service != null) {
            publication.id = service.getId();
        }
        publication.setCid(recentOrder.getCid());
        publication.setTitle(recentOrder.getTitle());
        publication.issueDate = recentOrder.getIssueDate();
        publication.visible = !recentOrder.isProcessing();
        return publication;
    }

    /**
     * The cid is the document id as text. Only type is set here, not radioDisabled, so
     * isDocument() returns false for these entries. The document's thumbnail must be non-null.
     */
    public static Publication fromDocument(Document document) {
        Publication doc = new Publication();
        doc.setCid(String.valueOf(document.getId()));
        doc.setTitle(document.getTitle());
        doc.setType(PublicationType.Document);
        doc.thumbnailImageId = document.getThumbnail().getImageId();

        doc.document = document;
        return doc;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSchedule() {
        return schedule;
    }

    public String getAlternativeName() {
        return alternativeNamesText;
    }

    public String getSupplementName() {
        return supplementName;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public int getSupplementCount() {
        return supplementCount;
    }

    @Override
    public boolean hasSupplements() {
        return supplementCount > 0;
    }

    /**
     * Caches the stripped title on the first call. A null or empty title leaves the cache null, so
     * the next call tries again. A later setTitle doesn't refresh a value that is already cached.
     */
    public String getDisplayTitle() {
        if (displayTitle == null) {
            if (!TextUtils.isEmpty(title)) {
                displayTitle = stripLeadingArticle(title);
            }
        }
        return displayTitle;
    }

    public PublicationType getType() {
        return type;
    }

    public void setType(PublicationType publicationType) {
        this.type = publicationType;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isFeatured() {
        return featured;
    }

    @Override
    public boolean isFree() {
        return free;
    }

    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    public String getPreviewUrl() {
        return null;
    }

    /**
     * Builds extra search text rather than the plain title: the title is added only when NFKD
     * changes it, and then with combining marks removed. Alternative names are added as given,
     * plus their stripped form when it differs. Example: title "Café" with names "Zeitung" gives
     * "Cafe Zeitung", and title "Le Monde" with no names gives an empty string. title must be
     * non-null.
     */
    public String getSearchText() {
        StringBuilder sb = new StringBuilder();
        String title2 = Normalizer.normalize(title, Normalizer.Form.NFKD);
        if (!title.equals(title2)) {
            title2 = combiningMarksPattern.matcher(title2).replaceAll("");
            sb.append(title2);
        }
        if (!TextUtils.isEmpty(alternativeNamesText)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(alternativeNamesText);
            String normalizedNames = Normalizer.normalize(alternativeNamesText, Normalizer.Form.NFKD);
            if (!alternativeNamesText.equals(normalizedNames)) {
                sb.append(" ").append(combiningMarksPattern.matcher(normalizedNames).replaceAll(""));
            }
        }
        return sb.toString();
    }

    public boolean isExpunged() {
        return expungeFlag;
    }

    @Override
    public String getExpungeVersion() {
        return expungeVersion;
    }

    @Override
    public Date getIssueDate() {
        return issueDate;
    }

    public boolean isLanguageSupported() {
        return languageSupported;
    }

    public int getColor() {
        return imageBackgroundColor;
    }

    @Override
    public int getIssueVersion() {
        return issueVersion;
    }

    /**
     * An empty slug is still returned; only null falls back to the cid.
     */
    public String getSlugOrCid() {
        if (slug == null) {
            return cid;
        }
        return slug;
    }

    /**
     * Checks radioDisabled, not type.
     */
    public boolean isDocument() {
        return radioDisabled == 1;
    }

    @Override
    public boolean isRadioSupported() {
        // All three conditions must hold: radioDisabled isn't 1, the language is supported, and
        // layoutVersion is above 0.
        return !isDocument() && isLanguageSupported() && layoutVersion > 0;
    }

    @Override
    public boolean getEnableSmart() {
        return enableSmart;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public String getDirection() {
        return rightToLeft ? "RTL" : "LTR";
    }

    /**
     * Compares cid and parentCid case-sensitively. A null or empty parentCid means there is no
     * different parent; otherwise cid must be non-null.
     */
    public boolean hasDifferentParent() {
        if (TextUtils.isEmpty(parentCid)) {
            return false;
        } else {
            return !cid.equals(parentCid);
        }
    }

    /**
     * Two entries are equal when both cid and issue date match, so the same cid on two dates gives
     * two different entries. The class check is exact, so an instance of a subclass never equals a
     * Publication.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || Publication.class != obj.getClass()) return false;

        Publication other = (Publication) obj;
        if (Values.objectsEqual(this.issueDate, other.issueDate)) {
            if (Values.objectsEqual(this.cid, other.cid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two methods consistent.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cid == null) ? 0 : cid.hashCode());
        result = prime * result + ((issueDate == null) ? 0 : issueDate.hashCode());
        return result;
    }

    @Override
    public Object clone() {
        // On CloneNotSupportedException the stack trace is printed and null is returned, so
        // callers must check the result.
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    @Override
    public String toString() {
        // Produces the title with one trailing space, for example "Daily News ". A null or empty
        // title falls back to the superclass string.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(title)) {
            builder.append(title + " ");
        }
        if (builder.length() > 0) {
            return builder.toString();
        }
        return super.toString();
    }

    /**
     * True when this entry, or one of its nested publications (not the related list), has exactly
     * this date and the service's id. Date.equals compares milliseconds, so the same day at
     * another time doesn't match. A null date or service gives false.
     */
    public boolean hasIssue(Service service, Date date) {
        boolean combined = false;
        if (date == null || service == null) {
            return false;
        }
        List<Publication> requiredPublications = new ArrayList<Publication>();
        requiredPublications.add(this);
        if (relatedPublications != null && !relatedPublications.isEmpty()) {
            requiredPublications.addAll(relatedPublications);
        }
        for (Publication publication : requiredPublications) {
            if (date.equals(publication.issueDate)
                    && (service.getId() == publication.getId())) {
                combined = true;
                break;
            }
        }
        return combined;
    }

    public CountryInfo getCountry() {
        return country;
    }

    public String getCountryIsoCode() {
        // Null becomes an empty string, so callers can compare without a null check.
        return countryIsoCode == null ? "" : countryIsoCode;
    }

    public LanguageInfo getLanguage() {
        return language;
    }

    public String getLanguageIsoCode() {
        return languageIsoCode;
    }

    public List<Publication> getRelatedPublications() {
        // Returns the live field rather than a copy, so changes made through it affect
        // getLatestIssueDate and getMaxRate.
        return relatedPublicationList;
    }

    public String getMedia() {
        return media;
    }

    public boolean isNewsPrinting() {
        return printingAllowed;
    }

    public void setPrinting(boolean printingAllowed) {
        this.printingAllowed = printingAllowed;
    }

    public boolean isReadingAllowed() {
        return readingAllowed;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getParentCid() {
        return parentCid;
    }

    public String getParentName() {
        return parentName;
    }

    public long getOrderNum() {
        return orderNum;
    }

    public void setCountry(CountryInfo country) {
        this.country = country;
    }

    public void setColor(int imageBackgroundColor) {
        this.imageBackgroundColor = imageBackgroundColor;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

    public void setEnableSmart(boolean enableSmart) {
        this.enableSmart = enableSmart;
    }

    public void setLanguage(LanguageInfo language) {
        this.language = language;
    }

    public void setLanguageIsoCode(String languageIsoCode) {
        this.languageIsoCode = languageIsoCode;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setParentCid(String parentCid) {
        this.parentCid = parentCid;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setReadingAllowed(boolean readingAllowed) {
        this.readingAllowed = readingAllowed;
    }

    public void setRegionalParentCid(String regionalParentCid) {
        this.regionalParentCid = regionalParentCid;
    }

    public void setRegionalParentName(String regionalParentName) {
        this.regionalParentName = regionalParentName;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public void setOrderNum(long orderNum) {
        this.orderNum = orderNum;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setSupplementCount(int supplements) {
        supplementCount = supplements;
    }

    public void setSupplementName(String supplementName) {
        this.supplementName = supplementName;
    }

    public String getRegionalParentCid() {
        return regionalParentCid;
    }

    public String getRegionalParentName() {
        return regionalParentName;
    }
}
