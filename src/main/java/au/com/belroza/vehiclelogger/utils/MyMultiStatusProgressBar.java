package au.com.belroza.vehiclelogger.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar of a checkpoint: the primary progress shows the measured value and the
 * secondary progress the time elapsed in the period, both in the same max.
 */
public class MyMultiStatusProgressBar extends ProgressBar {

    public MyMultiStatusProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
