package com.lormeza.sharepage;

public final class R {
    private R() {}

    public static final class anim {
        public static final int slide_down=0x7f010018;
        public static final int slide_up=0x7f01001a;

        private anim() {}
    }
    public static final class color {
        public static final int dark=0x7f040042;
        public static final int gray=0x7f04004d;
        public static final int hiwamoegi=0x7f040052;
        public static final int mizu=0x7f040061;
        public static final int momo=0x7f040062;
        public static final int ruri=0x7f040072;
        public static final int softer_white=0x7f04007d;
        public static final int transparent=0x7f040086;
        public static final int white=0x7f040089;

        private color() {}
    }
    public static final class dimen {
        public static final int page_item_height=0x7f050087;
        public static final int page_item_width=0x7f050088;
        public static final int page_min_height=0x7f050089;
        public static final int page_text_size=0x7f05008a;

        private dimen() {}
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f06007b;
        public static final int ico_facebook=0x7f06007c;
        public static final int ico_gmail=0x7f06007d;
        public static final int ico_gplus=0x7f06007e;
        public static final int ico_share=0x7f06007f;
        public static final int ico_twitter=0x7f060080;
        public static final int ico_wechat=0x7f060081;
        public static final int ico_weibo=0x7f060082;
        public static final int ico_whatsapp=0x7f060083;
        public static final int logo_gcs=0x7f060095;
        public static final int rounded_block=0x7f0600b6;

        private drawable() {}
    }
    public static final class id {
        public static final int gl_share_list=0x7f070075;
        public static final int ll_item_email=0x7f070099;
        public static final int ll_item_facebook=0x7f07009a;
        public static final int ll_item_twitter=0x7f07009b;
        public static final int ll_item_weibo=0x7f07009c;
        public static final int ll_item_weixin_friends=0x7f07009d;
        public static final int tv_page_title=0x7f070116;

        private id() {}
    }
    public static final class layout {
        public static final int share_page=0x7f0a0043;

        private layout() {}
    }
    public static final class string {
        public static final int app_name=0x7f0c001c;
        public static final int application_is_missing=0x7f0c001d;
        public static final int application_not_found=0x7f0c001e;
        public static final int beta_app_name=0x7f0c001f;
        public static final int page_cancel=0x7f0c004f;
        public static final int page_title=0x7f0c0050;
        public static final int share_item_facebook=0x7f0c005a;
        public static final int share_item_gmail=0x7f0c005b;
        public static final int share_item_google_plus=0x7f0c005c;
        public static final int share_item_other=0x7f0c005d;
        public static final int share_item_twitter=0x7f0c005e;
        public static final int share_item_weibo=0x7f0c005f;
        public static final int share_item_weixin=0x7f0c0060;
        public static final int share_item_weixin_friends=0x7f0c0061;
        public static final int share_item_whatsapp=0x7f0c0062;
        public static final int wx_app_id=0x7f0c0065;

        private string() {}
    }
    public static final class style {
        public static final int PageAnimation=0x7f0d00b1;
        public static final int PageTheme=0x7f0d00b2;
        public static final int card_block=0x7f0d017d;
        public static final int share_item_block=0x7f0d017e;
        public static final int share_item_image=0x7f0d017f;
        public static final int share_item_text=0x7f0d0180;

        private style() {}
    }
}
