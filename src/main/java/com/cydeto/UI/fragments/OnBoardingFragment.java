/*
 * Shows one onboarding page from a given layout and, on the default layout, cycles a message
 * through a list of texts at set delays while a GIF plays. create stores the layout, texts, delays
 * and count both in fields and in arguments, and onCreateView reloads them from the arguments. A
 * pager that calls onPageChanged restarts the GIF and the text sequence for its first two
 * positions.
 */
package com.cydeto.UI.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeto.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class OnBoardingFragment extends Fragment {
    private TextView messageTxtView;
    private GifImageView giffImageView;
    int mLayoutResource = R.layout.fragment_on_boarding;// set default res
    private String[] textValues;
    private long[] intervalsValue;
    private int size;

    public OnBoardingFragment() {
    }

    /**
     * Values are kept in fields and in arguments, so an instance recreated by the system shows the
     * same page. size must not exceed the length of either array.
     */
    public static OnBoardingFragment create(int resId, String[] strValue, long[] timeValue, int size) {
        OnBoardingFragment fragment = new OnBoardingFragment();
        fragment.setDatas(resId, strValue, timeValue, size);
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        args.putStringArray("strValue", strValue);
        args.putLongArray("timeValue", timeValue);
        args.putInt("size", size);
        fragment.setArguments(args);
        return fragment;
    }

    private void setDatas(int resId, String[] strValue, long[] timeValue, int size) {
        mLayoutResource = resId;
        textValues = strValue;
        intervalsValue = timeValue;
        this.size = size;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null)
            setDatas(args.getInt("resId"), args.getStringArray("strValue"), args.getLongArray("timeValue"), args.getInt("size"));
        // Inflate the layout resource we passed and return the view
        ViewGroup view = (ViewGroup) inflater.inflate(mLayoutResource, container, false);
        // For the third onboarding layout no views are looked up, so messageTxtView and
        // giffImageView stay null.
        if (R.layout.fragment_on_boarding3 != mLayoutResource) {
            messageTxtView = (TextView) view.findViewById(R.id.textOnB);
            giffImageView = (GifImageView) view.findViewById(R.id.my_image_view);

            if (R.layout.fragment_on_boarding == mLayoutResource)
                showTextsInTurn();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void showTextsInTurn(){
        try {
            // Each text gets its own delayed post on the calling thread's looper, measured from
            // this call and not from the previous text: delays {0, 2000, 4000} with size 3 show
            // the texts at 0, 2 and 4 seconds.
            for (int i = 0; i < size; i++) {
                final int finalI = i;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageTxtView.setText(textValues[finalI]);
                    }
                }, intervalsValue[i]);
            }
        }catch (Exception e){}
    }

    public void onPageChanged(int position) {
        if (position == 0|| 1 == position) {
            // Null before onCreateView has run and on the third layout, in which case nothing is
            // restarted.
            if(giffImageView == null)
                return;
            // The image must hold a GifDrawable; reset restarts it from its first frame.
            GifDrawable gifDrawable = (GifDrawable) giffImageView.getDrawable();
            gifDrawable.reset();
            showTextsInTurn();
        }
    }
}
