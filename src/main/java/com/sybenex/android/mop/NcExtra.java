package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * Static entry points for extra features. Each method validates its arguments and calls
 * ExtraManager only when every check passes.
 */
public class NcExtra {
    private static final String TAG = NcExtra.class.getSimpleName();

    /**
     * Shows a in-game review dialog and start a in-game store review process.
     *
     * @param activity The activity to display.
     * @param callback A callback to retrieve a result.
     */
    public static void showGoodReviews(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "showGoodReviews");
        validate.addValidator(new NotNullValidator("activity", activity));

        // A failed check returns here, so ExtraManager never sees an argument that failed
        // validation.
        if (!validate.isValid(callback, Domain.SHOW_GOOD_REVIEWS))
            return;

        ExtraManager.get().showGoodReviews(activity, callback);
    }

    /**
     * Reports a bad guy.
     *
     * @param categoryType      The category type to report.
     * @param actorType         The account type of the reporter.
     * @param channelId         The channel id of the reporter.
     * @param reporterInfo      A hash table of the reporter.
     * @param abuserInfo        A hash table of the abuser.
     * @param reportExtraData   A extra data to report.
     * @param callback          A callback to retrieve a result.
     */
    public static void report(int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo, Map<String, Object> abuserInfo, Map<String, Object> reportExtraData, NcCallback callback) {
        Validate validate = new Validate(TAG, "report");
        // All three ids must be at least 1; zero and negative values are rejected.
        validate.addValidator(new RangeValidator("categoryType", categoryType).setMin(1));
        validate.addValidator(new RangeValidator("actorType", actorType).setMin(1));
        validate.addValidator(new RangeValidator("channelId", channelId).setMin(1));
        validate.addValidator(new NotEmptyValidator("reporterInfo", reporterInfo));
        validate.addValidator(new NotEmptyValidator("abuserInfo", abuserInfo));
        // reportExtraData is required for report and is checked under the name "extraData".
        // getReportingState does not check it.
        validate.addValidator(new NotEmptyValidator("extraData", reportExtraData));

        if (!validate.isValid(callback, Domain.REPORT))
            return;

        ExtraManager.get().report(categoryType, actorType, channelId, reporterInfo, abuserInfo, reportExtraData, callback);
    }

    /**
     * Obtain the report state.
     *
     * @param categoryType                 The category type to report.
     * @param actorType                    The account type of the reporter.
     * @param channelId                    The channel id of the reporter.
     * @param reporterInfo                 A hash table of the reporter.
     * @param abuserInfo                   A hash table of the abuser.
     * @param reportExtraData (optional)   A extra data to report.
     * @param callback                     A callback to retrieve a result.
     */
    public static void getReportingState(int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo, Map<String, Object> abuserInfo, Map<String, Object> reportExtraData, NcCallback callback) {
        Validate validate = new Validate(TAG, "getReportingState");
        validate.addValidator(new RangeValidator("categoryType", categoryType).setMin(1));
        validate.addValidator(new RangeValidator("actorType", actorType).setMin(1));
        validate.addValidator(new RangeValidator("channelId", channelId).setMin(1));
        // reportExtraData has no validator here, so null or empty is passed straight through to
        // ExtraManager.
        validate.addValidator(new NotEmptyValidator("reporterInfo", reporterInfo));
        validate.addValidator(new NotEmptyValidator("abuserInfo", abuserInfo));

        if (!validate.isValid(callback, Domain.GET_REPORTING_STATE))
            return;

        ExtraManager.get().getReportingState(categoryType, actorType, channelId, reporterInfo, abuserInfo, reportExtraData, callback);
    }

    /**
     * Gets a geographic location.
     *
     * @param callback A callback to retrieve a result.
     */
    public static void getGeoLocation(NcCallback callback) {
        // No validators are added, but isValid still runs with the callback and domain before the
        // manager is reached.
        Validate validate = new Validate(TAG, "getGeoLocation");

        if (!validate.isValid(callback, Domain.GET_GEO_LOCATION))
            return;

        ExtraManager.get().getGeoLocation(callback);
    }
}
