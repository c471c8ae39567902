package com.renledex.socket;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837767;
    }

    public static final class layout {
        public static final int activity_main = 2130903069;
        public static final int fragment_main = 2130903145;
    }

    public static final class string {
        public static final int action_settings = 2131165299;
        public static final int app_name = 2131165297;
        public static final int hello_world = 2131165298;
    }

    public static final class id {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296278;
        public static final int activity_vertical_margin = 2131296279;
    }
}
