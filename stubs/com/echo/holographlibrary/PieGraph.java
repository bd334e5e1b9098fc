/*
 * Stand-in for HoloGraphLibrary's PieGraph view (used in layouts). HoloGraphLibrary is not served
 * by any registry here; the app only shows and hides it, so it is a plain view.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PieGraph extends View {

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
