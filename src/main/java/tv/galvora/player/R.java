package tv.galvora.player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int galvora_accent = 2130968588;
        public static int galvora_background = 2130968589;
        public static int galvora_muted = 2130968590;
        public static int galvora_panel = 2130968591;
        public static int galvora_text = 2130968592;

        private color() {
        }
    }

    public static final class dimen {
        public static int edge_h = 2131034119;
        public static int edge_v = 2131034120;
        public static int space_xs = 2131034198;
        public static int space_s = 2131034196;
        public static int space_m = 2131034195;
        public static int space_l = 2131034194;
        public static int space_xl = 2131034197;
        public static int space_2xl = 2131034193;
        public static int type_headline_small = 2131034207;
        public static int type_title_medium = 2131034208;
        public static int type_title_small = 2131034209;
        public static int type_body_large = 2131034204;
        public static int type_body_medium = 2131034205;
        public static int type_body_small = 2131034206;
        public static int touch_target = 2131034203;
        public static int rail_width = 2131034192;
        public static int player_top_scrim = 2131034191;
        public static int player_bottom_scrim = 2131034189;
        public static int player_primary_padding = 2131034190;
        public static int media_featured_height = 2131034166;
        public static int media_featured_title = 2131034169;
        public static int media_featured_number = 2131034168;
        public static int media_featured_inset = 2131034167;
        public static int media_shelf_title = 2131034172;
        public static int media_shelf_height = 2131034171;
        public static int media_card_width = 2131034165;
        public static int media_card_height = 2131034163;
        public static int media_card_image_height = 2131034164;
        public static int media_card_gap = 2131034162;
        public static int media_section_gap = 2131034170;
        public static int media_touch_target = 2131034173;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int control_focus = 2131099649;
        public static int ic_arrow_left = 2131099731;
        public static int ic_arrow_right = 2131099732;
        public static int ic_audio = 2131099733;
        public static int ic_back = 2131099734;
        public static int ic_cc = 2131099741;
        public static int ic_channels = 2131099742;
        public static int ic_close = 2131099743;
        public static int ic_filter = 2131099744;
        public static int ic_fit = 2131099745;
        public static int ic_fullscreen = 2131099746;
        public static int ic_more = 2131099747;
        public static int ic_next = 2131099748;
        public static int ic_notice = 2131099749;
        public static int ic_previous = 2131099750;
        public static int ic_search = 2131099751;
        public static int ic_settings = 2131099752;
        public static int ic_star = 2131099753;
        public static int galvora = 2131099754;
        public static int galvora_startup = 2131099755;
        public static int launch_screen = 2131099756;
        public static int media_featured_background = 2131099757;
        public static int media_featured_shade = 2131099758;
        public static int player_bottom_fade = 2131099772;
        public static int player_top_fade = 2131099773;
        public static int splash_logo = 2131099774;
        public static int tv_banner = 2131099775;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        public static int AppThemeBase = 2131558401;
        public static int GalvoraFeaturedEyebrow = 2131558434;
        public static int GalvoraFeaturedSubtitle = 2131558435;
        public static int GalvoraFeaturedTitle = 2131558436;
        public static int GalvoraFilterPanel = 2131558437;
        public static int GalvoraShelfTitle = 2131558438;

        private style() {
        }
    }

    public static final class id {
        public static int exo_center_controls = 2131230781;
        public static int exo_bottom_bar = 2131230779;
        public static int exo_duration = 2131230787;
        public static int exo_play_pause = 2131230806;
        public static int exo_position = 2131230808;
        public static int exo_progress = 2131230810;
        public static int player_view = 2131230876;
        public static int galvora_top_band = 2131230862;
        public static int galvora_overlay = 2131230856;
        public static int galvora_back = 2131230848;
        public static int galvora_channels = 2131230849;
        public static int galvora_title = 2131230861;
        public static int galvora_favourite = 2131230850;
        public static int galvora_playback_info = 2131230857;
        public static int galvora_more = 2131230854;
        public static int galvora_previous = 2131230858;
        public static int galvora_group = 2131230853;
        public static int galvora_subtitles = 2131230860;
        public static int galvora_audio = 2131230847;
        public static int galvora_fit = 2131230851;
        public static int galvora_next = 2131230855;
        public static int galvora_settings = 2131230859;
        public static int galvora_fullscreen = 2131230852;
        public static int featured_image = 2131230829;
        public static int featured_placeholder = 2131230830;
        public static int featured_eyebrow = 2131230828;
        public static int featured_title = 2131230832;
        public static int featured_subtitle = 2131230831;
        public static int featured_actions = 2131230827;
        public static int shelf_title = 2131230887;
        public static int shelf_actions = 2131230884;
        public static int shelf_content = 2131230885;
        public static int shelf_range = 2131230886;

        private id() {
        }
    }

    public static final class layout {
        public static int player_controls = 2131361822;
        public static int player_surface = 2131361824;
        public static int media_featured = 2131361805;
        public static int media_shelf = 2131361806;

        private layout() {
        }
    }

    public static final class anim {
        public static int filter_enter = 2130771968;
        public static int filter_exit = 2130771969;

        private anim() {
        }
    }
}
