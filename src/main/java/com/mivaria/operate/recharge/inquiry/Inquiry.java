/*
 * Polls the server for an order's payment status and hands one outcome to a listener. Each
 * scheduleInquiry call builds a fresh InquiryCallable request and runs it on AlContext.executor().
 * 2000 ms later a main-looper Handler checks the task: it either finishes, or polls again
 * (cancelling the task if it is still running). timeoutCount caps the number of rounds. Once the
 * rounds are used up, the last result or the channel Rule's evaluation is delivered instead.
 * lastResult and listener carry state between rounds.
 */
package com.mivaria.operate.recharge.inquiry;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Inquiry {
  public static final String FETCH_ORDER_URL = ApiProvider.baseUrl + "pay-fetchOrder";

  public String orderId;

  public final Rule rule;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Budget of polling rounds. Each round takes 2 off, so 6 allows three rounds (6, 4, 2) before
   * the fourth call reaches the fallback branch.
   */
  public final AtomicInteger timeoutCount = new AtomicInteger(6);

  public AlResult<Void> lastResult;
  public AlListener<Void> listener;

  public Inquiry(String orderId, String channel, AlListener<Void> callback) {
    this.listener = callback;
    this.orderId = orderId;
    this.rule = RuleFactory.create(channel);
    AlLog.v("======> %s", this.toString());
  }

  public Callable<AlResult<Void>> newCallable() {
    return new InquiryCallable();
  }

  public AlResult<Void> evaluateRule() {
    return rule.evaluate();
  }

  public void scheduleInquiry() {
    final Callable<AlResult<Void>> callable = newCallable();
    final FutureTask<AlResult<Void>> task = new FutureTask<>(callable);

    if (timeoutCount.get() > 0) {
      timeoutCount.addAndGet(-2);
      AlContext.executor().execute(task);
      handler.postDelayed(
          () -> {
            if (task.isDone()) {
              AlResult<Void> result;
              try {
                result = task.get();
                if (result == null) result = Rule.NO_RESULT;
              } catch (Exception e) {
                e.printStackTrace();
                result = Rule.NO_RESULT;
              }
              // Stored before the final-code check so the fallback branch can judge the most
              // recent completed response.
              lastResult = result;
              if (isFinalCode(result)) {
                listener.onFinished(result);
                // The listener is swapped for a no-op after delivery, so any later onFinished call
                // through this field does nothing.
                listener = aVoid -> {};
              } else {
                this.scheduleInquiry();
              }
            } else {
              // A request still running after 2000 ms is interrupted and its result discarded.
              // lastResult keeps the previous round's value.
              task.cancel(true);
              this.scheduleInquiry();
            }
          },
          2000);
    } else {
      // Fallback once the rounds are spent. No completed round gives NO_RESULT, and a network
      // error becomes a code-2 result with the network error text. Otherwise the channel Rule
      // decides.
      if (lastResult == null) {
        lastResult = Rule.NO_RESULT;
      } else {
        if (lastResult.isNetworkError()) {
          lastResult = new AlResult<>(2, true, Res.string("thee_network_error_normal"));
        } else {
          lastResult = evaluateRule();
        }
      }
      listener.onFinished(lastResult);
    }
  }

  @Override
  public String toString() {
    return "Inquiry{" + "mTimeout=" + timeoutCount + ", mOrderId='" + orderId + '\'' + '}';
  }

  /**
   * Created anew for each round, so each request reads orderId and both tokens at that moment.
   */
  public class InquiryCallable implements Callable<AlResult<Void>> {
    public final Request request;

    public InquiryCallable() {
      final UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
      final ChainedMap<String, String> params =
          OperateProvider.getInstance()
              .commonParams()
              .chain("token", userProvider.getUserInfo().getToken())
              .chain("order_id", orderId);

      this.request =
          Request.post()
              .api(getFetchOrderUrl())
              .body(params)
              .header("mtoken", userProvider.getLoginEntity().getToken());
    }

    @Override
    public AlResult<Void> call() {
      Response response = request.execute();
      // A non-zero transport code gives code 188, which isFinalCode does not accept, so polling
      // continues. A body code other than 0, including a missing one (defaulting to 2), gives code
      // 2 with the server message or the processing-details text.
      if (response.code() == 0) {
        final JSONObject jsonObject = response.json();
        if (jsonObject.optInt("code", 2) == 0) {
          return Rule.SUCCESS;
        } else {
          return new AlResult<>(
              2,
              true,
              jsonObject.optString(
                  "message",
                  Res.getString(
                      Res.string("thee_ope_pay_status_processing_details"))));
        }
      } else {
        return new AlResult<>(
            188, false, Res.string("thee_ope_pay_status_processing_details"));
      }
    }
  }

  public static String getFetchOrderUrl() {
    return FETCH_ORDER_URL;
  }

  /**
   * Codes 0 and 3 end polling early. Every other code, including 2 and 188 from InquiryCallable,
   * leads to another round.
   */
  public boolean isFinalCode(AlResult<Void> result) {
    int code = result.code();
    return code == 0 || code == 3;
  }
}
