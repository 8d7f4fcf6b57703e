package com.cydeto.UI.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Category;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.Server.Send.BasicSend;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.Utils.MenuCallback;
import com.cydeto.Utils.WhBaseFragment;
import com.cydeto.adapters.CategoryAdapter;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CategoryListFragment extends WhBaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    public interface CategoryClickListener {
        void categoryClicked(int categorePosition);
    }

    private GridView gv_list;
    private CategoryClickListener mListener;
    private View view;
    private CategoryAdapter category_adapter;
    private String title;

    /**
     * These statics are shared by every instance and set in newInstance, so a fragment recreated
     * through the empty constructor sees the values stored by the last newInstance call; the menu
     * callback is set again from the hosting activity in onAttach.
     */
    private static MenuCallback menuCallback;
    private static ArrayList<Category_> mCategoryList;
    private static SharedPreferences shared_preferences;
    private static ServerAPI serverAPI;

    /**
     * Factory method
     *
     * @return new CategoryListFragment instance
     */
    public static CategoryListFragment newInstance(CategoryClickListener listener, MenuCallback menCallback, ArrayList<Category_> categoryList, SharedPreferences preferences) {
        Bundle args = new Bundle();
        menuCallback = menCallback;
        shared_preferences = preferences;
        serverAPI = ServerAPI.getInstance();
        mCategoryList = categoryList;
        args.putString("TITLE", "Categories");

        CategoryListFragment fragment = new CategoryListFragment();
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    public CategoryListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_category_list, container, false);
        gv_list = (GridView) view.findViewById(R.id.gv_category_list);
        category_adapter = new CategoryAdapter(getActivity(), R.layout.category_modify_item, R.id.tv_category_name, R.id.category_image, true, mCategoryList);
        gv_list.setAdapter(category_adapter);
        gv_list.setOnItemClickListener(this);
        gv_list.setOnItemLongClickListener(this);

        HomeFragment.noRefresh = false;

        // getArguments() is null if the fragment was not built through newInstance; that failure,
        // like a missing action bar, is only logged.
        try {
            title = getArguments().getString("TITLE");
            if (title != null && title.length() > 0)
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // menuCallback is static, so this clears it for every instance; newInstance or onAttach
        // sets it again before any instance reaches onResume.
        mListener = null;

        menuCallback = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        menuCallback = (MenuCallback) activity;
        BasicSend basic = new BasicSend();
        basic.UserID = appHolder.getUserID();
        basic.Token = appHolder.getUserToken();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // call to the server to change since only the UI act
        ArrayList<Category_> cats = new ArrayList<>();
        // Both adds put the same object in the list, so both entries carry the toggled IsSelected
        // value.
        cats.add(mCategoryList.get(position));
        // The toggle happens before the request so isSelected is the new state sent to the server.
        mCategoryList.get(position).IsSelected = !mCategoryList.get(position).IsSelected;
        boolean isSelected = mCategoryList.get(position).IsSelected;
        cats.add(mCategoryList.get(position));

        // UserID and Token fall back to an empty string when missing from preferences.
        serverAPI.actionOnCategories(cats, shared_preferences.getString("com.cydeto.UserID", ""), shared_preferences.getString("com.cydeto.Token", ""), isSelected, shared_preferences, categoryCallback);

        // Example: Description "Food" while selected gives "categories_screen_food_chosen".
        // getIdentifier returns 0 when no drawable has that name, and the item then shows none.
        StringBuilder name = new StringBuilder();
        name.append("categories_screen_");
        name.append(mCategoryList.get(position).Description.toLowerCase());
        if (mCategoryList.get(position).IsSelected)
            name.append("_chosen");
        int icon = getResources().getIdentifier(name.toString() , "drawable", "com.cydeto");
        Drawable d = icon == 0 ? null : getResources().getDrawable(icon);
        ((ImageView)view.findViewById(R.id.category_image)).setImageDrawable(d);
        category_adapter.notifyDataSetChanged();
    }

    /**
     * A long press opens the category's own feed, which has its follow toggle too. The listener
     * is set by newInstance only.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null)
            mListener.categoryClicked(position);
        return true;
    }

    private Callback<Category> categoryCallback = new Callback<Category>() {
        @Override
        public void success(Category category, Response response) {
            try {
                Toast.makeText(getActivity(), "Category modified", Toast.LENGTH_SHORT).show();
                // Writes MainActivity.categoryList as JSON under "categories". If the
                // response arrives after detach, getActivity() is null and the exception is
                // dropped.
                shared_preferences.edit().putString("categories", new Gson().toJson(MainActivity.categoryList)).commit();
            }catch (Exception e) {}
        }

        @Override
        public void failure(RetrofitError error) {
            try {
                Toast.makeText(getActivity(), "Woops it seems there was an error!", Toast.LENGTH_SHORT).show();
            }catch (Exception e) {}
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (title != null && title.length() > 0)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        // menuCallback is used without a null check; onAttach has set it for this instance.
        menuCallback.changeSelected(R.id.drawer_category);
        menuCallback.changeToolbarColor(getResources().getColor(R.color.new_following), null);

    }

}
