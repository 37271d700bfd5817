package com.mivaria.operate.component;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.PublicEvent;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.xbus.XBus;

import java.util.Observable;
import java.util.Observer;

/**
 * The float ball on the game's activity while a user is signed in; a tap opens the user center.
 */
public class FloatWindowManager implements Observer {

    public View ball;

    public FloatWindowManager() {
        XBus.singleton().register(event -> {
            if (event instanceof PublicEvent && ((PublicEvent) event).code == PublicEvent.PAGE_CLOSED) {
                show(OperateProvider.getInstance().currentActivity());
            }
        });
    }

    @Override
    public void update(Observable o, Object status) {
        if (status == UserProvider.LoginStatus.onLogin) {
            show(OperateProvider.getInstance().currentActivity());
        } else if (status == UserProvider.LoginStatus.onLogout) {
            hide();
        }
    }

    public void show(Activity activity) {
        if (activity == null || activity instanceof OperateActivity || !OperateProvider.getInstance().getUserProvider().isLoggedIn()) {
            return;
        }
        hide();
        ball = addButton(activity, Res.string("thee_ope_float_ball"), 0xCC1E88E5, Gravity.START,
                v -> OperateProvider.getInstance().getUserCenterHandler().open(activity));
    }

    /**
     * A small float button on the activity's content, at the side the gravity names.
     */
    public static View addButton(Activity activity, int textRes, int color, int gravity, View.OnClickListener onClick) {
        TextView view = new TextView(activity);
        view.setText(textRes);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(onClick);
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new FrameLayout.LayoutParams(size, size, gravity | Gravity.CENTER_VERTICAL));
        return view;
    }

    /**
     * Takes a view off the activity it shows on, when it shows.
     */
    public static void removeView(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The game's activity came to the front: the ball goes there, unless it is there already.
     */
    public void onResumed(Activity activity) {
        if (ball == null || ball.getContext() != activity) {
            show(activity);
        }
    }

    public void hide() {
        removeView(ball);
        ball = null;
    }

    /**
     * Hides the ball when it shows on the activity, else shows it there; the game tool's button
     * likewise.
     */
    public void forceShowHideFloatWindow(Activity activity) {
        DLLImplApk.singleton().invoke("forceShowHideFloatWindow", activity);
        if (ball != null && ball.getContext() == activity) {
            hide();
        } else {
            show(activity);
        }
    }
}
