package cn.jf.szbdgame;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background=2130968636;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background=2131099861;
        public static int icon=2131099863;
        public static int splash=2131099905;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=2131492881;
        public static int ic_launcher_foreground=2131492882;
        public static int ic_launcher_round=2131492883;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=2131558427;
        public static int dcloud_privacy_prompt_accept_button_text=2131558657;
        public static int dcloud_privacy_prompt_message=2131558659;
        public static int dcloud_privacy_prompt_refuse_button_text=2131558660;
        public static int dcloud_privacy_prompt_title=2131558661;
        public static int dcloud_second_privacy_prompt_accept_button_text=2131558668;
        public static int dcloud_second_privacy_prompt_message=2131558669;
        public static int dcloud_second_privacy_prompt_refuse_button_text=2131558670;
        public static int dcloud_second_privacy_prompt_title=2131558671;
        private string() {}
    }
    public static final class style {
        public static int AppTheme=2131623945;
        public static int Theme_MyAppTheme=2131624222;
        private style() {}
    }
}
