/*
 * Sends a recharge log for one order to the sem-addVidOrderLog endpoint, tagged with the game id,
 * device vid, channel id and a type of "1".
 */
package com.mivaria.operate.report;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

public class ChannelReport {
  public static final String TAG = "[CHANNEL-REPORT]";

  public static void reportRecharge(OrderModel orderModel) {
    // Returns quietly when there is no order or the SDK options are not set, since the game id
    // comes from those options.
    if (orderModel == null || TheeOperate.getOptions() == null) return;

    final String gameId = TheeOperate.getOptions().getGameId();
    final String vid = OperateProvider.getInstance().deviceInfo().getVid();
    final String channelId = OperateProvider.getInstance().deviceInfo().getChannelId();
    final String orderId = orderModel.getOrderId();
    AlLog.v(
        TAG + " Reporting recharge event, game_id: %s, vid: %s, channel_id: %s, order_id: %s",
        gameId,
        vid,
        channelId,
        orderId);

    // No result callback is supplied, so the caller learns nothing about whether this log went
    // through.
    Request.post()
        .api(ApiProvider.buildUrl("sem-addVidOrderLog"))
        .body("game_id", gameId)
        .body("vid", vid)
        .body("channel_id", channelId)
        .body(OperateProvider.getInstance().commonParams())
        .body("order_id", orderId)
        .body("type", "1")
        .commit();
  }
}
