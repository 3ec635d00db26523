/*
 * Groups int constants of two kinds for static reading. The first kind is literal-valued fields
 * named viewId or itemId plus a letter and an optional digit; the second is named aliases whose
 * values come from the imported R class's id fields. The class has no methods and no mutable
 * state, so reading a field is its only use. Each literal group below sits in its own numeric
 * range and rises strictly from A to Z. The ranges don't overlap, so no two literal fields share a
 * value.
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

/**
 * Final, so it can't be subclassed. It declares no constructor, so Java supplies a public
 * no-argument one, and an instance would carry nothing because every field is static. Every
 * literal field is a compile-time constant, so code compiled against this class embeds the number
 * and must be recompiled to see a changed value.
 */
public final class ViewIds {

  /**
   * Each viewId letter from A to Z appears bare and with the suffixes 0, 1 and 2, giving four
   * columns. Within a column the values rise strictly from A to Z; the bare column runs from
   * 2131362232 here to 2131362404 at viewIdZ.
   */
  public static final int viewIdA = 2131362232;

  /**
   * The 0 column runs from 2131362630 here to 2131362831 at viewIdZ0, entirely above the bare
   * column, so the declaration order A, A0, A1, A2, B does not match numeric order.
   */
  public static final int viewIdA0 = 2131362630;

  /**
   * The 1 column runs from 2131363015 here to 2131363162 at viewIdZ1; for example, viewIdA1 is
   * declared before viewIdB yet is 781 larger.
   */
  public static final int viewIdA1 = 2131363015;

  /**
   * The 2 column runs from 2131363444 here to 2131363510 at viewIdZ2, the highest viewId value.
   */
  public static final int viewIdA2 = 2131363444;

  public static final int viewIdB = 2131362234;

  public static final int viewIdB0 = 2131362632;

  public static final int viewIdB1 = 2131363016;

  public static final int viewIdB2 = 2131363445;

  /**
   * Neighbouring letters are not always one apart: viewIdB is 2131362234 but this is 2131362251, a
   * gap of 17, so no field can be derived from another by adding a fixed step.
   */
  public static final int viewIdC = 2131362251;

  public static final int viewIdC0 = 2131362643;

  public static final int viewIdC1 = 2131363017;

  public static final int viewIdC2 = 2131363446;

  public static final int viewIdD = 2131362259;

  public static final int viewIdD0 = 2131362645;

  public static final int viewIdD1 = 2131363018;

  public static final int viewIdD2 = 2131363447;

  public static final int viewIdE = 2131362270;

  public static final int viewIdE0 = 2131362675;

  public static final int viewIdE1 = 2131363019;

  public static final int viewIdE2 = 2131363449;

  public static final int viewIdF = 2131362278;

  public static final int viewIdF0 = 2131362702;

  public static final int viewIdF1 = 2131363021;

  public static final int viewIdF2 = 2131363457;

  public static final int viewIdG = 2131362308;

  public static final int viewIdG0 = 2131362703;

  public static final int viewIdG1 = 2131363022;

  public static final int viewIdG2 = 2131363460;

  public static final int viewIdH = 2131362312;

  public static final int viewIdH0 = 2131362752;

  public static final int viewIdH1 = 2131363023;

  public static final int viewIdH2 = 2131363465;

  public static final int viewIdI = 2131362319;

  public static final int viewIdI0 = 2131362753;

  public static final int viewIdI1 = 2131363025;

  public static final int viewIdI2 = 2131363466;

  public static final int viewIdJ = 2131362321;

  public static final int viewIdJ0 = 2131362762;

  public static final int viewIdJ1 = 2131363026;

  public static final int viewIdJ2 = 2131363467;

  public static final int viewIdK = 2131362322;

  public static final int viewIdK0 = 2131362811;

  public static final int viewIdK1 = 2131363027;

  public static final int viewIdK2 = 2131363468;

  public static final int viewIdL = 2131362323;

  public static final int viewIdL0 = 2131362812;

  public static final int viewIdL1 = 2131363028;

  public static final int viewIdL2 = 2131363471;

  public static final int viewIdM = 2131362339;

  public static final int viewIdM0 = 2131362813;

  /**
   * Here the 1 column's steps widen: viewIdL1 is 2131363028 and this is 2131363060, 32 higher,
   * whereas most steps from A1 to L1 are exactly one.
   */
  public static final int viewIdM1 = 2131363060;

  public static final int viewIdM2 = 2131363474;

  public static final int viewIdN = 2131362362;

  public static final int viewIdN0 = 2131362814;

  public static final int viewIdN1 = 2131363070;

  public static final int viewIdN2 = 2131363475;

  public static final int viewIdO = 2131362368;

  public static final int viewIdO0 = 2131362815;

  public static final int viewIdO1 = 2131363096;

  public static final int viewIdO2 = 2131363476;

  public static final int viewIdP = 2131362379;

  public static final int viewIdP0 = 2131362816;

  public static final int viewIdP1 = 2131363112;

  public static final int viewIdP2 = 2131363492;

  public static final int viewIdQ = 2131362385;

  public static final int viewIdQ0 = 2131362817;

  public static final int viewIdQ1 = 2131363115;

  public static final int viewIdQ2 = 2131363497;

  public static final int viewIdR = 2131362387;

  public static final int viewIdR0 = 2131362818;

  public static final int viewIdR1 = 2131363134;

  public static final int viewIdR2 = 2131363498;

  public static final int viewIdS = 2131362389;

  public static final int viewIdS0 = 2131362823;

  public static final int viewIdS1 = 2131363137;

  public static final int viewIdS2 = 2131363499;

  public static final int viewIdT = 2131362390;

  public static final int viewIdT0 = 2131362824;

  public static final int viewIdT1 = 2131363148;

  public static final int viewIdT2 = 2131363503;

  public static final int viewIdU = 2131362391;

  public static final int viewIdU0 = 2131362825;

  public static final int viewIdU1 = 2131363151;

  public static final int viewIdU2 = 2131363504;

  public static final int viewIdV = 2131362392;

  public static final int viewIdV0 = 2131362826;

  public static final int viewIdV1 = 2131363152;

  public static final int viewIdV2 = 2131363506;

  public static final int viewIdW = 2131362393;

  public static final int viewIdW0 = 2131362827;

  public static final int viewIdW1 = 2131363156;

  public static final int viewIdW2 = 2131363507;

  public static final int viewIdX = 2131362394;

  public static final int viewIdX0 = 2131362829;

  public static final int viewIdX1 = 2131363160;

  public static final int viewIdX2 = 2131363508;

  public static final int viewIdY = 2131362395;

  public static final int viewIdY0 = 2131362830;

  public static final int viewIdY1 = 2131363161;

  public static final int viewIdY2 = 2131363509;

  public static final int viewIdZ = 2131362404;

  public static final int viewIdZ0 = 2131362831;

  public static final int viewIdZ1 = 2131363162;

  /**
   * The last viewId field; its value 2131363510 sits just below itemIdA3's 2131363516, the next
   * literal up in numeric order.
   */
  public static final int viewIdZ2 = 2131363510;

  /**
   * The itemId letters also run from A to Z with the suffixes 0, 1 and 2, and only A to O add a 3.
   * The bare column spans 2131361870 here to 2131362231 at itemIdZ, one below viewIdA, which makes
   * it the lowest literal range in the class.
   */
  public static final int itemIdA = 2131361870;

  /**
   * The 0 column spans 2131362411 here to 2131362624 at itemIdZ0, between the bare and 0 viewId
   * columns; from the bottom up, the ranges alternate item, view, item, view.
   */
  public static final int itemIdA0 = 2131362411;

  /**
   * The 1 column spans 2131362833 here to 2131363014 at itemIdZ1, ending one below viewIdA1.
   */
  public static final int itemIdA1 = 2131362833;

  /**
   * The 2 column spans 2131363163 here to 2131363443 at itemIdZ2; its start is one above viewIdZ1
   * and its end is one below viewIdA2.
   */
  public static final int itemIdA2 = 2131363163;

  /**
   * The 3 column spans 2131363516 here to 2131363684 at itemIdO3, above every other literal in the
   * class.
   */
  public static final int itemIdA3 = 2131363516;

  public static final int itemIdB = 2131361920;

  public static final int itemIdB0 = 2131362440;

  public static final int itemIdB1 = 2131362834;

  public static final int itemIdB2 = 2131363164;

  public static final int itemIdB3 = 2131363518;

  public static final int itemIdC = 2131361931;

  public static final int itemIdC0 = 2131362461;

  public static final int itemIdC1 = 2131362836;

  public static final int itemIdC2 = 2131363165;

  public static final int itemIdC3 = 2131363521;

  public static final int itemIdD = 2131361945;

  public static final int itemIdD0 = 2131362480;

  public static final int itemIdD1 = 2131362837;

  public static final int itemIdD2 = 2131363166;

  public static final int itemIdD3 = 2131363551;

  public static final int itemIdE = 2131361989;

  public static final int itemIdE0 = 2131362482;

  public static final int itemIdE1 = 2131362838;

  public static final int itemIdE2 = 2131363167;

  public static final int itemIdE3 = 2131363575;

  public static final int itemIdF = 2131361993;

  public static final int itemIdF0 = 2131362503;

  /**
   * Steps in the item 1 column vary widely: itemIdE1 is 2131362838 and this is 2131362915, 77
   * higher.
   */
  public static final int itemIdF1 = 2131362915;

  public static final int itemIdF2 = 2131363168;

  public static final int itemIdF3 = 2131363578;

  public static final int itemIdG = 2131361997;

  public static final int itemIdG0 = 2131362507;

  public static final int itemIdG1 = 2131362976;

  public static final int itemIdG2 = 2131363169;

  public static final int itemIdG3 = 2131363584;

  public static final int itemIdH = 2131361998;

  public static final int itemIdH0 = 2131362515;

  public static final int itemIdH1 = 2131362990;

  public static final int itemIdH2 = 2131363171;

  public static final int itemIdH3 = 2131363585;

  public static final int itemIdI = 2131362049;

  public static final int itemIdI0 = 2131362516;

  public static final int itemIdI1 = 2131362991;

  public static final int itemIdI2 = 2131363175;

  public static final int itemIdI3 = 2131363586;

  public static final int itemIdJ = 2131362055;

  public static final int itemIdJ0 = 2131362517;

  public static final int itemIdJ1 = 2131362993;

  public static final int itemIdJ2 = 2131363176;

  public static final int itemIdJ3 = 2131363606;

  public static final int itemIdK = 2131362073;

  public static final int itemIdK0 = 2131362521;

  public static final int itemIdK1 = 2131362994;

  public static final int itemIdK2 = 2131363182;

  public static final int itemIdK3 = 2131363607;

  public static final int itemIdL = 2131362085;

  public static final int itemIdL0 = 2131362522;

  public static final int itemIdL1 = 2131362996;

  public static final int itemIdL2 = 2131363186;

  public static final int itemIdL3 = 2131363648;

  public static final int itemIdM = 2131362092;

  public static final int itemIdM0 = 2131362523;

  public static final int itemIdM1 = 2131362997;

  public static final int itemIdM2 = 2131363187;

  public static final int itemIdM3 = 2131363651;

  public static final int itemIdN = 2131362113;

  public static final int itemIdN0 = 2131362529;

  public static final int itemIdN1 = 2131362998;

  public static final int itemIdN2 = 2131363190;

  public static final int itemIdN3 = 2131363682;

  public static final int itemIdO = 2131362120;

  public static final int itemIdO0 = 2131362538;

  public static final int itemIdO1 = 2131363000;

  public static final int itemIdO2 = 2131363196;

  /**
   * The last field of the 3 column; itemIdP to itemIdZ stop at suffix 2, so there is no itemIdP3.
   */
  public static final int itemIdO3 = 2131363684;

  public static final int itemIdP = 2131362121;

  public static final int itemIdP0 = 2131362539;

  public static final int itemIdP1 = 2131363001;

  public static final int itemIdP2 = 2131363201;

  public static final int itemIdQ = 2131362124;

  public static final int itemIdQ0 = 2131362540;

  public static final int itemIdQ1 = 2131363002;

  public static final int itemIdQ2 = 2131363202;

  public static final int itemIdR = 2131362125;

  public static final int itemIdR0 = 2131362541;

  public static final int itemIdR1 = 2131363003;

  public static final int itemIdR2 = 2131363203;

  public static final int itemIdS = 2131362131;

  public static final int itemIdS0 = 2131362574;

  public static final int itemIdS1 = 2131363004;

  public static final int itemIdS2 = 2131363237;

  public static final int itemIdT = 2131362146;

  public static final int itemIdT0 = 2131362575;

  public static final int itemIdT1 = 2131363005;

  public static final int itemIdT2 = 2131363239;

  public static final int itemIdU = 2131362156;

  public static final int itemIdU0 = 2131362577;

  public static final int itemIdU1 = 2131363006;

  public static final int itemIdU2 = 2131363260;

  public static final int itemIdV = 2131362164;

  public static final int itemIdV0 = 2131362578;

  public static final int itemIdV1 = 2131363007;

  public static final int itemIdV2 = 2131363309;

  public static final int itemIdW = 2131362168;

  public static final int itemIdW0 = 2131362579;

  public static final int itemIdW1 = 2131363009;

  public static final int itemIdW2 = 2131363310;

  public static final int itemIdX = 2131362224;

  public static final int itemIdX0 = 2131362594;

  public static final int itemIdX1 = 2131363012;

  public static final int itemIdX2 = 2131363325;

  public static final int itemIdY = 2131362225;

  public static final int itemIdY0 = 2131362616;

  public static final int itemIdY1 = 2131363013;

  public static final int itemIdY2 = 2131363422;

  public static final int itemIdZ = 2131362231;

  public static final int itemIdZ0 = 2131362624;

  public static final int itemIdZ1 = 2131363014;

  /**
   * The last literal-valued field in declaration order, though itemIdO3 and the other 3 column
   * fields hold larger values.
   */
  public static final int itemIdZ2 = 2131363443;

    // Names the callers use, valued from R.
    public static final int accountText = R.id.accountText;
    /**
     * An alias is a compile-time constant only if its R.id field is one. In that case callers
     * inline the value; otherwise it is read when ViewIds is initialized.
     */
    public static final int action = R.id.action;
    public static final int actionContainer = R.id.actionContainer;
    public static final int actionsToolbar = R.id.actionsToolbar;
    public static final int addAllButton = R.id.addAllButton;
    /**
     * Reads R.id.app_bar, a different field from R.id.app_bar_layout on the next line; each alias
     * copies only its own R field.
     */
    public static final int app_bar = R.id.app_bar;
    public static final int app_bar_layout = R.id.app_bar_layout;
    public static final int backButton = R.id.backButton;
    public static final int backButtonTablet = R.id.backButtonTablet;
    public static final int background = R.id.background;
    public static final int banner_content = R.id.banner_content;
    public static final int banner_footer = R.id.banner_footer;
    public static final int books_row_view = R.id.books_row_view;
    public static final int calendar_button = R.id.calendar_button;
    public static final int calendarIcon = R.id.calendarIcon;
    public static final int calendarLabel = R.id.calendarLabel;
    public static final int calendarView = R.id.calendarView;
    public static final int categories_view = R.id.categories_view;
    public static final int centerTitle = R.id.centerTitle;
    public static final int clearSelectionButton = R.id.clearSelectionButton;
    public static final int closeArea = R.id.closeArea;
    public static final int closeButton = R.id.closeButton;
    /**
     * R.id.collapsing_toolbar and the R.id.collapsingToolbar on the next line are two R fields, so
     * these aliases are not interchangeable unless R gives both the same value.
     */
    public static final int collapsing_toolbar = R.id.collapsing_toolbar;
    public static final int collapsingToolbar = R.id.collapsingToolbar;
    public static final int confirmActionButton = R.id.confirmActionButton;
    public static final int contentLayout = R.id.contentLayout;
    public static final int contentView = R.id.contentView;
    public static final int controllersContainer = R.id.controllersContainer;
    public static final int count = R.id.count;
    public static final int coverImage = R.id.coverImage;
    public static final int coverTitleLayout = R.id.coverTitleLayout;
    public static final int date_menu_button = R.id.date_menu_button;
    public static final int detailText = R.id.detailText;
    public static final int divider = R.id.divider;
    public static final int dotPager = R.id.dotPager;
    public static final int download_cloud = R.id.download_cloud;
    public static final int download_content = R.id.download_content;
    public static final int download_indicator = R.id.download_indicator;
    /**
     * download_progress, download_progress_bar and downloadProgress each read their own R field,
     * so picking one by a similar spelling reads a different value unless R makes them equal.
     */
    public static final int download_progress = R.id.download_progress;
    public static final int download_progress_bar = R.id.download_progress_bar;
    public static final int download_ready = R.id.download_ready;
    public static final int downloadProgress = R.id.downloadProgress;
    public static final int downloadsView = R.id.downloadsView;
    public static final int editButton = R.id.editButton;
    public static final int emptyView = R.id.emptyView;
    /**
     * Copies R.id.favorite_button; favoriteButton on the next line copies R.id.favoriteButton, a
     * separate field.
     */
    public static final int favorite_button = R.id.favorite_button;
    public static final int favoriteButton = R.id.favoriteButton;
    public static final int featuredLabel = R.id.featuredLabel;
    public static final int filterButtonBody = R.id.filterButtonBody;
    public static final int filterIcon = R.id.filterIcon;
    public static final int filterLabel = R.id.filterLabel;
    public static final int filterList = R.id.filterList;
    public static final int filterPanel = R.id.filterPanel;
    public static final int filterPanelContainer = R.id.filterPanelContainer;
    public static final int filterPanelFullscreenContainer = R.id.filterPanelFullscreenContainer;
    public static final int filterPanelMenu = R.id.filterPanelMenu;
    public static final int filterPanelSearch = R.id.filterPanelSearch;
    public static final int flag = R.id.flag;
    public static final int footerText = R.id.footerText;
    public static final int headerContainer = R.id.headerContainer;
    public static final int headerContent = R.id.headerContent;
    public static final int headerTitle = R.id.headerTitle;
    public static final int homeLogo = R.id.homeLogo;
    public static final int hotSpot = R.id.hotSpot;
    public static final int hotZoneLogo = R.id.hotZoneLogo;
    public static final int image = R.id.image;
    /**
     * Copies R.id.issue_cover, which is not the R.id.issueCover field read by the issueCover alias
     * further down.
     */
    public static final int issue_cover = R.id.issue_cover;
    public static final int issue_meta = R.id.issue_meta;
    public static final int issue_subtitle = R.id.issue_subtitle;
    public static final int issueCover = R.id.issueCover;
    public static final int issueDate = R.id.issueDate;
    public static final int issuesRemaining = R.id.issuesRemaining;
    public static final int issueTitle = R.id.issueTitle;
    public static final int itemDownloadProgress = R.id.itemDownloadProgress;
    public static final int itemListen = R.id.itemListen;
    public static final int itemsList = R.id.itemsList;
    public static final int itemState = R.id.itemState;
    public static final int list = R.id.list;
    /**
     * loading_status, loadingOverlay and loadingStatusView each follow a distinct R field, so code
     * that finds one of them gets only that field's value.
     */
    public static final int loading_status = R.id.loading_status;
    public static final int loadingOverlay = R.id.loadingOverlay;
    public static final int loadingStatusView = R.id.loadingStatusView;
    public static final int logoLoader = R.id.logoLoader;
    public static final int mainToolbar = R.id.mainToolbar;
    public static final int messageText = R.id.messageText;
    public static final int moreButton = R.id.moreButton;
    public static final int moreButtonTablet = R.id.moreButtonTablet;
    public static final int no_connection = R.id.no_connection;
    public static final int noThanksButton = R.id.noThanksButton;
    public static final int notifySwitch = R.id.notifySwitch;
    public static final int offline_header = R.id.offline_header;
    public static final int optionsRow = R.id.optionsRow;
    public static final int order_image_title = R.id.order_image_title;
    public static final int pageList = R.id.pageList;
    public static final int parallaxScroll = R.id.parallaxScroll;
    public static final int primarySwitch = R.id.primarySwitch;
    public static final int progressBar = R.id.progressBar;
    public static final int publication_date = R.id.publication_date;
    public static final int publication_title = R.id.publication_title;
    public static final int publications_carousel_empty_action = R.id.publications_carousel_empty_action;
    public static final int publications_carousel_empty_view = R.id.publications_carousel_empty_view;
    public static final int publications_detailed_items_view = R.id.publications_detailed_items_view;
    public static final int publicationsCarouselItemsView = R.id.publicationsCarouselItemsView;
    public static final int publicationsList = R.id.publicationsList;
    public static final int readButton = R.id.readButton;
    public static final int scrollView = R.id.scrollView;
    public static final int search_results_interests_items_view = R.id.search_results_interests_items_view;
    public static final int search_results_interests_loading_status_view = R.id.search_results_interests_loading_status_view;
    public static final int search_results_publications_items_view = R.id.search_results_publications_items_view;
    public static final int search_results_publications_loading_status_view = R.id.search_results_publications_loading_status_view;
    public static final int search_suggestions_items_view = R.id.search_suggestions_items_view;
    public static final int searchButton = R.id.searchButton;
    public static final int searchIcon = R.id.searchIcon;
    public static final int searchView = R.id.searchView;
    public static final int section_name = R.id.section_name;
    public static final int sectionsContainer = R.id.sectionsContainer;
    public static final int sectionsHeader = R.id.sectionsHeader;
    public static final int see_all = R.id.see_all;
    public static final int selectAllButton = R.id.selectAllButton;
    public static final int selectionFrame = R.id.selectionFrame;
    public static final int selectionSummary = R.id.selectionSummary;
    public static final int serviceContainer = R.id.serviceContainer;
    public static final int serviceSelectionLayout = R.id.serviceSelectionLayout;
    public static final int serviceSpinner = R.id.serviceSpinner;
    public static final int shareButton = R.id.shareButton;
    public static final int smart_layout_icon = R.id.smart_layout_icon;
    public static final int smartFlowStub = R.id.smartFlowStub;
    public static final int smartFlowView = R.id.smartFlowView;
    public static final int snackbar_text = R.id.snackbar_text;
    public static final int sortingSpinner = R.id.sortingSpinner;
    public static final int subscribe_bar = R.id.subscribe_bar;
    public static final int subscribe_button = R.id.subscribe_button;
    public static final int subscribeProgress = R.id.subscribeProgress;
    public static final int subscribeSwitch = R.id.subscribeSwitch;
    public static final int subtitle = R.id.subtitle;
    public static final int tabs = R.id.tabs;
    public static final int thumbnail = R.id.thumbnail;
    public static final int thumbnailContainer = R.id.thumbnailContainer;
    public static final int title = R.id.title;
    public static final int titleContainer = R.id.titleContainer;
    public static final int titleMoreIcon = R.id.titleMoreIcon;
    public static final int titleText = R.id.titleText;
    /**
     * Follows R.id.toolbar; ToolbarIds.toolbarId is a separate literal in another class and is not
     * derived from this value.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarBackground = R.id.toolbarBackground;
    public static final int toolbarLeft = R.id.toolbarLeft;
    public static final int toolbarTitle = R.id.toolbarTitle;
    public static final int touchArea = R.id.touchArea;
    public static final int touchAreaFallback = R.id.touchAreaFallback;
    public static final int tryButton = R.id.tryButton;
    public static final int tvAllDownloaded = R.id.tvAllDownloaded;
    public static final int tvFilterPanel = R.id.tvFilterPanel;
    public static final int unreadButton = R.id.unreadButton;
    public static final int view_pager = R.id.view_pager;
    public static final int web_viewer = R.id.web_viewer;
}
