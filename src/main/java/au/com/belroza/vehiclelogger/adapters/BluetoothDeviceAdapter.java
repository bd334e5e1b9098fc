/*
 * Backs a list of Bluetooth devices, one row per DeviceInfo showing its name and a marker image.
 * The marker is visible only when the device is also in the selected list. Both lists are kept by
 * reference, so changes the caller makes show up the next time rows are drawn. Rows are recycled
 * through a ViewHolder stored as the view tag.
 */
package au.com.belroza.vehiclelogger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.DeviceInfo;

import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {

	private List<DeviceInfo> devices;
	/**
	 * Membership is tested with contains, so DeviceInfo equality decides which rows show the
	 * marker.
	 */
	private List<DeviceInfo> selectedDevices;
	private LayoutInflater inflater;
	
	public BluetoothDeviceAdapter (Context context, List<DeviceInfo> devices, List<DeviceInfo> selectedDevices) {
		this.devices = devices;
		this.selectedDevices = selectedDevices;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_bluetooth_layout, null);
            if (convertView != null) {
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.btName);
                holder.imageView = (ImageView) convertView.findViewById(R.id.btImg);
                convertView.setTag(holder);
            } else {
                holder = null;
            }
        } else {
            // A recycled row already carries the holder set up at inflation, which avoids
            // repeating the findViewById lookups.
            holder = (ViewHolder) convertView.getTag();
        }
        
        if (holder != null) {
	        holder.nameView.setText(devices.get(position).getName());
	        // Both branches set visibility, because a recycled row may still show the marker from
	        // an earlier device.
	        if (selectedDevices.contains(devices.get(position))) {
	        	holder.imageView.setVisibility(View.VISIBLE);
	        } else {
	        	// INVISIBLE rather than GONE keeps the image's space, so names line up whether or
	        	// not a device is selected.
	        	holder.imageView.setVisibility(View.INVISIBLE);
	        }
        }
        
        return convertView;
	}
	
    static class ViewHolder {
        TextView nameView;
        ImageView imageView;
    }

}
