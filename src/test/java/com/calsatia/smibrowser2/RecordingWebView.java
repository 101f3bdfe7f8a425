package com.calsatia.smibrowser2;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's web view, keeping every URL that it was told to load (injected scripts among them) and every key sent
 * to the page; it takes its size and the focus as a device's web view does.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView
{
    @RealObject
    WebView web;

    final List<String> loaded = new ArrayList<>();
    final List<String> keys = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url)
    {
        loaded.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        web.new PrivateAccess().setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom)
    {
        return web.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocused)
    {
        return web.new PrivateAccess().super_requestFocus(direction, previouslyFocused);
    }

    /** Keeps the key as "DOWN 132 shift" and the like: action, key code, and the shift key if held. */
    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event)
    {
        keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "DOWN " : "UP ") + event.getKeyCode() + (event.isShiftPressed() ? " shift" : ""));
        return web.new PrivateAccess().super_dispatchKeyEvent(event);
    }
}
