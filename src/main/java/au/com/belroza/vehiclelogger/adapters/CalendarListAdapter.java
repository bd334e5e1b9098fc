/*
 * Shows a list of Reminder entries, each row giving the reminder's date and time formatted through
 * the stored context, with its location beneath. Rows are inflated once and then recycled, with
 * their two text views cached in a ViewHolder tag. The reminder list is held by reference and
 * never replaced after construction.
 */
package au.com.belroza.vehiclelogger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Reminder;

import java.util.List;

public class CalendarListAdapter extends BaseAdapter {

	private List<Reminder> events;
	private LayoutInflater inflater;
	/**
	 * Kept so formatDateTime can format using the context's settings when each row is drawn.
	 */
	private Context context;
	
	public CalendarListAdapter(Context context, List<Reminder> events) {
		this.events = events;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
        if (convertView == null) {
            // Inflating with a null parent gives a row with no parent layout parameters; the
            // ListView attaches it afterwards.
            convertView = inflater.inflate(R.layout.custom_calendar_list_layout, null);
            if (convertView != null) {
                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.listTitle);
                holder.contentView = (TextView)convertView.findViewById(R.id.listContent);
                convertView.setTag(holder);
            } else {
                holder = null;
            }
        } else {
            // Every recycled row was tagged at inflation, so the cast gets back its cached text
            // views.
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder != null) {
        	holder.titleView.setText(events.get(position).formatDateTime(context));
            holder.contentView.setText(events.get(position).getLocation());
        }
        
        return convertView;
	}
	
    static class ViewHolder {
        TextView titleView;
        TextView contentView;
    }

}
