package nu.ixvolin.mylibrary;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static final int adUnitId        = 0x7f03002a;
        public static final int gnt_template_type = 0x7f030213;
        public static final int placement_id    = 0x7f030376;
        public static final int showAtStart     = 0x7f0303c3;
    }

    public static final class color {
        private color() {}
        public static final int gnt_ad_color    = 0x7f05006f;
        public static final int gnt_outline     = 0x7f050070;
        public static final int gnt_transparent = 0x7f050071;
        public static final int gnt_white       = 0x7f050072;
    }

    public static final class dimen {
        private dimen() {}
        public static final int ad_text_margin_8   = 0x7f060051;
        public static final int gnt_default_margin = 0x7f060096;
        public static final int gnt_no_margin      = 0x7f060097;
        public static final int gnt_no_size        = 0x7f060098;
    }

    public static final class drawable {
        private drawable() {}
        public static final int gnt_btn_selector_new = 0x7f07009b;
    }

    public static final class id {
        private id() {}
        public static final int ad_text         = 0x7f080044;
        public static final int background     = 0x7f080056;
        public static final int body            = 0x7f08005c;
        public static final int btnAgree        = 0x7f080064;
        public static final int btnCancel       = 0x7f080065;
        public static final int content         = 0x7f080080;
        public static final int cta             = 0x7f080087;
        public static final int icon            = 0x7f0800d3;
        public static final int ivBackground    = 0x7f0800e3;
        public static final int media_view      = 0x7f080119;
        public static final int middle          = 0x7f08011b;
        public static final int midmidmid       = 0x7f08011c;
        public static final int my_template     = 0x7f08013e;
        public static final int native_ad_view  = 0x7f08013f;
        public static final int pb              = 0x7f080169;
        public static final int primary         = 0x7f080173;
        public static final int rating_bar      = 0x7f080177;
        public static final int secondLine      = 0x7f08019e;
        public static final int tvAccDetail     = 0x7f0801f6;
        public static final int tvPercent       = 0x7f0801f8;
        public static final int tvTitle         = 0x7f0801f9;
    }

    public static final class layout {
        private layout() {}
        public static final int dialog_downloading             = 0x7f0b0032;
        public static final int dialog_universal_agreement     = 0x7f0b0035;
        public static final int gnt_medium_template_view_new   = 0x7f0b0037;
        public static final int gnt_small_template_view_new        = 0x7f0b0038;
        public static final int gnt_small_template_view_new_view   = 0x7f0b0039;
        public static final int native_medium_preference_layout    = 0x7f0b0071;
        public static final int native_small_preference_layout     = 0x7f0b0072;
        public static final int native_small_view_layout           = 0x7f0b0073;
        public static final int splash_screen                      = 0x7f0b008e;
    }

    public static final class string {
        private string() {}
        public static final int close       = 0x7f11002c;
        public static final int downloading = 0x7f110044;
        public static final int empty       = 0x7f110045;
    }

    public static final class styleable {
        private styleable() {}

        public static final int NativeMediumPreference_adUnitId   = 0;
        public static final int NativeMediumPreference_showAtStart = 1;
        public static final int[] NativeMediumPreference = {
                attr.adUnitId, attr.showAtStart
        };

        public static final int NativeSmallPreference_adUnitId    = 0;
        public static final int NativeSmallPreference_showAtStart = 1;
        public static final int[] NativeSmallPreference = {
                attr.adUnitId, attr.showAtStart
        };

        public static final int NativeSmallViewOpenme_placement_id = 0;
        public static final int[] NativeSmallViewOpenme = {
                attr.placement_id
        };

        public static final int TemplateView_gnt_template_type = 0;
        public static final int[] TemplateView = {
                attr.gnt_template_type
        };
    }
}
