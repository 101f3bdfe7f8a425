/*
 * Image view that stretches its picture (FIT_XY) to fill a box placed by margins inside a
 * RelativeLayout. It is kept out of focus. setLocation and setSize each rebuild the layout params
 * from the stored position and size, and setFieldStatus shows or hides the view.
 */
package com.calsatia.smibrowser2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class cIMG extends AppCompatImageView
{
    //location x,y
    int iXloc=0,iYloc=0,iXsize=100,iYsize=100;

    public cIMG(Context iContext)
    {
        super(iContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iXsize,iYsize);
        layoutParams.leftMargin=iXloc;
        layoutParams.topMargin=iYloc;
        setLayoutParams(layoutParams);
        setVisibility(View.VISIBLE);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    //set the object location
    public void setLocation(int iXloc,int iYloc)
    {
        this.iXloc=iXloc;
        this.iYloc=iYloc;
        // The stored size is reused, so moving the view keeps its last size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iXsize,iYsize);
        layoutParams.leftMargin=this.iXloc;
        layoutParams.topMargin=this.iYloc;
        setLayoutParams(layoutParams);
    }

    //set the object size
    public void setSize(int iXsize,int iYsize)
    {
        this.iXsize=iXsize;
        this.iYsize=iYsize;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.iXsize,this.iYsize);
        layoutParams.leftMargin=iXloc;
        layoutParams.topMargin=iYloc;
        setLayoutParams(layoutParams);
    }

    public void setFieldStatus(String iValue)
    {
        // Only "V" and "I" are acted on; any other value leaves visibility unchanged.
        if (iValue.equals("V"))
        {
            setVisibility(View.VISIBLE);
        }
        else if (iValue.equals("I"))
        {
            setVisibility(View.INVISIBLE);
        }
    }
}
