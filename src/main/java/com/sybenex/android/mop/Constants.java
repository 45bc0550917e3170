/*
 * Shared constant values for the SDK: charset name, key names, storage bucket naming pieces,
 * integer result and login-behaviour codes, numeric module codes grouped by provider, receiver
 * ids, and nested groups for notification types, login types and store codes. The package-private
 * ApiUri group holds relative service paths, many with %s placeholders that callers such as
 * CouponManager fill with String.format before building a request. Apart from getConfigPrivateKey,
 * which only forwards to BaseNdk, nothing here has behaviour or state beyond compile-time
 * constants.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.ndk.BaseNdk;

public class Constants {
    /**
     * Charset name in the form accepted by String.getBytes(String) and Charset.forName.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Name and parameter key for a custom value; the two strings differ, so one cannot stand in
     * for the other.
     */
    public static final String CUSTOM_VALUE_NAME = "custom_value";
    public static final String CUSTOM_VALUE_PARAMETER = "values";

    /**
     * The postfix begins with a dot, so appending it to a name such as "base" yields
     * "base.Android".
     */
    public static final String STORAGE_BUCKET_MAINTENANCE_POSTFIX = ".Android";
    public static final String STORAGE_BUCKET_MAINTENANCE_OBJECT_NAME = "common";

    /**
     * Integer encoding of a boolean result: 0 is false and 1 is true.
     */
    public static final int RESULT_FALSE = 0;
    public static final int RESULT_TRUE = 1;

    /**
     * Login behaviour values are declared out of numeric order (web 2, client 1, select view 3);
     * code must compare the values, never rely on declaration order.
     */
    public static final int LOGIN_BEHAVIOR_WEB = 2;

    public static final int LOGIN_BEHAVIOR_CLIENT = 1;

    public static final int LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW = 3;

    /**
     * Module codes are five digits with the leading digit per provider: 1xxxx Facebook, 2xxxx
     * Google, 3xxxx Beanfun, 4xxxx Twitter. Inside the Facebook range the hundreds digit separates
     * auth (100xx), friend (101xx) and user (102xx) codes. Every value must stay unique across all
     * groups.
     */
    public static final int MODULE_FACEBOOK_AUTH_LOGIN = 10001;
    public static final int MODULE_FACEBOOK_AUTH_LOGOUT = 10002;
    public static final int MODULE_FACEBOOK_AUTH_ASSOCIATE_ACCOUNT = 10003;
    public static final int MODULE_FACEBOOK_AUTH_GET_FACEBOOK_AUTHN_TOKEN = 10005;

    /**
     * 10004 is declared after 10005 but still fills the gap in the Facebook auth range.
     */
    public static final int MODULE_FACEBOOK_AUTH_LOGIN_FACEBOOK = 10004;

    public static final int MODULE_FACEBOOK_FRIEND_GET_LIST = 10101;
    public static final int MODULE_FACEBOOK_FRIEND_SHOW_INVITATION = 10102;
    public static final int MODULE_FACEBOOK_USER_GET_ID = 10201;

    /**
     * The Google range 20001 to 20007 mixes Google sign-in and Play Games entries; a new code must
     * take the next free number, 20008.
     */
    public static final int MODULE_GOOGLE_AUTH_LOGIN = 20001;
    public static final int MODULE_GOOGLE_AUTH_LOGOUT = 20002;
    public static final int MODULE_GOOGLE_AUTH_ASSOCIATE_ACCOUNT = 20003;
    public static final int MODULE_GOOGLE_PLAY_GAME_AUTH_LOGIN = 20004;
    public static final int MODULE_GOOGLE_AUTH_LOGIN_GOOGLE = 20005;
    public static final int MODULE_GOOGLE_AUTH_GET_GOOGLE_AUTHN_TOKEN = 20006;
    public static final int MODULE_GOOGLE_PLAY_GAME_LOGOUT = 20007;

    public static final int MODULE_BEANFUN_AUTH_LOGIN = 30001;
    public static final int MODULE_BEANFUN_AUTH_LOGOUT = 30002;
    public static final int MODULE_BEANFUN_AUTH_LOGIN_BEANFUN = 30003;
    public static final int MODULE_BEANFUN_AUTH_GET_BEANFUN_AUTHN_TOKEN = 30004;

    public static final int MODULE_TWITTER_AUTH_LOGIN = 40001;
    public static final int MODULE_TWITTER_AUTH_LOGOUT = 40002;


    /**
     * Two receiver ids, 0 and 1; keep them distinct.
     */
    public static final int RECEIVER_WEB_VEIW = 0;
    public static final int RECEIVER_CAMPAIGN_WEB_VIEW = 1;

    /**
     * The values are distinct single bits, so they can be combined with | and tested with &, for
     * example REMOTE | LOCAL gives 0x03.
     */
    public static class NotificationType {
        public static final int REMOTE = 0x01;
        public static final int LOCAL = 0x02;
    }

    /**
     * Lowercase string ids; GOOGLE and GOOGLE_PLAY_GAME are different values and must not be
     * treated as the same login type.
     */
    public static class LoginTypes {
        public static final String GAMANIA = "gamania";
        public static final String PLAYNC = "plaync";
        public static final String FACEBOOK = "facebook";
        public static final String GOOGLE = "google";
        public static final String GUEST = "guest";
        public static final String TWITTER = "twitter";
        public static final String GOOGLE_PLAY_GAME = "google_play_game";
    }

    /**
     * StoreCodes.GOOGLE has the same text as LoginTypes.GOOGLE, so a bare "google" string cannot
     * tell which group it came from.
     */
    public static class StoreCodes {
        public static final String GOOGLE = "google";
        public static final String ONE = "one";
    }

    /**
     * Pure delegation to BaseNdk; nothing is cached here, so each call goes to the native side
     * again.
     */
    public static String getConfigPrivateKey() {
        return BaseNdk.getConfigPrivateKey();
    }


    /* package */ static class ApiUri {
        /**
         * SESSIONS and ACCESS_TOKEN each take one argument, while GUEST_TOKEN is a fixed path.
         */
        static final String SESSIONS = "/sessions/v1.0/%s";
        static final String GUEST_TOKEN = "/sessions/v1.0/guest_token";
        static final String ACCESS_TOKEN = "/sessions/v1.0/%s/access_token";
        static final String USERS_ME = "/users/v1.0/me";
        static final String USERS_DEVICE = "/users/v1.0/user/device";
        static final String USERS_DEVICES = "/users/v1.0/user/devices";
        static final String USERS_ME_ACCOUNT_CREDENTIALS = "/users/v1.0/me/account/credentials";
        static final String OAUTH_TOKEN = "/oauth2/v1.0/token";
        static final String USERS_ME_EXTERNAL_ACCOUNT_LINK = "/users/v1.0/me/external_account/link";
        static final String MY_GOOD_REVIEWS = "/goodreviews/v1.0/my/reviews";
        static final String CAMPAIGNS = "/campaigns/v1.0/";
        static final String PAY_TRY = "/mpay/v1.0/payment";
        static final String PAY_FAIL = "/mpay/v1.0/payment/%s/fail";
        static final String GOOGLE_PAY_COMPLETE = "/mpay/v1.0/payment/complete/google";
        static final String ONESTORE_PAY_COMPLETE = "/mpay/v1.0/payment/complete/onestore";
        static final String GET_REBILLING = "/mpay/v1.0/payments/rebilling";
        static final String GET_REBILLING_COUNT = "/mpay/v1.0/payments/rebilling/count";
        static final String MAP = "/logs/v1.0/%s/logs";
        static final String PAY_PROMO_COMPLETE = "/mpay/v1.0/google/promocode/complete";
        static final String SEND_PUSH_WITH_NP = "/users/v1.0/user/device/message";
        static final String GET_PROFILE_IMAGE = "/profileimage/v1.0/game_profile_images/%s";
        static final String SET_PROFILE_IMAGE = "/profileimage/v1.0/my/game_profile_images/%s";
        /**
         * Arguments are count then offset, in that order; the path already contains "?", so any
         * further query parameter must be joined with "&".
         */
        static final String STORAGE_GET_BUCKETS = "/storage/v1.0/buckets?count=%s&offset=%s";
        static final String STORAGE_GET_BUCKET = "/storage/v1.0/buckets/%s";
        static final String STORAGE_GET_BUCKET_OBJECTS = "/storage/v1.0/buckets/%s/objects?count=%s&offset=%s";
        static final String STORAGE_GET_BUCKET_OBJECT = "/storage/v1.0/buckets/%s/objects/%s";
        /**
         * Ends with "?", so the caller must append the query string directly after it.
         */
        static final String STORAGE_GET_MULTIPLE_BUCKET_OBJECTS = "/storage/v1.0/buckets/objects;multi?";
        static final String BACKUP_AUTH_MY_AUTH_TYPES = "/backup_auth/v1.0/my/auth_types";
        static final String BACKUP_AUTH_GET_AUTH_TYPE_INFO = "/backup_auth/v1.0/my/auth_types/%s/info";
        /**
         * The ";start" and ";finish" endings are part of the path literal and come in pairs for
         * each backup auth step; each pair takes the same auth type argument.
         */
        static final String BACKUP_AUTH_START = "/backup_auth/v1.0/my/auth_types/%s/auth;start";
        static final String BACKUP_AUTH_FINISH = "/backup_auth/v1.0/my/auth_types/%s/auth;finish";
        static final String BACKUP_AUTH_REGISTER_START = "/backup_auth/v1.0/my/auth_types/%s/register;start";
        static final String BACKUP_AUTH_REGISTER_FINISH = "/backup_auth/v1.0/my/auth_types/%s/register;finish";
        static final String BACKUP_AUTH_DELETE_START = "/backup_auth/v1.0/my/auth_types/%s/unregister;start";
        static final String BACKUP_AUTH_DELETE_FINISH = "/backup_auth/v1.0/my/auth_types/%s/unregister;finish";
        static final String DEVICE_AUTH_MY_DEVICES = "/device_auth/v1.0/my/devices";
        static final String DEVICE_AUTH_MY_DEVICE_DESCRIPTION = "/device_auth/v1.0/my/devices/%s/description";
        static final String DEVICE_AUTH_START = "/device_auth/v1.0/my/devices/%s/auth;start";
        static final String DEVICE_AUTH_FINISH = "/device_auth/v1.0/my/devices/%s/auth;finish";
        /**
         * Register start takes no device argument, while register finish and the verify and
         * unregister paths need one.
         */
        static final String SECONDARY_AUTH_REGISTER_DEVICE_START = "/secondary_auth/v1.0/my/devices/register;start";
        static final String SECONDARY_AUTH_REGISTER_DEVICE_FINISH = "/secondary_auth/v1.0/my/devices/%s/register;finish";
        static final String SECONDARY_AUTH_VERIFY_DEVICE_START = "/secondary_auth/v1.0/my/devices/%s/verify;start";
        static final String SECONDARY_AUTH_VERIFY_DEVICE_FINISH = "/secondary_auth/v1.0/my/devices/%s/verify;finish";
        static final String SECONDARY_AUTH_UNREGISTER_DEVICE = "/secondary_auth/v1.0/my/devices/%s/unregister";
        static final String SECONDARY_AUTH_AUTH_START = "/secondary_auth/v1.0/my/auth;start";
        static final String SECONDARY_AUTH_AUTH_FINISH = "/secondary_auth/v1.0/my/auth;finish";

        static final String MOBILE_STOCK_GET_MY_PURCHASED_ITEMS = "/mobile_stock/v1.0/my/purchases";
        static final String MOBILE_STOCK_GET_MY_SELLING_ITEMS = "/mobile_stock/v1.0/my/sales";
        static final String MOBILE_STOCK_GET_MY_UNDELIVERED_ITEMS = "/mobile_stock/v1.0/my/deliveries";
        static final String MOBILE_STOCK_GET_POLICY_INFO = "/mobile_stock/v1.0/policies";
        static final String MOBILE_STOCK_CHECK_SALE_LIMIT = "/mobile_stock/v1.0/my/check_sale";
        static final String MOBILE_STOCK_GET_SALES_DATA = "/mobile_stock/v1.0/items";
        static final String ONESTORE_PAYMENTS_TRY = "/mpay/v1.0/payments/try";
        static final String GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE = "/users/v1.0/me/game_accounts/%s";
        static final String START_MOVING_GAME_ACCOUNT_ID = "/users/v1.0/me/game_accounts/move;start";
        static final String FINISH_MOVING_GAME_ACCOUNT_ID = "/users/v1.0/me/game_accounts/move;end";
        static final String GET_GAME_ACCOUNT_ID_MOVABLE_STATE = "/users/v1.0/me/game_accounts/move;check";
        static final String GET_PAY_TRY_INFO = "/mpay/v1.0/payment/try";

        static final String MOBILEBIZ_MY_PROFILE_IMAGES = "/mobilebiz/v1.0/my/profile_images";
        static final String MOBILEBIZ_MY_PROFILE_IMAGE = "/mobilebiz/v1.0/my/profile_image";
        static final String MOBILEBIZ_USERS_PROFILE_IMAGE = "/mobilebiz/v1.0/users/%s/profile_image";
        static final String MOBILE_CONFIG_WHITE_LIST_CHECK = "/mobile_config/v1.0/whitelist/check";
        static final String ACCOUNT_SMS_OPTIN = "/account/v1.0/my/contacts/sms_optin";
        /**
         * Takes two arguments, while PLAYNC_FRIENDS takes one; passing too few arguments to
         * String.format throws MissingFormatArgumentException.
         */
        static final String OTHER_PROVIDER_FRIENDS = "/friends/v1.0/%s/%s/friends";
        static final String PLAYNC_FRIENDS = "/friends/v1.0/%s/friends";
        static final String MOBILE_COUPON_CONSUME_COUPON = "/mobile_coupon/v1.0/coupon/%s/redeem";
        /**
         * Formatted with page index then page size; for example, 2 and 20 give
         * "?page_index=2&page_size=20".
         */
        static final String MOBILE_COUPON_GET_CONSUMED_COUPONS = "/mobile_coupon/v1.0/user_coupons?page_index=%s&page_size=%s";
        static final String MOBILE_TRADE_GET_SELLING_ITEMS = "/mobile_trade/v1.0/sales";
        static final String MOBILE_TRADE_GET_SELLING_ITEM_STATES = "/mobile_trade/v1.0/sales/current_state";
        /**
         * The mobile trade paths with %s need one leading argument; SALES, CURRENT_STATE, POLICIES
         * and AVERAGE_SALE_PRICE need none.
         */
        static final String MOBILE_TRADE_GET_MY_SELLING_ITEMS = "/mobile_trade/v1.0/%s/sales";
        static final String MOBILE_TRADE_CHECK_SALE_LIMIT = "/mobile_trade/v1.0/%s/sales/limit";
        static final String MOBILE_TRADE_GET_UNDELIVERED_EARNINGS = "/mobile_trade/v1.0/%s/deliveries/earnings";
        static final String MOBILE_TRADE_GET_DELIVERED_EARNINGS = "/mobile_trade/v1.0/%s/deliveries/earnings/changes";
        static final String MOBILE_TRADE_GET_POLICY_INFO = "/mobile_trade/v1.0/policies";
        static final String MOBILE_TRADE_GET_AVERAGE_SALE_PRICE_INFO = "/mobile_trade/v1.0/average_sale_price";
    }
}
