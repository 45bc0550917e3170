/*
 * Tests the coupon jobs through NcCouponUnity using ServicesTestBase's login, call and errorCode
 * helpers, against a backend that records which account redeemed which coupon. Two tests cover the
 * successful path: a redeem and its rejected repeat, and paging through the redeemed list. Two
 * tests check that a missing session or an out-of-range server id is answered on the device, with
 * no mobile_coupon request in the backend's received log.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.ServicesRoutes;

/** Coupon jobs P1–P2 through NcCouponUnity; the stand-in keeps who redeemed which coupon. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest extends ServicesTestBase {

    /**
     * Server "3" is the default. The character key c-77 and name Aria are fixed for every
     * redemption.
     */
    private JSONObject redeem(String key) throws Exception {
        return redeem(key, "3");
    }

    private JSONObject redeem(String key, String gameServerId) throws Exception {
        return call("NcCouponUnity.consumeCoupon", "OnCoupon",
                "{\"couponKey\":\"" + key + "\",\"gameServerId\":\"" + gameServerId + "\",\"characterKey\":\"c-77\",\"characterName\":\"Aria\"}");
    }

    @Test
    public void redeemGivesTheCouponItemsOnce() throws Exception {
        String gameAccountId = login();
        // The game server id is sent as the string "3" and comes back as the integer 3, alongside
        // the logged-in account id.
        JSONObject data = redeem("SPRING-GIFT").getJSONObject("data");
        assertEquals(gameAccountId, data.getString("game_account_id"));
        assertEquals(3, data.getInt("game_server_id"));
        assertEquals("potion", data.getJSONArray("items").getJSONObject(0).getString("item_id"));

        // A server error reaches Unity under the job's domain, with the server's code and text.
        JSONObject again = redeem("SPRING-GIFT");
        assertEquals(NcError.Domain.CONSUME_COUPON.getDomainCode(), again.getJSONObject("error").getInt("domain"));
        assertEquals(ServicesRoutes.ALREADY_REDEEMED, errorCode(again));
    }

    @Test
    public void redeemedCouponsAreListedByPage() throws Exception {
        login();
        redeem("SPRING-GIFT");
        redeem("WELCOME-2024");
        // Two coupons redeemed with pageSize 1 and pageIndex 2 return the second one,
        // WELCOME-2024, with total_count 2. Pages therefore count from 1.
        JSONObject page = call("NcCouponUnity.getConsumedCoupons", "OnCoupons", "{\"pageIndex\":2,\"pageSize\":1}").getJSONObject("data");
        assertEquals(2, page.getInt("total_count"));
        assertEquals("WELCOME-2024", page.getJSONArray("coupons").getJSONObject(0).getString("coupon_key"));
    }

    @Test
    public void withoutSessionNothingIsSent() throws Exception {
        // Both jobs fail with INVALID_SESSION when no login happened first.
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), errorCode(redeem("SPRING-GIFT")));
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(),
                errorCode(call("NcCouponUnity.getConsumedCoupons", "OnCoupons", "{\"pageIndex\":1,\"pageSize\":10}")));
        assertFalse(host.backend().received.toString().contains("mobile_coupon"));
    }

    @Test
    public void serverIdOutsideAShortIsInvalidJsonData() throws Exception {
        login();
        // 40000 is above 32767, the largest short, so the id is refused as INVALID_JSON_DATA
        // before any request is made.
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), errorCode(redeem("SPRING-GIFT", "40000")));
        assertFalse(host.backend().received.toString().contains("mobile_coupon"));
    }
}
