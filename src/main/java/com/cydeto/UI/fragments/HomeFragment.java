/*
 * Hosts a ViewPager with one page per category that MainActivity.categoryList marks as selected,
 * and tints the toolbar and tab strip to match the shown page. newInstance stores the preferences
 * and menu callback in static fields that every instance and its CategoryPagerAdapter share. The
 * static noRefresh flag decides on resume whether the pages are rebuilt: onCreate sets it true,
 * and when it is false onResume reloads the categories, returns to the first page and sets it true
 * again. The TITLE argument is reapplied to the action bar at creation, at view creation and on
 * each resume.
 */
package com.cydeto.UI.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.Utils.CategoryUtil;
import com.cydeto.Utils.MenuCallback;
import com.cydeto.Utils.WhBaseFragment;
import com.cydeto.adapters.CategoryPagerAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class HomeFragment extends WhBaseFragment implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so newInstance can set it before the fragment exists; a later newInstance call
	 * replaces it for all instances.
	 */
	private static SharedPreferences prefs;
	public static MenuCallback menuCallback;
	public static boolean noRefresh;

	private CategoryPagerAdapter categoriesAdapter;
	private ViewPager vp_pager;// horizontal widget to show different category
	private PagerTabStrip pager_title;


	/**
	 * Describes ArrayList<Category_> for Gson, which needs a TypeToken subclass to keep the
	 * element type that erasure drops.
	 */
	private static final Type MAP_TYPE = new TypeToken<ArrayList<Category_>>() {
	}.getType();
	private String title;

	/**
	 * Stores the shared preferences and menu callback statically and
	 * returns a new fragment.
	 */
	public static HomeFragment newInstance(SharedPreferences sharedPref,
			FragmentManager fm, MenuCallback menuCall) {
		prefs = sharedPref;
		menuCallback = menuCall;
		return new HomeFragment();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			try {
				// A host that is not an AppCompatActivity or has no support action bar throws
				// here; the exception is only printed, so creation goes on.
				title = getArguments().getString("TITLE");
				if (title != null && title.length() > 0) {
					((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		noRefresh = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_home, container, false);

		vp_pager = (ViewPager) view.findViewById(R.id.pager);
		pager_title = (PagerTabStrip) view.findViewById(R.id.pager_title_strip);
		ArrayList<Category_> categories = new ArrayList<>();
		// Only categories flagged IsSelected get a page; a null category list gives an adapter
		// with no pages.
		if (MainActivity.categoryList != null)
			for (Category_ cat : MainActivity.categoryList) {
				if (cat.IsSelected) {
					categories.add(cat);
				}
			}

		categoriesAdapter = new CategoryPagerAdapter(getChildFragmentManager(),
				categories, prefs, menuCallback);
		vp_pager.setAdapter(categoriesAdapter);
		// ViewPager raises any limit below 1 to 1, so the neighbouring pages are still kept alive.
		vp_pager.setOffscreenPageLimit(0);
		vp_pager.addOnPageChangeListener(this);


		try {
			// newInstance sets no arguments, so getArguments() is null for such instances; the
			// resulting exception is caught and printed.
			title = getArguments().getString("TITLE");
			if (title != null && title.length() > 0) {
				((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (title != null && title.length() > 0) {
				((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// onDestroy clears the static callback, so a recreated fragment falls back to its host,
		// which must then be a MainActivity or the cast fails.
		if (menuCallback == null)
			menuCallback = (MainActivity) getActivity();
		menuCallback.changeSelected(R.id.drawer_home);
		if (!noRefresh) {
			update();
			vp_pager.setCurrentItem(0);
			noRefresh = true;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStop() {

		vp_pager.invalidate();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		menuCallback = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (menuCallback == null)
			menuCallback = (MainActivity) getActivity();

		// The adapter supplies each page's color and title, and the toolbar takes both.
		menuCallback.changeToolbarColor(categoriesAdapter.getColor(position), categoriesAdapter.getPageTitle(position).toString());

		pager_title.setBackgroundColor(categoriesAdapter.getColor(position));
		// The page title, lowercased, becomes the current category, e.g. a page titled Sports sets
		// sports.
		CategoryUtil.currentCategory = categoriesAdapter.getPageTitle(position).toString().toLowerCase();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Refresh list of category
	 */
	public void update() {
		ArrayList<Category_> categories = new ArrayList<>();
		if (MainActivity.categoryList != null)
			for (Category_ cat : MainActivity.categoryList) {
				if (cat.IsSelected) {
					categories.add(cat);
				}
			}
		// The adapter gets a freshly filtered list, so categories selected or deselected since the
		// pager was built are added or dropped.
		categoriesAdapter.setDataset(categories);

	}
}
