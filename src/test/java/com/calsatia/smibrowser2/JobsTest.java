/*
 * Runs one test per job of the browser, each starting the app afresh through App with settings
 * that point the host and licence URLs at a local port where nothing listens. Tests drive the app
 * as a user does: bar buttons, hardware keys, typed text and touches on panel fields. They also
 * call the WebViewClient's callbacks by hand, as the web view would. Results are read from the
 * topmost panel, the bar labels, the files the app writes and the sounds it plays. The
 * RecordingWebView shadow records every URL loaded and every key sent to the page. The shared
 * helpers below start the app, collect page keys, perform a wedge scan and answer document
 * pickers.
 */
package com.calsatia.smibrowser2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job, driven as a user drives the app: bar buttons, keys to the focused field, the web view's client. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class JobsTest
{
    /**
     * Tags of the panels the app must build at start; two tests check each one exists.
     */
    static final String[] SCREENS = {"Webpage", "Blocker", "Camera", "Scan_Buffer", "Password", "Exit", "License", "Message", "Debug", "Selection", "Config", "Clone"};

    /** Starts the app and closes the trial's licence screen with an empty Enter. */
    static App started(String settings) throws Exception
    {
        // The test's settings follow LOCAL's two lines in the written smiConfig file.
        App app = App.start(App.LOCAL + settings);
        assertEquals("License", app.top());
        // The trial licence screen is on top after start, and an Enter with nothing typed closes
        // it.
        app.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("Webpage", app.top());
        return app;
    }

    /** The keys that reach the page from now on, as "DOWN 132 shift" and the like. */
    static List<String> keysToPage(App app)
    {
        // Clearing drops the keys sent during start-up. The returned list is the shadow's own, so
        // it keeps filling as the test goes on.
        RecordingWebView web = Shadow.extract(app.activity.mWebView);
        web.keys.clear();
        return web.keys;
    }

    static String file(String name) throws Exception
    {
        // Reads a file from the app's private files directory, where smiConfig and smiStyle are
        // saved.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    static String asset(String name) throws Exception
    {
        // Read as US-ASCII, the same charset injected() uses, so the two can be compared directly.
        return new String(RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes(), StandardCharsets.US_ASCII);
    }

    static boolean errorBeeped(App app)
    {
        // True if the error sound resource was played on this activity's sound pool at any point
        // since it started.
        return shadowOf(app.activity.soundPool).wasResourcePlayed(R.raw.error);
    }

    /** Answers the document picker that the app opened with this file. */
    static void pick(App app, String action, File file)
    {
        ShadowActivity activity = shadowOf(app.activity);
        // Takes the next intent the app started for a result, and checks that it is the expected
        // picker: open for import, create for export.
        Intent request = activity.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // Answers the request with RESULT_OK and the file's URI, as a user picking that file
        // would; idle() lets the app read or write it.
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.idle();
    }

    @Test
    public void startBuildsEveryScreenLoadsHostAndChecksTheLicence() throws Exception
    {
        // Uses App.start rather than started(), because the licence screen must still be on top
        // when checked.
        App app = App.start(App.LOCAL + "SHOW_FKEYS,3\r\nDEBUG_LEVEL,1\r\n");

        for (String screen : SCREENS) assertNotNull(screen, app.panel(screen));
        // With SHOW_FKEYS,3 the bar is expected to begin with three function keys, and with
        // DEBUG_LEVEL,1 to end in "(!)".
        assertEquals(Arrays.asList("F1", "F2", "F3", "TAB", "CONFIG", "LICENSE", "RESET", "(!)"), app.bar());
        assertEquals("http://127.0.0.1:9/web/", shadowOf(app.activity.mWebView).getLastLoadedUrl());
        assertEquals("License", app.top());
        assertEquals("Trial Version", app.text("License", "fldHeader1"));
    }

    @Test
    public void pageLoadShowsBlockerThenInjectsStyleSheetAndScript() throws Exception
    {
        App app = started("FONT_SCALE,150\r\nTITLE,Depot 'A'\r\n");
        WebView web = app.activity.mWebView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        RecordingWebView recorder = Shadow.extract(web);
        // Cleared so that the URLs recorded below come only from this page load.
        recorder.loaded.clear();

        // The blocker covers the page from onPageStarted until onPageFinished.
        client.onPageStarted(web, "http://127.0.0.1:9/web/", null);
        assertTrue(app.shown("Blocker"));
        client.onPageFinished(web, "http://127.0.0.1:9/web/");
        assertFalse(app.shown("Blocker"));

        assertEquals(2, recorder.loaded.size());
        // The first injection carries the bundled style sheet unchanged. The second carries a
        // prefix with the scale and the title, followed by script.js.
        assertEquals(asset("style.css"), injected(recorder.loaded.get(0)));
        String script = injected(recorder.loaded.get(1));
        assertTrue(script, script.contains("document.body.style.transform = 'scale(1.0,1.0)'"));
        // The title's single quotes are escaped, so Depot 'A' becomes 'Depot \'A\'' and the script
        // string stays closed.
        assertTrue(script, script.contains("myTitleText[0].innerHTML = 'Depot \\'A\\''"));
        assertTrue(script.endsWith(asset("script.js")));
        // FONT_SCALE,150 reaches the page as text zoom 150, while the body transform stays at 1.0.
        assertEquals(150, web.getSettings().getTextZoom());
    }

    /** The text that a javascript: URL injects through window.atob. */
    static String injected(String url)
    {
        // Adding 6 skips the six characters of "atob('", so start points at the first character of
        // the payload. The end is the next "')" after it.
        int start = url.indexOf("atob('") + 6;
        String encoded = url.substring(start, url.indexOf("')", start));
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.US_ASCII);
    }

    static String sslAnswer(String crypto) throws Exception
    {
        App app = started("CRYPTO," + crypto + "\r\n");
        WebView web = app.activity.mWebView;
        List<String> answer = new ArrayList<>();
        // Records which of proceed and cancel the client calls. The joined answer is empty if
        // neither is called.
        SslErrorHandler handler = new SslErrorHandler()
        {
            @Override public void proceed() { answer.add("proceed"); }
            @Override public void cancel() { answer.add("cancel"); }
        };
        // An untrusted-certificate error with no certificate; only the client's reaction is
        // checked.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1/"));
        return String.join(",", answer);
    }

    @Test
    public void sslErrorProceedsOnlyWithCryptoOne() throws Exception
    {
        // Each call starts its own app. CRYPTO values 0 and 2 cancel; only 1 proceeds.
        assertEquals("cancel", sslAnswer("0"));
        assertEquals("cancel", sslAnswer("2"));
        assertEquals("proceed", sslAnswer("1"));
    }

    @Test
    public void keepAliveReloadsTheCachedPage() throws Exception
    {
        App app = started("KEEP_ALIVE,1\r\n");
        WebView web = app.activity.mWebView;
        // The finished page2 is the page keep-alive should return to. Advancing the main looper by
        // 61 seconds lets the KEEP_ALIVE,1 timer fire.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/web/page2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("http://127.0.0.1:9/web/page2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void functionKeysGoToThePageAndTheTrialNags() throws Exception
    {
        App app = started("SHOW_FKEYS,13\r\n");
        List<String> keys = keysToPage(app);

        app.click("F2");
        app.click("F13");
        app.click("TAB");
        // Key codes are Android's: F2 is 132 and F1 is 131, so F13 reaches the page as F1 with
        // shift. For function keys only the down is recorded; TAB is sent down and up.
        assertEquals(Arrays.asList("DOWN 132", "DOWN 131 shift", "DOWN 61", "UP 61"), keys);

        // Seven F1 presses leave the page on top; the eighth brings the trial message.
        for (int i = 0; i < 7; i++) app.click("F1");
        assertEquals("Webpage", app.top());
        app.click("F1");
        assertEquals("Message", app.top());
        assertEquals("Trial Version", app.text("Message", "fldHeader"));
    }

    /** Opens the scan buffer with the prefix, as the page hands on a key it does not use, then scans the data. */
    static void scan(App app, String data)
    {
        WebView web = app.activity.mWebView;
        // For '~' the virtual keyboard gives shift down, then the key's own down with shift held;
        // element 1 is that key down. With no SCAN_PREFIX setting, this key opens the scan buffer.
        KeyEvent[] tilde = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] {'~'});
        shadowOf(web).getWebViewClient().onUnhandledKeyEvent(web, tilde[1]);
        assertEquals("Scan_Buffer", app.top());
        // The data is typed into the scan buffer, and Enter ends the scan.
        app.type(data);
        app.key(KeyEvent.KEYCODE_ENTER);
    }

    @Test
    public void wedgeScanTypesDataIntoThePageAndStoresSettings() throws Exception
    {
        App app = started("");
        List<String> keys = keysToPage(app);

        scan(app, "47");
        assertEquals("Webpage", app.top());
        // After the scan the page's focused element is selected, and "47" arrives as KEYCODE_4
        // (11), KEYCODE_7 (14) and Enter (66).
        assertEquals("document.activeElement.select();", shadowOf(app.activity.mWebView).getLastEvaluatedJavascript());
        assertEquals(Arrays.asList("DOWN 11", "UP 11", "DOWN 14", "UP 14", "DOWN 66", "UP 66"), keys);

        // Data in the form <NAME,value> is taken as a setting, not typed into the page. <WRITE,>
        // then saves the settings and restarts the activity; App.idle follows the new instance,
        // which loads the scanned HOST.
        scan(app, "<HOST,http://127.0.0.1:9/scanned/>");
        MainActivity before = app.activity;
        scan(app, "<WRITE,>");
        assertTrue(before.isDestroyed());
        assertTrue(file("smiConfig").contains("HOST,http://127.0.0.1:9/scanned/"));
        assertEquals("http://127.0.0.1:9/scanned/", shadowOf(app.activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void scanAfterPrefixColonEndsWithThatFunctionKey() throws Exception
    {
        // A prefix of "~:3" opens the buffer with the tilde and ends the scan with F3, so "9"
        // gives KEYCODE_9 (16) and then F3 (133) instead of Enter.
        App app = started("SCAN_PREFIX,~:3\r\n");
        List<String> keys = keysToPage(app);
        scan(app, "9");
        assertEquals(Arrays.asList("DOWN 16", "UP 16", "DOWN 133", "UP 133"), keys);
    }

    @Test
    public void cameraScanOpensTheCameraScreenAndBackClosesIt() throws Exception
    {
        // The device reports a camera, so that CAMERA,1 can offer the SCAN button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        App app = started("CAMERA,1\r\n");

        app.click("SCAN");
        assertEquals("Camera", app.top());
        assertTrue(app.activity.mbScanning);

        app.key(KeyEvent.KEYCODE_BACK);
        assertEquals("Webpage", app.top());
        assertFalse(app.activity.mbScanning);

        // CameraX hands its provider over once it has started; nothing more may come of it
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(app.activity);
        for (int i = 0; i < 100 && !provider.isDone(); i++)
        {
            Thread.sleep(50);
            app.idle();
        }
        app.idle();
        assertEquals("Webpage", app.top());
    }

    @Test
    public void settingsEditorAsksLockThenResetsSavesAndRestarts() throws Exception
    {
        // With LOCK set, CONFIG asks for the password first; a wrong entry beeps the error sound
        // and keeps the password screen.
        App app = started("LOCK,1234\r\n");
        app.click("CONFIG");
        assertEquals("Password", app.top());
        app.type("99");
        app.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(errorBeeped(app));
        assertEquals("Password", app.top());
        app.type("1234");
        app.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("Selection", app.top());

        // Btn1 opens the main settings editor, and the bar switches to the editor's commands.
        app.touch("Selection", "Btn1");
        assertEquals("Config", app.top());
        assertEquals(Arrays.asList("RESET", "SAVE", "EXIT", "IMPORT", "EXPORT", "CLONE"), app.bar());
        cFLD editor = app.field("Config", "fldConfig");
        assertTrue(editor.getText().toString().contains("LOCK,1234"));
        app.click("RESET");
        // RESET fills the editor with the bundled smiBrowser.txt asset.
        assertEquals(asset("smiBrowser.txt"), editor.getText().toString());

        editor.setText(App.LOCAL + "SHOW_FKEYS,2\r\n");
        app.click("SAVE");
        // SAVE writes the editor's text to smiConfig exactly as it stands.
        assertEquals(App.LOCAL + "SHOW_FKEYS,2\r\n", file("smiConfig"));
        app.click("EXIT");
        // EXIT restarts the app on the saved settings, so the trial licence screen returns and the
        // bar shows two function keys.
        assertEquals("License", app.top());
        assertEquals(Arrays.asList("F1", "F2", "TAB", "CONFIG", "LICENSE", "RESET"), app.bar());
    }

    @Test
    public void settingsEditorImportsExportsAndClones() throws Exception
    {
        App app = started("");
        app.click("CONFIG");
        // Btn3 edits the style sheet; the RESET below gives the bundled style.css. Btn2, used
        // later, edits the script.
        app.touch("Selection", "Btn3");
        cFLD editor = app.field("Config", "fldConfig");
        app.click("RESET");
        assertEquals(asset("style.css"), editor.getText().toString());

        File in = File.createTempFile("import", ".txt");
        Files.write(in.toPath(), "body { color: red; }".getBytes(StandardCharsets.UTF_8));
        app.click("IMPORT");
        pick(app, Intent.ACTION_OPEN_DOCUMENT, in);
        // Imported text comes back ending with the platform line separator.
        assertEquals("body { color: red; }" + System.lineSeparator(), editor.getText().toString());

        File out = File.createTempFile("export", ".css");
        app.click("EXPORT");
        pick(app, Intent.ACTION_CREATE_DOCUMENT, out);
        // Export writes the editor's text unchanged to the chosen file.
        assertEquals(editor.getText().toString(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        app.click("SAVE");
        // Saving while the style sheet is being edited writes it to smiStyle.
        assertEquals(editor.getText().toString(), file("smiStyle"));

        app.longClick("EXIT");
        app.click("CONFIG");
        app.touch("Selection", "Btn2");
        app.click("RESET");
        assertEquals(asset("script.js"), ((cFLD) app.field("Config", "fldConfig")).getText().toString());

        app.longClick("EXIT");
        app.click("CONFIG");
        app.touch("Selection", "Btn1");
        // CLONE shows the Clone panel, whose QRcode image holds a bitmap.
        app.click("CLONE");
        assertEquals("Clone", app.top());
        assertTrue(((cIMG) app.field("Clone", "QRcode")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void licenceScreenRefusesAWrongKeyAndClosesOnEmptyEnter() throws Exception
    {
        // A device ID is put in secure settings before start. The test then checks only the
        // derived ID's length and that it is not all zeros.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        int port;
        // Binding to port 0 finds a free port; the socket is closed before the stub server takes
        // it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // Runs the stub licence server with this JVM's java launcher and merges its error output.
        // The first line must say "listening" before the app starts, so that the licence request
        // cannot arrive too early.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/LicenseServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try
        {
            BufferedReader said = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            assertTrue(said.readLine().contains("listening"));

            // A second LICENSE_URL line follows LOCAL's and points at the stub; the request line
            // checked below shows that the stub is the one asked.
            App app = App.start(App.LOCAL + "LICENSE_URL,http://127.0.0.1:" + port + "/json/\r\n");
            String device = app.activity.License.DeviceID();
            assertEquals(16, device.length());
            assertFalse(device.equals("0000000000000000"));
            assertEquals("License", app.top());
            assertEquals("Trial Version", app.text("License", "fldHeader1"));
            assertEquals("ID=" + device, app.text("License", "fldHeader3"));
            // The stub prints each request it receives: the device ID appears in the path and as
            // the device parameter.
            assertEquals("GET /json/" + device + " device=" + device, said.readLine());

            app.type("0123456789ABCDEF");
            app.key(KeyEvent.KEYCODE_ENTER);
            // A key the server does not accept beeps the error sound and leaves the licence screen
            // on top.
            assertTrue(errorBeeped(app));
            assertEquals("License", app.top());

            app.key(KeyEvent.KEYCODE_DEL);
            app.key(KeyEvent.KEYCODE_ENTER);
            assertEquals("Webpage", app.top());
        }
        finally
        {
            // Stops the stub even when an assertion fails, so that no server process outlives the
            // test.
            server.destroy();
        }
    }

    @Test
    public void debugLogShowsClearsAndExportsTheTrace() throws Exception
    {
        // DEBUG_LEVEL,4 records the start-up in the trace, and "(!)" opens it on the Debug panel.
        App app = started("DEBUG_LEVEL,4\r\n");
        app.click("(!)");
        assertEquals("Debug", app.top());
        String trace = app.text("Debug", "Input");
        assertTrue(trace.contains("<<START UP>> COMPLETED"));

        File out = File.createTempFile("debug", ".txt");
        app.touch("Debug", "Export");
        pick(app, Intent.ACTION_CREATE_DOCUMENT, out);
        assertEquals(trace, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        // Clear empties both the field and the activity's trace buffer.
        app.touch("Debug", "Clear");
        assertEquals("", app.text("Debug", "Input"));
        assertEquals("", app.activity.msDebugBuffer);
    }

    @Test
    public void resetForgetsTheCachedPageAndRestartsAtHost() throws Exception
    {
        App app = started("KEEP_ALIVE,5\r\n");
        WebView web = app.activity.mWebView;
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/web/page2");

        // RESET loads HOST again instead of page2, the last finished page.
        app.click("RESET");
        assertEquals("http://127.0.0.1:9/web/", shadowOf(app.activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void backAsksBeforeExit() throws Exception
    {
        App app = started("");
        app.key(KeyEvent.KEYCODE_BACK);
        assertEquals("Exit", app.top());
        // Enter on the exit question returns to the page without finishing; only Yes finishes the
        // activity.
        app.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("Webpage", app.top());
        assertFalse(app.activity.isFinishing());

        app.key(KeyEvent.KEYCODE_BACK);
        app.touch("Exit", "Yes");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void managedConfigurationGivesTheSettingsAndLocksThem() throws Exception
    {
        // Managed configuration uses the same names as the settings file; the shadowed
        // RestrictionsManager returns them to the app.
        Bundle restrictions = new Bundle();
        restrictions.putString("HOST", "http://127.0.0.1:9/managed/");
        restrictions.putString("LICENSE_URL", "http://127.0.0.1:9/json/");
        restrictions.putString("SHOW_FKEYS", "2");
        RestrictionsManager manager = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);

        App app = started("");
        // The managed HOST is loaded instead of LOCAL's, and the managed SHOW_FKEYS,2 sets the
        // bar.
        assertEquals("http://127.0.0.1:9/managed/", shadowOf(app.activity.mWebView).getLastLoadedUrl());
        assertEquals(Arrays.asList("F1", "F2", "TAB", "CONFIG", "LICENSE", "RESET"), app.bar());

        // A scanned setting is refused with the Configuration Locked message; Enter closes that
        // message.
        scan(app, "<HOST,http://127.0.0.1:9/scanned/>");
        assertEquals("Message", app.top());
        assertEquals("Configuration Locked", app.text("Message", "fldHeader"));
        app.key(KeyEvent.KEYCODE_ENTER);

        app.click("CONFIG");
        app.touch("Selection", "Btn1");
        app.click("SAVE");
        assertEquals("Configuration Locked", app.text("Message", "fldHeader"));
        // SAVE is refused too, so smiConfig still holds only what started("") wrote, which is
        // LOCAL.
        assertEquals(App.LOCAL, file("smiConfig"));
    }

    @Test
    public void eachThemeAndTheLocaleReachTheScreens() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Each theme from 0 to 4 uses its own colour resources, named with the theme number as a
        // suffix, except theme 0, which has none. LOCALE,DE translates the bar and the licence
        // header.
        for (String theme : new String[] {"0", "1", "2", "3", "4"})
        {
            App app = App.start(App.LOCAL + "THEME," + theme + "\r\nLOCALE,DE\r\n");
            String suffix = theme.equals("0") ? "" : theme;
            for (String screen : SCREENS) assertNotNull(screen, app.panel(screen));
            assertEquals(color(context, "ScreenColor" + suffix), ((ColorDrawable) app.activity.mMainView.getBackground()).getColor());
            assertEquals(color(context, "InputBackgroundColor" + suffix), ((cFLD) app.field("Password", "Input")).getBackColor());
            assertEquals(color(context, "ButtonBackgroundColor" + suffix), ((cFLD) app.field("Exit", "No")).getBackColor());
            assertEquals(Arrays.asList("F1", "TAB", "KONFIG", "LIZENZ", "RESET"), app.bar());
            assertEquals("Probeversion", app.text("License", "fldHeader1"));
        }
    }

    static int color(Context context, String name)
    {
        // The colour is looked up by name at run time, because the name is built from the theme.
        return context.getColor(context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }

    @Test
    public void beepPlaysItsSoundsAndVibrates() throws Exception
    {
        // BEEP,3 is expected to play the normal sound and vibrate for 250 ms; BEEP,1 plays no
        // sound.
        App app = started("BEEP,3\r\n");
        app.click("F1");
        assertTrue(shadowOf(app.activity.soundPool).wasResourcePlayed(R.raw.normal));
        assertEquals(250, shadowOf(((VibratorManager) app.activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()).getMilliseconds());

        App quiet = started("BEEP,1\r\n");
        quiet.click("F1");
        assertFalse(shadowOf(quiet.activity.soundPool).wasResourcePlayed(R.raw.normal));
    }

    @Test
    public void soundInDownloadsReplacesTheBundledOne() throws Exception
    {
        // An error.mp3 placed in Downloads is expected to be played in place of the bundled error
        // sound. It is deleted in finally so that later tests get the bundled one.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File error = new File(downloads, "error.mp3");
        Files.write(error.toPath(), new byte[] {1, 2, 3});

        try
        {
            App app = started("LOCK,1\r\n");
            app.click("CONFIG");
            // With LOCK,1, typing 2 is a wrong password, which triggers the error sound.
            app.type("2");
            app.key(KeyEvent.KEYCODE_ENTER);
            assertTrue(shadowOf(app.activity.soundPool).wasPathPlayed(error.toString()));
            assertFalse(errorBeeped(app));
        }
        finally
        {
            error.delete();
        }
    }
}
