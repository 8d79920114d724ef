package com.telnolia.sarkarinaukri24;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int swipeRefresh = 2131231113;
        public static int recyclerJobs = 2131231049;
        public static int btnBackToList = 2131230810;
        public static int articleWebView = 2131230796;
        public static int adsterraBannerView = 2131230788;
        
        public static int tvHeaderTitle = 2131231165; 
        public static int tvCategory = 2131231163;
        public static int tvDate = 2131231164;
        public static int tvJobTitle = 2131231167;
        public static int tvJobDesc = 2131231166;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int item_job_card = 2131427375;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class drawable {
        private drawable() {}
        public static int sn24_official_logo = 2131165409;
    }
}
