/*
 * Entry field that a screen positions by margins inside a RelativeLayout. Callers store and read
 * back colors, type, max length, distance and flags on it. Text set through setFldText or
 * UnFilteredSetText is cut to miMaxLength first. setFldText raises mbWatcherBlocked around
 * setText, so the single watcher attached through StartWatcher can tell program updates from
 * typing. Buttons get a tinted drawable background; other types get a plain color.
 */
package com.calsatia.smibrowser2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.DrawableCompat;

public class cFLD extends AppCompatEditText {

    //location
    int miLocX=0;
    /**
     * Location and size in pixels, applied as RelativeLayout margins and dimensions.
     */
    int miLocY=0;
    int miSizeX=0;
    int miSizeY=0;
    /**
     * Cap applied by setFldText and UnFilteredSetText; a negative value turns the cut off.
     */
    int miMaxLength=128;
    int miForegroundColor=Color.BLACK;
    int miBackgroundColor=Color.WHITE;
    int miDistance=0;
    /**
     * "BUTTON" makes setBackColor tint a drawable instead of setting a flat color.
     */
    String msType="ENTRY";
    boolean mbEchoCharacters=true;
    boolean mbInverted = false;
    /**
     * Raised only while setFldText calls setText, so a watcher checking isWatcherBlocked can skip
     * program-made changes.
     */
    boolean mbWatcherBlocked=false;
    /**
     * The one watcher added by StartWatcher; null when none is attached.
     */
    TextWatcher KeepWatcher = null;



    //blinking
    Animation mBlinking;
    /**
     * Button background template that setDrawableBackColor tints.
     */
    Drawable unwrappedDrawable;



    //constructor
    public cFLD(Context iContext)
    {
        super(iContext);
        setText("");
        setTextSize(10);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setVisibility(View.VISIBLE);
        setFocusable(true);
        setFocusableInTouchMode(true);

        setPadding(0, 0, 0, 0);

        //show numbers
        setRawInputType(InputType.TYPE_CLASS_NUMBER);
        setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening a full-screen edit view.
        setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setSelectAllOnFocus(false);
        setTextColor(miForegroundColor);
        setBackgroundColor(miBackgroundColor);

        //custom context menu
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Replaces whatever menu the system built with just cut, copy and paste.
                menu.clear();
                menu.add(Menu.NONE, android.R.id.cut, 1, android.R.string.cut);
                menu.add(Menu.NONE, android.R.id.copy, 2, android.R.string.copy);
                menu.add(Menu.NONE, android.R.id.paste, 3, android.R.string.paste);
                return false;

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });



        // Fades alpha from 0 to 1 over 330 ms and back, repeating until StopBlinking clears it.
        mBlinking = new AlphaAnimation(0.0f, 1.0f);
        mBlinking.setDuration(330);
        mBlinking.setStartOffset(20);
        mBlinking.setRepeatMode(Animation.REVERSE);
        mBlinking.setRepeatCount(Animation.INFINITE);

        unwrappedDrawable = getResources().getDrawable(R.drawable.mybutton);



    }

    public void StartBlinking()
    {
        startAnimation(mBlinking);
    }
    public void StopBlinking()
    {
        clearAnimation();
    }

    //set the object location
    public void setLocation(int iXloc,int iYloc)
    {
        miLocX=iXloc;
        miLocY=iYloc;
        // Params are rebuilt from all four stored values, so a location set before any size gets
        // the default 0x0 size.
        LoadParms();
    }

    //set the object size
    public void setSize(int iXsize,int iYsize)
    {
        miSizeX=iXsize;
        miSizeY=iYsize;
        LoadParms();
    }
    //load the layout parameters
    private void LoadParms()
    {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(miSizeX,miSizeY);
        layoutParams.leftMargin=miLocX;
        layoutParams.topMargin=miLocY;
        setLayoutParams(layoutParams);

    }
    //**************************************************************************
    //set the fonts maxlength
    public void setMaxLength(int iMaxLength)
    {
        miMaxLength=iMaxLength;
        //center single-character fields
        if (iMaxLength == 1)
        {
            // Gravity is not reset if a later call passes a different length.
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }

    public int getMaxLength()
    {
        return miMaxLength;
    }

    public void setForeColor(int iRGB)
    {
        setTextColor(iRGB);
        miForegroundColor=iRGB;
    }

    public int getForeColor()
    {
        return miForegroundColor;
    }

    public void setBackColor(int iRGB)
    {
        // The type must be set before the color; changing the type later does not redo the
        // background.
        if (getType().equals("BUTTON")) {
            setDrawableBackColor(iRGB);
        }
        else{
            setBackgroundColor(iRGB);
        }
        miBackgroundColor=iRGB;

    }

    public void setDrawableBackColor(int iRGB)
    {

        // mutate gives this drawable its own state, so tinting it does not recolor other views
        // that loaded the same resource.
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable.mutate());
        DrawableCompat.setTint(wrappedDrawable, iRGB);

        setBackground(wrappedDrawable);
    }

    public int getBackColor()
    {
        return miBackgroundColor;
    }


    public void setType(String iType)
    {
        msType=iType;
    }

    public String getType()
    {
        return msType;
    }

    public void setDistance(int iDistance)
    {
        miDistance=iDistance;
    }

    public int getDistance()
    {
        return miDistance;
    }

    public boolean isInverted()
    {
        return mbInverted;
    }

    public void setInverted(boolean iInvert)
    {
        mbInverted = iInvert;
    }

    public void setEchoCharacters(boolean iValue)
    {
        mbEchoCharacters=iValue;
    }

    //set text with the input filters temporarily removed
    public void UnFilteredSetText(String iValue)
    {
        // The value is cut to miMaxLength unless that is negative, then filters are removed around
        // setText so they cannot alter the text, and restored afterwards.
        int lCount=iValue.length();
        if (lCount > miMaxLength && miMaxLength>=0)
        {
            iValue = iValue.substring(0,miMaxLength);
        }
        // Filters are removed so none can change or reject the text, then the saved filters are
        // put back.
        InputFilter[] savedInputFilters = getFilters();
        setFilters(new InputFilter[]{});
        setText(iValue);
        setFilters(savedInputFilters);

    }

    public void setWatcherBlocked(boolean iValue)
    {
        mbWatcherBlocked=iValue;
    }

    public boolean isWatcherBlocked()
    {
        return mbWatcherBlocked;
    }

    /**
     * A second call while a watcher is attached is ignored; call StopWatcher first to swap
     * watchers.
     */
    public void StartWatcher(TextWatcher iWatcher)
    {
        if (KeepWatcher==null)
        {
            KeepWatcher=iWatcher;
            addTextChangedListener(iWatcher);
        }
    }

    public void StopWatcher()
    {
        if (KeepWatcher!=null) {
            removeTextChangedListener(KeepWatcher);
            KeepWatcher=null;
        }
    }

    public void setFldText(String iValue)
    {
        int lCount=iValue.length();
        if (lCount > miMaxLength && miMaxLength>=0)
        {
            iValue = iValue.substring(0,miMaxLength);
        }
        mbWatcherBlocked=true;
        setText(iValue);
        mbWatcherBlocked=false;
    }

}
