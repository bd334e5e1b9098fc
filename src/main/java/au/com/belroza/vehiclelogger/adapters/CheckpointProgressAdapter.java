/*
 * Shows one progress row per checkpoint: a status icon, an HTML label, the period's start and end
 * dates, and a two-layer progress bar. The bar runs on a 0 to 100 scale, with the progress offset
 * as the primary value and the percent of the period elapsed as the secondary value. Errors while
 * filling the texts or the bar are caught and logged to Crashlytics with their stack trace, so one
 * bad checkpoint does not stop the list from drawing. setCheckpoints replaces the list without
 * notifying the view.
 */
package au.com.belroza.vehiclelogger.adapters;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.ServiceSchedule;
import au.com.belroza.vehiclelogger.utils.MyMultiStatusProgressBar;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class CheckpointProgressAdapter extends BaseAdapter {

	private List<ServiceSchedule> checkpoints;
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * Each adapter inflates rows and loads icons through the context it is given.
	 */
	public CheckpointProgressAdapter (Context context, ArrayList<ServiceSchedule> checkpoints) {
		this.checkpoints = checkpoints;
		this.context = context;
		inflater = LayoutInflater.from (context);
	}
	
	@Override
	public int getCount() {
		return checkpoints.size();
	}

	@Override
	public Object getItem(int position) {
		return checkpoints.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Replaces the reference only; call notifyDataSetChanged afterwards for the rows to reflect
	 * it.
	 */
	public void setCheckpoints (ArrayList<ServiceSchedule> checkpoints) {
		this.checkpoints = checkpoints;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_checkpoint_entry, null);
            if (convertView != null) {
                holder = new ViewHolder ();
                holder.iconView = (ImageView) convertView.findViewById(R.id.chkImage);
                holder.messageView = (TextView) convertView.findViewById(R.id.chkMessage);
                holder.dateRangeView = (TextView) convertView.findViewById(R.id.chkDateRange);
                holder.progressBar = (MyMultiStatusProgressBar) convertView.findViewById(R.id.chkProgress);
                convertView.setTag(holder);
            } else {
                holder = null;
            }
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        if (holder != null) {

        	// A status icon of -1 means no icon; the image is cleared explicitly so a recycled row
        	// does not keep an earlier checkpoint's icon.
        	if (checkpoints.get(position).getStatusIcon() != -1) {
        		holder.iconView.setImageDrawable (context.getResources().getDrawable (checkpoints.get(position).getStatusIcon()));
        	} else {
        		holder.iconView.setImageDrawable (null);
        	}

        	// Fields are set in order, so a failure partway through leaves the later fields
        	// showing whatever the recycled row last held.
        	try {
	        	// The label is parsed as HTML so that any markup in it is rendered as styled text.
	        	holder.messageView.setText(Html.fromHtml (checkpoints.get(position).getLabel()));
	        	// The start and end dates are stacked on two lines using the shared Globals date
	        	// format.
	        	holder.dateRangeView.setText (Globals.dateFormat.format (checkpoints.get(position).getPeriodStart()) + "\n" + Globals.dateFormat.format (checkpoints.get(position).getPeriodEnd()));
	        	// Fixing the max at 100 makes both values read as percentages; an offset of 30
	        	// with 45 percent elapsed fills the primary layer to 30 and the secondary layer to
	        	// 45.
	        	holder.progressBar.setMax (100);
	        	holder.progressBar.setProgress (checkpoints.get (position).getProgressOffset());
	        	holder.progressBar.setSecondaryProgress (checkpoints.get (position).percentElapsed());
        	} catch (Exception ex) {
    			Crashlytics.log(Log.ERROR, "Checkpoints", "Failed to render checkpoint list view, stack: " + Globals.stackTraceToString (ex));
        	}
        }
        
        return convertView;
	}

	static class ViewHolder {
		ImageView iconView;
		TextView messageView;
		TextView dateRangeView;
		MyMultiStatusProgressBar progressBar;
	}

}
