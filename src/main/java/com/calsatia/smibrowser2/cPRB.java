/*
 * Shows a progress indicator placed at pixel margins inside a RelativeLayout. setLocation and
 * setSize each rebuild the LayoutParams from both stored pairs, so either can be called first
 * without losing the other. The indicator starts visible, non-focusable and 50 by 50 pixels, with
 * a green multiply filter on its indeterminate drawable. setFieldStatus changes visibility through
 * single-letter codes.
 */
package com.calsatia.smibrowser2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class cPRB extends ProgressBar
{
    /**
     * Left and top margins in pixels, used each time the layout parameters are rebuilt.
     */
    int iXloc = 0;
    int iYloc = 0;
    /**
     * Width and height in pixels, passed as the first two arguments of
     * RelativeLayout.LayoutParams.
     */
    int iXsize = 50;
    int iYsize = 50;

    public cPRB(Context context)
    {
        super(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iXsize, iYsize);
        lp.leftMargin = iXloc;
        lp.topMargin = iYloc;

        this.setLayoutParams(lp);

        this.setVisibility(View.VISIBLE);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);

        // MULTIPLY with opaque green keeps only the drawable's green channel.
        this.getIndeterminateDrawable().setColorFilter(0xFF00FF00, android.graphics.PorterDuff.Mode.MULTIPLY);

        this.setIndeterminate(false);


    }


    // ***************************************************************************
    // public Commands
    // ***************************************************************************
    public void setLocation(int x, int y)
    {
        iXloc = x;
        iYloc = y;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iXsize, iYsize);
        lp.leftMargin = iXloc;
        lp.topMargin = iYloc;

        this.setLayoutParams(lp);
    }

    // ***************************************************************************
    // public Commands
    // ***************************************************************************
    public void setSize(int x, int y)
    {
        iXsize = x;
        iYsize = y;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iXsize, iYsize);
        lp.leftMargin = iXloc;
        lp.topMargin = iYloc;

        this.setLayoutParams(lp);
    }


    public void setFieldStatus(String sStatus)
    {
       // Only "V" and "I" are acted on; any other value leaves visibility unchanged, so GONE
       // cannot be set here.
       if (sStatus.equals("V")) this.setVisibility(View.VISIBLE);
       else if (sStatus.equals("I")) this.setVisibility(View.INVISIBLE);

    }


    public void setColor(int iColor)
    {
        // iColor is ARGB and multiplies the indeterminate drawable's colours the same way as the
        // constructor's default.
        this.getIndeterminateDrawable().setColorFilter(iColor, android.graphics.PorterDuff.Mode.MULTIPLY);
    }


}
