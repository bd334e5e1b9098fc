/*
 * Lists service schedule rules as three text lines per row: the start date and repeat period, the
 * trip type and vehicle, and the condition with its unit. The vehicle is looked up by id through
 * the application's Globals, and a null result is shown as "All". setCheckpoints swaps the backing
 * list without notifying the view, so the caller must call notifyDataSetChanged to redraw.
 */
package au.com.belroza.vehiclelogger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.ServiceSchedule;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.CheckpointProvider;

import java.util.List;

public class CheckpointAdapter extends BaseAdapter {

	private List<ServiceSchedule> checkpoints;
	private LayoutInflater inflater;
	/**
	 * Used both to format the start date and to reach the application object for vehicle lookups.
	 */
	private Context context;
	
	public CheckpointAdapter (Context context, List<ServiceSchedule> checkpoints) {
		this.checkpoints = checkpoints;
		this.context = context;
		this.inflater = LayoutInflater.from (context);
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
	 * Only replaces the reference; rows already drawn keep their old text until the adapter is
	 * notified.
	 */
	public void setCheckpoints (List<ServiceSchedule> checkpoints) {
		this.checkpoints = checkpoints;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_checkpoint_layout, null);
            if (convertView != null) {
                holder = new ViewHolder ();
                holder.line1View = (TextView) convertView.findViewById(R.id.checkpointLine1);
                holder.line2View = (TextView) convertView.findViewById(R.id.checkpointLine2);
                holder.line3View = (TextView) convertView.findViewById(R.id.checkpointLine3);
                convertView.setTag(holder);
            } else {
                holder = null;
            }
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        if (holder != null) {
        	String vehicleString = "";
        	try {
        		// A failed lookup leaves the vehicle label empty
        		Vehicle vehicle = ((Globals)context.getApplicationContext()).findVehicleById (checkpoints.get(position).getVehicleId());
        		// A rule with no matching vehicle shows "All"; a vehicle with registration ABC123
        		// and nickname Ute shows "ABC123 (Ute)".
        		vehicleString = (vehicle == null) ? "All" : (vehicle.getRegistration() + " (" + vehicle.getNickname() + ")");
        	} catch (Exception ex) {}
        	
        	// With period type "Weekly" and interval 2, this reads "Starting <date>, repeating
        	// Weekly, every 2 weeks".
        	holder.line1View.setText("Starting " + checkpoints.get(position).formatStartDate (context) + ", repeating " + checkpoints.get(position).getPeriodType() + ", every " + checkpoints.get(position).getPeriodInterval() + " " + pluralUnit(checkpoints.get(position).getPeriodType()));
        	holder.line2View.setText(checkpoints.get (position).getTripType() + " trips, in vehicle: " + vehicleString);
        	// The unit name from CheckpointProvider is appended directly after the value, with no
        	// space added here.
        	holder.line3View.setText("Condition: " + checkpoints.get(position).getRuleMinMax() + " " + checkpoints.get (position).getRuleValue() + CheckpointProvider.unitDisplayName (checkpoints.get (position).getRuleType()));
        }
        
        return convertView;
	}

	/**
	 * Matches the four period names exactly and case-sensitively; any other value yields an empty
	 * unit, leaving the line ending in "every N ".
	 */
	private String pluralUnit (String unit) {
		return (unit.equals ("Daily")) ? "days" : ((unit.equals ("Weekly")) ? "weeks" : ((unit.equals ("Monthly")) ? "months" : ((unit.equals ("Yearly")) ? "years" : "")));
	}
	
	static class ViewHolder {
		TextView line1View;
		TextView line2View;
		TextView line3View;
	}

}
