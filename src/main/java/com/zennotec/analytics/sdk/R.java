package com.zennotec.analytics.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static int hina_cloud_tag_view_activity = 2131231074;
        public static int hina_cloud_tag_view_fragment_name = 2131231075;
        public static int hina_cloud_tag_view_fragment_name2 = 2131231076;
        public static int hina_cloud_tag_view_id = 2131231077;
        public static int hina_cloud_tag_view_ignored = 2131231078;
        public static int hina_cloud_tag_view_keyboard = 2131231079;
        public static int hina_cloud_tag_view_onclick_timestamp = 2131231080;
        public static int hina_cloud_tag_view_properties = 2131231081;
        public static int hina_cloud_tag_view_rn_key = 2131231082;
        public static int hina_cloud_tag_view_value = 2131231083;
        public static int hina_cloud_tag_view_webview = 2131231084;

        private id() {
        }
    }

    public static final class string {
        public static int hina_cloud_carrier0 = 2131755741;
        public static int hina_cloud_carrier1 = 2131755742;
        public static int hina_cloud_carrier2 = 2131755743;
        public static int hina_cloud_carrier_mobile = 2131755744;
        public static int hina_cloud_carrier_satellite = 2131755745;
        public static int hina_cloud_carrier_telecom = 2131755746;
        public static int hina_cloud_carrier_tietong = 2131755747;
        public static int hina_cloud_carrier_unicom = 2131755748;
        public static int hina_cloud_carrier_unknown = 2131755749;

        private string() {
        }
    }
}
