/*
 * Maps layout names to integer resource ids for other code to use. The first group are fixed
 * literals named after their own values. The second group copies ids from the R.layout class under
 * the names callers use, so those follow whatever the resource build assigns. BaseActivity
 * inflates one of the literals, LAYOUT_DOWNLOAD_PROMPT, for its download prompt dialog.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

// Layout resource ids.
public final class ResIdsMain {
	/**
	 * Each literal's name only repeats its value, so code using these gets exactly that number,
	 * whatever the R class currently assigns.
	 */
	public static final int LAYOUT_2131558436 = 2131558436;

	public static final int LAYOUT_2131558438 = 2131558438;

	public static final int LAYOUT_2131558439 = 2131558439;

	public static final int LAYOUT_2131558440 = 2131558440;

	public static final int LAYOUT_2131558441 = 2131558441;

	public static final int LAYOUT_2131558442 = 2131558442;

	public static final int LAYOUT_2131558443 = 2131558443;

	public static final int LAYOUT_2131558446 = 2131558446;

	public static final int LAYOUT_2131558447 = 2131558447;

	public static final int LAYOUT_2131558448 = 2131558448;

	public static final int LAYOUT_2131558449 = 2131558449;

	public static final int LAYOUT_2131558450 = 2131558450;

	public static final int LAYOUT_2131558451 = 2131558451;

	public static final int LAYOUT_2131558452 = 2131558452;

	public static final int LAYOUT_2131558453 = 2131558453;

	public static final int LAYOUT_2131558454 = 2131558454;

	public static final int LAYOUT_2131558455 = 2131558455;

	public static final int LAYOUT_2131558456 = 2131558456;

	public static final int LAYOUT_2131558457 = 2131558457;

	public static final int LAYOUT_2131558458 = 2131558458;

	public static final int LAYOUT_2131558459 = 2131558459;

	public static final int LAYOUT_2131558460 = 2131558460;

	public static final int LAYOUT_2131558461 = 2131558461;

	public static final int LAYOUT_2131558462 = 2131558462;

	public static final int LAYOUT_2131558463 = 2131558463;

	public static final int LAYOUT_2131558464 = 2131558464;

	public static final int LAYOUT_2131558465 = 2131558465;

	public static final int LAYOUT_2131558466 = 2131558466;

	public static final int LAYOUT_2131558467 = 2131558467;

	public static final int LAYOUT_2131558468 = 2131558468;

	public static final int LAYOUT_2131558469 = 2131558469;

	public static final int LAYOUT_2131558470 = 2131558470;

	public static final int LAYOUT_2131558471 = 2131558471;

	public static final int LAYOUT_2131558472 = 2131558472;

	public static final int LAYOUT_2131558473 = 2131558473;

	public static final int LAYOUT_2131558474 = 2131558474;

	public static final int LAYOUT_2131558475 = 2131558475;

	public static final int LAYOUT_2131558476 = 2131558476;

	public static final int LAYOUT_2131558477 = 2131558477;

	public static final int LAYOUT_2131558478 = 2131558478;

	public static final int LAYOUT_2131558479 = 2131558479;

	public static final int LAYOUT_2131558480 = 2131558480;

	public static final int LAYOUT_2131558481 = 2131558481;

	public static final int LAYOUT_2131558482 = 2131558482;

	public static final int LAYOUT_2131558483 = 2131558483;

	public static final int LAYOUT_2131558484 = 2131558484;

	public static final int LAYOUT_2131558485 = 2131558485;

	public static final int LAYOUT_2131558486 = 2131558486;

	public static final int LAYOUT_2131558487 = 2131558487;

	public static final int LAYOUT_2131558488 = 2131558488;

	public static final int LAYOUT_2131558489 = 2131558489;

	public static final int LAYOUT_2131558490 = 2131558490;

	public static final int LAYOUT_2131558491 = 2131558491;

	public static final int LAYOUT_2131558492 = 2131558492;

	public static final int LAYOUT_2131558493 = 2131558493;

	public static final int LAYOUT_2131558494 = 2131558494;

	public static final int LAYOUT_2131558495 = 2131558495;

	public static final int LAYOUT_2131558496 = 2131558496;

	public static final int LAYOUT_2131558497 = 2131558497;

	public static final int LAYOUT_2131558498 = 2131558498;

	public static final int LAYOUT_2131558500 = 2131558500;

	public static final int LAYOUT_2131558502 = 2131558502;

	public static final int LAYOUT_2131558503 = 2131558503;

	public static final int LAYOUT_2131558504 = 2131558504;

	public static final int LAYOUT_2131558505 = 2131558505;

	public static final int LAYOUT_2131558506 = 2131558506;

	public static final int LAYOUT_2131558507 = 2131558507;

	public static final int LAYOUT_2131558508 = 2131558508;

	public static final int LAYOUT_2131558510 = 2131558510;

	public static final int LAYOUT_2131558511 = 2131558511;

	public static final int LAYOUT_2131558512 = 2131558512;

	public static final int LAYOUT_2131558513 = 2131558513;

	public static final int LAYOUT_2131558514 = 2131558514;

	public static final int LAYOUT_2131558515 = 2131558515;

	public static final int LAYOUT_2131558516 = 2131558516;

	public static final int LAYOUT_2131558517 = 2131558517;

	public static final int LAYOUT_2131558520 = 2131558520;

	public static final int LAYOUT_2131558522 = 2131558522;

	public static final int LAYOUT_2131558523 = 2131558523;

	public static final int LAYOUT_2131558539 = 2131558539;

	public static final int LAYOUT_2131558544 = 2131558544;

	public static final int LAYOUT_2131558545 = 2131558545;

	public static final int LAYOUT_2131558546 = 2131558546;

	public static final int LAYOUT_2131558547 = 2131558547;

	public static final int LAYOUT_2131558548 = 2131558548;

	public static final int LAYOUT_2131558568 = 2131558568;

	public static final int LAYOUT_2131558571 = 2131558571;

	public static final int LAYOUT_2131558574 = 2131558574;

	public static final int LAYOUT_2131558577 = 2131558577;

	public static final int LAYOUT_2131558579 = 2131558579;

	public static final int LAYOUT_2131558580 = 2131558580;

	public static final int LAYOUT_2131558581 = 2131558581;

	public static final int LAYOUT_2131558582 = 2131558582;

	public static final int LAYOUT_2131558583 = 2131558583;

	public static final int LAYOUT_2131558589 = 2131558589;

	public static final int LAYOUT_2131558590 = 2131558590;

	public static final int LAYOUT_2131558595 = 2131558595;

	public static final int LAYOUT_2131558597 = 2131558597;

	public static final int LAYOUT_2131558599 = 2131558599;

	public static final int LAYOUT_2131558617 = 2131558617;

	public static final int LAYOUT_2131558618 = 2131558618;

	public static final int LAYOUT_2131558619 = 2131558619;

	/**
	 * BaseActivity.showPromptDialog inflates this under a themed context. The layout must contain
	 * the view it finds with ViewIds.DOWNLOAD_PROMPT_CHECKBOX, or findViewById returns null and
	 * the setChecked call throws.
	 */
	public static final int LAYOUT_DOWNLOAD_PROMPT = 2131558621;

	public static final int LAYOUT_2131558624 = 2131558624;

	public static final int LAYOUT_2131558630 = 2131558630;

	public static final int LAYOUT_2131558632 = 2131558632;

	public static final int LAYOUT_2131558635 = 2131558635;

	public static final int LAYOUT_2131558636 = 2131558636;

	public static final int LAYOUT_2131558641 = 2131558641;

	public static final int LAYOUT_2131558645 = 2131558645;

	public static final int LAYOUT_2131558646 = 2131558646;

	public static final int LAYOUT_2131558647 = 2131558647;

	public static final int LAYOUT_2131558648 = 2131558648;

	public static final int LAYOUT_2131558655 = 2131558655;

	public static final int LAYOUT_2131558681 = 2131558681;

	public static final int LAYOUT_2131558682 = 2131558682;

	public static final int LAYOUT_2131558683 = 2131558683;

	public static final int LAYOUT_2131558685 = 2131558685;

	public static final int LAYOUT_2131558686 = 2131558686;

	public static final int LAYOUT_2131558728 = 2131558728;

	public static final int LAYOUT_2131558731 = 2131558731;

	public static final int LAYOUT_2131558732 = 2131558732;

	public static final int LAYOUT_2131558734 = 2131558734;

	public static final int LAYOUT_2131558736 = 2131558736;

	public static final int LAYOUT_2131558737 = 2131558737;

	public static final int LAYOUT_2131558738 = 2131558738;

	public static final int LAYOUT_2131558771 = 2131558771;

	public static final int LAYOUT_2131558773 = 2131558773;

	public static final int LAYOUT_2131558775 = 2131558775;

	public static final int LAYOUT_2131558776 = 2131558776;

	public static final int LAYOUT_2131558777 = 2131558777;

	public static final int LAYOUT_2131558778 = 2131558778;

	public static final int LAYOUT_2131558780 = 2131558780;

	public static final int LAYOUT_2131558781 = 2131558781;

	public static final int LAYOUT_2131558782 = 2131558782;

	public static final int LAYOUT_2131558788 = 2131558788;

	public static final int LAYOUT_2131558795 = 2131558795;

	public static final int LAYOUT_2131558797 = 2131558797;

	public static final int LAYOUT_2131558798 = 2131558798;

	public static final int LAYOUT_2131558799 = 2131558799;

	public static final int LAYOUT_2131558800 = 2131558800;

	public static final int LAYOUT_2131558806 = 2131558806;

	public static final int LAYOUT_2131558807 = 2131558807;

	public static final int LAYOUT_2131558808 = 2131558808;

	public static final int LAYOUT_2131558809 = 2131558809;

	public static final int LAYOUT_2131558811 = 2131558811;

	public static final int LAYOUT_2131558812 = 2131558812;

	public static final int LAYOUT_2131558813 = 2131558813;

	public static final int LAYOUT_2131558814 = 2131558814;

	public static final int LAYOUT_2131558815 = 2131558815;

	public static final int LAYOUT_2131558816 = 2131558816;

	public static final int LAYOUT_2131558818 = 2131558818;

	public static final int LAYOUT_2131558820 = 2131558820;

	public static final int LAYOUT_2131558822 = 2131558822;

	public static final int LAYOUT_2131558823 = 2131558823;

	public static final int LAYOUT_2131558824 = 2131558824;

	public static final int LAYOUT_2131558825 = 2131558825;

	public static final int LAYOUT_2131558843 = 2131558843;

	public static final int LAYOUT_2131558850 = 2131558850;

	public static final int LAYOUT_2131558855 = 2131558855;

	public static final int LAYOUT_2131558882 = 2131558882;

	public static final int LAYOUT_2131558883 = 2131558883;

	public static final int LAYOUT_2131558885 = 2131558885;

	public static final int LAYOUT_2131558886 = 2131558886;

	public static final int LAYOUT_2131558887 = 2131558887;

	public static final int LAYOUT_2131558895 = 2131558895;

	public static final int LAYOUT_2131558896 = 2131558896;

	public static final int LAYOUT_2131558903 = 2131558903;

	public static final int LAYOUT_2131558908 = 2131558908;

	public static final int LAYOUT_2131558909 = 2131558909;

	public static final int LAYOUT_2131558913 = 2131558913;

	public static final int LAYOUT_2131558918 = 2131558918;

	public static final int LAYOUT_2131558928 = 2131558928;

	public static final int LAYOUT_2131558936 = 2131558936;

	public static final int LAYOUT_2131558937 = 2131558937;

	public static final int LAYOUT_2131558938 = 2131558938;

	public static final int LAYOUT_2131558944 = 2131558944;

	public static final int LAYOUT_2131558957 = 2131558957;

	public static final int LAYOUT_2131558961 = 2131558961;

	public static final int LAYOUT_2131558962 = 2131558962;

	public static final int LAYOUT_2131558970 = 2131558970;

	public static final int LAYOUT_2131558971 = 2131558971;

	public static final int LAYOUT_2131558974 = 2131558974;

	public static final int LAYOUT_2131558975 = 2131558975;

	// Names the callers use, valued from R.
	public static final int _item_five_slot_v3 = R.layout._item_five_slot_v3;
	public static final int _item_four_slot_v3 = R.layout._item_four_slot_v3;
	public static final int _item_single_slot_v3 = R.layout._item_single_slot_v3;
	public static final int _item_six_slot_v3 = R.layout._item_six_slot_v3;
	public static final int _item_three_slot_v3 = R.layout._item_three_slot_v3;
	public static final int add_comment_view = R.layout.add_comment_view;
	public static final int add_comment_view_flow = R.layout.add_comment_view_flow;
	public static final int add_opinion_view = R.layout.add_opinion_view;
	public static final int animated_page_preview = R.layout.animated_page_preview;
	public static final int article_text = R.layout.article_text;
	public static final int article_text_limited = R.layout.article_text_limited;
	public static final int article_tools_block = R.layout.article_tools_block;
	/**
	 * From here on some Java names are camelCase while the R names stay snake_case;
	 * articleGalleryPage, for example, reads R.layout.article_gallery_page, so search by the R
	 * name when tracing a layout file.
	 */
	public static final int articleGalleryPage = R.layout.article_gallery_page;
	public static final int articleHtmlLayout = R.layout.article_html_layout;
	public static final int articleImageItem = R.layout.article_image_item;
	public static final int auto_translation_pair_settings_view = R.layout.auto_translation_pair_settings_view;
	public static final int autoDeliveryLayout = R.layout.auto_delivery_layout;
	public static final int blank_item = R.layout.blank_item;
	public static final int campaign_item = R.layout.campaign_item;
	public static final int campaignCover = R.layout.campaign_cover;
	public static final int checked_popup_item = R.layout.checked_popup_item;
	public static final int checked_popup_title_item = R.layout.checked_popup_title_item;
	public static final int collection_item = R.layout.collection_item;
	public static final int collectionsDialog = R.layout.collections_dialog;
	public static final int comment_attachment_thumbnail = R.layout.comment_attachment_thumbnail;
	public static final int commentItem = R.layout.comment_item;
	public static final int comments_thread_view = R.layout.comments_thread_view;
	public static final int commentSpacer = R.layout.comment_spacer;
	public static final int commentSummary = R.layout.comment_summary;
	public static final int copy_article_view = R.layout.copy_article_view;
	public static final int create_opinion = R.layout.create_opinion;
	public static final int createPageSetContextView = R.layout.create_page_set_context_view;
	public static final int cv_article_footer = R.layout.cv_article_footer;
	public static final int cv_article_header = R.layout.cv_article_header;
	public static final int cv_article_list = R.layout.cv_article_list;
	public static final int cv_article_title_large = R.layout.cv_article_title_large;
	public static final int cv_article_title_medium = R.layout.cv_article_title_medium;
	public static final int cv_article_title_small = R.layout.cv_article_title_small;
	public static final int cv_comment = R.layout.cv_comment;
	public static final int cv_opinion_item = R.layout.cv_opinion_item;
	public static final int cv_opinion_popular_article = R.layout.cv_opinion_popular_article;
	public static final int cv_opinion_tag = R.layout.cv_opinion_tag;
	public static final int cv_opinion_top_follower = R.layout.cv_opinion_top_follower;
	public static final int cv_opinion_top_leader = R.layout.cv_opinion_top_leader;
	public static final int cv_user_actor = R.layout.cv_user_actor;
	public static final int device_management_view_controller = R.layout.device_management_view_controller;
	public static final int device_management_view_holder = R.layout.device_management_view_holder;
	public static final int dialog_authorization = R.layout.dialog_authorization;
	public static final int dialog_wrapper_layout = R.layout.dialog_wrapper_layout;
	public static final int double_mixed_alt_section = R.layout.double_mixed_alt_section;
	public static final int double_mixed_section = R.layout.double_mixed_section;
	public static final int double_mixed_swapped_section = R.layout.double_mixed_swapped_section;
	public static final int double_spaced_section = R.layout.double_spaced_section;
	public static final int doubleArticleCompactTile = R.layout.double_article_compact_tile;
	public static final int doubleArticleSimpleTile = R.layout.double_article_simple_tile;
	public static final int doubleArticleTile = R.layout.double_article_tile;
	public static final int eightItemGrid = R.layout.eight_item_grid;
	public static final int F0 = R.layout.f0;
	public static final int filterPopup = R.layout.filter_popup;
	public static final int fiveItemGrid = R.layout.five_item_grid;
	public static final int flow_block_list_container = R.layout.flow_block_list_container;
	public static final int flow_block_list_content = R.layout.flow_block_list_content;
	public static final int flow_block_list_toolbar = R.layout.flow_block_list_toolbar;
	public static final int fourItemGrid = R.layout.four_item_grid;
	public static final int fragment_auto_translation_settings = R.layout.fragment_auto_translation_settings;
	public static final int imageTextArticleLayout = R.layout.image_text_article_layout;
	public static final int inputDialog = R.layout.input_dialog;
	public static final int item_issue = R.layout.item_issue;
	public static final int item_smart_flow_article = R.layout.item_smart_flow_article;
	public static final int item_smart_flow_article_vertical_with_title_slot = R.layout.item_smart_flow_article_vertical_with_title_slot;
	public static final int layoutQuad = R.layout.layout_quad;
	public static final int layoutQuadLead = R.layout.layout_quad_lead;
	public static final int layoutSingleAlt = R.layout.layout_single_alt;
	public static final int layoutSingleLead = R.layout.layout_single_lead;
	public static final int layoutTriple = R.layout.layout_triple;
	public static final int layoutTripleArticle = R.layout.layout_triple_article;
	public static final int layoutTripleLead = R.layout.layout_triple_lead;
	public static final int list_layout_recycler_view = R.layout.list_layout_recycler_view;
	public static final int loading_paging = R.layout.loading_paging;
	public static final int loading_paging_big = R.layout.loading_paging_big;
	public static final int logo_loader_layout = R.layout.logo_loader_layout;
	public static final int mixedFourItemGrid = R.layout.mixed_four_item_grid;
	public static final int navigation_bar_button = R.layout.navigation_bar_button;
	public static final int newsfeed = R.layout.newsfeed;
	public static final int newspaperCard = R.layout.newspaper_card;
	public static final int opinion_item = R.layout.opinion_item;
	public static final int opinions_header_item = R.layout.opinions_header_item;
	public static final int options_popup = R.layout.options_popup;
	public static final int page_set_item = R.layout.page_set_item;
	public static final int page_set_title = R.layout.page_set_title;
	public static final int page_slider_item = R.layout.page_slider_item;
	public static final int pages_selection = R.layout.pages_selection;
	public static final int pages_summary = R.layout.pages_summary;
	public static final int payment_options = R.layout.payment_options;
	public static final int payment_options_nopayment = R.layout.payment_options_nopayment;
	public static final int payment_product_info = R.layout.payment_product_info;
	public static final int personalization_banner = R.layout.personalization_banner;
	public static final int personalization_card = R.layout.personalization_card;
	public static final int placeholder_item = R.layout.placeholder_item;
	public static final int popup_item = R.layout.popup_item;
	public static final int popup_title_item = R.layout.popup_title_item;
	public static final int pr_preference = R.layout.pr_preference;
	public static final int premiumConfirmationLayout = R.layout.premium_confirmation_layout;
	public static final int profile_collection_item = R.layout.profile_collection_item;
	public static final int profile_counter_row = R.layout.profile_counter_row;
	public static final int profile_header = R.layout.profile_header;
	public static final int profile_private_row = R.layout.profile_private_row;
	public static final int quadAltArticleLayout = R.layout.quad_alt_article_layout;
	public static final int quadArticleLayout = R.layout.quad_article_layout;
	public static final int raw_comments_thread_view = R.layout.raw_comments_thread_view;
	public static final int related_stories = R.layout.related_stories;
	public static final int related_story_item = R.layout.related_story_item;
	public static final int relatedStoriesCard = R.layout.related_stories_card;
	public static final int search_header_list_item = R.layout.search_header_list_item;
	public static final int search_list_item = R.layout.search_list_item;
	public static final int search_result_item = R.layout.search_result_item;
	public static final int search_view = R.layout.search_view;
	public static final int searchBar = R.layout.search_bar;
	public static final int section_continue_more_item = R.layout.section_continue_more_item;
	public static final int section_header_item = R.layout.section_header_item;
	public static final int seekBarBlockLayout = R.layout.seek_bar_block_layout;
	public static final int settings_mode_item = R.layout.settings_mode_item;
	public static final int settingsLayout = R.layout.settings_layout;
	public static final int sextetArticleLayout = R.layout.sextet_article_layout;
	public static final int simpleArticleView = R.layout.simple_article_view;
	public static final int social_info_bookmark = R.layout.social_info_bookmark;
	public static final int socialNetworksView = R.layout.social_networks_view;
	public static final int storage_location_item = R.layout.storage_location_item;
	public static final int summaryCard = R.layout.summary_card;
	public static final int switch_compat_with_title = R.layout.switch_compat_with_title;
	public static final int text_item = R.layout.text_item;
	public static final int text_popup_item = R.layout.text_popup_item;
	public static final int threeDsLayout = R.layout.three_ds_layout;
	public static final int title_description_header_item = R.layout.title_description_header_item;
	public static final int title_item = R.layout.title_item;
	public static final int titleDescriptionArticleLayout = R.layout.title_description_article_layout;
	public static final int tool_tip_view = R.layout.tool_tip_view;
	public static final int toolbar = R.layout.toolbar;
	public static final int tooltipLayout = R.layout.tooltip_layout;
	public static final int translation_badge_view = R.layout.translation_badge_view;
	public static final int trends_suggestions_item = R.layout.trends_suggestions_item;
	public static final int trioArticleLayout = R.layout.trio_article_layout;
	public static final int triple_flat_section = R.layout.triple_flat_section;
	public static final int triple_mixed_section = R.layout.triple_mixed_section;
	public static final int triple_section = R.layout.triple_section;
	public static final int triple_spaced_section = R.layout.triple_spaced_section;
	public static final int tripleAltArticleLayout = R.layout.triple_alt_article_layout;
	public static final int tripleArticleLayout = R.layout.triple_article_layout;
	public static final int tripleArticleTile = R.layout.triple_article_tile;
	public static final int userRow = R.layout.user_row;
	public static final int videoImageFrame = R.layout.video_image_frame;
	public static final int view_auto_translate_prompt = R.layout.view_auto_translate_prompt;
	public static final int view_search = R.layout.view_search;
	public static final int viewcontroller_empty = R.layout.viewcontroller_empty;
}
