/*
 * Supplies a ViewPager with four fixed pages, each an ImageView showing one drawable and titled
 * from a parallel string array at the same position. Each page view is created on instantiateItem,
 * used as its own key, and removed again in destroyItem.
 */
package com.cydeto.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydeto.R;

public class ImageAdapter extends PagerAdapter
{
	/**
	 * Parallel to images_array: getCount uses the image count, so both arrays must keep the same
	 * length.
	 */
	private static final String [] titles_array = {"Ask your friends", "Share your choices", "Choose your favorites", "Give your opinion"}; 
	private int [] images_array = {R.drawable.about_login_1, R.drawable.about_login_2, R.drawable.about_login_3, R.drawable.about_login_4};
	Context context;
	
	public ImageAdapter(Context context)
	{
		this.context = context;
	}
	
	@Override
	public int getCount()
	{
		return images_array.length;
	}
	@Override
	public CharSequence getPageTitle(int position)
	{
		return titles_array[position];
	}
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// The key returned by instantiateItem is the view itself, so identity comparison is
		// enough.
		return (view == (ImageView)object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ImageView image_view = new ImageView(context);
		image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image_view.setImageResource(images_array[position]);
		((ViewPager)container).addView(image_view, 0);
		return image_view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		((ViewPager)container).removeView((ImageView)object);
	}
}
