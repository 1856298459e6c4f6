/*
 * Plain public-field holders with no behaviour. Gson builds them by reflection and matches each
 * JSON key to a field of exactly the same name, so renaming a field silently drops that value. A
 * key the JSON lacks leaves the field at 0, false or null, and an extra key is ignored. A value of
 * the wrong kind, such as non-numeric text for an int, makes Gson throw. Nested classes mirror
 * nested JSON objects, and several replies share the msg, code, rand and content header whose
 * handling parseStart shows for start.
 */
package com.zenvoza.entity;

import java.util.List;

/**
 * The app's data model. Gson fills these from the server's replies; a few are built by the app itself
 * (PrivateData, lishiKwaiData, itemData, smallData and the adapters' row holders).
 */
public class Entity {

    /**
     * Element of start.adData, which parseStart copies to application.adData. content reuses
     * doingContentJson, so an ad and a doingData entry carry the same nested object.
     */
    public static class adData {
        public int ad_type;
        public int click_type;
        public String title;
        public String sub_title;
        public String btn_title;
        public String images;
        public doingContentJson content;
    }

    /**
     * Carries only the outcome flag and text, with no code or rand.
     */
    public static class addSmall {
        public boolean msg;
        public String content;
    }

    /**
     * wxpaystr and qqpaystr have the same two fields. start and pay_list each hold one of all
     * three, and parseStart copies start's set into application.
     */
    public static class alipaystr {
        public int status;
        public String type;
    }

    /**
     * parseStart copies jump_url to application.jumpUrl and compares service_ver as text with the
     * installed versionName. The whole object goes to UpdateDialog.showUpdate.
     */
    public static class appstr {
        public String jump_url;
        public String service_ver;
        public String update_str;
        public String down_url;
        public String down_url2;
    }

    /**
     * Has no fields: Gson accepts any JSON object here and keeps none of it. newregs and
     * RankingUserClass behave the same way.
     */
    public static class bdGifson {
    }

    public static class bindingSpread {
        public boolean msg;
        public String content;
    }

    /**
     * If the reply has no data key, data stays null rather than becoming an empty list.
     */
    public static class checkComm {
        public boolean msg;
        public String content;
        public List<checkCommData> data;
    }

    public static class checkCommData {
        public String userport;
        public String username;
        public String content;
        public String id;
    }

    /**
     * CommDeteilA and CommDeteilB differ only in B's edit list. Their amounts are Strings, and
     * Gson also accepts a JSON number for a String field and keeps its text.
     */
    public static class CommDeteilA {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public String status;
        public String stop_str;
        public String u_money;
        public String u_top_num;
        public String unit;
        public String price;
        public String min_num;
        public String jar;
        public String introduction;
    }

    public static class CommDeteilB {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public String status;
        public String stop_str;
        public String u_money;
        public String u_top_num;
        public String unit;
        public String price;
        public String min_num;
        public String jar;
        public List<CommDeteilEdit> edit;
        public String introduction;
    }

    /**
     * Adds nothing to exchangeEditItem. Gson fills inherited public fields too, so the same keys
     * apply.
     */
    public static class CommDeteilEdit extends exchangeEditItem {
    }

    public static class dailiContent {
        public boolean msg;
        public String content;
        public String money;
    }

    /**
     * Held by proxyDetails.rmb_images, so the JSON there is an object that wraps a data list, not
     * a bare list.
     */
    public static class dailiImages {
        public List<dailiImagesItem> data;
    }

    // element of dailiImages.data; the code never names this class.
    public static class dailiImagesItem {
        public String images;
    }

    public static class doingContentJson {
        public String url;
        public boolean token;
        public String title;
        public String app_name;
        public String act_name;
    }

    /**
     * Element of start.doingData, which parseStart copies to application.doingData.
     */
    public static class doingData {
        public String end_time;
        public int type;
        public doingContentJson content;
        public String images;
        public String title;
    }

    public static class exchangeArray {
        public List<exchangeArrayData> data;
    }

    public static class exchangeArrayData {
        public String images;
        public int id;
        public int status;
        public String error_str;
        public String title;
        public int price;
    }

    /**
     * xg_num, xg_time and sto_num are ints. Gson also accepts a quoted numeric string for them,
     * but non-numeric text throws.
     */
    public static class exchangeDetails {
        public String images;
        public String title;
        public int status;
        public String error_str;
        public int xg_num;
        public int xg_time;
        public String unit;
        public String desc;
        public List<exchangeEditItem> edit;
        public int price;
        public int id;
        public int sto_num;
    }

    // element of exchangeDetails.edit; CommDeteilEdit is the same for CommDeteilB.edit.
    public static class exchangeEditItem {
        public String hint;
        public int len;
        public String type;
        public String bz;
    }

    public static class exchangeRecord {
        public boolean msg;
        public String content;
        public List<exchangeRecordData> data;
    }

    public static class exchangeRecordData {
        public String title;
        public String num;
        public String unit;
        public String edit;
        public String time;
        public String images;
        public int status;
        public String id;
        public String error_str;
    }

    /**
     * Copied whole to application.fansData. All five amounts are Strings, so parsing does no
     * number conversion on them.
     */
    public static class fansData {
        public String commTopMoney;
        public String commTopExtraMoney;
        public String commTopServiceMoney;
        public String liveMoney;
        public String livePushMoney;
    }

    /**
     * images is an int here, unlike the String images fields elsewhere, so a text value in this
     * key makes Gson throw.
     */
    public static class fenleiCommJson {
        public int images;
        public String name;
        public List<String> value;
    }

    /**
     * winner and people_data hold nested winnerJson and treasureList objects. people is an int
     * here but a String in treasureList.
     */
    public static class getTreasure {
        public boolean msg;
        public String content;
        public int tid;
        public int current_people;
        public int people;
        public int money;
        public String name;
        public int u_people;
        public String images;
        public int opener;
        public int toTid;
        public int toTime;
        public winnerJson winner;
        public String treasure_money;
        public List<treasureList> people_data;
    }

    public static class gift {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public String time;
    }

    public static class helpJson {
        public String name;
        public String value;
    }

    /**
     * Holds the fields of both adData (sub_title, btn_title) and doingData (type, title, images,
     * content), plus ad and position.
     */
    public static class itemData {
        public boolean ad;
        public int type;
        public String sub_title;
        public String btn_title;
        public String images;
        public String title;
        public int position;
        public doingContentJson content;
    }

    public static class kwaiInfo {
        public int result;
        public String userId;
    }

    /**
     * Same msg, code, rand and content header as start, with a list of kwaiPhotoList entries.
     */
    public static class kwaiPhoto {
        public boolean msg;
        public List<kwaiPhotoList> data;
        public int code;
        public String rand;
        public String content;
    }

    public static class kwaiPhotoList {
        public String images;
        public String timestamp;
        public String photoId;
    }

    /**
     * Element of PrivateData.lishi_kwaiuser. It is written to and read back from private.json
     * along with the rest of the saved data.
     */
    public static class lishiKwaiData {
        public String kwaiuser;
        public String user_images;
        public String username;
    }

    public static class liveArr {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public List<liveArrlist> data;
    }

    public static class liveArrlist {
        public String port_image;
        public String username;
        public String label;
        public String sign;
        public int status;
        public String start_time_text;
        public String intent_url;
    }

    public static class liveTop {
        public boolean msg;
        public List<liveTopData> data;
    }

    public static class liveTopData {
        public String username;
        public String type;
        public String sign;
        public String intent_url;
        public String user_images;
    }

    /**
     * small reuses smallData, the same element type that user_info.small holds.
     */
    public static class login {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public String userid;
        public int money;
        public String userPort;
        public String username;
        public String token;
        public String phone;
        public int top_num;
        public int svip_exp;
        public int issc;
        public int spread_num;
        public int spread_money;
        public int daili;
        public boolean spread2_status;
        public List<smallData> small;
    }

    public static class message {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public String cha;
    }

    public static class mianJson {
        public String sign;
        public String limited;
        public String spread;
        public String phone;
        public String spread_content;
    }

    /**
     * Same header as start, with its list element declared inside this class.
     */
    public static class moneyRecord {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public List<RecordItem> data;

        /**
         * Must stay static: Gson cannot build a non-static inner class without an enclosing
         * instance.
         */
        public static class RecordItem {
            public String name;
            public String text;
            public String plus_less;
            public String time;
        }
    }

    public static class myPhoto {
        public boolean msg;
        public List<myPhotolist> data;
        public int code;
        public String rand;
        public String content;
    }

    /**
     * Every number here is an int, so a fractional value in any of them makes Gson throw.
     */
    public static class myPhotolist {
        public int re_time;
        public int top;
        public int share;
        public String photo_image;
        public int fenlei;
        public String name;
        public String content;
        public String time;
        public int status;
        public int linked;
        public String error_text;
        public int spid;
        public int id;
        public int a_num;
        public int b_num;
    }

    public static class newregs {
    }

    public static class openInstall {
        public String i;
        public String s;
    }

    public static class OrderQuery {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public String money;
        public String ratio;
        public String order_state;
        public String need_num_0;
        public String start_num;
        public String now_num;
    }

    /**
     * Carries its own set of the three pay entries, separate from the set that start delivers into
     * application.
     */
    public static class pay_list {
        public boolean msg;
        public int code;
        public String rand;
        public List<pay_list_data> data;
        public String content;
        public alipaystr alipay_str;
        public wxpaystr wxpay_str;
        public qqpaystr qqpay_str;
    }

    public static class pay_list_data {
        public int money;
        public String rmb;
        public int extra_money;
        public int jp_num;
        public int top_num;
    }

    public static class payStatus {
        public boolean msg;
        public int num;
        public int code;
        public String rand;
        public boolean nlb;
    }

    /**
     * acStart.loadPrivateData reads this from private.json in the files directory. spreadid goes
     * to application.spreadId, the only field whose name differs from its target, so the pairing
     * must be kept in both places.
     */
    public static class PrivateData {
        public int live_time;
        public String userid;
        public String kwaiuser;
        public String token;
        public int gg_id;
        public int daili_gg_id;
        public List<lishiKwaiData> lishi_kwaiuser;
        public String spreadid;
        public String channel;
        public int zanzhu_tips;
        public int small_uid;
    }

    public static class proxyCount {
        public boolean msg;
        public String content;
        public List<proxyCountItem> data;
    }

    // element of proxyCount.data; the code never names this class.
    public static class proxyCountItem {
        public String title;
        public String money;
    }

    /**
     * rmb_images is a dailiImages object, not a list. data holds proxyDetailsItem entries.
     */
    public static class proxyDetails {
        public boolean msg;
        public String content;
        public String month_regs;
        public String all_regs;
        public String daili_prop_2;
        public String spread2_b_num;
        public String month_money;
        public String all_money;
        public String day_regs;
        public String day_money;
        public String daili_money;
        public String daili_prop;
        public dailiImages rmb_images;
        public List<proxyDetailsItem> data;
    }

    // element of proxyDetails.data; the code never names this class.
    public static class proxyDetailsItem {
        public float money;
        public String title;
        public String content;
        public String time;
    }

    public static class qqpaystr {
        public int status;
        public String type;
    }

    public static class RankingUserClass {
    }

    public static class sameCityEntity {
        public boolean msg;
        public String content;
        public String user_id;
        public String photo_id;
    }

    /**
     * start uses this same shape for both its share_data and spread lists.
     */
    public static class share {
        public String url;
        public String title;
        public String description;
        public String images;
    }

    public static class small {
        public boolean msg;
        public String content;
        public List<smallData> data;
    }

    /**
     * userid is an int here but a String in login and user_info, so the two cannot be compared
     * without conversion.
     */
    public static class smallData {
        public int userid;
        public String username;
        public String kwai_user;
        public String userport;
        public int zhu;
    }

    /**
     * Element of start.sortData. It holds its own list of sortDataItem, so the start reply nests
     * two list levels.
     */
    public static class sortData {
        public List<sortDataItem> data;
        public int id;
        public String images;
        public String sortName;
    }

    /**
     * color is a list of Strings. A missing key leaves it null.
     */
    public static class sortDataItem {
        public int v;
        public String id;
        public String h_price;
        public String images;
        public String name;
        public int isPhoto;
        public List<String> color;
    }

    public static class spreadUserArr {
        public boolean msg;
        public List<spreadUserArrData> data;
        public int code;
        public String rand;
        public String content;
    }

    public static class spreadUserArrData {
        public String images;
        public String username;
        public String time;
    }

    // start-up data read by acStart into the application fields of the same names
    public static class start {
        /**
         * When msg is false, parseStart either requests again (code 1100, with the path taken from
         * rand) or shows content. Every other field is read only when msg is true.
         */
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public boolean bug;
        public List<sortData> sortData;
        public List<adData> adData;
        public List<doingData> doingData;
        public List<liveTopData> live;
        public List<share> share_data;
        public List<share> spread;
        public mianJson mianJson;
        public fansData fansData;
        public List<Integer> userExp;
        /**
         * parseStart reads app_str on every successful reply, so that reply needs it present.
         */
        public appstr app_str;
        public String kfqq;
        public String gg_text;
        public int ser_gg_id;
        public int gg_display;
        public int ser_daili_gg_id;
        public String daili_gg_text;
        public wxpaystr wxpay_str;
        public alipaystr alipay_str;
        public qqpaystr qqpay_str;
    }

    public static class svipPhoto {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public List<svipPhotolist> data;
    }

    public static class svipPhotolist {
        public String id;
        public int fenlei;
        public String name;
        public String photo_image;
        public String time;
        public String content;
        public String sq_order;
        public int sq_tui;
        public String tui_text;
    }

    public static class SvipPrivileArr {
        public boolean msg;
        public int code;
        public String rand;
        public List<SvipPrivileArrlist> data;
    }

    public static class SvipPrivileArrlist {
        public String lv;
        public String top_rebate;
        public String lb_time;
        public String money_addition;
        public String refresh;
        public String vip_area;
    }

    public static class taskContext {
        public boolean msg;
        public int code;
        public String content;
        public int id;
        public String customize;
        public String intent_url;
        public String photo_image;
    }

    public static class taskStatus {
        public boolean msg;
        public String task_content;
        public String task_title;
        public int code;
        public String content;
    }

    /**
     * Element of getTreasure.people_data. Its people field is text, not a number.
     */
    public static class treasureList {
        public String userImages;
        public String username;
        public String people;
    }

    /**
     * Same user fields as login, but without token, userPort, username or phone.
     */
    public static class user_info {
        public boolean msg;
        public String content;
        public String userid;
        public int money;
        public int spread_num;
        public int spread_money;
        public int top_num;
        public int issc;
        public int svip_exp;
        public List<smallData> small;
    }

    public static class userTreasure {
        public boolean msg;
        public int code;
        public String rand;
        public String content;
        public List<userTreasureArr> data;
    }

    public static class userTreasureArr {
        public winnerJson winner;
        public String title;
        public String content;
        public int opener;
    }

    /**
     * Shared by getTreasure.winner and userTreasureArr.winner.
     */
    public static class winnerJson {
        public String username;
        public String userid;
        public String userImages;
    }

    public static class wxpaystr {
        public int status;
        public String type;
    }
}
