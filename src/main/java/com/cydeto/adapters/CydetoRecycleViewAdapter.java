package com.cydeto.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.StandardCustomCard;
import com.cydeto.Utils.Tools;
import com.cydeto.views.CydetoView;

import java.util.ArrayList;

/**
 * Feed adapter: one CydetoView per cydeto, plus an optional custom card at cardPosition while the
 * card is visible. A row builds its CydetoView on the first bind and refreshes it with the next
 * cydeto afterwards. Every bound cydeto is marked as viewed in ServerAPI.cydetoViewed.
 */
public class CydetoRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CYDETO = 0, CARD = 1;

    private final Activity activity;
    private final ArrayList<Cydeto> data;
    private final StandardCustomCard customCard;
    private final int cardPosition;
    private final String originUrL;

    public CydetoRecycleViewAdapter(Activity activity, ArrayList<Cydeto> data, StandardCustomCard customCard, int cardPosition) {
        this.activity = activity;
        this.data = data;
        this.customCard = customCard;
        this.cardPosition = cardPosition;
        originUrL = Tools.getStringResourceOriginByName(activity, activity.getClass().getName());
    }

    /**
     * Number of rows that are not cydetos: 1 while the custom card shows, otherwise 0. Adapter
     * position minus the offset past the card is the index into the cydeto list.
     */
    public int getOffset() {
        return customCard != null && customCard.isVisible() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return data.size() + getOffset();
    }

    @Override
    public int getItemViewType(int position) {
        return getOffset() == 1 && position == cardPosition ? CARD : CYDETO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CARD) {
            View card = customCard.bind();
            customCard.bindClickEvents();
            return new CardHolder(card);
        }
        FrameLayout row = new FrameLayout(activity);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CydetoHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof CydetoHolder))
            return;
        int index = getOffset() == 1 && position > cardPosition ? position - 1 : position;
        Cydeto cydeto = data.get(index);
        CydetoHolder cydetoHolder = (CydetoHolder) holder;
        if (cydetoHolder.cydetoView == null) {
            cydetoHolder.cydetoView = new CydetoView(activity, cydeto);
            ((FrameLayout) cydetoHolder.itemView).addView(cydetoHolder.cydetoView);
        } else {
            cydetoHolder.cydetoView.refreshData(cydeto);
        }
        // sent and cleared by ServerAPI.sendWhichitsViewed when MainActivity stops
        ServerAPI.cydetoViewed.put(cydeto.CydetoID, originUrL + '/' + cydeto.CydetoID);
    }

    static class CydetoHolder extends RecyclerView.ViewHolder {
        CydetoView cydetoView;

        CydetoHolder(View itemView) {
            super(itemView);
        }
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        CardHolder(View itemView) {
            super(itemView);
        }
    }
}
