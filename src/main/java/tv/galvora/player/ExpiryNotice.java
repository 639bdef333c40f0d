/*
 * Shows a corner banner as a subscription expiry approaches or passes. The notice escalates
 * through numbered phases, and each phase appears at most once per expiry value; this is tracked
 * in the "expiry-corner" preferences, so it holds across restarts. attach supplies the layer, and
 * update decides whether to show a notice. Every notice removes itself after a set time through
 * the main-thread handler, or when hide is called.
 */
package tv.galvora.player;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;

final class ExpiryNotice {
  private final Activity activity;
  private final SharedPreferences prefs;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable dismiss = this::hide;
  private FrameLayout parent;
  private TextView view;
  private ObjectAnimator pulse;

  ExpiryNotice(Activity activity) {
    this.activity = activity;
    prefs = activity.getSharedPreferences("expiry-corner", 0);
  }

  static int phase(long expires, long now) {
    if (expires <= 0) return 0;
    Calendar expiryDay = Calendar.getInstance();
    Calendar current = Calendar.getInstance();
    expiryDay.setTimeInMillis(expires);
    current.setTimeInMillis(now);
    // Phase 4 covers an expiry already passed or falling on today's calendar day. Otherwise 24h or
    // less left gives 3, 36h or less gives 2, 48h or less gives 1. Example: 30h remaining on a
    // later day gives 2.
    if (now >= expires || expiryDay.get(Calendar.YEAR) == current.get(Calendar.YEAR) && expiryDay.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR)) return 4;
    long remaining = expires - now;
    if (remaining <= 24 * 3_600_000L) return 3;
    if (remaining <= 36 * 3_600_000L) return 2;
    if (remaining <= 48 * 3_600_000L) return 1;
    return 0;
  }

  void attach(FrameLayout layer) {
    // Moves a notice already on screen into the new layer instead of dropping it.
    if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    parent = layer;
    if (view != null) layer.addView(view, layout());
  }

  void update(long expires, String accountState) {
    if (!accountState.equals("active") && !accountState.equals("expired")) { hide(); return; }
    long now = System.currentTimeMillis();
    int current = phase(expires, now);
    // A new expiry value resets the shown phase, so the reminders start over.
    if (prefs.getLong("expiry", 0) != expires) {
      hide();
      prefs.edit().putLong("expiry", expires).putInt("shown", 0).apply();
    }
    // The phase is recorded only after these checks pass. Without a layer, nothing is recorded, so
    // the notice can still appear after attach.
    if (current == 0 || prefs.getInt("shown", 0) >= current || parent == null) return;
    hide();
    prefs.edit().putInt("shown", current).apply();
    String message = now >= expires
        ? "GALVORA TV · ACCESS EXPIRED\nContact your administrator to renew."
        : current == 4 ? "GALVORA TV · EXPIRES TODAY\nContact your administrator to keep watching."
        : "GALVORA TV · EXPIRY REMINDER\n" + ExpiryReminder.caption(activity, expires);
    view = Ui.text(activity, message, Ui.isTv(activity) ? 13 : 11, Ui.TEXT, true);
    view.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 8));
    view.setBackground(Ui.shape(activity, 0x78131C24, 0x8063E0C6, 10));
    view.setTag("galvora-expiry-notice");
    view.setMaxLines(3);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    view.setClickable(false);
    view.setFocusable(false);
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    parent.addView(view, layout());
    // areAnimatorsEnabled only exists from API 26. Below that the pulse always runs; from 26 on it
    // is skipped when animations are turned off.
    if (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()) {
      pulse = ObjectAnimator.ofFloat(view, "alpha", 1f, .92f, 1f);
      pulse.setDuration(4_000);
      pulse.setRepeatCount(ValueAnimator.INFINITE);
      pulse.start();
    }
    main.postDelayed(dismiss, duration(current));
  }

  private FrameLayout.LayoutParams layout() {
    // Width is 240dp on TV or 216dp elsewhere, capped at the screen width minus 32dp. Example: a
    // 200dp-wide screen gives 168dp.
    int innerWidth = Math.min((Ui.isTv(activity) ? 240 : 216), activity.getResources().getConfiguration().screenWidthDp - 32);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Ui.dp(activity, innerWidth), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
    params.topMargin = Ui.dp(activity, 104);
    params.rightMargin = Ui.dp(activity, 12);
    return params;
  }

  /**
   * Can be called repeatedly: it cancels the pending dismissal and the pulse, then removes the
   * view if it is shown.
   */
  void hide() {
    main.removeCallbacks(dismiss);
    if (pulse != null) { pulse.cancel(); pulse = null; }
    if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    view = null;
  }

  static long duration(int phase) {
    return phase == 4 ? 45_000 : 40_000;
  }
}
