package com.telnenor.atronaut;

public final class R {

    private R() {
        // Non-instantiable.
    }

    public static final class id {
        public static int mainRoot = 2131230970;
        public static int gameRoot = 2131230924;
        public static int gameView = 2131230925;
        public static int titleText = 2131231194;
        public static int subtitleText = 2131231159;
        public static int playEasyButton = 2131231080;
        public static int playNormalButton = 2131231081;
        public static int continueButton = 2131230851;
        public static int howToPlayButton = 2131230942;
        public static int settingsButton = 2131231121;

        private id() {
            // Non-instantiable.
        }
    }

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_game = 2131427356;

        private layout() {
            // Non-instantiable.
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int app_tagline = 2131689502;
        public static int app_subtitle = 2131689501;
        public static int btn_play_normal = 2131689517;
        public static int btn_play_easy = 2131689516;
        public static int btn_continue = 2131689510;
        public static int btn_continue_level = 2131689511;
        public static int btn_how_to_play = 2131689512;
        public static int btn_settings = 2131689521;
        public static int btn_pause = 2131689514;
        public static int btn_resume = 2131689520;
        public static int btn_next_level = 2131689513;
        public static int btn_quit = 2131689518;
        public static int btn_play = 2131689515;
        public static int btn_reset_progress = 2131689519;
        public static int game_paused = 2131689541;
        public static int game_win = 2131689542;
        public static int game_lose = 2131689540;
        public static int game_level_complete = 2131689539;
        public static int hud_score = 2131689549;
        public static int hud_oxygen = 2131689547;
        public static int hud_distance = 2131689545;
        public static int hud_rescued = 2131689548;
        public static int hud_level = 2131689546;
        public static int easy_mode_hint = 2131689533;
        public static int how_to_play_body = 2131689544;
        public static int settings_body = 2131689661;

        private string() {
            // Non-instantiable.
        }
    }

    public static final class color {
        public static int space_black = 2131034899;
        public static int nebula_purple = 2131034877;
        public static int star_white = 2131034901;
        public static int accent_cyan = 2131034137;
        public static int accent_orange = 2131034140;
        public static int alien_laser = 2131034141;
        public static int alien_purple = 2131034142;
        public static int asteroid_rock = 2131034145;
        public static int astronaut_suit = 2131034146;
        public static int astronaut_visor = 2131034147;
        public static int button_bg = 2131034158;
        public static int button_stroke = 2131034161;
        public static int danger_red = 2131034168;
        public static int easy_mode_accent = 2131034211;
        public static int hud_text = 2131034218;
        public static int ic_launcher_background = 2131034219;
        public static int indicator_arrow = 2131034220;
        public static int indicator_arrow_glow = 2131034221;
        public static int joystick_knob = 2131034222;
        public static int player_laser = 2131034880;
        public static int rescue_green = 2131034889;
        public static int rocket_boost = 2131034892;
        public static int safe_green = 2131034893;
        public static int ship_hull = 2131034898;
        public static int space_deep = 2131034900;
        public static int tool_accent = 2131034908;
        public static int tool_orange = 2131034909;

        private color() {
            // Non-instantiable.
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {
            // Non-instantiable.
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
            // Non-instantiable.
        }
    }

    public static final class style {
        public static int Theme_AstronautWhereAreYou = 2131755553;
        public static int Theme_AstronautWhereAreYou_Fullscreen = 2131755554;

        private style() {
            // Non-instantiable.
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
            // Non-instantiable.
        }
    }
}
