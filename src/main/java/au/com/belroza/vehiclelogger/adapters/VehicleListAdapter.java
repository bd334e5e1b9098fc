package au.com.belroza.vehiclelogger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Vehicle;

import java.util.List;

/**
 * Lists vehicles as a registration line plus a make/model line, reusing row views through a
 * ViewHolder stored in the view's tag.
 */
public class VehicleListAdapter extends BaseAdapter
{
    private List<Vehicle> items;
    private LayoutInflater inflater;

    public VehicleListAdapter(Context context, List<Vehicle> _items)
    {
        items = _items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    /**
     * This only swaps the list; the caller must call notifyDataSetChanged for the rows to redraw.
     */
    public void setItems(List<Vehicle> _items)
    {
        items = _items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // When view is not null, we can reuse it directly, there is no need to re-inflate it.
        // We only inflate a new View when the view supplied by ListView is null.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.custom_vehicle_layout, null);

            // Creates a ViewHolder and store references to the two children views
            if (convertView != null)
            {
                holder = new ViewHolder();
                holder.registration = (TextView) convertView.findViewById(R.id.listRegistration);
                holder.content = (TextView) convertView.findViewById(R.id.listContent);
                convertView.setTag(holder);
            }
            else
            {
                holder = null;
            }
        }
        else
        {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        if (holder != null)
        {
            Vehicle item = items.get(position);
            holder.registration.setText(item.getRegistration());

            String content = "";

            // Both make and model give "Make - Model"; only one gives that value alone; null or
            // empty for both leaves the text blank. Make "Ford" with an empty model shows "Ford".
            if (item.getMake() != null && !item.getMake().isEmpty() && item.getModel() != null && !item.getModel().isEmpty())
            {
                content = item.getMake() + " - " + item.getModel();
            }
            else if (item.getMake() != null && !item.getMake().isEmpty())
            {
                content += item.getMake();
            }
            else if (item.getModel() != null && !item.getModel().isEmpty())
            {
                content += item.getModel();
            }

            holder.content.setText(content);

        }

        return convertView;
    }

    static class ViewHolder
    {
        TextView registration;
        TextView content;
    }
}
