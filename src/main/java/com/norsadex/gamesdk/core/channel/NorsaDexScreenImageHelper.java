/*
 * Shows a drawable as a full-screen overlay on an Activity's content view, fades it in, and after
 * a fixed delay fades it out and calls a dismiss callback. All state is static, one overlay
 * container and one pending dismiss task on the main looper, so only one overlay is tracked at a
 * time and a new show replaces the previous one. Views are added and removed directly, so calls
 * belong on the main thread.
 */
package com.norsadex.gamesdk.core.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 渠道启动页加载图片(全屏)
 */

public class NorsaDexScreenImageHelper {

    /**
     * Milliseconds from posting the dismiss task to starting the fade-out; with the 300 ms
     * fade-in, the image is fully visible for about 1.7 s.
     */
    private static final int DISPLAY_DURATION = 2000;
    private static FrameLayout overlayContainer;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Runnable dismissRunnable;

    // 加载全屏图片的入口
    public static void showFullScreenImage(final Activity activity,
                                           String drawableName,
                                           final OnDismissCallback callback) {
        // 资源ID，通过资源名字符串获得
        int drawableResId = getDrawableResId(activity, drawableName);
        // The name is looked up as a drawable in the app's own package; an unknown name gives 0,
        // which the overload below treats as nothing to show.
        showFullScreenImage(activity, drawableResId, callback);
    }

    public static void showFullScreenImage(final Activity activity,
                                           int drawableResId,
                                           final OnDismissCallback callback) {
        // 防止Activity已销毁时显示
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (callback != null) {
                callback.onDismiss();
            }
            return;
        }
        // In both early exits the callback still fires at once, so work chained after the splash,
        // such as channel init, is never left waiting.
        if (drawableResId <= 0) {
            if (callback != null) {
                callback.onDismiss();
            }
            return;
        }
        // 清理已有覆盖层
        dismissFullScreenImage(activity);

        // 创建容器
        overlayContainer = new FrameLayout(activity);
        overlayContainer.setBackgroundColor(0xCC000000);

        // 创建图片视图
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); // 居中裁剪铺满
        imageView.setImageResource(drawableResId);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        overlayContainer.addView(imageView, imageParams);

        // 添加到Activity
        ViewGroup decorView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Adding the container last to the content view places it above the views already there,
        // and MATCH_PARENT makes it cover that whole area.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        decorView.addView(overlayContainer, containerParams);

        // 显示动画
        overlayContainer.setAlpha(0f);
        overlayContainer.animate().alpha(1f).setDuration(300).start();

        // 定时消失
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                // The callback fires right after the fade-out starts, not after the overlay is
                // removed, so the caller's work overlaps the 300 ms fade.
                dismissFullScreenImage(activity);
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        };
        mainHandler.postDelayed(dismissRunnable, DISPLAY_DURATION);
    }

    // 关闭全屏图片
    public static void dismissFullScreenImage(final Activity activity) {
        // 移除定时器
        if (dismissRunnable != null) {
            // Removing the pending task means a manual dismiss, or a second show, skips the
            // earlier call's onDismiss entirely.
            mainHandler.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }

        if (overlayContainer != null && overlayContainer.getParent() != null) {
            // 动画结束时只移除本次要关闭的覆盖层
            final FrameLayout container = overlayContainer;
            // 关闭动画
            container.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (container.getParent() != null) {
                                ((ViewGroup) container.getParent()).removeView(container);
                            }
                            // A newer overlay may have been created during the 300 ms fade-out;
                            // this identity check keeps the field pointing at it instead of
                            // clearing it.
                            if (overlayContainer == container) {
                                overlayContainer = null;
                            }
                        }
                    })
                    .start();
        } else {
            // An overlay that was never attached, or is already detached, is just forgotten.
            overlayContainer = null;
        }
    }

    // 获取资源ID
    private static int getDrawableResId(Activity activity, String drawableName) {
        try {
            String packageName = activity.getPackageName();
            // getIdentifier returns 0 when no drawable by that name exists, and the catch maps any
            // lookup error to the same 0.
            return activity.getResources().getIdentifier(drawableName, "drawable", packageName);
        } catch (Exception e) {
            return 0;
        }
    }

    // 消失回调接口
    public interface OnDismissCallback {
        void onDismiss();
    }
}
