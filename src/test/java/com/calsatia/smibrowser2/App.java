package com.calsatia.smibrowser2;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Android starts it, after the user granted its permissions, and drives it as a user does. */
final class App
{
    /** HOST and LICENSE_URL on this machine, where nothing listens on port 9 */
    static final String LOCAL = "HOST,http://127.0.0.1:9/web/\r\nLICENSE_URL,http://127.0.0.1:9/json/\r\n";

    private static boolean providersStarted;

    final ActivityController<MainActivity> controller;
    MainActivity activity;

    private App(ActivityController<MainActivity> controller)
    {
        this.controller = controller;
        activity = controller.get();
    }

    /** Writes the settings as the private smiConfig file, grants the permissions and launches the app. */
    static App start(String settings) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        if (settings != null)
        {
            try (FileOutputStream out = app.openFileOutput("smiConfig", 0))
            {
                out.write(settings.getBytes(StandardCharsets.UTF_8));
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        // as Android does when the app's process starts, the manifest's content providers are created (ML Kit's start-up)
        if (!providersStarted)
        {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
            providersStarted = true;
        }
        App started = new App(Robolectric.buildActivity(MainActivity.class).setup());
        started.idle();
        return started;
    }

    /** Lets the main looper run what is due, the start-up timer among it; follows the app through a restart. */
    void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (controller.get() != activity)
        {
            activity = controller.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    View panel(String name)
    {
        return activity.mMainLayout.findViewWithTag(name);
    }

    boolean shown(String name)
    {
        return panel(name).getVisibility() == View.VISIBLE;
    }

    /** The topmost visible panel. */
    String top()
    {
        ViewGroup root = activity.mMainLayout;
        for (int i = root.getChildCount() - 1; i >= 0; i--)
        {
            if (root.getChildAt(i).getVisibility() == View.VISIBLE) return root.getChildAt(i).getTag().toString();
        }
        return "";
    }

    <T extends View> T field(String panel, String field)
    {
        return panel(panel).findViewWithTag(field);
    }

    String text(String panel, String field)
    {
        return ((cFLD) field(panel, field)).getText().toString();
    }

    List<String> bar()
    {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < activity.mBarLayout.getChildCount(); i++) labels.add(((Button) activity.mBarLayout.getChildAt(i)).getText().toString());
        return labels;
    }

    /** The bar button with this label. */
    Button button(String label)
    {
        for (int i = 0; i < activity.mBarLayout.getChildCount(); i++)
        {
            Button button = (Button) activity.mBarLayout.getChildAt(i);
            if (button.getText().toString().equals(label)) return button;
        }
        throw new AssertionError("no bar button " + label + " in " + bar());
    }

    void click(String label)
    {
        button(label).performClick();
        idle();
    }

    void longClick(String label)
    {
        button(label).performLongClick();
        idle();
    }

    /** A key pressed and released on the hardware keyboard. */
    void key(int keyCode)
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Types text into the focused field, as a keyboard wedge does. */
    void type(String text)
    {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
        {
            activity.dispatchKeyEvent(event);
        }
        idle();
    }

    /** Touches a field of a panel, as a finger does. */
    void touch(String panel, String field)
    {
        View view = field(panel, field);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }
}
