/*
 * Shows one row per trip with its short description, distance, date, registration, type label and
 * a map icon when the trip has a route. Time, duration and average speed appear only when the
 * "reportTimes" preference was on at construction and the trip has a time. Every view is set on
 * each pass, including the hidden and empty ones, because rows are recycled.
 */
package au.com.belroza.vehiclelogger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Trip;

import java.util.List;

public class TripHistoryAdapter extends BaseAdapter {

	/**
	 * Each adapter keeps its own list; the constructor or setTrips replaces it for this adapter
	 * only.
	 */
	private List<Trip> trips;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Read once in the constructor, so changing the preference takes effect only when a new
	 * adapter is made.
	 */
	private boolean showTimes;
	
	public TripHistoryAdapter(Context context, List<Trip> trips) {
		this.trips = trips;
		this.context = context;
		// The preference defaults to false, so times stay hidden until the user enables them.
		showTimes = ((Globals)context.getApplicationContext()).getPrefs().getBoolean ("reportTimes", false);
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return trips.size();
	}

	@Override
	public Object getItem(int position) {
		return trips.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Swaps the list without notifying the view; the caller must call notifyDataSetChanged.
	 */
	public void setTrips (List<Trip> trips) {
		this.trips = trips;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_history_layout, null);
            if (convertView != null) {
                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.listTitle);
                holder.distanceView = (TextView)convertView.findViewById(R.id.listDistance);
                holder.durationView = (TextView)convertView.findViewById (R.id.listDuration);
                holder.dateView = (TextView)convertView.findViewById(R.id.listDate);
                holder.timeView = (TextView)convertView.findViewById (R.id.listTime);
                holder.regoView = (TextView)convertView.findViewById(R.id.listRego);
                holder.typeView = (TextView)convertView.findViewById (R.id.listType);
                holder.mapIconView = (ImageView)convertView.findViewById(R.id.mapEnabled);
                holder.textContainer = (LinearLayout)convertView.findViewById(R.id.textContainer);
                convertView.setTag(holder);
            } else {
                holder = null;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder != null) {
    		Trip trip = trips.get(position);
    		
    		holder.titleView.setText (trip.getShortDescription (50));
    		// Day entries show no distance; the text is cleared explicitly so a recycled row does
    		// not keep another trip's distance.
    		if (trip.isDayEntry()) {
    			holder.distanceView.setText("");
    		}
    		else {
    			// A zero reading counts as not recorded, so the odometer range appears only when
    			// both ends are non-zero; start 12345 and end 12390.5 give "12345.0 - 12390.5
    			// (<distance text>)".
    			if (trip.getOdometerStart() != 0 && trip.getOdometerEnd() != 0) {
		    		holder.distanceView.setText(Globals.formatFloat ("%.1f", trip.getOdometerStart()) + " - "
		    				+ Globals.formatFloat ("%.1f", trip.getOdometerEnd()) + " (" + trip.getDistanceText() + ")");
    			}
    			else {
    				holder.distanceView.setText("(" + trip.getDistanceText () + ")");
    			}
    		}
    		holder.dateView.setText (trip.getDateText (context));
    		// GONE removes the time and duration views from the layout entirely, rather than
    		// leaving blank space.
    		if (trip.hasTime() && showTimes) {
    			holder.timeView.setVisibility(View.VISIBLE);
    			holder.timeView.setText(trip.getTimeText(context));
    			holder.durationView.setVisibility(View.VISIBLE);
    			holder.durationView.setText(trip.getDurationText(context) + "\n" + trip.getAverageSpeedText());
    		}
    		else {
    			holder.timeView.setVisibility(View.GONE);
    			holder.durationView.setVisibility(View.GONE);
    		}
    		// Trips without a vehicle show an empty registration.
    		holder.regoView.setText ((trip.getVehicle() != null) ? trip.getVehicle().getRegistration() : "");
    		holder.typeView.setText (trip.getTypeLabel());
    		if (!trip.hasRoute()) {
    			holder.mapIconView.setVisibility(View.GONE);
    			holder.textContainer.setPadding(0, 0, 0, 0);
    		}
    		else {
    			holder.mapIconView.setVisibility(View.VISIBLE);
    			// The 50 pixels of right padding keep the text clear of the map icon; the other
    			// branch resets it to 0 because rows are recycled.
    			holder.textContainer.setPadding(0, 0, 50, 0);
    		}
    	}
        
        return convertView;
	}
	
    static class ViewHolder {
        TextView titleView;
        TextView distanceView;
        TextView durationView;
        TextView dateView;
        TextView timeView;
        TextView regoView;
        TextView typeView;
        ImageView mapIconView;
        LinearLayout textContainer;
    }

}
