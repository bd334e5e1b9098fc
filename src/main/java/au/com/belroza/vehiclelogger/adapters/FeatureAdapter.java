/*
 * Lists purchasable app features, each with a title, description, icon and purchase button. The
 * constructor copies the given features into its own list, dropping some according to
 * FeatureController's purchase and unlock state at that moment, so later purchases are reflected
 * only by a new adapter. Premium and premium-sale rows get their own background colours. Each
 * button is tagged with its feature value so one shared click handler can tell which feature was
 * chosen.
 */
package au.com.belroza.vehiclelogger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.controllers.FeatureController.FeatureItem;

import java.util.ArrayList;
import java.util.List;

public class FeatureAdapter extends BaseAdapter {

	private List<FeatureItem> features;
	private LayoutInflater inflater;
	private Context context;
	
	public FeatureAdapter(Context context, List<FeatureItem> features) {
		// The filtered copy leaves the caller's list unchanged.
		this.features = new ArrayList<FeatureItem>();
		for (FeatureItem feature : features) {
			// Cloud backup and the discount unlock are always hidden, and exactly one of premium
			// or premium_sale is kept. If the discount unlock is bought but premium is not
			// unlocked, plain premium is dropped and the sale entry stays; in every other case the
			// sale entry is dropped.
			if ((FeatureController.isFeaturePurchased (FeatureController.FeatureList.premium_discount_unlock)
					&& !FeatureController.isFeatureUnlocked(FeatureController.FeatureList.premium)
					&& feature.getFeature().equals (FeatureController.FeatureList.premium))
				|| ((!FeatureController.isFeaturePurchased (FeatureController.FeatureList.premium_discount_unlock)
						|| FeatureController.isFeatureUnlocked(FeatureController.FeatureList.premium))
						&& feature.getFeature ().equals (FeatureController.FeatureList.premium_sale))
				|| (feature.getFeature ().equals (FeatureController.FeatureList.premium_discount_unlock))
				|| (feature.getFeature ().equals (FeatureController.FeatureList.cloudbackup))) {
				continue;
			}
			this.features.add (feature);
		}
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return features.size();
	}

	@Override
	public Object getItem(int position) {
		return features.get (position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_feature_layout, null);
            if (convertView != null) {
                holder = new ViewHolder();
                holder.layout = (LinearLayout) convertView.findViewById(R.id.featureParentLayout);
                holder.titleView = (TextView)convertView.findViewById(R.id.featureTitle);
                holder.descriptionView = (TextView)convertView.findViewById(R.id.featureDescription);
                holder.imageView = (ImageView) convertView.findViewById(R.id.featureImage);
                holder.purchaseButton = (Button) convertView.findViewById(R.id.featurePurchase);
                convertView.setTag(holder);
            } else {
                holder = null;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The else branch resets colours to the defaults, because a recycled row may still carry
        // premium colouring from an earlier feature.
        if (features.get (position).getFeature() == FeatureController.FeatureList.premium) {
        	holder.layout.setBackgroundColor(context.getResources().getColor(R.color.featurePremiumBG));
        	holder.titleView.setTextColor(context.getResources().getColor(R.color.featurePremiumHeader));
        }
        else if (features.get (position).getFeature() == FeatureController.FeatureList.premium_sale) {
        	holder.layout.setBackgroundColor(context.getResources().getColor(R.color.featurePremiumSaleBG));
        	holder.titleView.setTextColor(context.getResources().getColor(R.color.featurePremiumHeader));
        }
        else {
        	holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
        	holder.titleView.setTextColor(context.getResources().getColor(R.color.headerSmall));
        }
        
        if (holder != null) {
	        holder.titleView.setText (features.get (position).getName());
	        holder.descriptionView.setText (features.get (position).getDescription());
	        holder.imageView.setImageResource (features.get (position).getIconResId());
	        // The tag carries the feature value, so a click handler shared by all rows can read
	        // which feature the button belongs to.
	        holder.purchaseButton.setTag (features.get (position).getFeature());
	        holder.purchaseButton.setText (features.get (position).getButtonLabel());
	        // A feature that cannot be purchased still shows its button, but disabled.
	        holder.purchaseButton.setEnabled (features.get (position).isPurchasable());
	        
        }
        
        return convertView;
	}
	
    static class ViewHolder {
    	LinearLayout layout;
        TextView titleView;
        TextView descriptionView;
        ImageView imageView;
        Button purchaseButton;
    }

}
