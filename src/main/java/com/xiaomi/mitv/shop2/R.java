package com.xiaomi.mitv.shop2;

// This file is an excerpt of the R class. It holds the styleable, style and string
// resource id constants and the int arrays of styleable attribute ids.
public final class R {
    public static final class styleable {
        public static final int LeanbackGuidedStepTheme_guidanceBreadcrumbStyle = 10;
        public static final int LeanbackGuidedStepTheme_guidanceContainerStyle = 7;
        public static final int LeanbackGuidedStepTheme_guidanceDescriptionStyle = 9;
        public static final int LeanbackGuidedStepTheme_guidanceEntryAnimation = 6;
        public static final int LeanbackGuidedStepTheme_guidanceIconStyle = 11;
        public static final int LeanbackGuidedStepTheme_guidanceTitleStyle = 8;
        public static final int LeanbackGuidedStepTheme_guidedActionCheckedAnimation = 25;
        public static final int LeanbackGuidedStepTheme_guidedActionContentWidth = 31;
        public static final int LeanbackGuidedStepTheme_guidedActionContentWidthNoIcon = 32;
        public static final int LeanbackGuidedStepTheme_guidedActionDescriptionMinLines = 35;
        public static final int LeanbackGuidedStepTheme_guidedActionDisabledChevronAlpha = 30;
        public static final int LeanbackGuidedStepTheme_guidedActionEnabledChevronAlpha = 29;
        public static final int LeanbackGuidedStepTheme_guidedActionItemCheckmarkStyle = 19;
        public static final int LeanbackGuidedStepTheme_guidedActionItemChevronStyle = 24;
        public static final int LeanbackGuidedStepTheme_guidedActionItemContainerStyle = 18;
        public static final int LeanbackGuidedStepTheme_guidedActionItemContentStyle = 21;
        public static final int LeanbackGuidedStepTheme_guidedActionItemDescriptionStyle = 23;
        public static final int LeanbackGuidedStepTheme_guidedActionItemIconStyle = 20;
        public static final int LeanbackGuidedStepTheme_guidedActionItemTitleStyle = 22;
        public static final int LeanbackGuidedStepTheme_guidedActionPressedAnimation = 27;
        public static final int LeanbackGuidedStepTheme_guidedActionTitleMaxLines = 34;
        public static final int LeanbackGuidedStepTheme_guidedActionTitleMinLines = 33;
        public static final int LeanbackGuidedStepTheme_guidedActionUncheckedAnimation = 26;
        public static final int LeanbackGuidedStepTheme_guidedActionUnpressedAnimation = 28;
        public static final int LeanbackGuidedStepTheme_guidedActionVerticalPadding = 36;
        public static final int LeanbackGuidedStepTheme_guidedActionsContainerStyle = 15;
        public static final int LeanbackGuidedStepTheme_guidedActionsEntryAnimation = 12;
        public static final int LeanbackGuidedStepTheme_guidedActionsListStyle = 17;
        public static final int LeanbackGuidedStepTheme_guidedActionsSelectorHideAnimation = 14;
        public static final int LeanbackGuidedStepTheme_guidedActionsSelectorShowAnimation = 13;
        public static final int LeanbackGuidedStepTheme_guidedActionsSelectorStyle = 16;
        public static final int LeanbackGuidedStepTheme_guidedStepEntryAnimation = 2;
        public static final int LeanbackGuidedStepTheme_guidedStepExitAnimation = 3;
        public static final int LeanbackGuidedStepTheme_guidedStepReentryAnimation = 4;
        public static final int LeanbackGuidedStepTheme_guidedStepReturnAnimation = 5;
        public static final int LeanbackGuidedStepTheme_guidedStepTheme = 0;
        public static final int LeanbackGuidedStepTheme_guidedStepThemeFlag = 1;
        public static final int LeanbackTheme_baseCardViewStyle = 18;
        public static final int LeanbackTheme_browsePaddingBottom = 3;
        public static final int LeanbackTheme_browsePaddingEnd = 1;
        public static final int LeanbackTheme_browsePaddingStart = 0;
        public static final int LeanbackTheme_browsePaddingTop = 2;
        public static final int LeanbackTheme_browseRowsFadingEdgeLength = 6;
        public static final int LeanbackTheme_browseRowsMarginStart = 4;
        public static final int LeanbackTheme_browseRowsMarginTop = 5;
        public static final int LeanbackTheme_browseTitleIconStyle = 8;
        public static final int LeanbackTheme_browseTitleTextStyle = 7;
        public static final int LeanbackTheme_browseTitleViewStyle = 9;
        public static final int LeanbackTheme_defaultBrandColor = 29;
        public static final int LeanbackTheme_defaultSearchBrightColor = 31;
        public static final int LeanbackTheme_defaultSearchColor = 30;
        public static final int LeanbackTheme_defaultSearchIcon = 33;
        public static final int LeanbackTheme_detailsActionButtonStyle = 23;
        public static final int LeanbackTheme_detailsDescriptionBodyStyle = 22;
        public static final int LeanbackTheme_detailsDescriptionSubtitleStyle = 21;
        public static final int LeanbackTheme_detailsDescriptionTitleStyle = 20;
        public static final int LeanbackTheme_errorMessageStyle = 28;
        public static final int LeanbackTheme_headerStyle = 11;
        public static final int LeanbackTheme_headersVerticalGridStyle = 10;
        public static final int LeanbackTheme_imageCardViewStyle = 19;
        public static final int LeanbackTheme_itemsVerticalGridStyle = 27;
        public static final int LeanbackTheme_overlayDimActiveLevel = 38;
        public static final int LeanbackTheme_overlayDimDimmedLevel = 39;
        public static final int LeanbackTheme_overlayDimMaskColor = 37;
        public static final int LeanbackTheme_playbackControlButtonLabelStyle = 25;
        public static final int LeanbackTheme_playbackControlsActionIcons = 36;
        public static final int LeanbackTheme_playbackControlsButtonStyle = 24;
        public static final int LeanbackTheme_playbackControlsIconHighlightColor = 35;
        public static final int LeanbackTheme_playbackControlsTimeStyle = 26;
        public static final int LeanbackTheme_playbackProgressPrimaryColor = 34;
        public static final int LeanbackTheme_rowHeaderDockStyle = 15;
        public static final int LeanbackTheme_rowHeaderStyle = 14;
        public static final int LeanbackTheme_rowHorizontalGridStyle = 13;
        public static final int LeanbackTheme_rowHoverCardDescriptionStyle = 17;
        public static final int LeanbackTheme_rowHoverCardTitleStyle = 16;
        public static final int LeanbackTheme_rowsVerticalGridStyle = 12;
        public static final int LeanbackTheme_searchOrbViewStyle = 32;
        public static final int[] LeanbackGuidedStepTheme = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
            0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
            0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
            0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f,
            0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
            0x7f010024
        };
        public static final int[] LeanbackTheme = {
            0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028,
            0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c,
            0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030,
            0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034,
            0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038,
            0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c,
            0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040,
            0x7f010041, 0x7f010042, 0x7f010043, 0x7f010044,
            0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048,
            0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c
        };
        public static final int[] MyEditText2 = {
            0x7f01004d, 0x7f01004e, 0x7f01004f, 0x7f010050,
            0x7f010051, 0x7f010052, 0x7f010053
        };
        public static final int[] MyTitleView = {
            0x7f010054
        };
        public static final int[] MyWheelView = {
            0x7f010055, 0x7f010056, 0x7f010057, 0x7f010058,
            0x7f010059, 0x7f01005a, 0x7f01005b, 0x7f01005c
        };
        public static final int[] PhoneHorizontalScrollView = {
            0x7f01005d, 0x7f01005e, 0x7f01005f
        };
        public static final int[] SmoothScrollGridView = {
            0x7f010060, 0x7f010061, 0x7f010062, 0x7f010063,
            0x7f010064, 0x7f010065, 0x7f010066, 0x7f010067,
            0x7f010068
        };
        public static final int[] lbBaseCardView = {
            0x7f010069, 0x7f01006a, 0x7f01006b, 0x7f01006c,
            0x7f01006d, 0x7f01006e
        };
        public static final int[] lbBaseCardView_Layout = {
            0x7f01006f
        };
        /**
          Attributes that can be used with a lbBaseGridView.
          <p>Includes
          the following attributes:</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #lbBaseGridView_android_gravity android:gravity}</code></td><td></td></tr>
          <tr><td><code>{@link #lbBaseGridView_focusOutEnd lb:focusOutEnd}</code></td><td></td></tr>
          <tr><td><code>{@link #lbBaseGridView_focusOutFront lb:focusOutFront}</code></td><td></td></tr>
          <tr><td><code>{@link #lbBaseGridView_horizontalMargin lb:horizontalMargin}</code></td><td></td></tr>
          <tr><td><code>{@link #lbBaseGridView_verticalMargin lb:verticalMargin}</code></td><td></td></tr>
          </table>
          @see #lbBaseGridView_android_gravity
          @see #lbBaseGridView_focusOutEnd
          @see #lbBaseGridView_focusOutFront
          @see #lbBaseGridView_horizontalMargin
          @see #lbBaseGridView_verticalMargin
         */
        public static final int[] lbBaseGridView = {
            0x010100af, 0x7f010070, 0x7f010071, 0x7f010072,
            0x7f010073
        };
        public static final int[] lbHorizontalGridView = {
            0x7f010074, 0x7f010075
        };
        public static final int[] lbImageCardView = {
            0x7f010076
        };
        public static final int[] lbPlaybackControlsActionIcons = {
            0x7f010077, 0x7f010078, 0x7f010079, 0x7f01007a,
            0x7f01007b, 0x7f01007c, 0x7f01007d, 0x7f01007e,
            0x7f01007f, 0x7f010080, 0x7f010081, 0x7f010082,
            0x7f010083, 0x7f010084, 0x7f010085
        };
        public static final int[] lbResizingTextView = {
            0x7f010086, 0x7f010087, 0x7f010088, 0x7f010089,
            0x7f01008a
        };
        public static final int[] lbSearchOrbView = {
            0x7f01008b, 0x7f01008c, 0x7f01008d, 0x7f01008e
        };
        public static final int[] lbSlide = {
            0x01010141, 0x01010198, 0x010103e2, 0x7f01008f
        };
        public static final int[] lbVerticalGridView = {
            0x7f010090, 0x7f010091
        };
        public static final int lbBaseCardView_Layout_layout_viewType = 0;
        public static final int lbBaseCardView_activatedAnimationDuration = 5;
        public static final int lbBaseCardView_cardType = 0;
        public static final int lbBaseCardView_extraVisibility = 2;
        public static final int lbBaseCardView_infoVisibility = 1;
        public static final int lbBaseCardView_selectedAnimationDelay = 3;
        public static final int lbBaseCardView_selectedAnimationDuration = 4;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#gravity}
          attribute's value can be found in the {@link #lbBaseGridView} array.
          @attr name android:gravity
         */
        public static final int lbBaseGridView_android_gravity = 0;
        public static final int lbBaseGridView_focusOutEnd = 2;
        public static final int lbBaseGridView_focusOutFront = 1;
        /**
          Margin between items horizontally.
          @attr name lb:horizontalMargin
         */
        public static final int lbBaseGridView_horizontalMargin = 3;
        /**
          Margin between items vertically.
          @attr name lb:verticalMargin
         */
        public static final int lbBaseGridView_verticalMargin = 4;
        public static final int lbHorizontalGridView_numberOfRows = 1;
        public static final int lbHorizontalGridView_rowHeight = 0;
        /**
          Sets the background for the ImageCardView's info region.
          @attr name lb:infoAreaBackground
         */
        public static final int lbImageCardView_infoAreaBackground = 0;
        /**
          @attr name lb:closed_captioning
         */
        public static final int lbPlaybackControlsActionIcons_closed_captioning = 14;
        /**
          @attr name lb:fast_forward
         */
        public static final int lbPlaybackControlsActionIcons_fast_forward = 2;
        /**
          @attr name lb:high_quality
         */
        public static final int lbPlaybackControlsActionIcons_high_quality = 13;
        /**
          @attr name lb:pause
         */
        public static final int lbPlaybackControlsActionIcons_pause = 1;
        /**
          @attr name lb:play
         */
        public static final int lbPlaybackControlsActionIcons_play = 0;
        /**
          @attr name lb:repeat
         */
        public static final int lbPlaybackControlsActionIcons_repeat = 10;
        /**
          @attr name lb:repeat_one
         */
        public static final int lbPlaybackControlsActionIcons_repeat_one = 11;
        /**
          @attr name lb:rewind
         */
        public static final int lbPlaybackControlsActionIcons_rewind = 3;
        /**
          @attr name lb:shuffle
         */
        public static final int lbPlaybackControlsActionIcons_shuffle = 12;
        /**
          @attr name lb:skip_next
         */
        public static final int lbPlaybackControlsActionIcons_skip_next = 4;
        /**
          @attr name lb:skip_previous
         */
        public static final int lbPlaybackControlsActionIcons_skip_previous = 5;
        /**
          @attr name lb:thumb_down
         */
        public static final int lbPlaybackControlsActionIcons_thumb_down = 9;
        /**
          @attr name lb:thumb_down_outline
         */
        public static final int lbPlaybackControlsActionIcons_thumb_down_outline = 8;
        /**
          @attr name lb:thumb_up
         */
        public static final int lbPlaybackControlsActionIcons_thumb_up = 7;
        /**
          @attr name lb:thumb_up_outline
         */
        public static final int lbPlaybackControlsActionIcons_thumb_up_outline = 6;
        public static final int lbResizingTextView_maintainLineSpacing = 2;
        public static final int lbResizingTextView_resizeTrigger = 0;
        public static final int lbResizingTextView_resizedPaddingAdjustmentBottom = 4;
        public static final int lbResizingTextView_resizedPaddingAdjustmentTop = 3;
        public static final int lbResizingTextView_resizedTextSize = 1;
        public static final int lbSearchOrbView_searchOrbBrightColor = 3;
        public static final int lbSearchOrbView_searchOrbColor = 2;
        public static final int lbSearchOrbView_searchOrbIcon = 0;
        public static final int lbSearchOrbView_searchOrbIconColor = 1;
        /**
          Interpolator for the animation.
          @attr name android:interpolator
         */
        public static final int lbSlide_android_interpolator = 0;
        /**
          Duration of the animation in milliseconds.
          @attr name android:duration
         */
        public static final int lbSlide_android_duration = 1;
        /**
          Delay in milliseconds before the start of the
          animation.
          @attr name android:startDelay
         */
        public static final int lbSlide_android_startDelay = 2;
        /**
          Screen edge to slide out of.
          @attr name lb:slideEdge
         */
        public static final int lbSlide_lb_slideEdge = 3;
        public static final int lbVerticalGridView_columnWidth = 0;
        public static final int lbVerticalGridView_numberOfColumns = 1;
    
        public static final int PhoneHorizontalScrollView_speed_water_mark = 1;
        public static final int PhoneHorizontalScrollView_init_speed = 0;
        public static final int PhoneHorizontalScrollView_max_speed = 2;

        public static final int SmoothScrollGridView_bottom_reserve = 0;
        public static final int SmoothScrollGridView_item_col_cnt = 6;
        public static final int SmoothScrollGridView_item_height = 3;
        public static final int SmoothScrollGridView_item_row_cnt = 7;
        public static final int SmoothScrollGridView_item_space_h = 4;
        public static final int SmoothScrollGridView_item_space_v = 5;
        public static final int SmoothScrollGridView_item_width = 2;
        public static final int SmoothScrollGridView_padding = 8;
        public static final int SmoothScrollGridView_top_reserve = 1;
        
        public static final int MyEditText2_textSize = 1;
	    public static final int MyEditText2_inputType = 4;
        public static final int MyEditText2_imeOptions = 5;
        public static final int MyEditText2_maxLength = 6;
        public static final int MyEditText2_paddingLeft = 2;
        public static final int MyEditText2_paddingRight = 3;
        public static final int MyEditText2_tips = 0;
        
    	public static final int MyTitleView_title = 0;
    	
    	public static final int MyWheelView_itemHeight = 0;
    	public static final int MyWheelView_itemWidth = 1;
    	public static final int MyWheelView_itemCount = 2;
    	public static final int MyWheelView_itemTextSize1 = 3;
    	public static final int MyWheelView_itemTextSize2 = 4;
    	public static final int MyWheelView_focusButtonDrawable = 5;
    	public static final int MyWheelView_itemPaddingLeft = 6;
    	public static final int MyWheelView_itemGravity = 7;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0c0000;
        public static final int AppTheme = 0x7f0c0001;
        public static final int BreakEggs_Theme = 0x7f0c0002;
        public static final int Dialog_MiTV_TVDialog = 0x7f0c0003;
        public static final int FZLanTingHeiTextViewStyle = 0x7f0c0004;
        public static final int FinanceCategory_Theme = 0x7f0c0005;
        public static final int Menu_Theme = 0x7f0c0006;
        public static final int MiOneHome_Theme = 0x7f0c0007;
        public static final int MiTVSearch_Theme = 0x7f0c0008;
        public static final int MiTVShopCategory_Theme = 0x7f0c000a;
        public static final int MiTVShopHome_Theme = 0x7f0c000b;
        public static final int MiTVShop_Theme = 0x7f0c0009;
        public static final int MiTVTheme_TV = 0x7f0c000c;
        public static final int MiTVTheme_TV_Translucent = 0x7f0c000d;
        public static final int Protocol_Theme = 0x7f0c000e;
        public static final int Selection_Theme = 0x7f0c000f;
        public static final int StyleProgressBarMini = 0x7f0c0010;
        public static final int Suite_Theme = 0x7f0c0011;
        public static final int UCashier = 0x7f0c0012;
        public static final int UCashier_TextAppearance = 0x7f0c0013;
        public static final int UCashier_TextAppearance_GridItem = 0x7f0c0014;
        public static final int UCashier_TextAppearance_GridItem_Tip = 0x7f0c0015;
        public static final int UCashier_TextAppearance_GridItem_Title = 0x7f0c0016;
        public static final int UCashier_TextAppearance_Info = 0x7f0c0017;
        public static final int UCashier_TextAppearance_Item = 0x7f0c0018;
        public static final int UCashier_TextAppearance_Message = 0x7f0c0019;
        public static final int UCashier_TextAppearance_ProgressDialog = 0x7f0c001a;
        public static final int UCashier_TextAppearance_Tip = 0x7f0c001b;
        public static final int UCashier_TextAppearance_Title = 0x7f0c001c;
        public static final int UCashier_TextAppearance_Title_Large = 0x7f0c001d;
        public static final int UCashier_Theme_Dialog = 0x7f0c001e;
        public static final int UCashier_Theme_TV = 0x7f0c001f;
        public static final int UCashier_Theme_Translucent = 0x7f0c0020;
        public static final int UCashier_Widget = 0x7f0c0021;
        public static final int UCashier_Widget_ActionBar = 0x7f0c0022;
        public static final int UCashier_Widget_ActionBar_TV = 0x7f0c0023;
        public static final int UCashier_Widget_Button = 0x7f0c0024;
        public static final int UCashier_Widget_Button_TV = 0x7f0c0025;
        public static final int Widget_MiTV_Button = 0x7f0c0026;
        public static final int Widget_MiTV_TextView = 0x7f0c0027;
        public static final int clock_style = 0x7f0c0028;
        public static final int date_num = 0x7f0c0029;
        public static final int default_button_style = 0x7f0c002a;
        public static final int shopv2_tip_textview_style = 0x7f0c002b;
        public static final int shopv2_title_textview_style = 0x7f0c002c;
        public static final int title_textview_style = 0x7f0c002d;
    }

    public static final class string {
        public static final int accept = 0x7f08003f;
        public static final int adapt_all_name = 0x7f080040;
        public static final int adapt_common_name = 0x7f080041;
        public static final int add_address = 0x7f080042;
        public static final int add_cart_failure = 0x7f080043;
        public static final int add_cart_title = 0x7f080044;
        public static final int add_more = 0x7f080045;
        public static final int add_more_good = 0x7f080046;
        public static final int add_shop_cart_ok = 0x7f080047;
        public static final int address_address = 0x7f080048;
        public static final int address_city = 0x7f080049;
        public static final int address_city_template = 0x7f08004a;
        public static final int address_city_template_tv = 0x7f08004b;
        public static final int address_info = 0x7f08004c;
        public static final int address_invalid = 0x7f08004d;
        public static final int address_is_empty = 0x7f08004e;
        public static final int address_name = 0x7f08004f;
        public static final int address_tel = 0x7f080050;
        public static final int address_zip = 0x7f080051;
        public static final int ali_pay = 0x7f080052;
        public static final int ali_pay_bind_title = 0x7f080053;
        public static final int ali_pay_done = 0x7f080054;
        public static final int ali_pay_ok = 0x7f080055;
        public static final int ali_pay_ok_2 = 0x7f080056;
        public static final int ali_pay_title = 0x7f080057;
        public static final int alipay_auth_manage = 0x7f080058;
        public static final int alipay_auth_status_ok = 0x7f080059;
        public static final int alipay_balance_not_enough = 0x7f08005a;
        public static final int alipay_bind_display_name_box = 0x7f08005b;
        public static final int alipay_bind_display_name_tv = 0x7f08005c;
        public static final int alipay_bind_manage_hint = 0x7f08005d;
        public static final int alipay_bind_manage_hint_2 = 0x7f08005e;
        public static final int alipay_confirm_title = 0x7f08005f;
        public static final int alipay_day_limit_error = 0x7f080060;
        public static final int alipay_failure = 0x7f080061;
        public static final int alipay_hint = 0x7f080062;
        public static final int alipay_limit_error = 0x7f080063;
        public static final int alipay_name = 0x7f080064;
        public static final int alipay_name_and_amount = 0x7f080065;
        public static final int alipay_pay_in_process = 0x7f080066;
        public static final int alipay_tips = 0x7f080067;
        public static final int alipay_tips_2 = 0x7f080068;
        public static final int alipay_unbind = 0x7f080069;
        public static final int all_incoming = 0x7f08006a;
        public static final int amount_start = 0x7f08006b;
        public static final int amount_start_value = 0x7f08006c;
        public static final int amount_transfer = 0x7f08006d;
        public static final int amount_transfer_value = 0x7f08006e;
        public static final int anonymous_pay_info = 0x7f08006f;
        public static final int app_name = 0x7f080070;
        public static final int auto_goback = 0x7f080071;
        public static final int auto_miaosha_buy_limit_error = 0x7f080072;
        public static final int auto_miaosha_faq = 0x7f080073;
        public static final int auto_miaosha_pay_done = 0x7f080074;
        public static final int auto_miaosha_pay_done_title_1 = 0x7f080075;
        public static final int auto_miaosha_pay_done_title_2 = 0x7f080076;
        public static final int auto_miaosha_qr_tips = 0x7f080077;
        public static final int auto_miaosha_tel_tips = 0x7f080078;
        public static final int auto_miaosha_tel_tips_1 = 0x7f080079;
        public static final int auto_miaosha_tel_tips_2 = 0x7f08007a;
        public static final int auto_miaosha_tel_tips_account = 0x7f08007b;
        public static final int auto_miaosha_tel_tips_address = 0x7f08007c;
        public static final int bargains = 0x7f08007d;
        public static final int basic_info = 0x7f08007e;
        public static final int bottom_icon_note = 0x7f08007f;
        public static final int btn_cancel = 0x7f080080;
        public static final int btn_cancel_auto_miaosha = 0x7f080081;
        public static final int btn_cancel_auto_miaosha_refresh = 0x7f080082;
        public static final int btn_cancel_auto_miaosha_view_order = 0x7f080083;
        public static final int btn_ok = 0x7f080084;
        public static final int buy = 0x7f080085;
        public static final int buy_amount = 0x7f080086;
        public static final int buy_basic_info = 0x7f080087;
        public static final int buy_desc = 0x7f080088;
        public static final int buy_dingqibao = 0x7f080089;
        public static final int buy_finance_product = 0x7f08008a;
        public static final int buy_info = 0x7f08008b;
        public static final int buy_info_2 = 0x7f08008c;
        public static final int buy_limit_error = 0x7f08008d;
        public static final int buy_list = 0x7f08008e;
        public static final int buy_money = 0x7f08008f;
        public static final int buy_more = 0x7f080090;
        public static final int buy_now = 0x7f080091;
        public static final int buy_phone_suite = 0x7f080092;
        public static final int buy_without_login = 0x7f080093;
        public static final int buying = 0x7f080094;
        public static final int can_not_find_shipment_info = 0x7f080095;
        public static final int can_not_find_shipment_info_2 = 0x7f080096;
        public static final int can_not_get_welfare_list = 0x7f080097;
        public static final int cancel_add_address = 0x7f080098;
        public static final int cancel_jd_order_ok = 0x7f080099;
        public static final int cancel_now = 0x7f08009a;
        public static final int cancel_order_str = 0x7f08009b;
        public static final int cannel_order_error = 0x7f08009c;
        public static final int category_number_fmt = 0x7f08009d;
        public static final int category_str = 0x7f08009e;
        public static final int category_title = 0x7f08009f;
        public static final int cf_count = 0x7f0800a0;
        public static final int cf_current_amount = 0x7f0800a1;
        public static final int cf_current_progress = 0x7f0800a2;
        public static final int cf_deliver = 0x7f0800a3;
        public static final int cf_done = 0x7f0800a4;
    }
}
