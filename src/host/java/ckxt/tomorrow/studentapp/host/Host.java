package ckxt.tomorrow.studentapp.host;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves out: it launches the activities the app starts, keeps
 * their back stack and hands results back, binds the one interaction service, names the foreground
 * activity, grants what a user grants (overlay, storage, camera), answers camera, gallery and scan
 * requests with a file the user names, and describes the screen. Used by the start program and the tests.
 */
public class Host {

    /** One activity on the back stack, with the request it was started for. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity requester;
        int requestCode;
    }

    /** A camera, gallery or scan request waiting for the user's file. */
    static class Pending {
        Activity requester;
        int requestCode;
        Intent intent;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final InteractionClientService service;
    final List<Entry> stack = new ArrayList<>();
    final List<Pending> pending = new ArrayList<>();
    final List<String> external = new ArrayList<>();
    int toastsSeen;

    public Host() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Robolectric's native graphics can abort the JVM when two threads decode the first picture at
        // once, so one picture is decoded here before the screens load theirs in the background.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        service = Robolectric.buildService(InteractionClientService.class).create().get();
        ComponentName name = new ComponentName(app, InteractionClientService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    /** Starts an activity of the app as the launcher does, then lets the main thread run. */
    public Host launch(Class<? extends Activity> cls) {
        open(new Intent(app, cls), null, -1);
        settle();
        return this;
    }

    /** Closes every screen and opens the app again from the launcher, as a later run does. */
    public Host restart(Class<? extends Activity> cls) {
        for (Entry e : new ArrayList<>(stack)) e.controller.get().finish();
        settle();
        return launch(cls);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs what the main thread has queued and carries out the starts and finishes it asked for. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!startRequested() && !finishRequested()) break;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (top() != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top().getComponentName();
            tasks.add(task);
        }
        shadowOf(am).setTasks(tasks);
    }

    /** Lets time pass on the device clock and on the wall clock, so network work can finish. */
    public void waitMs(long ms) {
        for (long passed = 0; passed < ms; passed += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    private boolean startRequested() {
        // Robolectric hands out the most recent start first: take them all, then carry them out in order.
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) intents.add(0, i);
        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        if (top() != null) {
            for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) forResults.add(r);
        }
        // The activity that asked: the foreground one, or the one a clear-top start brought forward.
        Activity from = top();
        for (Intent intent : intents) {
            int requestCode = -1;
            for (ShadowActivity.IntentForResult r : forResults) if (r.intent == intent) requestCode = r.requestCode;
            String action = intent.getAction();
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || Intent.ACTION_PICK.equals(action)
                    || Intent.ACTION_GET_CONTENT.equals(action)) {
                Pending p = new Pending();
                p.requester = from;
                p.requestCode = requestCode;
                p.intent = intent;
                pending.add(p);
            } else if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent, from, requestCode);
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) from = top();
            } else {
                external.add(String.valueOf(intent));
            }
        }
        return !intents.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity requester, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry e : new ArrayList<>(stack)) e.controller.get().finish();
            finishRequested();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == cls) {
                    for (int j = stack.size() - 1; j > i; j--) stack.get(j).controller.get().finish();
                    finishRequested();
                    stack.get(i).controller.newIntent(intent);
                    return;
                }
            }
        }
        if (top() != null) stack.get(stack.size() - 1).controller.pause();
        Entry entry = new Entry();
        entry.requester = requester;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(cls, intent);
        stack.add(entry);
        entry.controller.setup();
        if (!entry.controller.get().isFinishing()) entry.controller.windowFocusChanged(true);
    }

    private boolean finishRequested() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.controller.get().isFinishing()) continue;
            any = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            e.controller.pause().stop().destroy();
            if (e.requester != null && e.requestCode >= 0 && !e.requester.isDestroyed()) {
                ShadowActivity finished = shadowOf(e.controller.get());
                shadowOf(e.requester).callOnActivityResult(e.requestCode, finished.getResultCode(),
                        finished.getResultIntent());
            }
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).controller.resume().windowFocusChanged(true);
            }
        }
        return any;
    }

    // ---- what a user does ----

    /** The n-th shown view (from 0) with that id name, on the dialog if one is open, else on the screen. */
    public View find(String idName, int n) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : roots()) collect(root, id, found);
        if (n >= found.size()) throw new IllegalArgumentException("no view " + idName + " " + n);
        return found.get(n);
    }

    /** Replaces a field's text as typing does: the text goes in at the cursor, which ends after it. */
    public void type(String idName, String text) {
        EditText field = (EditText) find(idName, 0);
        field.setSelection(field.length());
        field.getText().replace(0, field.length(), text);
        settle();
    }

    public void click(String idName, int n) {
        View v = find(idName, n);
        if (!v.isEnabled()) throw new IllegalStateException(idName + " is disabled");
        v.performClick();
        settle();
    }

    /** A finger stroke from (x0, y0) to (x1, y1) on the first shown view with that id. */
    public void draw(String idName, float x0, float y0, float x1, float y1) {
        stroke(find(idName, 0), x0, y0, x1, y1);
        settle();
    }

    public static void stroke(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Picks row n of a list, grid or spinner, or turns a pager to page n. */
    public void item(String idName, int n) {
        View v = find(idName, 0);
        if (v instanceof ViewPager) {
            ((ViewPager) v).setCurrentItem(n);
        } else if (v instanceof Spinner) {
            ((Spinner) v).setSelection(n);
        } else {
            AdapterView<?> list = (AdapterView<?>) v;
            list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
        }
        settle();
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses a dialog's positive or negative button, or picks item n of a list dialog. */
    public void dialog(String which) {
        Dialog d = dialog();
        if (d == null) throw new IllegalStateException("no dialog");
        AlertDialog ad = (AlertDialog) d;
        if (which.equals("positive")) ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else if (which.equals("negative")) ad.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        else ((ShadowAlertDialog) Shadow.extract(ad)).clickOnItem(Integer.parseInt(which));
        settle();
    }

    /** Back: cancels an open camera request or dialog, else goes to the foreground activity. */
    public void back() {
        if (!pending.isEmpty()) {
            Pending p = pending.remove(0);
            shadowOf(p.requester).callOnActivityResult(p.requestCode, Activity.RESULT_CANCELED, null);
        } else if (dialog() != null) {
            dialog().onBackPressed();
        } else {
            Activity a = top();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /** Answers the oldest camera, gallery or scan request with the user's picture file. */
    public void photo(File file) throws IOException {
        if (pending.isEmpty()) throw new IllegalStateException("no camera or gallery request");
        Pending p = pending.remove(0);
        Intent data = new Intent();
        Uri out = p.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(p.intent.getAction()) && out != null) {
            Files.copy(file.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            data.setData(Uri.fromFile(file));
        }
        shadowOf(p.requester).callOnActivityResult(p.requestCode, Activity.RESULT_OK, data);
        settle();
    }

    /** The screen drawn as a PNG file. */
    public void shot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        for (View v : roots()) v.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Toasts shown since the last call. */
    public List<String> newToasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text");
            texts.add(String.valueOf(text));
        }
        return texts;
    }

    /** The activity, each shown view with an id, an open dialog, camera requests and new toasts. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(top() == null ? "(no activity)" : top().getClass().getSimpleName()).append('\n');
        for (View root : roots()) describe(root, sb);
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            ShadowAlertDialog sd = Shadow.extract(d);
            sb.append("dialog: ").append(sd.getTitle()).append(" | ").append(sd.getMessage());
            if (((AlertDialog) d).getListView() != null) for (int i = 0; i < sd.getItems().length; i++) sb.append(" | [").append(i).append("] ").append(sd.getItems()[i]);
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) d).getButton(b);
                if (button != null && button.getVisibility() == View.VISIBLE) sb.append(" [").append(button.getText()).append(']');
            }
            sb.append('\n');
        }
        for (Pending p : pending) sb.append("waiting for a picture: ").append(p.intent.getAction()).append('\n');
        for (String e : external) sb.append("started outside the app: ").append(e).append('\n');
        external.clear();
        for (String t : newToasts()) sb.append("toast: ").append(t).append('\n');
        return sb.toString();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.isShown()) roots.add(v);
        }
        // The foreground activity's window and the windows above it (dialogs, the lock overlay).
        if (top() != null) {
            View decor = top().getWindow().getDecorView();
            int at = roots.indexOf(decor);
            if (at > 0) roots = new ArrayList<>(roots.subList(at, roots.size()));
        }
        return roots;
    }

    private void collect(View v, int id, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, found);
        }
    }

    private void describe(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if ((v.getId() >>> 24) == 0x7f) {   // an id of the app's own resources
            sb.append("  ").append(app.getResources().getResourceEntryName(v.getId()))
                    .append(" (").append(v.getClass().getSimpleName()).append(')');
            if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
            if (v instanceof Spinner) sb.append(" \"").append(((Spinner) v).getSelectedItem()).append('"');
            if (!v.isEnabled()) sb.append(" disabled");
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), sb);
        }
    }
}
