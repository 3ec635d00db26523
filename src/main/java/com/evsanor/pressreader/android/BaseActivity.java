/*
 * Base activity for the app's screens. It keeps the screen awake until an idle timeout passes,
 * restarting the timeout on every touch or key press, and gates actions behind a mobile-data
 * download prompt dialog. It also locks phones to portrait, picks the day or night theme, and in
 * SDK mode finishes itself when a FinishEvent is posted on the RxBus. setKeepScreenOn and
 * idleCheckTask share keepScreenOn and lastTouchTime: one adds the window flag and schedules the
 * task, and the task later clears the flag or reschedules itself. onPause turns this off and drops
 * the dialog, onResume turns it back on, and onStart and onStop bracket the session tracker.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evsanor.pressreader.android.core.AccessChecker;
import com.evsanor.pressreader.android.core.ActivitySessionTracker;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.view.FixedWidthPopup;
import com.evsanor.pressreader.android.view.popup.PopupItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class BaseActivity extends AppCompatActivity {


    /**
     * Posted on the RxBus; every BaseActivity created in SDK mode is subscribed and finishes
     * itself when one arrives.
     */
    public static class FinishEvent {
    }

    /**
     * True from construction and after each onResume, false after onPause; showPromptDialog
     * refuses to open a dialog while it is false.
     */
    private boolean activeForegroundMode = true;

    // Drops the keep-screen-on flag once the idle timeout has passed since the last interaction.
    private Runnable idleCheckTask = new Runnable() {

        @Override
        public void run() {
            // A zero timeout means the idle feature is off, because getIdleTimeout returns 0
            // whenever isIdleTimeoutEnabled is false, so the task stops without rescheduling.
            if (isFinishing() || getIdleTimeout() <= 0) {
                return;
            }
            // Drops any other queued copy, so at most one idle check is pending at a time.
            MainThreadHandler.getMainHandler().removeCallbacks(idleCheckTask);
            // Math.abs keeps the elapsed time non-negative even if the wall clock moved back
            // behind lastTouchTime. With a 60000 ms timeout and a last touch 45000 ms ago, the
            // else branch runs and reschedules in 15000 ms.
            if (Math.abs(System.currentTimeMillis() - lastTouchTime) >= getIdleTimeout()) {
                setKeepScreenOn(false);
            } else {
                // A touch since scheduling moves lastTouchTime forward, so the task wakes up later
                // rather than clearing the flag early.
                MainThreadHandler.getMainHandler().postDelayed(idleCheckTask, getNextIdleDelay());
            }
        }
    };

    /**
     * Static and shared by all instances: each BaseActivity's application callback writes the
     * class of whichever activity in the app resumed last.
     */
    public static Class lastResumedActivityClass;

    /**
     * Registers one callback per instance on the Application, which reports every activity's
     * lifecycle, not only this one's.
     */
    private void registerLifecycleCallbacks() {
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {
                lastResumedActivityClass = activity.getClass();
            }
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {
                // The callback removes itself only when its own activity is destroyed, so the
                // Application stops holding references to finished activities.
                if (activity == BaseActivity.this) {
                    getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * Both setTitle overloads also push the title to the support action bar when one exists, so
     * the window title and the bar stay in step.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Returns true only when it actually shows the dialog; every false return leaves the caller,
     * runOrShowDialog, to run the action at once. The checks run in order: activity state and
     * item, an existing dialog, the global prompt setting, mobile network info, then the user's
     * prompt setting and the item's confirmation.
     */
    private boolean showPromptDialog(final Runnable runnable, final MyLibraryItem item) {
        if (isFinishing() || !activeForegroundMode || item == null) {
            return false;
        }
        // A dialog that is still showing blocks a second one; a stale one that is no longer
        // showing is dismissed and dropped before a new one is built.
        if ((dialog != null) && dialog.isShowing()) {
            return false;
        } else if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (AppContainer.peekInstance().getCoreServices().getDownloadSettings().isDownloadPromptDisabled()) {
            return false;
        }
        // Only a non-null NetworkInfo for the mobile type is required here; when none is returned,
        // no prompt is shown and the action runs directly.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo == null) {
            return false;
        }

        // An item already confirmed once never prompts again, because the Confirm button sets that
        // flag.
        if (!AppContainer.peekInstance().getUserProvider().isDownloadPromptEnabled() || item.isDownloadConfirmed()) {
            return false;
        }
        // The themed wrapper makes the prompt layout inflate with APP_THEME, whichever day or
        // night theme the activity itself uses.
        final ContextThemeWrapper dialogContext = new ContextThemeWrapper(this, StyleIds.APP_THEME);
        final View layout = LayoutInflater.from(dialogContext).inflate(ResIdsMain.LAYOUT_DOWNLOAD_PROMPT, null);
        final CheckBox cb = layout.findViewById(ViewIds.DOWNLOAD_PROMPT_CHECKBOX);
        cb.setChecked(AppContainer.peekInstance().getUserProvider().isDownloadPromptOptionChecked());
        dialog =
          new AlertDialog.Builder(dialogContext, StyleIds.DIALOG_THEME).setTitle(StringIds.DOWNLOAD_PROMPT_TITLE)
            .setView(layout).setNegativeButton(StringIds.CANCEL, (di, i) -> {
                // Cancel never runs the action; it only calls notifyDownload when the item is
                // still unconfirmed, mobile data should be used, and the item is downloading.
                if (!item.isDownloadConfirmed() && NetworkMonitor.shouldUseMobileData() && item.isDownloading()) {
                    item.notifyDownload();
                }
            }).setPositiveButton(StringIds.CONFIRM, (di, i) -> {
                // isChanged must be computed before the new checkbox value is saved, or it would
                // always be false; ItemDownloadEvent is posted only when the stored option really
                // changed.
                boolean isChanged = (cb.isChecked() != AppContainer.peekInstance().getUserProvider().isDownloadPromptOptionChecked());
                AppContainer.peekInstance().getUserProvider().setDownloadPromptOptionChecked(cb.isChecked());
                item.setDownloadConfirmed(true);
                if (isChanged) {
                    RxBus.getInstance().post(new MyLibraryEvents.ItemDownloadEvent());
                }
                // Errors from the action are printed and passed to the config's handler, so they
                // do not escape the click listener.
                if (runnable != null) {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        AppContainer.peekInstance().getConfig().handle(t);
                    }
                }
            }).create();
        dialog.show();
        return true;
    }

    /**
     * Returns true when the prompt was shown, and then the action runs only if the user confirms.
     * It returns false when the action ran right away, or when there was no action and no prompt.
     * A null item always takes the immediate path.
     */
    public boolean runOrShowDialog(Runnable runnable, MyLibraryItem item) {
        boolean dialog = showPromptDialog(runnable, item);
        if (!dialog && (runnable != null)) {
            try {
                runnable.run();
            } catch (Throwable t) {
                t.printStackTrace();
                AppContainer.peekInstance().getConfig().handle(t);
            }
        }
        return dialog;
    }

    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON was last added, so setKeepScreenOn can skip calls that
     * change nothing.
     */
    private boolean keepScreenOn;
    /**
     * Starts at construction time, so the first timeout counts from when the activity was created
     * until the first touch or key press.
     */
    private long lastTouchTime = System.currentTimeMillis();
    /**
     * Milliseconds from the user's postpone-sleep setting when the subclass enables idle timeout,
     * otherwise 0, which every caller treats as off.
     */
    private long getIdleTimeout() {
        return isIdleTimeoutEnabled() ? AppContainer.peekInstance().getUserProvider().getPostponeSleep() : 0;
    }
    /**
     * Time left until the timeout, at least 1 ms. With lastTouchTime 10000, timeout 60000 and now
     * 55000 it gives 15000; at now 80000 it gives -10000, clamped to 1.
     */
    private long getNextIdleDelay() {
        return Math.max(1, lastTouchTime + getIdleTimeout() - System.currentTimeMillis());
    }

    /**
     * When the flag is already on, setKeepScreenOn(true) does nothing, so the pending task is not
     * moved; it reads the new lastTouchTime when it runs and reschedules itself.
     */
    private void resetIdleTimer() {
        lastTouchTime = System.currentTimeMillis();
        setKeepScreenOn(getIdleTimeout() > 0 || AppContainer.peekInstance().getCoreServices().getSdkModeOptions().isForceWakeLock());
    }

    /**
     * When the state really changes, the pending check is cancelled and the flag cleared before
     * the new state is applied. No idle check is scheduled under a forced wake lock, so the screen
     * stays on until this is called with false.
     */
    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn == this.keepScreenOn) {
            return;
        }
        this.keepScreenOn = keepScreenOn;
        MainThreadHandler.getMainHandler().removeCallbacks(idleCheckTask);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!AppContainer.peekInstance().getCoreServices().getSdkModeOptions().isForceWakeLock()) {
                MainThreadHandler.getMainHandler().postDelayed(idleCheckTask, getNextIdleDelay());
            }
        }
    }

    /**
     * Every touch, consumed or not, restarts the idle timeout before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        resetIdleTimer();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Adds the postpone-sleep entry only when idle timeout is enabled and no wake lock is forced.
     * The chosen index selects both the label and AppSettings.POSTPONE_DELAYS_MS, so the two
     * arrays must have matching order and length.
     */
    public void addSettingsMenuItem(final FixedWidthPopup popup, final List<PopupItem> items) {
        if (!isIdleTimeoutEnabled() || AppContainer.peekInstance().getCoreServices().getSdkModeOptions().isForceWakeLock()) {
            return;
        }
        PopupItem postPone =
          new PopupItem(0, DrawableIds.POSTPONE_SLEEP_ICON, getString(StringIds.POSTPONE_SLEEP), null, false,
            new PopupItem.ItemActionListener() {
                @Override
                public void onItemAction(View v, PopupItem item, int color) {
                    popup.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, StyleIds.DIALOG_THEME);
                    builder.setTitle(StringIds.POSTPONE_SLEEP);
                    builder.setSingleChoiceItems(AppContainer.peekInstance().getUserProvider().getPostponeLabels(), AppContainer.peekInstance().getUserProvider().getPostponeIndex(),
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();
                              AppContainer.peekInstance().getUserProvider().setPostponeSleep(AppSettings.POSTPONE_DELAYS_MS[which]);
                              resetIdleTimer();
                              // Switching off and then on gets past the unchanged check in
                              // setKeepScreenOn, which cancels the pending idle check and
                              // schedules a new one from the new timeout.
                              setKeepScreenOn(false);
                              setKeepScreenOn(getIdleTimeout() > 0);
                          }
                      });
                    builder.setNegativeButton(StringIds.CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        // Shows the label for the stored postpone index; that index must lie within the labels
        // array or this throws.
        postPone.setSubtitle("" + AppContainer.peekInstance().getUserProvider().getPostponeLabels()[AppContainer.peekInstance().getUserProvider().getPostponeIndex()]);
        items.add(postPone);
    }

    /**
     * Phones are locked to portrait and tablets may rotate; subclasses can override this.
     */
    protected boolean shouldLockOrientation() {
        return !DisplayUtils.isTablet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the shared container if needed; every later peekInstance call in this class
        // relies on it already existing.
        AppContainer.getInstance(getApplicationContext());
        registerLifecycleCallbacks();
        if (shouldLockOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Only SDK mode subscribes to FinishEvent; delivery is moved to the main thread so finish
        // is called there.
        if (AppContainer.peekInstance().getCoreServices().getAppMode().isSdkMode()) {
            subscription = RxBus.getInstance().ofType(FinishEvent.class).observeOn(AndroidSchedulers.mainThread())
              .subscribe((event) -> onFinishEvent(event));
        }
    }

    /**
     * Called by subclasses before setContentView, so the day or night theme is in place when the
     * layout is inflated.
     */
    protected void setupWindow() {
        applyTheme();
    }

    protected boolean showsHomeButton() {
        return true;
    }

    protected boolean isFullScreenActivity() {
        return false;
    }

    protected void applyTheme() {
        if (AppContainer.peekInstance().getUserProvider().isNightMode(this)) {
            setTheme(StyleIds.APP_THEME_ALTERNATE);
        } else {
            setTheme(StyleIds.APP_THEME);
        }
    }

    /**
     * Set only in SDK mode, so it stays null otherwise, which is why onDestroy checks it.
     */
    private Disposable subscription;

	/**
	 * Skips finish when the activity is already finishing, so repeated events do not finish it
	 * twice.
	 */
	private void onFinishEvent(FinishEvent event) {
		if (!isFinishing()) {
			finish();
		}
	}
	
    /**
     * The bus subscription is disposed first so it no longer calls into this activity.
     * NullPointerException and IllegalStateException thrown by the superclass are logged and
     * swallowed.
     */
    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.dispose();
        }
        try {
            super.onDestroy();
        } catch (NullPointerException e) {
            Logger.error("SuppressedException", e);
        } catch (IllegalStateException e) {
            Logger.error("SuppressedException", e);
        }
    }

    /**
     * Off by default, which makes getIdleTimeout 0 and hides the postpone menu item; subclasses
     * return true to opt in.
     */
    protected boolean isIdleTimeoutEnabled() {
        return false;
    }

    /**
     * Key presses restart the idle timeout like touches do; an IllegalStateException from the
     * superclass is reported as an unhandled key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        resetIdleTimer();
        try {
            return super.onKeyDown(keyCode, event);
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * The single download prompt; showPromptDialog and onPause keep it to at most one.
     */
    private Dialog dialog;
    /**
     * Turning the flag off also cancels the pending idle check; the dialog is dismissed and
     * dropped, so a later prompt builds a fresh one.
     */
    @Override
    protected void onPause() {
        setKeepScreenOn(false);
        activeForegroundMode = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }

    /**
     * Restores keep-screen-on with the same rule as resetIdleTimer, so a return from the
     * background starts a fresh idle check. The options menu is invalidated so it is rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activeForegroundMode = true;
        AppContainer.peekInstance().getPermissionsAdapter().onResume();
        supportInvalidateOptionsMenu();
        setKeepScreenOn(getIdleTimeout() > 0 || AppContainer.peekInstance().getCoreServices().getSdkModeOptions().isForceWakeLock());
    }

    /**
     * The session begins before super.onStart and ends after super.onStop, so the tracker brackets
     * the whole visible period; the last access time is saved at both ends.
     */
    @Override
    protected void onStart() {
        ActivitySessionTracker.getInstance().beginSession();
        AccessChecker.saveLastTime(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AccessChecker.saveLastTime(this);
        ActivitySessionTracker.getInstance().endSession();
    }
}
