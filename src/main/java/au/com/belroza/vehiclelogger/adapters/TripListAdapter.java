/*
 * Lists Expense records using the same row layout as the trip history. The title combines the
 * expense type with the cost in the app's currency symbol, plus the odometer when one is recorded,
 * and the description goes in the distance slot. The row's map-icon slot shows a camera image when
 * the expense has attachments. Whether times show is read once from the "reportTimes" preference
 * when the adapter is built.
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
import au.com.belroza.vehiclelogger.model.Expense;

import java.util.List;

public class TripListAdapter extends BaseAdapter {

	/**
	 * Each adapter keeps its own list; the constructor or setExpenses replaces it for this adapter
	 * only.
	 */
	private List<Expense> expenses;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Fixed at construction; a change to the preference needs a new adapter.
	 */
	private boolean showTimes;

	public TripListAdapter(Context context, List<Expense> expenses) {
		this.expenses = expenses;
		this.context = context;
		showTimes = ((Globals)context.getApplicationContext()).getPrefs().getBoolean ("reportTimes", false);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return expenses.size();
	}

	@Override
	public Object getItem(int position) {
		return expenses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Only replaces the list; the caller must notify the adapter for rows to redraw.
	 */
	public void setExpenses (List<Expense> expenses) {
		this.expenses = expenses;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// The layout's duration view is never looked up or set here, so it keeps whatever the
			// layout defines.
			convertView = inflater.inflate(R.layout.custom_history_layout, null);
			if (convertView != null) {
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.listTitle);
				holder.distanceView = (TextView) convertView.findViewById(R.id.listDistance);
				holder.dateView = (TextView) convertView.findViewById(R.id.listDate);
				holder.timeView = (TextView)convertView.findViewById(R.id.listTime);
				holder.regoView = (TextView) convertView.findViewById(R.id.listRego);
				holder.typeView = (TextView) convertView.findViewById(R.id.listType);
				holder.mapIconView = (ImageView) convertView.findViewById(R.id.mapEnabled);
				holder.textContainer = (LinearLayout) convertView.findViewById(R.id.textContainer);
				convertView.setTag(holder);
			} else {
				holder = null;
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder != null) {
			Expense expense = expenses.get(position);

			// With cost 45.5 and currency symbol $, this gives "<type desc> ($45.50)", with the
			// cost always formatted to two decimals.
			String titleString = expense.getType().desc + " (" + ((Globals)context.getApplicationContext()).getCurrencySymbol()
					+ Globals.formatFloat("%.2f", expense.getCost()) + ")";
			// An odometer of exactly 0 is treated as not recorded and leaves the odometer line
			// out.
			if (expense.getOdometer() != 0f) {
				titleString += "\nOdometer: " + Globals.formatFloat("%.1f", expense.getOdometer());
			}

			holder.titleView.setText(titleString);
			holder.distanceView.setText(expense.truncatedDescription(50));
			holder.dateView.setText(expense.formatDate(context));
			// The time view appears only when the expense has a time and the preference was on;
			// otherwise it is removed from the layout.
			if (expense.hasTime() && showTimes) {
				holder.timeView.setVisibility(View.VISIBLE);
				holder.timeView.setText(expense.formatDateTime(context));
			}
			else {
				holder.timeView.setVisibility(View.GONE);
			}
			holder.regoView.setText((expense.getVehicle() != null) ? expense.getVehicle().getRegistration() : "");
			holder.typeView.setText(expense.getBusinessLabel());
			if (!expense.hasAttachmentsFlag()) {
				holder.mapIconView.setVisibility(View.GONE);
				holder.textContainer.setPadding(0, 0, 0, 0);
			}
			else {
				holder.mapIconView.setVisibility(View.VISIBLE);
				// The drawable is set each time the icon is shown, so the slot always shows the
				// camera image here rather than the layout's default icon.
				holder.mapIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.camera));
				holder.textContainer.setPadding(0, 0, 50, 0);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		TextView titleView;
		TextView distanceView;
		TextView dateView;
		TextView timeView;
		TextView regoView;
		TextView typeView;
		ImageView mapIconView;
		LinearLayout textContainer;
	}

}
