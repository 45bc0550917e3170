/*
 * Provides SDK features that need a logged-in session: the good-reviews prompt, abuse reporting,
 * report-restriction lookup and geolocation lookup. Each public entry point first checks that both
 * the stored session and the game account id are non-empty, and otherwise ends through
 * logoutInternalWithCallback. It then sends a request carrying a SESSION access token. Server
 * failures pass through checkSessionError before the caller's NcCallback receives an error result.
 * The good-reviews flow is longer and lives in GoodReviewsHandler: one GET-style lookup, then a
 * chain of dialogs whose buttons decide what is written back to the server and which status the
 * callback receives.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.requests.ExtraRequest;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.sybenex.android.mop.utils.UriBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; all feature methods are package-private and report results only through
 * the NcCallback they are given.
 */
public class ExtraManager extends BaseManager {

    private static final String TAG = ExtraManager.class.getSimpleName();

    /**
     * The field is volatile so that the double-checked locking in get() never hands out a
     * reference to a partly constructed instance.
     */
    private static volatile ExtraManager instance = null;
    private ExtraManager() {
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two racing
     * threads from each creating one.
     */
    public static ExtraManager get() {
        if (instance == null) {
            synchronized (ExtraManager.class) {
                if (instance == null) {
                    instance = new ExtraManager();
                }
            }
        }
        return instance;
    }

    /**
     * The session and account id are read once here and handed to a new GoodReviewsHandler, so
     * each call runs its own independent dialog flow.
     */
    void showGoodReviews(final Activity activity, final NcCallback callback) {
        final String session = NcPreference.getSession();
        final String gameAccountId = UserManager.get().getGameAccountId();

        // With no session or no account there is nothing to look up, so the flow ends through the
        // logout path and no request is sent.
        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(gameAccountId)) {
            logoutInternalWithCallback(NcError.Domain.SHOW_GOOD_REVIEWS, callback);
            return;
        }

        GoodReviewsHandler goodReviewsManager = new GoodReviewsHandler(session, gameAccountId, activity, callback);
        goodReviewsManager.execute();
    }

    /**
     * Holds the state of one good-reviews run: it asks the server whether a review prompt may be
     * shown, drives the dialogs, and reports exactly one outcome through mCallback via
     * successResponse or errorResponse.
     */
    class GoodReviewsHandler {
        /**
         * Compared against the server's possible_review field.
         */
        private static final int REVIEW_IMPOSSIBLE = 0;
        private static final int REVIEW_POSSIBLE = 1;

        /**
         * Values placed under "status" in the success result handed to the caller.
         */
        private static final int SUCCESS_STATUS_UNKNOWN = 0;
        private static final int SUCCESS_STATUS_COMPLETED = 1;
        private static final int SUCCESS_STATUS_SERVICE_OFF = 2;
        private static final int SUCCESS_STATUS_ALREADY_REVIEWED = 3;
        private static final int SUCCESS_STATUS_POSTPONED = 4;

        /**
         * Compared against the server's review_service field; only SERVICE_ON counts as enabled.
         */
        private static final int SERVICE_OFF = 0;
        private static final int SERVICE_ON = 1;

        /**
         * Sent to the server as is_reviewed when a review outcome is stored.
         */
        private static final int STATE_COMPLETE = 1;
        private static final int STATE_REJECT = 0;

        /**
         * Sent as the string review_type; TYPE_NONE is also compared against the server's
         * review_status.
         */
        private static final int TYPE_INTEREST = 1;
        private static final int TYPE_SORRY = 2;
        private static final int TYPE_REJECT = 3;
        private static final int TYPE_NONE = 4;


        /**
         * Captured at construction for the lookup request; putGoodReviews reads the session from
         * preferences again instead of using mSession.
         */
        private String mSession;
        private String mGameAccountId;
        private NcCallback mCallback;
        private Activity mActivity;

        public GoodReviewsHandler(String session, String gameAccountId, Activity activity, NcCallback callback) {
            mSession = session;
            mGameAccountId = gameAccountId;
            mCallback = callback;
            mActivity = activity;
        }

        public void execute() {
            checkAndReview();
        }

        private void checkAndReview() {
            // The lookup passes app id and account id as query parameters, while the later write
            // sends them in a JSON body to the same path.
            String url = UriBuilder.create()
                    .path("/goodreviews/v1.0/my/reviews")
                    .param("app_id", NcMobileSdk.getAppId())
                    .param("game_account_id", mGameAccountId)
                    .toString();

            final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, mSession);
            new NcHttpRequest(0, url, null, accessToken, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    JSONObject data = response.getData();

                    // optInt returns 0 for a missing field, so an absent possible_review is
                    // handled like REVIEW_IMPOSSIBLE.
                    int possible_review = data.optInt("possible_review");
                    int review_service, review_status;
                    if (possible_review == REVIEW_POSSIBLE) {
                        // 좋아요 버튼 보임
                        showGoodReviewsDialog();
                    } else {
                        // The -1 defaults separate missing fields from real values. For example, a
                        // missing review_status gives UNKNOWN; service 0 gives SERVICE_OFF;
                        // service 1 with status 1 gives ALREADY_REVIEWED; service 1 with status 4
                        // (TYPE_NONE) gives UNKNOWN.
                        if ((review_service = data.optInt("review_service", -1)) == -1 ||
                                (review_status = data.optInt("review_status", -1)) == -1) {
                            successResponse(SUCCESS_STATUS_UNKNOWN);    //ERROR
                        } else if (review_service != SERVICE_ON) {
                            successResponse(SUCCESS_STATUS_SERVICE_OFF);
                        } else if (review_status != TYPE_NONE) {
                            successResponse(SUCCESS_STATUS_ALREADY_REVIEWED);
                        } else {
                            successResponse(SUCCESS_STATUS_UNKNOWN);  //UNKNOWN
                        }
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    // Session problems are handled by checkSessionError first; its completion then
                    // reports the error to the caller.
                    checkSessionError(response, new BaseManager.CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            errorResponse(response);
                        }
                    });
                }
            }).execute();
        }

        /**
         * Shows a three-button prompt: negative opens the feedback dialog, positive opens the
         * store, and neutral or cancel defers or rejects depending on whether this account was
         * deferred before.
         */
        private void showGoodReviewsDialog() {
            List<String> postponedList = NcPreference.getGoodReviewsPostponedReviewerList();
            // The postponed list stores MD5 hashes of account ids, so membership is tested and
            // updated with the hash, never the raw id.
            final String md5GameAccountId = Utils.toMD5(mGameAccountId);
            final boolean postponed = postponedList.contains(md5GameAccountId);

            // An account that was already deferred once sees the reject label on the neutral
            // button; any other account sees the postpone label.
            String reason = postponed ? "ncmop_good_reviews_dialog_reject" : "ncmop_good_reviews_dialog_postpone";
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_good_reviews_dialog_title"));
            builder.setMessage(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_good_reviews_dialog_content"));
            builder.setNegativeButton(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_good_reviews_dialog_sorry"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sorryGoodReviews();
                }
            });
            builder.setNeutralButton(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), reason), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rejectGoodReviews(postponed, md5GameAccountId);
                }
            });
            builder.setPositiveButton(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_good_reviews_dialog_interest"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    interestGoodReviews();
                }
            });

            // Backing out of the dialog counts the same as pressing the neutral button.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    rejectGoodReviews(postponed, md5GameAccountId);
                }
            });

            builder.show();
        }

        /**
         * The first refusal only records a local postponement and reports POSTPONED without
         * calling the server. A second refusal clears that local entry and stores a rejection on
         * the server with no review_type.
         */
        private void rejectGoodReviews(boolean postponed, String md5GameAccountId) {
            if (!postponed) {
                // 로컬 보류 목록에 저장하고 status code 4(보류)로 넘겨진다.
                NcPreference.putGoodReviewsPostponedReviewers(md5GameAccountId);
                successResponse(SUCCESS_STATUS_POSTPONED);
            } else {
                NcPreference.removeGoodReviewsPostponedReviewers(md5GameAccountId);
                putGoodReviews(STATE_REJECT, null);
            }
        }

        /**
         * Opens the store, then records a completed TYPE_INTEREST review. The caller's result
         * comes from the server reply, not from whether the store opened.
         */
        private void interestGoodReviews() {
            Utils.showAppStore(mActivity, NcEnvironment.get().getStoreAppUrl(), NcEnvironment.get().getStoreWebUrl());
            putGoodReviews(STATE_COMPLETE, String.valueOf(TYPE_INTEREST));
        }


        /**
         * Opens the feedback dialog. Submitting with text sends the feedback. Cancelling stores a
         * TYPE_SORRY review without the text, asking first when text was typed.
         */
        private void sorryGoodReviews() {
            final NcGoodReviewsDialog dialog = new NcGoodReviewsDialog(mActivity);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog1) {
                    if (dialog == null) {
                        return;
                    }

                    String feedback_content = dialog.getFeedbackContent();
                    // When text was typed, only the "leave" button of the confirmation stores the
                    // review and closes the feedback dialog; the cancel button has no listener.
                    if (feedback_content != null && feedback_content.trim().length() != 0) {
                        // 입력한 값이 있느냐?
                        // 확인을 누르면 TYPE_SORRY 상태로 서버에 저장한다.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_good_reviews_feedback_cancel_dialog_content"));
                        builder.setNegativeButton(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_common_cancel"), null);
                        builder.setPositiveButton(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_common_leave"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int which) {
                                // Uses the short overload, so the typed feedback is not sent and
                                // the caller gets COMPLETED or an error directly.
                                putGoodReviews(STATE_COMPLETE, String.valueOf(TYPE_SORRY)); // MainCallback Call
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    LogUtils.e(TAG, "Exception : ", e);
                                }
                            }
                        });
                        builder.show();
                    } else {
                        putGoodReviews(STATE_COMPLETE, String.valueOf(TYPE_SORRY));// MainCallback Call
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            LogUtils.e(TAG, "Exception : ", e);
                        }
                    }
                }
            });
            dialog.setOnSubmitListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog == null) {
                        return;
                    }
                    String feedback_content = dialog.getFeedbackContent();
                    // Blank or whitespace-only feedback only shows a notice. Nothing is sent and
                    // the feedback dialog stays open.
                    if (feedback_content == null || feedback_content.trim().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_good_reviews_feedback_submit_empty_dialog_content"));
                        builder.setPositiveButton(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"), null);
                        builder.show();
                    } else {
                        Integer feedback_score = dialog.getFeedbackScore();
                        Integer feedback_type = dialog.getFeedbackType();
                        // Passing a callback here takes over result reporting from putGoodReviews.
                        // Success is reported after the user dismisses the "done" notice, and
                        // failure is reported at once.
                        putGoodReviews(STATE_COMPLETE, String.valueOf(TYPE_SORRY), new InternalCallback() {
                            @Override
                            public Object callback(Object... args) {
                                if (dialog == null) {
                                    return null;
                                }
                                // Relies on putGoodReviews calling back with a Boolean success
                                // flag first and the HttpResponse second.
                                boolean success = (Boolean) args[0];
                                HttpResponse response = (HttpResponse) args[1];
                                if (success) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setMessage(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_good_reviews_feedback_submit_done_dialog_content"));
                                    builder.setPositiveButton(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"), null);
                                    final AlertDialog dialog1 = builder.create();
                                    dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            successResponse(SUCCESS_STATUS_COMPLETED);
                                        }
                                    });
                                    dialog1.show();
                                } else {
                                    errorResponse(response);
                                }
                                // The feedback dialog is closed whether the write succeeded or
                                // failed.
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    LogUtils.e(TAG, "Exception : ", e);
                                }
                                return null;
                            }
                        }, feedback_content, feedback_score, feedback_type); //MainCallback
                    }
                }
            });
            dialog.show();
        }

        /**
         * Stores an outcome with no feedback fields and lets the server reply go straight to the
         * caller's callback.
         */
        private void putGoodReviews(final int is_reviewed, final String review_type) {
            putGoodReviews(is_reviewed, review_type, null, null, null, null);
        }

        /**
         * Writes the review outcome to the server; a null alternativeCallback means success or
         * failure is reported directly as COMPLETED or an error result.
         */
        private void putGoodReviews(final int is_reviewed, final String review_type, final InternalCallback alternativeCallback, String feedback_content, Integer feedback_score, Integer feedback_type) {
            String session = NcPreference.getSession();
            String url = UriBuilder.create()
                    .path("/goodreviews/v1.0/my/reviews")
                    .toString();

            NcJSONObject jsonObject = new NcJSONObject();
            jsonObject.put("app_id", NcMobileSdk.getAppId());
            jsonObject.put("game_account_id", mGameAccountId);
            jsonObject.put("is_reviewed", is_reviewed);
            jsonObject.put("mobile_os_type", "2");
            // Optional fields are left out of the body entirely when null rather than sent as
            // null.
            if (review_type != null) {
                jsonObject.put("review_type", review_type);
            }
            if (feedback_content != null) {
                jsonObject.put("feedback_content", feedback_content);
            }
            if (feedback_score != null) {
                jsonObject.put("feedback_score", feedback_score);
            }
            if (feedback_type != null) {
                jsonObject.put("feedback_type", feedback_type);
            }

            final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
            new NcHttpRequest(1, url, jsonObject, accessToken, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    // With an alternativeCallback, the handler reports nothing itself; that
                    // callback must call successResponse or errorResponse, as the feedback submit
                    // path does.
                    if (alternativeCallback == null) {
                        successResponse(SUCCESS_STATUS_COMPLETED);
                    } else {
                        alternativeCallback.callback(true, response);
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    checkSessionError(response, new BaseManager.CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            if (alternativeCallback == null) {
                                errorResponse(response);
                            } else {
                                alternativeCallback.callback(false, response);
                            }
                        }
                    });
                }
            }).execute();
        }


        /**
         * Wraps the status code in a JSON object under "status" as a success result; without a
         * callback the outcome is dropped.
         */
        private void successResponse(int status) {
            if (mCallback == null) {
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("status", status);
            } catch (JSONException e) {
            }
            mCallback.onCompleted(NcResultBuilder.buildSuccess(data));
        }

        /**
         * Errors are always tagged with the SHOW_GOOD_REVIEWS domain.
         */
        private void errorResponse(HttpResponse response) {
            if (mCallback == null) {
                return;
            }
            mCallback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_GOOD_REVIEWS, response));
        }
    }


    /**
     * Sends a report built from the merged parameter maps plus the type fields, and passes the
     * server's data unchanged to the callback on success.
     */
    void report(final int category_type, final int actor_type, final int reason, final Map<String, Object> category_param,
                final Map<String, Object> actor_param, final Map<String, Object> reporter_param, final NcCallback callback) {
        // Key clashes across the three maps are rejected before the session is checked, so a bad
        // call gets DUPLICATED_KEY even when logged out.
        String duplicatedKey = getDuplicatedKey(category_param, actor_param, reporter_param);
        if (duplicatedKey != null) {
            LogUtils.d(TAG, "duplicatedKey=%s", duplicatedKey);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.REPORT, NcError.Error.DUPLICATED_KEY,
                        duplicatedKey + " is duplicated"));
            }
            return;
        }

        final String session = NcPreference.getSession();
        final String game_account_id = UserManager.get().getGameAccountId();

        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(game_account_id)) {
            logoutInternalWithCallback(NcError.Domain.REPORT, callback);
            return;
        }

        // The fixed fields are put after the merge, so a map key such as category_type is
        // overwritten by the explicit argument.
        NcJSONObject jsonObject = makeParamForReport(category_param, actor_param, reporter_param);
        jsonObject.put("category_type", category_type);
        jsonObject.put("actor_type", actor_type);
        jsonObject.put("channel_id", reason);
        LogUtils.d(TAG, "report params=%s", jsonObject);
        ExtraRequest.report(jsonObject, session, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                LogUtils.d(TAG, "error %s", response);
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.REPORT, response));
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Uses the same parameter merge and duplicate check as report, but returns only the server's
     * restriction code.
     */
    void getReportingState(final int category_type, final int actor_type,
                           final int channel_id, final Map<String, Object> category_param,
                           final Map<String, Object> actor_param, final Map<String, Object> reporter_param,
                           final NcCallback callback) {
        String duplicatedKey = getDuplicatedKey(category_param, actor_param, reporter_param);
        if (duplicatedKey != null) {
            LogUtils.d(TAG, "duplicatedKey=%s", duplicatedKey);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_REPORTING_STATE, NcError.Error.DUPLICATED_KEY,
                        duplicatedKey + " is duplicated"));
            }
            return;
        }

        final String session = NcPreference.getSession();
        final String game_account_id = UserManager.get().getGameAccountId();

        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(game_account_id)) {
            logoutInternalWithCallback(NcError.Domain.GET_REPORTING_STATE, callback);
            return;
        }

        NcJSONObject jsonObject = makeParamForReport(category_param, actor_param, reporter_param);
        jsonObject.put("category_type", category_type);
        jsonObject.put("actor_type", actor_type);
        jsonObject.put("channel_id", channel_id);
        LogUtils.d(TAG, "getRestrictedReport params=%s", jsonObject);
        ExtraRequest.getReportRestricted(jsonObject, session,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        NcJSONObject data = response.getData();

                        NcJSONObject resultData = new NcJSONObject();
                        // The caller receives {"result": code}; a missing restriction_code becomes
                        // 0 through optInt.
                        resultData.put("result", data.optInt("restriction_code"));
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(resultData));
                        }
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_REPORTING_STATE, response));
                                }
                            }
                        });
                    }
                }).execute();
    }

    /**
     * Needs no parameters beyond the session; on success the server data is passed through
     * unchanged.
     */
    void getGeoLocation(final NcCallback callback) {
        final String session = NcPreference.getSession();
        final String game_account_id = UserManager.get().getGameAccountId();

        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(game_account_id)) {
            logoutInternalWithCallback(NcError.Domain.GET_GEO_LOCATION, callback);
            return;
        }

        ExtraRequest.getGeolocations(session,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        NcJSONObject data = response.getData();

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                        }
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_GEO_LOCATION, response));
                                }
                            }
                        });
                    }
                }).execute();
    }

    /**
     * Returns the first key that appears in more than one map, scanning maps in argument order;
     * null maps are skipped. For example, {a,b} and {c,a} yield "a"; {a} and null yield null.
     */
    private String getDuplicatedKey(Map<String, Object>... params) {
        if (params == null) {
            return null;
        }

        List<String> keyList = new ArrayList<>();

        for (Map<String, Object> map : params) {
            if (map != null) {
                for (String key : map.keySet()) {
                    if (keyList.contains(key)) {
                        return key;
                    } else {
                        keyList.add(key);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies every entry of every non-null map into one JSON object; callers run getDuplicatedKey
     * first, so no key is written twice.
     */
    private NcJSONObject makeParamForReport(Map<String, Object>... params) {
        NcJSONObject body = new NcJSONObject();
        if (params == null) {
            return body;
        }

        for (Map<String, Object> map : params) {
            if (map != null) {
                for (String key : map.keySet()) {
                    Object value = map.get(key);
                    body.put(key, value);
                }
            }
        }
        return body;
    }

}
