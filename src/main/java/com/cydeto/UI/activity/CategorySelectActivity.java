/*
 * Lets the user pick categories from a grid and hands the picks back as JSON. onCreate decodes the
 * list passed as JSON in the "categories" extra and gives it to CategoryAdapter. Each tap toggles
 * the tapped cell: a selection flag kept in its view tag, its icon background colour and its check
 * mark, while the selected list stays in step. The action button either finishes with no result
 * when nothing is picked, or returns the picks as JSON under the same "categories" key with
 * RESULT_OK.
 */
package com.cydeto.UI.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.WhBaseActivity;
import com.cydeto.adapters.CategoryAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class CategorySelectActivity extends WhBaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
    private ArrayList<Category_> categoryList;
    private ArrayList<Category_> selected;
    private GridView gv_category_list;
    private TextView tv_action;
    private ServerAPI serverAPI;
    private SharedPreferences prefs;
    /**
     * The anonymous TypeToken subclass keeps the ArrayList<Category_> element type that erasure
     * would drop, so Gson can build typed Category_ objects.
     */
    private final static  Type MAP_TYPE = new TypeToken<ArrayList<Category_>>() {
    }.getType();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_select);
        Bundle bundle = getIntent().getExtras();
        // Without extras, categoryList stays null and the adapter is built with null.
        if(bundle !=null)
            categoryList = new Gson().fromJson(bundle.getString("categories"), MAP_TYPE);


        gv_category_list = (GridView)findViewById(R.id.gv_category_list);
        tv_action = (TextView)findViewById(R.id.later_button);
        tv_action.setOnClickListener(this);
        gv_category_list.setAdapter(new CategoryAdapter(this,R.layout.category_select_item,R.id.tv_category_name,R.id.category_icon,false,categoryList));

        gv_category_list.setOnItemClickListener(this);
        selected = new ArrayList<Category_>();
        serverAPI = ServerAPI.getInstance();
        prefs = getSharedPreferences("com.cydeto",MODE_PRIVATE);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category_ selectedten = (Category_) view.getTag(R.id.TAG_CYDETO_ROW);
        ImageView icon;
        int sel=0;
        // Before a cell's first tap its tag is unset, so unboxing the null tag throws and is
        // caught, leaving sel at 0, meaning not selected.
        try{
            sel = (Integer) view.getTag(R.id.TAG_CAT_SELECTED);
        }catch(Exception e){

        }
        if( sel==1){
            selected.remove(selectedten);
            view.setTag(R.id.TAG_CAT_SELECTED, 0);
            icon = (ImageView)view.findViewById(R.id.category_icon);
            // Assumes the icon's drawable is a LayerDrawable holding a GradientDrawable under
            // bg_shape; either cast throws otherwise.
            LayerDrawable drawable = (LayerDrawable) icon.getDrawable();
            GradientDrawable gradientDrawable = (GradientDrawable) drawable.findDrawableByLayerId(R.id.bg_shape);
            gradientDrawable.setColor(Color.TRANSPARENT);

            view.findViewById(R.id.category_selected).setVisibility(View.GONE);
            // The label goes back to the later text only when the last pick is removed, that is
            // when the count drops from 1 to 0.
            if(selected.size() == 0)
                tv_action.setText(getResources().getString(R.string.category_later_string));

         }else{
            selected.add(selectedten);
            view.setTag(R.id.TAG_CAT_SELECTED, 1);
            icon = (ImageView)view.findViewById(R.id.category_icon);
            LayerDrawable drawable = (LayerDrawable) icon.getDrawable();
            GradientDrawable gradientDrawable = (GradientDrawable) drawable.findDrawableByLayerId(R.id.bg_shape);
            // The category's Color string must be in a form Color.parseColor accepts, such as
            // "#RRGGBB", or it throws IllegalArgumentException.
            gradientDrawable.setColor(Color.parseColor(selectedten.Color));

            view.findViewById(R.id.category_selected).setVisibility(View.VISIBLE);
           // The label changes to the proceed text only on the first pick (count 0 to 1), not on
           // later ones.
           if(1 == selected.size())
               tv_action.setText(getResources().getString(R.string.category_proceed_string));
       }


    }

    @Override
    public void onClick(View v) {
        // With no picks, setResult is never called, so the caller gets RESULT_CANCELED.
        if(selected.size() == 0){
			//user skipped the categories on boarding
            this.finish();
            AnalyticTracking.getInstance().sendEvent("ui_action","bt_click", "Categories Onboarding Skipped", null );
        }
        else{
            // MainActivity subscribes to the returned selection and then reloads the categories.
            Intent returnIntent = new Intent();
            Bundle b  = new Bundle();
            // The picks are serialised in the same JSON shape as the incoming extra, so the caller
            // can decode them with the same list type.
            String reconvertedJsonString = new Gson().toJson(selected);
            b.putString("categories", reconvertedJsonString);

            returnIntent.putExtras(b);


            setResult(RESULT_OK, returnIntent);
			
//			categories on boarding selected (button pressed)
            AnalyticTracking.getInstance().sendEvent("ui_action","bt_click", "Categories Onboarding Selected", null );            this.finish();
        }

    }

	@Override
       protected void onResume() {
           super.onResume();
       }

}
