/*
 * Tests the extra jobs through NcExtraUnity (good-review prompts, abuse reports, reporting state
 * and geo location) on top of ServicesTestBase. The review tests drive dialogs with host script
 * lines starting with @nowait, @click, @touch and @type, then read the final reply through
 * lastReply and the server's stored reviews. The rating tests also draw, reconfigure and re-layout
 * the RatingView directly to check its score. The other tests check reply data, the server's
 * stored reports, and the received log where a request must not be sent.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sybenex.android.mop.internal.RatingView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Extra jobs X1–X4 through NcExtraUnity: good reviews, reports, reporting state, geo location. */
@RunWith(RobolectricTestRunner.class)
public class ExtraTest extends ServicesTestBase {

    /**
     * The %s slot takes the abuser name. reporter_name and abuser_name differ, so the two info
     * maps share no key, unlike the shared-key test below.
     */
    private static final String REPORT = "{\"categoryType\":1,\"actorType\":2,\"channelId\":3,\"reporterInfo\":{\"reporter_name\":\"Aria\"},"
            + "\"abuserInfo\":{\"abuser_name\":\"%s\"},\"extraData\":{\"reason\":\"spam\"}}";

    /**
     * Reads the status of whichever reply the host recorded last.
     */
    private int reviewStatus() throws Exception {
        return lastReply().getJSONObject("data").getInt("status");
    }

    @Test
    public void goodReviewsArePostponedThenAnsweredWithFeedback() throws Exception {
        String gameAccountId = login();
        host.runLine("@nowait NcExtraUnity.showGoodReviews [\"Game\", \"OnReview\", \"1\"]");
        // The neutral button (button3) postpones: status 4, and nothing is stored on the server.
        host.runLine("@click android:id/button3");
        assertEquals(4, reviewStatus());
        assertTrue(state().reviews.isEmpty());

        host.runLine("@nowait NcExtraUnity.showGoodReviews [\"Game\", \"OnReview\", \"2\"]");
        // The negative button (button2) leads to the feedback form. A touch at 0.7 of the rating
        // view's width is stored as feedback_score 4. After done and the positive button
        // (button1), the reply has status 1 and the server holds review_type "2", feedback_type 1
        // and the typed text.
        host.runLine("@click android:id/button2");
        host.runLine("@touch ncmop_rating_view 0.7 0.5");
        host.runLine("@type ncmop_feedback_content The boss fight is too long.");
        host.runLine("@click ncmop_done");
        host.runLine("@click android:id/button1");
        assertEquals(1, reviewStatus());
        JSONObject review = state().reviews.get(gameAccountId);
        assertEquals("2", review.getString("review_type"));
        assertEquals("The boss fight is too long.", review.getString("feedback_content"));
        assertEquals(1, review.getInt("feedback_type"));
        assertEquals(4, review.getInt("feedback_score"));

        // After feedback has been given, a further request returns status 3 directly, without any
        // click.
        assertEquals(3, call("NcExtraUnity.showGoodReviews [\"Game\", \"OnReview\", \"3\"]").getJSONObject("data").getInt("status"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void untouchedRatingSendsTheDefaultScore() throws Exception {
        String gameAccountId = login();
        host.runLine("@nowait NcExtraUnity.showGoodReviews [\"Game\", \"OnReview\", \"1\"]");
        host.runLine("@click android:id/button2");
        // the screen draws the stars before the user sends
        View stars = host.awaitView("ncmop_rating_view");
        // The view is drawn before any touch, so what is sent is the score it starts with.
        stars.draw(new Canvas(Bitmap.createBitmap(stars.getWidth(), stars.getHeight(), Bitmap.Config.ARGB_8888)));
        host.runLine("@type ncmop_feedback_content Fine as it is.");
        host.runLine("@click ncmop_done");
        host.runLine("@click android:id/button1");
        // With no touch, the score sent is the default 3.
        assertEquals(3, state().reviews.get(gameAccountId).getInt("feedback_score"));
    }

    @Test
    public void chosenRatingStaysThroughARotation() throws Exception {
        login();
        host.runLine("@nowait NcExtraUnity.showGoodReviews [\"Game\", \"OnReview\", \"1\"]");
        host.runLine("@click android:id/button2");
        host.runLine("@touch ncmop_rating_view 0.7 0.5");
        RatingView stars = (RatingView) host.awaitView("ncmop_rating_view");
        // After a configuration change, the view is re-measured and laid out at twice its width,
        // which moves the stars. Drawing at the new size must still give the rating 4 chosen
        // before.
        stars.dispatchConfigurationChanged(new Configuration(stars.getResources().getConfiguration()));
        // the wider screen moves the first star to the right
        int wider = stars.getWidth() * 2;
        int height = stars.getHeight();
        stars.measure(View.MeasureSpec.makeMeasureSpec(wider, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        stars.layout(0, 0, wider, height);
        stars.draw(new Canvas(Bitmap.createBitmap(wider, height, Bitmap.Config.ARGB_8888)));
        assertEquals(4, stars.getRatingPoint());
    }

    @Test
    public void reportIsFiled() throws Exception {
        login();
        // The reply carries a report_id. The stored report holds abuser_name and channel_id as
        // top-level fields, taken from abuserInfo and channelId.
        assertTrue(call("NcExtraUnity.report", "OnReport", String.format(REPORT, "Griefer")).getJSONObject("data").has("report_id"));
        JSONObject filed = state().reports.get(0);
        assertEquals("Griefer", filed.getString("abuser_name"));
        assertEquals(3, filed.getInt("channel_id"));
    }

    @Test
    public void reportingStateFollowsTheReportsFiled() throws Exception {
        login();
        String state = "NcExtraUnity.getReportingState";
        // The reporting state for the same abuser is 0 before any report and 1 after one is filed.
        assertEquals(0, call(state, "OnState", String.format(REPORT, "Griefer")).getJSONObject("data").getInt("result"));
        call("NcExtraUnity.report", "OnReport", String.format(REPORT, "Griefer"));
        assertEquals(1, call(state, "OnState", String.format(REPORT, "Griefer")).getJSONObject("data").getInt("result"));
    }

    @Test
    public void geoLocationIsTheServers() throws Exception {
        login();
        JSONObject data = call("NcExtraUnity.getGeoLocation", "OnGeo", "{}").getJSONObject("data");
        // Country and city come from the server's answer.
        assertEquals("KR", data.getString("country"));
        assertEquals("Seoul", data.getString("city"));
    }

    @Test
    public void keysSharedByTheMapsAreRefusedBeforeAnyRequest() throws Exception {
        login();
        // reporterInfo and abuserInfo both use the key "name". Both report and getReportingState
        // reject this with DUPLICATED_KEY and the message "name is duplicated", and nothing
        // reaches /reports.
        String shared = "{\"categoryType\":1,\"actorType\":2,\"channelId\":3,\"reporterInfo\":{\"name\":\"Aria\"},"
                + "\"abuserInfo\":{\"name\":\"Griefer\"},\"extraData\":{\"reason\":\"spam\"}}";
        JSONObject reply = call("NcExtraUnity.report", "OnReport", shared);
        assertEquals(NcError.Error.DUPLICATED_KEY.getErrorCode(), errorCode(reply));
        assertEquals("name is duplicated", reply.getJSONObject("error").getString("message"));
        assertEquals(NcError.Error.DUPLICATED_KEY.getErrorCode(), errorCode(call("NcExtraUnity.getReportingState", "OnState", shared)));
        assertFalse(host.backend().received.toString().contains("/reports"));
    }

    @Test
    public void withoutSessionEachJobIsInvalidSession() throws Exception {
        int invalid = NcError.Error.INVALID_SESSION.getErrorCode();
        // Without a login, every one of the three jobs fails with INVALID_SESSION, and the backend
        // receives no request at all.
        assertEquals(invalid, errorCode(call("NcExtraUnity.showGoodReviews [\"Game\", \"OnReview\", \"1\"]")));
        assertEquals(invalid, errorCode(call("NcExtraUnity.report", "OnReport", String.format(REPORT, "Griefer"))));
        assertEquals(invalid, errorCode(call("NcExtraUnity.getGeoLocation", "OnGeo", "{}")));
        assertTrue(host.backend().received.isEmpty());
    }
}
