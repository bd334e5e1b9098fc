/*
 * Feeds a ViewPager five fixed tutorial images, creating one ImageView per page when the pager
 * asks for it and removing it when the page is discarded. The ImageView itself serves as the
 * page's key object, which is why isViewFromObject compares by identity.
 */
package au.com.belroza.vehiclelogger.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.belroza.vehiclelogger.R;

public class TutorialPagerAdapter extends PagerAdapter {

	/**
	 * The array order is the page order, and its length sets the page count.
	 */
	private int[] tutorialImages = {R.drawable.tutorial_1,
			R.drawable.tutorial_2,
			R.drawable.tutorial_3,
			R.drawable.tutorial_4,
			R.drawable.tutorial_5};
	Context context;
	
	public TutorialPagerAdapter (Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return tutorialImages.length;
	}

    @Override
    public boolean isViewFromObject (View view, Object object) {
        // The key returned by instantiateItem is the view itself, so a reference comparison is
        // enough to match them.
        return view == ((ImageView)object);
    }

    @Override
    public Object instantiateItem (ViewGroup container, int position) {

        ImageView imageView = new ImageView (context);
        imageView.setPadding (2, 2, 2, 2);
        // CENTER_INSIDE with adjusted bounds scales large images down to fit, without cropping or
        // stretching them.
        imageView.setScaleType (ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds (true);
        imageView.setImageResource (tutorialImages [position]);
        ((ViewPager) container).addView (imageView, 0);

        // The view is returned as the key that the pager later passes to isViewFromObject and
        // destroyItem.
        return imageView;
    }

    @Override
    public void destroyItem (ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView ((ImageView) object);
    }	
}
