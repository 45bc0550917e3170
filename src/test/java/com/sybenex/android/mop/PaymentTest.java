/*
 * Drives purchase, order, restore, quota, warehouse and refund calls through NcPaymentUnity and
 * NcPaymentV2Unity for a guest session made in setup. It checks the JSON replies, the requests the
 * backend received, and the purchases PaidStore holds. PaidStore.open() lets store purchases be
 * paid; otherwise they end as user cancels, and PaidStore.owned() counts purchases not yet
 * consumed. The order statuses follow one path: 2 after a paid purchase, and 4 once finishOrder,
 * restore or the one-call V2 purchase has finished the order.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.android.vending.billing.util.PaidStore;
import com.sybenex.android.mop.unity.NcPaymentUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.UnityHost;
import standin.backend.Backend;

/** Payment jobs through the Unity bridges, against the stand-in backend and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        host.startSdk();
        // Every test starts logged in as a guest, so payment calls have a session unless a test
        // logs out.
        run("NcAuthUnity.loginViaGuest [\"Game\", \"OnLogin\", \"1\"]");
    }

    @After
    public void stop() throws Exception {
        // PaidStore is opened through static calls, so closing it here keeps a paid store from
        // carrying into the next test.
        PaidStore.close();
        host.stop();
    }

    private void run(String line) throws Exception {
        host.runLine(line);
    }

    private Backend backend() throws Exception {
        return host.backend();
    }

    /** Runs a bridge call with its Params and returns the last reply. */
    private JSONObject call(String target, String params) throws Exception {
        // Builds the line with target Game, method On and callback id 1. Unless params is null, it
        // adds a fourth argument: the Params wrapped and quoted by JSONObject.quote. For example,
        // call("X", "{}") runs X ["Game", "On", "1", "{\"Params\":{}}"].
        run(target + " [\"Game\", \"On\", \"1\"" + (params == null ? "" : ", " + JSONObject.quote("{\"Params\":" + params + "}")) + "]");
        return lastReply();
    }

    /**
     * Parses the newest UnityPlayer message after its first space.
     */
    private static JSONObject lastReply() throws Exception {
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return new JSONObject(last.substring(last.indexOf(' ') + 1));
    }

    private static int error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    private JSONObject createOrder(String goodsKey) throws Exception {
        // Creates a goodsType 1 order and returns its order_datum, which withOrder then passes to
        // purchase or finishOrder.
        return call("NcPaymentUnity.createOrder", "{\"goodsKey\":\"" + goodsKey + "\",\"goodsType\":1}")
                .getJSONObject("data").getJSONObject("order_datum");
    }

    private JSONObject withOrder(String target, JSONObject order) throws Exception {
        // Embeds the order as orderDatum using its JSON text.
        return call(target, "{\"orderDatum\":" + order + "}");
    }

    @Test
    public void productListComesFromTheCatalogue() throws Exception {
        // Of gem_100 and the unknown key nothing, only gem_100 comes back, priced at 0.99.
        JSONObject v1 = call("NcPaymentUnity.getItems", "{\"goodsKeys\":[\"gem_100\",\"nothing\"]}");
        assertEquals(1, v1.getJSONObject("data").getJSONArray("item_list").length());
        assertEquals(0.99, v1.getJSONObject("data").getJSONArray("item_list").getJSONObject(0)
                .getJSONObject("details").getDouble("display_price"), 0);
        JSONObject v2 = call("NcPaymentV2Unity.getItems", "{\"goodsKeys\":[\"vip_month\"]}");
        assertEquals("vip_month", v2.getJSONObject("data").getJSONArray("item_list").getJSONObject(0).getString("pg_goods_key"));
    }

    @Test
    public void createOrderSendsThePayTry() throws Exception {
        JSONObject order = createOrder("gem_550");
        // The test expects 4990000 as the payment_amount for gem_550 and a new-order flag, and the
        // create call alone sends the payment POST.
        assertEquals(4990000, order.getLong("payment_amount"));
        assertTrue(order.getBoolean("is_new_order"));
        assertTrue(backend().received.contains("POST /mpay/v1.0/payment"));
    }

    @Test
    public void purchaseIsCancelledByTheUnpaidStore() throws Exception {
        // runLine refuses PaidStore with IllegalArgumentException, so a bridge line cannot open
        // the store, and it stays closed for the purchase below.
        try {
            run("com.android.vending.billing.util.PaidStore.open []");
            throw new AssertionError("a calls line reached the test-only PaidStore");
        } catch (IllegalArgumentException refused) {
            // the example calls the SDK's own classes only
        }
        JSONObject reply = withOrder("NcPaymentUnity.purchase", createOrder("gem_100"));
        // A closed store ends the purchase as USER_CANCELED in domain 322, and the complete
        // request for google is never sent.
        assertEquals(322, reply.getJSONObject("error").getInt("domain"));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply));
        assertTrue(!backend().received.contains("POST /mpay/v1.0/payment/complete/google"));
    }

    @Test
    public void paidPurchaseCompletesOnTheServer() throws Exception {
        PaidStore.open();
        JSONObject reply = withOrder("NcPaymentUnity.purchase", createOrder("gem_100"));
        JSONObject order = reply.getJSONObject("data").getJSONObject("order_datum");
        assertEquals(2, order.getInt("status"));
        // Removing the digits from the payment key leaves token-, so a key such as token-17
        // passes.
        assertEquals("token-", order.getString("payment_key").replaceAll("\\d", ""));
        // the server knows the order as completed
        JSONObject quota = call("NcPaymentUnity.getItemQuotas", "{\"goodsKeys\":[\"gem_100\"]}");
        assertEquals(1, quota.getJSONObject("data").getJSONArray("quotas").getJSONObject(0).getInt("purchased_count"));
    }

    @Test
    public void finishOrderConsumesOnlyAnOwnedPurchase() throws Exception {
        JSONObject order = createOrder("gem_100");
        // Finishing an order that was never bought fails with IAB_CONSUMING_ITEM. After a paid
        // purchase, the same call gives status 4 and consumes the purchase, leaving owned at 0.
        assertEquals(NcError.Error.IAB_CONSUMING_ITEM.getErrorCode(), error(withOrder("NcPaymentUnity.finishOrder", order)));
        PaidStore.open();
        order = withOrder("NcPaymentUnity.purchase", order).getJSONObject("data").getJSONObject("order_datum");
        JSONObject finished = withOrder("NcPaymentUnity.finishOrder", order);
        assertEquals(4, finished.getJSONObject("data").getJSONObject("order_datum").getInt("status"));
        assertEquals(0, PaidStore.owned());
    }

    @Test
    public void unfinishedOrdersListOwnedPurchasesWithTheirServerStatus() throws Exception {
        assertEquals(0, call("NcPaymentUnity.getUnfinishedOrders", null).getJSONObject("data").getJSONArray("order_data").length());
        PaidStore.open();
        JSONObject order = createOrder("gem_550");
        withOrder("NcPaymentUnity.purchase", order);
        JSONObject listed = call("NcPaymentUnity.getUnfinishedOrders", null).getJSONObject("data")
                .getJSONArray("order_data").getJSONObject(0);
        assertEquals(order.getString("payment_id"), listed.getString("payment_id"));
        // A paid but unfinished order is listed with its payment_id and is still at status 2.
        assertEquals(2, listed.getInt("status"));
    }

    @Test
    public void restoreFinishesWhatWasPaid() throws Exception {
        // With nothing to restore, the data is exactly an empty success array and an empty fail
        // array. After a paid purchase, restore finishes the order to status 4 and consumes it.
        assertEquals("{\"success\":[],\"fail\":[]}", call("NcPaymentV2Unity.restore", "{}").getJSONObject("data").toString());
        PaidStore.open();
        withOrder("NcPaymentUnity.purchase", createOrder("gem_100"));
        JSONObject restored = call("NcPaymentV2Unity.restore", "{}").getJSONObject("data");
        assertEquals(4, restored.getJSONArray("success").getJSONObject(0).getInt("status"));
        assertEquals(0, PaidStore.owned());
    }

    @Test
    public void oneCallPurchaseEndsCancelledOrFinished() throws Exception {
        String params = "{\"goodsKey\":\"gem_550\",\"goodsType\":1,\"extraData\":{\"char_key\":\"C1\"}}";
        // The V2 purchase creates and buys in one call. With the store closed it fails in domain
        // 341 as USER_CANCELED; with the store open it returns an order already finished at status
        // 4.
        JSONObject cancelled = call("NcPaymentV2Unity.purchase", params);
        assertEquals(341, cancelled.getJSONObject("error").getInt("domain"));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(cancelled));
        PaidStore.open();
        JSONObject bought = call("NcPaymentV2Unity.purchase", params);
        assertEquals(4, bought.getJSONObject("data").getJSONObject("order_datum").getInt("status"));
    }

    @Test
    public void itemQuotasComeFromTheServer() throws Exception {
        JSONObject v1 = call("NcPaymentUnity.getItemQuotas", "{\"goodsKeys\":[\"gem_550\"]}");
        // gem_550 shows 3 remaining, and the V2 call echoes the recipientInfo it was given.
        assertEquals(3, v1.getJSONObject("data").getJSONArray("quotas").getJSONObject(0).getInt("remaining_count"));
        JSONObject v2 = call("NcPaymentV2Unity.getItemQuotas", "{\"goodsKeys\":[\"vip_month\"],\"recipientInfo\":{\"char_key\":\"C1\"}}");
        assertEquals("C1", v2.getJSONObject("data").getJSONObject("recipient_info").getString("char_key"));
    }

    @Test
    public void warehouseItemsArePaged() throws Exception {
        // Page 2 of size 2 over 3 items holds only the third item, so the single result shows that
        // pages count from 1.
        JSONObject v1 = call("NcPaymentUnity.getMyWarehouseItems", "{\"pageIndex\":2,\"pageSize\":2}");
        assertEquals(1, v1.getJSONObject("data").getJSONArray("items").length());
        assertEquals(3, v1.getJSONObject("data").getInt("total_count"));
        // The game_server_id 2 filter narrows the V2 total to 1, and after logout the V2 call
        // fails in domain 347.
        JSONObject v2 = call("NcPaymentV2Unity.getMyWarehouseItems", "{\"pageIndex\":1,\"pageSize\":5,\"parameters\":{\"game_server_id\":2}}");
        assertEquals(1, v2.getJSONObject("data").getInt("total_count"));
        run("NcAuthUnity.logout [\"Game\", \"OnLogout\", \"1\"]");
        assertEquals(347, call("NcPaymentV2Unity.getMyWarehouseItems", "{\"pageIndex\":1,\"pageSize\":5}").getJSONObject("error").getInt("domain"));
    }

    @Test
    public void refundScreenRepaysCancelledThenPaid() throws Exception {
        // The refund screen is opened with @nowait and driven by clicks. With the store closed,
        // the refund alert's message contains the USER_CANCELED code, and @back closes each alert
        // before the next click.
        run("@nowait NcPaymentUnity.showAbnormalRefund [\"Game\", \"OnRefund\", \"1\"]");
        run("@click btn_refund");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowMessage(alert)).contains(String.valueOf(NcError.Error.USER_CANCELED.getErrorCode())));
        run("@back");
        // Once the store is open, the same button settles the repayment. btn_refund_all then
        // replies status 0, and the rebilling_count becomes 0.
        PaidStore.open();
        run("@click btn_refund");
        assertEquals("Every payment is settled. Close this screen?", String.valueOf(shadowMessage(ShadowAlertDialog.getLatestAlertDialog())));
        run("@back");
        run("@click btn_refund_all");
        assertEquals(0, lastReply().getJSONObject("data").getInt("status"));
        assertEquals(0, call("NcPaymentUnity.getAbnormalRefundPolicyInfo", null).getJSONObject("data").getInt("rebilling_count"));
    }

    @Test
    public void repaymentLeftUnfinishedIsSettledNotListedAgain() throws Exception {
        PaidStore.open();
        NcResult[] created = new NcResult[1];
        // Called directly with a lambda. The one-element array holds its result, and the loop
        // settles the host up to 100 times until that result arrives.
        NcPayment.createAbnormalRefundOrder("gem_550", 1, "P-REFUNDED-1", null, result -> created[0] = result);
        for (int i = 0; i < 100 && created[0] == null; i++) {
            host.settle(50);
        }
        // bought in the store and completed, but the game stopped before finishOrder
        withOrder("NcPaymentUnity.purchase", created[0].getData().getJSONObject("order_datum"));
        // One purchase is owned here. getUnfinishedOrders does not list it but consumes it, and
        // the rebilling count drops to 0.
        assertEquals(1, PaidStore.owned());
        assertEquals(0, call("NcPaymentUnity.getUnfinishedOrders", null).getJSONObject("data").getJSONArray("order_data").length());
        assertEquals(0, PaidStore.owned());
        assertEquals(0, call("NcPaymentUnity.getAbnormalRefundPolicyInfo", null).getJSONObject("data").getInt("rebilling_count"));
    }

    private static CharSequence shadowMessage(AlertDialog alert) {
        // Reads the message that the Robolectric shadow recorded for the dialog.
        return org.robolectric.Shadows.shadowOf(alert).getMessage();
    }

    @Test
    public void refundAlertRestrictionAndPolicyInfo() throws Exception {
        run("@nowait NcPaymentV2Unity.showAbnormalRefundAlert [\"Game\", \"On\", \"1\"]");
        run("@click btn_refund_alert_no");
        // Choosing no on the alert replies status 1 and the restriction button replies true. With
        // no repayment made here the rebilling_count is 1, compared with 0 in the two tests that
        // settle one.
        assertEquals(1, lastReply().getJSONObject("data").getInt("status"));
        run("@nowait NcPaymentUnity.showAbnormalRefundRestriction [\"Game\", \"On\", \"1\"]");
        run("@click btn_refund_restriction");
        assertTrue(lastReply().getBoolean("result"));
        JSONObject policy = call("NcPaymentV2Unity.getAbnormalRefundPolicyInfo", null);
        assertEquals(1, policy.getJSONObject("data").getInt("rebilling_count"));
    }

    @Test
    public void secondPaymentWhileOneRunsIsTooBusy() throws Exception {
        String params = "{\"Params\":{\"goodsKey\":\"gem_100\",\"goodsType\":1}}";
        // Both orders are started back to back through direct static calls. The second reply,
        // TOO_BUSY, is taken before waiting for the first.
        NcPaymentUnity.createOrder("Game", "First", "1", params);
        NcPaymentUnity.createOrder("Game", "Second", "2", params);
        JSONObject busy = lastReply();
        host.waitForReply("Game", "First", 0);
        assertEquals(NcError.Error.TOO_BUSY.getErrorCode(), error(busy));
        assertEquals("CREATE_ORDER is too busy.", busy.getJSONObject("error").getString("message"));
    }

    @Test
    public void orderForAMissingProductIsRefused() throws Exception {
        JSONObject reply = call("NcPaymentUnity.createOrder", "{\"goodsKey\":\"nothing\",\"goodsType\":1}");
        // The unknown goods key is refused before any payment POST reaches the backend.
        assertEquals(NcError.Error.INVALID_ITEM_INFO.getErrorCode(), error(reply));
        assertTrue(!backend().received.contains("POST /mpay/v1.0/payment"));
    }

    @Test
    public void finishOrderWithAnotherPaymentIdIsRefused() throws Exception {
        PaidStore.open();
        JSONObject order = withOrder("NcPaymentUnity.purchase", createOrder("gem_100")).getJSONObject("data").getJSONObject("order_datum");
        order.put("payment_id", "P-OTHER");
        // A finishOrder whose payment_id differs from the bought one is refused with
        // INVALID_PAYMENT_ID and leaves the purchase owned.
        assertEquals(NcError.Error.INVALID_PAYMENT_ID.getErrorCode(), error(withOrder("NcPaymentUnity.finishOrder", order)));
        assertEquals(1, PaidStore.owned());
    }

    @Test
    public void serverErrorOnCompleteConsumesThePurchase() throws Exception {
        PaidStore.open();
        // Setting payment_id to P-UNKNOWN before the purchase makes completion fail with error
        // 6805. Unlike the refused finishOrder above, the purchase is consumed here.
        JSONObject order = createOrder("gem_100").put("payment_id", "P-UNKNOWN");
        JSONObject reply = withOrder("NcPaymentUnity.purchase", order);
        assertEquals(6805, error(reply));
        assertEquals(0, PaidStore.owned());
    }
}
