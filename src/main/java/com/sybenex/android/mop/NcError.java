/*
 * Defines the SDK's error vocabulary and a few helpers for turning failures into data. Error
 * constants carry six-digit codes, Domain constants carry the number of the operation that failed,
 * and NP holds plain int codes that the static predicates test. Error.getError maps an incoming
 * int back to a constant by a linear scan, using UNKNOWN as the fallback. buildErrorJsonObject
 * packs an Error and an optional message into a fresh NcJSONObject, using the constant's name when
 * the message is empty. No mutable state is shared: every member is a constant, an enum or a
 * static method, so calls can come in any order and from any thread.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.NcJSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Holder class with no instance members; everything is reached statically, as in
 * NcError.Error.UNKNOWN or NcError.isInvalidSession(code).
 */
public class NcError
{
    /**
     * Key names for error JSON. buildErrorJsonObject writes the numeric code under KEY_ERROR
     * ("error") and writes the text under the literal key "text", not under KEY_MESSAGE, so
     * readers of its output must look up "text".
     */
    public static final String KEY_ERROR = "error";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Inside NcError the simple name Error refers to this enum and shadows java.lang.Error, so
     * code outside this class has to write NcError.Error or import it explicitly. Codes are
     * grouped by their hundreds: for example, common codes are 1001xx, auth codes 1002xx and
     * payment codes 1003xx, and the ONE_STORE errors at 1019xx line up with the ONE_STORE domains
     * at 19xx.
     */
    public enum Error
    {
        //@formatter:off
        // COMMON
        UNKNOWN                                                 (100100),
        /**
         * UNKNOWN, declared just above, is 100100. getError returns it both for that exact code
         * and for any code no constant carries.
         */
        NOT_INITIALIZED                                         (100101),
        EMPTY_APP_ID_OR_APP_SIGNATURE                           (100102),
        UNAVAILABLE_SERVER                                      (100103),
        NETWORK_NO_CONNECTION                                   (100104),
        NETWORK_TIMEOUT                                         (100105),
        INVALID_JSON_DATA                                       (100106),
        INVALID_PARAMETER                                       (100107),
        USER_CANCELED                                           (100108),
        INVALID_RESPONSE_DATA                                   (100109),
        NOT_FOUND_GOOGLE_ACCOUNT                                (100110),
        ABNORMAL_TERMINATED                                     (100111),
        NETWORK_ERROR                                           (100112),
        GOOGLE_PLAY_SERVICES_NOT_AVAILABLE                      (100113),
        NOT_LOGGED_IN                                           (100114),
        INVALID_PERMISSION                                      (100115),
        TOO_BUSY                                                (100116),
        NO_DATA                                                 (100117),
        NOT_SET_SERVER_URL                                      (100118),
        OS_VERSION_NOT_SUPPORTED                                (100119),
        APPLICATION_NOT_INSTALLED                               (100120),
        TRANSACTION_ID_NOT_FOUND                                (100121),
        DUPLICATED_KEY                                          (100122),
        DISABLE_LOG                                             (100123),
        GAME_ACCOUNT_ID_NOT_FOUND                               (100124),
        DECRYPTION_FAIL                                         (100125),
        CRYPTO_KEY_NOT_FOUND                                    (100126),

        // ---------------------------------------------------------------------------

        // AUTH
        INVALID_SESSION                                         (100201),
        ACCOUNT_NOT_ASSOCIATED                                  (100202),
        ACCOUNT_MISMATCHED                                      (100203),
        FACEBOOK_LOGIN_FAIL                                     (100204),
        GOOGLE_LOGIN_FAIL                                       (100205),
        PLAYNC_LOGIN_FAIL                                       (100206),
        NOT_AVAILABLE_APPLE_GAME_CENTER                         (100207),
        GOOGLE_SIGN_IN_FAIL                                     (100208),
        SESSION_NOT_CREATED                                     (100209),
        MOVE_ACCOUNT_INVALID_SESSION                            (100210),
        /**
         * 100211 is skipped between MOVE_ACCOUNT_INVALID_SESSION (100210) and TWITTER_FAIL
         * (100212), so getError(100211) yields UNKNOWN rather than a neighbouring constant.
         */
        TWITTER_FAIL                                            (100212),
        BEANFUN_LOGIN_FAIL                                      (100213),
        BEANFUN_SDK_FAIL                                        (100214),
        GAME_ACCOUNT_ID_ARE_THE_SAME                            (100215),
        FACEBOOK_GRAPH_REQUEST_FAIL                             (100216),

        // ---------------------------------------------------------------------------

        // PAYMENT
        INVALID_ITEM_TYPE                                       (100301),
        INVALID_ITEM_INFO                                       (100302),
        // STORE START
        NOT_EXIST_INCOMPLETED_PAYMENTS                          (100306),
        IAB_SETUP                                               (100307),
        IAB_QUERY_INVENTORY_FAIL                                (100308),
        IAB_PURCHASE_FAIL                                       (100309),
        IAB_ITEM_ALREADY_OWNED                                  (100310),
        IAB_INVALID_GOODS_KEY                                   (100311),
        IAB_INVALID_PURCHASE_STATE                              (100312),
        IAB_CONSUMING_ITEM                                      (100313),
        /**
         * 100314 through 100318 are not assigned. A new payment constant can take one of them only
         * if no other code path already treats those numbers differently.
         */
        NOT_SUPPORTED_BILLING_API_VERSION                       (100319),
        NOT_SUPPORTED_STORE                                     (100320),
        /**
         * 100321, 100322 and, below, 100324 are gaps as well. Before reusing a number, check it
         * against every existing constant, because getError stops at the first match.
         */
        INVALID_PAYMENT_ID                                      (100323),
        ITEM_ALREADY_OWNED                                      (100325),
        REFUND_INIT_ERROR                                       (100326),
        EXIST_UNFINISHED_ORDER_DATA                             (100327),
        INVALID_PG_ID                                           (100328),

        // ---------------------------------------------------------------------------

        // SOCIAL
        FACEBOOK_GAME_REQUESTS_FAIL                             (100401),

        // ---------------------------------------------------------------------------

        // NOTIFICATION
        EMPTY_SENDER_ID                                         (100501),
        /**
         * Notification errors use the 1005xx block. Codes must stay unique across the whole enum,
         * not just within a group, because getError compares only the int.
         */
        EMPTY_DEVICE_TOKEN                                      (100502),
        EMPTY_OPTIONS                                           (100503),
        ALREADY_REGISTERED_DEVICE_TOKEN                         (100504),

        // ETC
        DUPLICATED_EXECUTION                                    (100701),
        /**
         * The ETC block starts at 100701, and no 1006xx errors exist, so any 1006xx value maps to
         * UNKNOWN.
         */
        NOT_SET_LATENCY_SERVER_URL                              (100702),
        NOT_FOUND_LOCATION                                      (100703),

        // ---------------------------------------------------------------------------

        // INQUIRY
        INQUIRY_UNKNOWN                                         (100901),
        /**
         * Inquiry errors run 100901 to 100910 in a single contiguous block. INQUIRY_UNKNOWN
         * (100901) is a separate constant from UNKNOWN (100100) and is never used as a fallback.
         */
        INQUIRY_FILESERVER_ERROR                                (100902),
        INQUIRY_INVALID_TOKEN                                   (100903),
        INQUIRY_EXPIRED_TOKEN                                   (100904),
        INQUIRY_EXCEED_MAX_UPLOAD                               (100905),
        INQUIRY_EXCEED_FILE_SIZE                                (100906),
        INQUIRY_INVALID_FILE_TYPE                               (100907),
        INQUIRY_INVALID_REQUEST                                 (100908),
        INQUIRY_INVALID_CHANNEL                                 (100909),
        INQUIRY_CANNOT_FIND_FILE                                (100910),

        // OTHERS
        DEVICE_ID_NOT_FOUND                                     (101701),

        // ---------------------------------------------------------------------------

        // ONE_STORE
        ONE_STORE_FAIL                                          (101901),
        /**
         * The ONE_STORE errors run contiguously from 101901 to 101917. ONE_STORE_UNDEFINED and
         * ONE_STORE_UNKNOWN are two distinct codes, and neither is what getError returns on a
         * miss.
         */
        ONE_STORE_EMPTY_AID                                     (101902),
        ONE_STORE_NEED_UPDATE                                   (101903),
        ONE_STORE_SECURITY_ERROR                                (101904),
        ONE_STORE_CANNOT_CONNECT                                (101905),
        ONE_STORE_PURCHASE_FAIL                                 (101906),
        ONE_STORE_ITEM_NOT_FOUND                                (101907),
        ONE_STORE_NOT_EXIST_PURCHASE                            (101908),
        ONE_STORE_NEED_LOGIN                                    (101909),
        ONE_STORE_ITEM_NOT_OWNED                                (101910),
        ONE_STORE_ITEM_ALREADY_OWNED                            (101911),
        ONE_STORE_DEVELOPER_ERROR                               (101912),
        ONE_STORE_ITEM_UNAVAILABLE                              (101913),
        ONE_STORE_BILLING_UNAVAILABLE                           (101914),
        ONE_STORE_SERVICE_UNAVAILABLE                           (101915),
        ONE_STORE_UNDEFINED                                     (101916),
        ONE_STORE_UNKNOWN                                       (101917),

        // ---------------------------------------------------------------------------

        // OTHERS
        FACEBOOK_SHARE_LINK_FAIL                                (102201),

        // ---------------------------------------------------------------------------
        // SIMPLE_AUTH
        SIMPLE_AUTH_ACCOUNT_NOT_STORED(102401);
        //@formatter:on

        final int nativeInt;

        /**
         * Each constant stores its code once at class initialisation. nativeInt is final and
         * package-visible, so classes in the same package can read it directly, but no class can
         * change it.
         */
        Error(int code) {
            this.nativeInt = code;
        }

        /**
         * This is the value that buildErrorJsonObject writes under KEY_ERROR and that getError
         * matches against. For example, NETWORK_TIMEOUT.getErrorCode() is 100105.
         */
        public int getErrorCode() {
            return nativeInt;
        }

        // Falls back to UNKNOWN when no constant carries the given code.
        public static Error getError(int code) {
            // Starting from UNKNOWN means the method never returns null. The cost is that a real
            // 100100 and an unmatched code such as 999 both come back as UNKNOWN, and the result
            // alone cannot tell them apart.
            Error e = UNKNOWN;
            // values() gives a new array on every call, and the loop walks it in declaration
            // order, so each lookup does linear work over all the constants.
            for (Error error: Error.values()) {
                if (error.getErrorCode() == code) {
                    e = error;
                    // The break makes the first declared constant with a matching code win. Every
                    // code is distinct today, but a duplicated number added later would silently
                    // shadow the later constant.
                    break;
                }
            }
            // Example: getError(100325) returns ITEM_ALREADY_OWNED, while getError(100324) finds
            // no match and returns the initial UNKNOWN.
            return e;
        }
    }


    /**
     * Identifies the operation during which an error happened, by number. Unlike Error, this enum
     * has no reverse lookup from int to constant, so only valueOf by name or a manual scan over
     * values() turns data back into a Domain.
     */
    public enum Domain
    {
        //@formatter:off

        // Common
        INITIALIZE                        (101),
        /**
         * Common operations use 1xx. The code numbers are independent of ordinal(), so persist or
         * send getDomainCode(), never the ordinal.
         */
        INIT_ACTIVITY                     (102),
        BUILD_RESULT                      (103),
        CHECK_RUNTIME_PERMISSIONS         (104),
        GET_CONFIGURATION_DEPRECATED      (105),
        GET_MAINTENANCE_INFO_DEPRECATED   (106),
        SHOW_MAINTENANCE_INFO_DEPRECATED  (107),
        SHOW_AGREEMENT                    (108),
        GET_POLICY_KEY                    (109),
        SET_CONFIGURATION_URL             (110),
        GET_CONFIGURATION_URL             (111),
        GET_CONFIGURATION                 (112),
        GET_MAINTENANCE_INFO              (113),
        SHOW_MAINTENANCE_INFO             (114),

        // Auth
        @Deprecated
        GUEST_LOGIN                       (201),
        GAME_LOGIN                        (202),
        @Deprecated
        FACEBOOK_LOGIN                    (203),
        VERIFY_SESSION                    (204),
        AUTHN_TOKEN                       (205),
        @Deprecated
        ASSOCIATE_FACEBOOK                (206),
        @Deprecated
        GOOGLE_LOGIN                      (208),
        @Deprecated
        ASSOCIATE_GOOGLE                  (210),
        @Deprecated
        DISSOCIATE_FACEBOOK               (211),
        @Deprecated
        DISSOCIATE_GOOGLE                 (212),
        @Deprecated
        ASSOCIATE_PLAYNC                  (214),
        @Deprecated
        PLAYNC_LOGIN                      (215),
        GET_FACEBOOK_ACCESS_TOKEN         (216),
        LINK_FACEBOOK                     (217),
        ADD_FACEBOOK_PUBLISH_PERMISSIONS  (218),
        SHOW_LOGIN_VIEW                   (219),
        REGISTER_WEB_LOGOUT_CALLBACK      (220),
        /**
         * Auth codes have gaps here (221 to 226), and 245 and 246 further down. These gaps have no
         * effect inside this class because Domain is never looked up by number.
         */
        LOGIN_VIA_GOOGLE_PLAY_GAME        (227),
        LOGIN_VIA_GOOGLE                  (228),
        LOGIN_GOOGLE_PLAY_GAME            (229),
        GET_GOOGLE_PLAY_GAME_AUTHN_TOKEN  (230),
        GET_GOOGLE_PLAY_GAME_LOGIN_STATE  (231),
        LOGIN_GOOGLE                      (232),
        GET_GOOGLE_AUTHN_TOKEN            (233),
        LOGIN_VIA_FACEBOOK                (234),
        LOGIN_FACEBOOK                    (235),
        GET_FACEBOOK_AUTHN_TOKEN          (236),
        LOGIN                             (237),
        CREATE_SESSION                    (238),
        UPDATE_SESSION                    (239),
        MOVE_GAME_ACCOUNT_ID              (240),
        GET_GAME_ACCOUNT_ID_MOVABLE_STATE (241),
        LOGIN_VIA_GUEST                   (242),
        LOGIN_VIA_PLAYNC                  (243),
        LOGIN_PLAYNC                      (244),
        GET_GOOGLE_LOGIN_STATE            (247),
        CREATE_TRANSFER_CODE              (248),
        MOVE_GAME_ACCOUNT_ID_BY_TRANSFER_CODE(249),
        GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE(250),
        SHOW_LOGIN                        (251),
        LOGOUT                            (252),
        LOGOUT_GOOGLE_PLAY_GAME           (253),
        LOGOUT_GOOGLE                     (254),
        LOGOUT_FACEBOOK                   (255),
        LOGOUT_APPLE_GAME_CENTER          (256),
        LOGIN_TWITTER                     (257),
        LOGIN_VIA_TWITTER                 (258),
        LOGOUT_TWITTER                    (259),
        GET_TWITTER_AUTH_TOKEN            (260),
        LOGIN_BEANFUN                     (261),
        LOGIN_VIA_BEANFUN                 (262),
        LOGOUT_BEANFUN                    (263),
        GET_BEANFUN_ACCESS_TOKEN          (264),
        GET_BEANFUN_AUTHN_TOKEN           (265),
        REMOVE_GUEST_TOKEN                (266),

        /**
         * Codes 267 to 271 continue the auth block after 266. Their declared order still matches
         * their numeric order.
         */
        LOGIN_FOR_TRANSFER_ACCOUNT        (267),
        TRANSFER_ACCOUNT                  (268),
        LOGIN_VIA_AUTH_PROVIDER           (269),
        LOGOUT_ALL                        (270),
        REVOKE_FACEBOOK_ALL_PERMISSIONS        (271),

        // Payment
        INIT_PURCHASE_PROVIDER            (301),
        QUERY_INVENTORY                   (302),
        PURCHASE                          (303),
        CONSUME_ITEM                      (304),

        /**
         * Payment codes jump from 304 to 310, then to 320, so 305 to 309 and 311-plus gaps belong
         * to no domain.
         */
        PAY_TRY                           (310),
        PAY_COMPLETE                      (311),
        RETRY_PAY_COMPLETE                (312),
        PAY_PROMO_COMPLETE                (313),
        PURCHASE_INCOMPLETED_ITEMS        (314),
        PURCHASE_REDEEMED_ITEMS           (315),

        GET_ITEMS                         (320),
        CREATE_ORDER                      (321),
        PURCHASE_ORDER                    (322),
        FINISH_ORDER                      (323),
        GET_UNFINISHED_ORDERS             (330),
        GET_MY_WAREHOUSE_ITEMS            (340),
        PURCHASE_V2                       (341),
        RESTORE_V2                        (342),
        GET_ITEMS_V2                      (343),
        GET_ITEM_QUOTAS_V2                (344),
        /**
         * From here on, declaration order stops matching numeric order: the V2 codes 341 to 349
         * are declared before the codes 331 to 337 below them. Sorting by ordinal() therefore does
         * not sort by code.
         */
        SHOW_ABNORMAL_REFUND_RESTRICTION_V2(345),
        SHOW_ABNORMAL_REFUND_ALERT_V2     (346),
        GET_MY_WAREHOUSE_ITEMS_V2         (347),
        SHOW_ABNORMAL_REFUND_V2           (348),
        GET_ABNORMAL_REFUND_POLICY_INFO_V2(349),
        /**
         * SHOW_ABNORMAL_REFUND (331) is declared after GET_ABNORMAL_REFUND_POLICY_INFO_V2 (349),
         * which shows again that numbers must be read with getDomainCode.
         */
        SHOW_ABNORMAL_REFUND              (331),
        SHOW_ABNORMAL_REFUND_ALERT        (332),
        GET_ABNORMAL_REFUNDS              (333),
        CREATE_ABNORMAL_REFUND_ORDER      (334),
        SHOW_ABNORMAL_REFUND_RESTRICTION  (335),
        GET_ITEM_QUOTAS                   (336),
        GET_ABNORMAL_REFUND_POLICY_INFO   (337),

        // Social
        GET_PLAYNC_FRIENDS                (401),
        GET_FACEBOOK_FRIENDS              (402),
        SHOW_FACEBOOK_FRIENDS_FOR_INVITATION                    (403),

        // Notification
        REGISTER_DEVICE                   (501),
        UNREGISTER_DEVICE                 (502),
        REGISTER_DEVICE_TOKEN             (503),
        UNREGISTER_DEVICE_TOKEN           (504),
        GET_DEVICE_TOKEN_INFO             (505),
        UPDATE_DEVICE_TOKEN_OPTIONS       (506),
        REGISTER_LOCAL_NOTIFICATION_WITH_INTERVAL(507),
        REGISTER_LOCAL_NOTIFICATION_WITH_CALENDAR(508),
        UNREGISTER_LOCAL_NOTIFICATION     (509),
        SHOW_NOTIFICATION                 (510),

        // Campaign
        SHOW_CAMPAIGNS                                          (601),
        GET_CAMPAIGNS                                           (602),
        PREFETCH_CAMPAIGNS                                      (603),
        SHOW_WEB_TYPE_CAMPAIGN_OR_GET_NATIVE_TYPE_CAMPAIGN_DATA (604),

        // Facebook
        FACEBOOK_ACTIVATE_APP             (704),
        FACEBOOK_DEACTIVATE_APP           (705),
        FACEBOOK_LOG_PURCHASE             (706),
        FACEBOOK_LOG_EVENT                (707),

        // Account
        GET_FACEBOOK_USER_ID              (801),
        GET_ASSOCIATED_ACCOUNT_INFO       (802),
        GET_ASSOCIATED_AUTH_PROVIDERS     (803),
        GET_PROFILE_IMAGE                 (804),
        SET_MY_PROFILE_IMAGE              (805),
        GET_TWITTER_USER_ID               (807),
        GET_ACCOUNTS_BY_GAME_CODE         (809),

        // WEB
        OPEN_WEB_VIEW                     (901),

        // OTHERS
        SHOW_GOOD_REVIEWS                 (1101),
        REPORT                            (1102),
        GET_REPORTING_STATE               (1103),
        GET_GEO_LOCATION                  (1104),

        // COUPON
        CONSUME_COUPON                    (1201),
        GET_CONSUMED_COUPONS              (1202),

        // Bucket
        GET_BUCKET                        (1301),
        GET_BUCKETS                       (1302),
        GET_BUCKET_OBJECT                 (1303),
        GET_BUCKET_OBJECTS                (1304),
        GET_MULTIPLE_BUCKET_OBJECTS       (1305),

        // GOOGLE_PLAY
        GOOGLE_SHOW_ACHIEVEMENTS          (1401),
        GOOGLE_UNLOCK_ACHIEVEMENT         (1402),
        GOOGLE_INCREASE_STEP              (1403),
        GOOGLE_SHOW_LEADERBOARD           (1501),
        GOOGLE_SHOW_LEADERBOARDS          (1502),
        GOOGLE_SUBMIT_SCORE               (1503),

        // MOBILE_TRADE
        MOBILE_TRADE_GET_SELLING_ITEMS           (1601),
        MOBILE_TRADE_GET_AVERAGE_SALE_PRICE_INFO (1602),
        MOBILE_TRADE_GET_POLICY_INFO             (1603),
        MOBILE_TRADE_CHECK_SALE_LIMIT            (1604),
        MOBILE_TRADE_GET_MY_SELLING_ITEMS        (1605),
        MOBILE_TRADE_GET_UNDELIVERED_EARNINGS    (1606),
        MOBILE_TRADE_GET_DELIVERED_EARNINGS      (1607),
        MOBILE_TRADE_GET_SELLING_ITEM_STATES     (1608),

        // SECONDARY_AUTH
        SECONDARY_AUTH_REGISTER_DEVICE                  (1701),
        SECONDARY_AUTH_AUTHENTICATE_DEVICE              (1702),
        SECONDARY_AUTH_UNREGISTER_DEVICE                (1703),
        SECONDARY_AUTH_GET_DEVICES                      (1704),
        SECONDARY_AUTH_START_SECONDARY_AUTH_AUTHENTICATION   (1705),
        SECONDARY_AUTH_FINISH_SECONDARY_AUTH_AUTHENTICATION  (1706),
        SECONDARY_AUTH_UPDATE_DEVICE_ALIAS              (1707),
        SECONDARY_AUTH_GET_DEVICE_ID                    (1708),

        // BACKUP_AUTH
        START_BACKUP_AUTH_REGISTRATION                      (1801),
        FINISH_BACKUP_AUTH_REGISTRATION                     (1802),
        START_BACKUP_AUTH_AUTHENTICATION                    (1803),
        FINISH_BACKUP_AUTH_AUTHENTICATION                   (1804),
        BACKUP_AUTH_GET_AUTH_TYPES                          (1805),
        START_BACKUP_AUTH_UNREGISTRATION                    (1806),
        FINISH_BACKUP_AUTH_UNREGISTRATION                   (1807),
        BACKUP_AUTH_GET_AUTH_TYPE_INFO                      (1808),

        // ONE_STORE
        ONE_STORE_GET_ITEMS                                 (1901),
        ONE_STORE_CREATE_ORDER                              (1902),
        ONE_STORE_PURCHASE                                  (1903),
        ONE_STORE_GET_UNFINISHED_ORDERS                     (1904),
        ONE_STORE_GET_ITEM_QUOTAS                           (1905),

        ONE_STORE_GET_ITEMS_V2                              (1911),
        ONE_STORE_GET_ITEM_QUOTAS_V2                        (1912),
        ONE_STORE_PURCHASE_V2                               (1913),
        ONE_STORE_RESTORE_V2                                (1914),
        ONE_STORE_GET_MY_WAREHOUSE_ITEMS                    (1915),
        /**
         * These four names begin with an underscore and use six-digit codes 991921 to 991924, far
         * outside the two-to-four-digit range of every other Domain constant. valueOf needs the
         * leading underscore spelled out exactly.
         */
        _ONE_STORE_CREATE_ORDER_V2                           (991921),
        _ONE_STORE_PURCHASE_V2                               (991922),
        _ONE_STORE_GET_UNFINISHED_ORDERS_V2                  (991923),
        _ONE_STORE_FINISH_ORDER_V2                           (991924),

        // MOBILE_STOCK
        MOBILE_STOCK_GET_POLICY_INFO             (2101),
        MOBILE_STOCK_CHECK_SALE_LIMIT            (2102),
        MOBILE_STOCK_GET_MY_SELLING_ITEMS        (2103),
        MOBILE_STOCK_GET_SALES_DATA              (2104),
        MOBILE_STOCK_GET_MY_PURCHASED_ITEMS      (2105),
        MOBILE_STOCK_GET_MY_UNDELIVERED_ITEMS    (2106),

        // FACEBOOK_SHARE
        SHOW_FACEBOOK_SHARE_LINK          (2201),

        // UTIL
        UTIL_GET_ADVERTISING_ID           (2301),

        // SIMPLE_AUTH
        SIMPLE_AUTH_SHOW_LOGIN            (2401),

        /**
         * Logger domains use 9006 to 9015 with 9014 unassigned. These codes sit numerically above
         * every other four-digit block except the underscore-prefixed ones.
         */
        LOGGER_SEND_AB_LOG                (9006),
        LOGGER_SEND_CAMPAIGN_CLICK_LOG    (9007),
        LOGGER_SEND_CAMPAIGN_VIEW_LOG     (9008),
        LOGGER_SEND_INSTALL_LOG           (9009),
        LOGGER_SEND_START_LOG             (9010),
        LOGGER_SEND_END_LOG               (9011),
        LOGGER_SEND_PURCHASE_LOG          (9012),
        LOGGER_SEND_CUSTOM_LOG            (9013),
        LOGGER_SEND_LATENCY_LOG           (9015);
        // @formatter:on

        final int nativeInt;

        /**
         * Stores the code exactly as written in the constant list. No range or uniqueness check is
         * made, so two constants could share a number without any error.
         */
        Domain(int domainCode) {
            this.nativeInt = domainCode;
        }

        /**
         * Returns the fixed number for the operation, for example 303 for PURCHASE and 2401 for
         * SIMPLE_AUTH_SHOW_LOGIN.
         */
        public int getDomainCode() {
            return nativeInt;
        }
    }

    /**
     * Plain int codes, in a number space separate from Error and Domain. Interface fields are
     * implicitly public static final. The two integer lists at the end,
     * NCPAYMENT_PURCHASE_ERROR_LIST and NCLOGGER_MAP_LOG_ERROR_LIST (80001 to 80012 plus 80033),
     * are built by Arrays.asList. Because of that they are fixed-size: add or remove throws
     * UnsupportedOperationException, but set can still overwrite an element.
     */
    public interface NP
    {
        //@formatter:off

        int ACCOUNT_NOT_FOUND                   = 3002; /// Not Found
        int CHANNEL_MEMBER_EXISTS               = 3005; /// Already exists
        int CHANNEL_NOT_FOUND                   = 3008; /// Not found
        int KEY_NOT_FOUND                       = 3010; /// Not found
        int CLIENT_NOT_FOUND                    = 3018; /// Not found
        int GROUP_NOT_FOUND                     = 3019; /// Not found

        /**
         * SESSION_TIMEOUT, SESSION_INVALID and SESSION_NOT_FOUND, together with CLIENT_NOT_FOUND
         * above, make up the set that isInvalidSession accepts.
         */
        int SESSION_TIMEOUT                     = 3100; /// Session timeout
        int SESSION_INVALID                     = 3101; /// Invalid session
        int SESSION_NOT_FOUND                   = 3102; /// Session not found in the server
        /**
         * TOKEN_INVALID (3303) is not part of the isInvalidSession set, so isInvalidSession(3303)
         * returns false.
         */
        int TOKEN_INVALID                       = 3303;

        int EXTERNAL_ASSOCIATION_EXISTS         = 3329; /// external account associated
        int EXTERNAL_ASSOCIATION_NOT_FOUND      = 3330; /// external account not found

        /**
         * SESSION_PERSISTENT (3325) is the only code shouldRefreshSession accepts. Because it is
         * absent from isInvalidSession's set, the two predicates never both return true for the
         * same code.
         */
        int SESSION_PERSISTENT                  = 3325;

        int HOME_DC_LOGIN_REQUIRED              = 3349;

        /**
         * Several NP codes are small numbers (1, 7, 11, 26, 42, 49, 167) that fall inside neither
         * the 3xxx nor the 9xxx blocks. Range checks such as code >= 3000 would miss them.
         */
        int NO_AUTHORIZATION                    = 49;

        int NEED_EMAIL_VALIDATED                = 3320;

        int SYSTEM_IS_UNDER_MAINTENANCE         = 167;  /// maintenance
        int FAILED_TO_CONNECT_TO_THE_SERVER     = 26;   /// Failed to connect to the server
        int FAILED_TO_CONNECTION_TIMED_OUT      = 42;

        /**
         * USER_CANCELED here is the NP int 1, which is unrelated to Error.USER_CANCELED (100108).
         * Converting between them needs an explicit mapping.
         */
        int USER_CANCELED                       = 1;

        // APP_ERROR
        int DISCONNECTED                        = 7;
        /**
         * These APP_ERROR codes are listed in descending order, 3766 down to 3764 and then 3720
         * down to 3716. The list order carries no meaning; only the values do.
         */
        int DORMANT_USER                        = 3766;
        int TENTATIVE_USER                      = 3765;
        int USER_OF_WITHDRAWAL                  = 3764;
        int GAME_BANNED                         = 3720; /// Banned by the game
        int BANNED                              = 3719;
        int NEED_GAME_AGREEMENT                 = 3718; /// terms agreement
        int LIMITED_AGE                         = 3717; /// Limiting of play time by age
        int DOUBLE_LOGIN                        = 3716; /// Non-Duplicate Login
        int INVALID_PASSWORD                    = 11;   /// invalid password
        int GAME_ACCOUNT_NOT_CHANGEABLE         = 3802;
        int IDENTICAL_USER                      = 3780;
        int APP_NOT_ALLOWED_IP                  = 3790;
        int NOT_ALLOWED_IP                      = 3721;
        int ACCS_PERMISSION_DENIED              = 3713;
        int ACCS_PERMISSION_BANNED              = 3746;
        int MEMBER_UNDER_AGE_14                 = 8802;

        // Device AuthList
        int DEVICEAUTH_INVALID_DEVICE = 9004;
        int DEVICEAUTH_NEED_FACTOR_UPDATE = 9005;

        // Channel
        int CHANNEL_ROLE_CHANGE_BLOCKED = 9211;
        /**
         * Channel constants are not sorted, and 9205 and 9206 appear after 9211. Any switch over
         * them must list each value explicitly.
         */
        int CHANNEL_TOO_MANY_MEMBER = 9206;
        int CHANNEL_MEMBER_BANNED = 9205;
        int CHANNEL_MEMBER_NOT_FOUND = 9204;
        int CHANNEL_INVALID_PARAMETER = 9203;
        int CHANNEL_INVALID_REQUEST = 9202;
        int CHANNEL_INVALID_PASSWORD = 9208;
        int CHANNEL_INVALID_SCOPE = 9207;
        int CHANNEL_PERMISSION_DENIED = 9210;
        int CHANNEL_ALREADY_EXISTS = 9201;
        int CHANNEL_INVALID_INVITE_TOKEN = 9209;
        int CHANNEL_LISTENER_NOT_EXISTS = 9212;
        int CHANNEL_MSG_FLOODING = 9213;
        int CHANNEL_USER_MSG_FLOODING = 9214;


        // GROUP
        int GROUP_INVALID_TOKEN                 = 9301;
        int GROUP_INVALID_PARAMETER             = 9302;
        int CHANNEL_INVALID_GROUP_TOKEN         = 9303;
        int CHANNEL_INVALID_APPID               = 9304;

        // Apps
        int APP_DUPLICATED = 7605;

        // CREDENTIAL
        int CREDENTIAL_DUPLICATED = 7604;

        // Profile
        int PROFILE_CONTACT_NOT_FOUND = 6413;
        int USER_EMAIL_NOT_FOUND = 6416;

        // NC Payment
        int NCPAYMENT_INVALID_PARAM = 6800;
        int NCPAYMENT_DATA_MISMATCH = 6801;

        /**
         * 6805 is also included in NCPAYMENT_PURCHASE_ERROR_LIST below, together with 6800 and
         * 6801.
         */
        int NCPAYMENT_PAYMENT_ID_NOT_EXIST = 6805;

        // Facebook UnLinkCode
        int EXFRIEND_MALFORED_ACCESS_TOKEN = 4071;
        /**
         * The Facebook-related codes are 4070 and 4071, and the spelling MALFORED is part of the
         * constant's name.
         */
        int EXFRIEND_ACCESS_TOKEN_EXPIRE   = 4070;

        /**
         * The list contains 6800 to 6807, 6809, and 6880 to 6889. Calling contains with an int
         * autoboxes it to Integer and compares by value. For example, 6803 is in the list, while
         * 6808 and 6890 are not.
         */
        List<Integer> NCPAYMENT_PURCHASE_ERROR_LIST = Arrays.asList(
                NCPAYMENT_INVALID_PARAM,
                NCPAYMENT_DATA_MISMATCH,
                6802,
                6803,
                6804,
                NCPAYMENT_PAYMENT_ID_NOT_EXIST,
                6806,
                6807,
                6809,
                6880,
                6881,
                6882,
                6883,
                6884,
                6885,
                6886,
                6887,
                6888,
                6889
        );


        // NCLOGGERMAP
        List<Integer> NCLOGGER_MAP_LOG_ERROR_LIST = Arrays.asList(
                80001,
                80002,
                80003,
                80004,
                80005,
                80006,
                80007,
                80008,
                80009,
                80010,
                80011,
                80012,
                80033
        );
        //@formatter:on
    }

    /**
     * Returns a new NcJSONObject on each call, with the error code under KEY_ERROR and text under
     * "text". error must not be null, because getErrorCode is called on it unconditionally.
     */
    public static NcJSONObject buildErrorJsonObject(Error error, String msg) {
        NcJSONObject result = new NcJSONObject();
        // Stores the int code, not the enum, so consumers of the JSON see a number such as 100105.
        result.put(KEY_ERROR, error.getErrorCode());
        // TextUtils.isEmpty is true for both null and "". A message of only spaces counts as
        // non-empty and is written as given.
        if (TextUtils.isEmpty(msg)) {
            // The enum's toString is not overridden, so it yields the constant name. For example,
            // buildErrorJsonObject(Error.NETWORK_TIMEOUT, null) produces error 100105 with text
            // "NETWORK_TIMEOUT".
            result.put("text", error.toString());
        } else {
            // When a message is supplied, it replaces the constant name entirely. For example,
            // (INVALID_PARAMETER, "bad id") gives error 100107 with text "bad id".
            result.put("text", msg);
        }
        return result;
    }

    /**
     * Returns true only for 3101, 3102, 3018 and 3100. Related codes such as TOKEN_INVALID (3303)
     * and SESSION_PERSISTENT (3325) return false, and so does any Error code such as 100201, since
     * only NP numbers are compared.
     */
    public static boolean isInvalidSession(int npCode) {
        return (npCode == NP.SESSION_INVALID || npCode == NP.SESSION_NOT_FOUND || npCode == NP.CLIENT_NOT_FOUND ||
                npCode == NP.SESSION_TIMEOUT);

    }

    /**
     * True only for 3325. For example, shouldRefreshSession(3325) is true while
     * isInvalidSession(3325) is false, so a caller checking both gets at most one positive answer.
     */
    public static boolean shouldRefreshSession(int npCode) {
        return npCode == NP.SESSION_PERSISTENT;
    }

}
