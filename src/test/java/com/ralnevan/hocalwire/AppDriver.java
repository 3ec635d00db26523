package com.ralnevan.hocalwire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.testing.ShadowMediaSessionService;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsanor.sdk.PressReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part: starts the stub server (when it is on the class path), the application
 * from the manifest and its launcher activity, calls the React Native module's launch as the JS
 * side would, follows the activity it starts, then runs the steps given in the system property
 * "steps" (a file, or steps separated by ';') and prints what the screen shows after each.
 *
 * Steps: tap <text> | tap #<id name> | type <text> | enter | back | scroll | wait <ms> | print | screenshot <file.png> |
 * command <name>?<query> (the host's PressReader.sendCommand; prints what its callback got) |
 * link <https url> (an ACTION_VIEW intent, started where the manifest routes it) | launch (the host opens the reader again)
 *
 * Not named *Test, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
// The phone's media session service: a MediaController's commands reach the session's callback.
@Config(shadows = ShadowMediaSessionService.class)
public class AppDriver {
    private static final int SERVER_PORT = 8080;

    private final PrintStream out = System.out;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private Application app;

    @Test
    public void run() throws Exception {
        Object server = startStubServer();
        try {
            start();
            for (String step : readSteps()) {
                step = step.trim();
                if (step.isEmpty() || step.startsWith("#")) continue;
                out.println("== " + step);
                runStep(step);
                printScreen();
            }
        } finally {
            stopStubServer(server);
        }
    }

    /**
     * The start as on the phone: the application, its launcher activity, then the reader opened
     * through the native module. Prints the first screen.
     */
    public void start() throws Exception {
        // The phone's own pid: libraries read /proc/<pid>/status (Robolectric's default pid is 0).
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // The phone sizes a window as its views ask and keeps it on the display: a menu opened low on the
        // screen moves up (Robolectric's default frame starts at the window's offset and is cut at the display's edge).
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        // The phone binds a service the manifest declares when the app connects to it (the player's media browser to
        // the radio service): creates it and hands its onBind binder (Robolectric's default hands none).
        System.setProperty("robolectric.bindRealServices", "true");
        // The phone's media player plays an audio address for as long as the file there lasts (Robolectric's plays no
        // address it was not told of).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                audioMillis(ReflectionHelpers.getField(source, "dataSource")), 0));
        // The phone draws a frame at the display's next refresh (~15 ms on), after what the code posted before it; Robolectric's
        // default draws it as soon as it is asked (moves the clock on a frame and queues the frame ahead of what follows).
        ShadowChoreographer.setPaused(true);
        // The phone's runtime holds its JNI class references from its start; Robolectric's native graphics makes them on
        // first use and aborts the process when that first use is on a worker thread that cannot load them (a page thumbnail's).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        app = RuntimeEnvironment.getApplication();
        ReaderApp.startManifestProviders(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launch);
        // The phone hands the network state (a sticky broadcast) to receivers soon after they register.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        callNativeModule("HRNPressReaderModule", "hrnPressReaderLaunch");
        followStartedActivities();
        settle(2000);
        out.println("== start");
        printScreen();
    }

    // ---------------------------------------------------------------------------------------------
    // The phone's part

    /** The length of the WAV file at the address (the server's read-aloud audio): its data size over its byte rate. */
    private static int audioMillis(String address) {
        try (InputStream in = new URL(address).openStream()) {
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            return (int) (header.getInt(40) * 1000L / header.getInt(28));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot play " + address, e);
        }
    }

    private void callNativeModule(String moduleName, String methodName) throws Exception {
        NativeModule module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(moduleName);
        if (module == null) throw new IllegalStateException("No native module " + moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                method.invoke(module);
                return;
            }
        }
        throw new IllegalStateException("No @ReactMethod " + moduleName + "." + methodName);
    }

    /**
     * Starts an activity as the system would, e.g. for a tapped notification, and follows what it starts.
     */
    public void launch(Intent intent) throws ClassNotFoundException {
        startActivity(intent);
        followStartedActivities();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
        // The window takes focus once its first frame is drawn
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        activities.add(started.windowFocusChanged(true));
    }

    /**
     * Starts the activities the app asked for, as the system would.
     */
    private void followStartedActivities() throws ClassNotFoundException {
        Intent next;
        while ((next = nextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                out.println("(intent for another app: " + next + ")");
                continue;
            }
            startActivity(next);
        }
        activities.removeIf(controller -> controller.get().isFinishing() || controller.get().isDestroyed());
    }

    private Intent nextStartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        for (int i = activities.size() - 1; next == null && i >= 0; i--) {
            next = shadowOf(activities.get(i).get()).getNextStartedActivity();
        }
        return next;
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Runs the main looper while background work goes on, until the condition holds (false after millis).
     */
    public boolean settleUntil(BooleanSupplier condition, long millis) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(50);
        }
        return true;
    }

    /**
     * Runs the main looper while background work (network, database) goes on. Tests end with it:
     * Robolectric drops what is left on the main looper when a test ends, and an Rx observeOn(main)
     * of the app's static parts (PressReader, the container) whose drain is dropped stays stuck in
     * the tests that follow.
     */
    public void settle(long millis) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + millis;
        // The phone's clock moves on by the same time, though this machine is slow to run what the app does meanwhile
        long clockEnd = SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            followStartedActivities();
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < clockEnd);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------------------------------------
    // Steps

    private List<String> readSteps() throws Exception {
        String steps = System.getProperty("steps");
        if (steps == null || steps.isEmpty()) return new ArrayList<>();
        File file = new File(steps);
        if (file.isFile()) return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        return Arrays.asList(steps.split(";"));
    }

    /**
     * Runs one step (the same steps as the "steps" property), without printing the screen.
     */
    public void step(String step) throws Exception {
        runStep(step);
    }

    private void runStep(String step) throws Exception {
        String command = step.split("\\s+", 2)[0];
        String argument = step.length() > command.length() ? step.substring(command.length()).trim() : "";
        switch (command) {
            case "tap":
                View view = findView(argument);
                if (view == null) {
                    out.println("(nothing to tap: " + argument + ")");
                } else if (findEditText(view) != null && findEditText(view).isFocusable()) {
                    // a tap on a text field (or its labelled box) puts the cursor there
                    findEditText(view).requestFocus();
                } else if (!ReaderApp.touchLink(view) && !clickItem(view)) {
                    clickable(view).performClick();
                }
                settle(1000);
                break;
            case "type":
                EditText field = typingField();
                if (field == null) {
                    out.println("(no text field)");
                } else {
                    field.requestFocus();
                    field.setText(argument);
                }
                settle(300);
                break;
            case "enter":
                // The keyboard's search key on the field that 'type' writes into
                EditText typed = typingField();
                if (typed != null) typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                settle(1000);
                break;
            case "back":
                // The phone's back key goes to the window in front: a focusable popup (it closes), a dialog, else the activity.
                Dialog front = frontDialog();
                PopupWindow shown = shadowOf(app).getLatestPopupWindow();
                if (shown != null && shown.isShowing() && shown.isFocusable() && root() == shown.getContentView()) shown.dismiss();
                else if (front != null) front.onBackPressed(); else top().onBackPressed();
                settle(1000);
                break;
            case "wait":
                settle(argument.isEmpty() ? 1000 : Long.parseLong(argument));
                break;
            case "scroll":
                // A finger's swipe up over the list on top: it moves on by its height
                View list = scrollable(root());
                if (list == null) out.println("(nothing to scroll)"); else list.scrollBy(0, list.getHeight());
                settle(1000);
                break;
            case "print":
                break;
            case "screenshot":
                screenshot(new File(argument.isEmpty() ? "screenshot.png" : argument));
                break;
            case "command":
                command(argument);
                break;
            case "launch":
                // The host opens the reader again (its JS calls the native module's launch), as after Exit.
                callNativeModule("HRNPressReaderModule", "hrnPressReaderLaunch");
                followStartedActivities();
                settle(2000);
                break;
            case "link":
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(argument)).addCategory(Intent.CATEGORY_BROWSABLE);
                ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
                if (handler == null) {
                    out.println("(no activity of the app takes " + argument + ": the phone opens it elsewhere)");
                } else {
                    launch(link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
                }
                settle(2000);
                break;
            default:
                out.println("(unknown step: " + command + ")");
        }
    }

    /**
     * The host's call: PressReader.sendCommand(name, the query's parameters, callback), as the
     * host's code makes it; prints what the callback got (null: done).
     */
    private void command(String argument) throws Exception {
        int q = argument.indexOf('?');
        Uri query = Uri.parse("?" + (q < 0 ? "" : argument.substring(q + 1)));
        Map<String, String> params = new LinkedHashMap<>();
        for (String key : query.getQueryParameterNames()) params.put(key, query.getQueryParameter(key));
        List<Throwable> got = new ArrayList<>();
        PressReader.get(app).sendCommand(q < 0 ? argument : argument.substring(0, q), params, got::add);
        out.println(settleUntil(() -> !got.isEmpty(), 10000) ? "(callback got " + (got.get(0) == null ? "null: done" : got.get(0)) + ")" : "(no callback)");
        settle(2000);
    }

    /** The text field last tapped, else the first visible one. */
    private EditText typingField() {
        // A drop-down that takes no focus (a field's suggestions) leaves the keyboard on the window below it
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View window = popup != null && popup.isShowing() && !popup.isFocusable() && top() != null ? top().getWindow().getDecorView() : root();
        View focused = window == null ? null : window.findFocus();
        return focused instanceof EditText && focused.isShown() ? (EditText) focused : findEditText(window);
    }

    private View findView(String target) {
        View root = root();
        if (root == null) return null;
        if (target.startsWith("#")) {
            int id = app.getResources().getIdentifier(target.substring(1), "id", app.getPackageName());
            return id == 0 ? null : findByText(root, target, id);
        }
        return findByText(root, target, 0);
    }

    /**
     * The shown view with the id (if not 0), else the text or content description, drawn last: the
     * one on top, which a touch reaches (a screen pushed over another lies after it in the tree); none
     * of no size.
     */
    private View findByText(View view, String text, int id) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findByText(group.getChildAt(i), text, id);
                if (found != null) return found;
            }
        }
        if (id != 0) return view.getId() == id ? view : null;
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        return text.equalsIgnoreCase(String.valueOf(view.getContentDescription())) ? view : null;
    }

    /**
     * The view itself or the nearest clickable one around it; else the first clickable one inside it.
     */
    private static View clickable(View view) {
        View current = view;
        while (current != null && !current.isClickable()) {
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        if (current == null) current = clickableInside(view);
        return current != null ? current : view;
    }

    /** A tap on a row of a list whose rows take no clicks of their own: the list's item click, as a touch gives. */
    private static boolean clickItem(View view) {
        for (View row = view; row.getParent() instanceof View && !row.isClickable(); row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** The shown list on top (a view group, not a text) that can scroll on down, or null. */
    private static View scrollable(View view) {
        if (view == null || !view.isShown() || view.getHeight() == 0) return null;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = scrollable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return view instanceof ViewGroup && view.canScrollVertically(1) ? view : null;
    }

    private static View clickableInside(View view) {
        if (view.isClickable()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickableInside(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private EditText findEditText(View view) {
        if (view == null || !view.isShown()) return null;
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // What the screen shows

    /**
     * The window in front: a showing popup (unless a dialog shows over the window it opened on), else the last
     * dialog still showing, else the top activity's.
     */
    private View root() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        Dialog dialog = frontDialog();
        // A popup lies on the window it opens over: over a dialog's, in front of it; over the activity's, under the dialog
        if (popup != null && popup.isShowing() && (dialog == null || popup.getContentView().getRootView().getApplicationWindowToken()
                == dialog.getWindow().getDecorView().getApplicationWindowToken())) return popup.getContentView();
        if (dialog != null) return dialog.getWindow().getDecorView();
        Activity activity = top();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** The last dialog still showing, or null. */
    private static Dialog frontDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null) return dialog;
        }
        return null;
    }

    void printScreen() {
        Activity activity = top();
        out.println("[" + (activity == null ? "no activity" : activity.getClass().getName()) + "]");
        for (String text : visibleTexts()) {
            out.println("  " + text);
        }
        // A toast shows over the screen for a while (the phone draws it; a screenshot of the window does not)
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
    }

    private Toast lastToast;

    /**
     * The texts of the shown text views of the window in front, in layout order.
     */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(root(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view == null || !view.isShown()) return;
        // Robolectric's WebView draws nothing: the page it shows is named.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            texts.add("(web page " + shadowOf((WebView) view).getLastLoadedUrl() + ")");
        }
        if (view instanceof TextView) {
            String text = String.valueOf(((TextView) view).getText()).trim();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private void screenshot(File file) throws Exception {
        // The whole window in front, as the phone shows it: a popup's with its background, not its list alone
        View view = root() == null ? null : root().getRootView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            out.println("(nothing to capture)");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("(saved " + file.getAbsolutePath() + ")");
    }

    // ---------------------------------------------------------------------------------------------
    // The local replacement server, when it is on the class path

    private Object startStubServer() {
        try {
            Class<?> type = Class.forName("stub.server.StubServer");
            Object server = type.getMethod("start", int.class).invoke(null, SERVER_PORT);
            out.println("(stub server on port " + SERVER_PORT + ")");
            return server;
        } catch (ClassNotFoundException e) {
            out.println("(no stub server)");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The stub server did not start", e);
        }
    }

    private void stopStubServer(Object server) throws ReflectiveOperationException {
        if (server != null) server.getClass().getMethod("stop").invoke(server);
    }
}
