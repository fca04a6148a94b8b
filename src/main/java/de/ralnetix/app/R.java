package de.ralnetix.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int bg_dark = 2130837504;
        public static int bg_light = 2130837505;
        public static int brand_blue = 2130837506;
        public static int brand_green = 2130837507;
        public static int brand_purple = 2130837508;
        public static int brand_red = 2130837509;
        public static int brand_yellow = 2130837510;
        public static int icon_bg = 2130837522;
        public static int window_bg = 2130837527;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_chat = 2130968603;
        public static int ic_chevron = 2130968604;
        public static int ic_help = 2130968605;
        public static int ic_home = 2130968606;
        public static int ic_l_activity = 2130968607;
        public static int ic_l_arrow_left = 2130968608;
        public static int ic_l_arrow_right = 2130968609;
        public static int ic_l_bell = 2130968610;
        public static int ic_l_bookmark = 2130968611;
        public static int ic_l_brush = 2130968612;
        public static int ic_l_bulb = 2130968613;
        public static int ic_l_calendar = 2130968614;
        public static int ic_l_chat = 2130968615;
        public static int ic_l_check = 2130968616;
        public static int ic_l_chevron_down = 2130968617;
        public static int ic_l_chevron_up = 2130968618;
        public static int ic_l_church = 2130968619;
        public static int ic_l_clock = 2130968620;
        public static int ic_l_close = 2130968621;
        public static int ic_l_download = 2130968622;
        public static int ic_l_external = 2130968623;
        public static int ic_l_fingerprint = 2130968624;
        public static int ic_l_gamepad = 2130968625;
        public static int ic_l_globe = 2130968626;
        public static int ic_l_heart = 2130968627;
        public static int ic_l_heart_fill = 2130968628;
        public static int ic_l_home = 2130968629;
        public static int ic_l_list = 2130968630;
        public static int ic_l_lock = 2130968631;
        public static int ic_l_logout = 2130968632;
        public static int ic_l_mail = 2130968633;
        public static int ic_l_palette = 2130968634;
        public static int ic_l_pin = 2130968635;
        public static int ic_l_plus = 2130968636;
        public static int ic_l_pot = 2130968637;
        public static int ic_l_shield = 2130968638;
        public static int ic_l_sparkle = 2130968639;
        public static int ic_l_user = 2130968640;
        public static int ic_l_users = 2130968641;
        public static int ic_launcher_background = 2130968642;
        public static int ic_launcher_foreground = 2130968643;
        public static int ic_launcher_monochrome = 2130968644;
        public static int ic_logo = 2130968645;
        public static int ic_logo_b = 2130968646;
        public static int ic_moon = 2130968647;
        public static int ic_more = 2130968648;
        public static int ic_news = 2130968649;
        public static int ic_notif = 2130968650;
        public static int ic_refresh = 2130968651;
        public static int ic_search = 2130968652;
        public static int ic_share = 2130968653;
        public static int ic_star = 2130968654;
        public static int ic_star_outline = 2130968655;
        public static int ic_sun = 2130968656;
        public static int ic_tag = 2130968657;
        public static int splash_icon = 2130968670;
        public static int splash_window = 2130968671;
    }

    public static final class font {
        private font() {}
        public static int fredoka = 2131034112;
        public static int fredoka_var = 2131034113;
        public static int nunito = 2131034114;
        public static int nunito_var = 2131034115;
    }

    public static final class id {
        private id() {}
        public static int action_refresh = 2131099684;
        public static int fit_width = 2131099695;
        public static int glow_anims = 2131099697;
        public static int img_key = 2131099701;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427328;
        public static int logo_b = 2131427348;
        public static int logo_pill_1 = 2131427349;
        public static int logo_pill_2 = 2131427350;
        public static int logo_pill_3 = 2131427351;
        public static int logo_pill_4 = 2131427352;
        public static int logo_pill_5 = 2131427353;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131492864;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131623936;
    }
}
