/*
 * Starts the whole app under Robolectric from a settings file and reports the first screen as text
 * and as an image. App.start takes the file's text. The test then prints the top panel's name, the
 * tag and text of each cFLD on that panel with non-empty text, the bar entries and the last URL
 * loaded into the WebView. Finally it draws the window's decor view into target/start.png.
 */
package com.calsatia.smibrowser2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this host: launches MainActivity with the settings file named by -Dsettings (KEY,value
 * lines), prints what a person would see and writes a screenshot to target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsettings=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // The file path comes from the "settings" system property, and its bytes are decoded as
        // UTF-8.
        String settings = new String(Files.readAllBytes(Paths.get(System.getProperty("settings"))), StandardCharsets.UTF_8);
        App app = App.start(settings);
        MainActivity activity = app.activity;

        System.out.println("panel on top: " + app.top());
        // Only cFLD children with non-empty text are printed; other views and empty fields are
        // skipped.
        ViewGroup panel = (ViewGroup) app.panel(app.top());
        for (int i = 0; i < panel.getChildCount(); i++)
        {
            View view = panel.getChildAt(i);
            if (view instanceof cFLD && ((cFLD) view).getText().length() > 0) System.out.println("  " + view.getTag() + ": " + ((cFLD) view).getText());
        }
        System.out.println("bar: " + String.join(" | ", app.bar()));
        // The WebView's shadow reports the last URL passed to it for loading.
        System.out.println("web view loaded: " + shadowOf(activity.mWebView).getLastLoadedUrl());

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and NATIVE graphics mode lets the
        // draw fill it with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory and made absolute for the printed line.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
