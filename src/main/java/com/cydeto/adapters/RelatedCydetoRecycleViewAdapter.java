/*
 * Shows related cydetos as a strip of square RelatedCydetoView tiles that are built in code, not
 * inflated from a layout. onCreateViewHolder makes each tile and marks its holder non-recyclable.
 * onBindViewHolder hands the tile its Cydeto and a click listener that forwards that same Cydeto
 * to the ItemClickListner given in the constructor.
 */
package com.cydeto.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.views.RelatedCydetoView;

import java.util.ArrayList;

/**
 * Adapter of square RelatedCydetoView tiles, each side R.dimen.related_cydeto_size. Taps are
 * reported to ItemClickListner with the tapped Cydeto.
 */
public class RelatedCydetoRecycleViewAdapter extends RecyclerView.Adapter<RelatedCydetoRecycleViewAdapter.CydetoViewHolder> {
    int layoutResourceId;
    ArrayList<Cydeto> data = null;
    Context context;
    /**
     * May be null; taps are then ignored.
     */
    ItemClickListner listner;

    public RelatedCydetoRecycleViewAdapter(Context context, ArrayList<Cydeto> data, ItemClickListner listner) {
        this.context = context;
        this.data = data;
        this.listner = listner;
    }

    public class CydetoViewHolder extends RecyclerView.ViewHolder {
        protected RelatedCydetoView view;

        public CydetoViewHolder(View itemView) {
            super(itemView);
            view = ((RelatedCydetoView) itemView);
        }
    }

    @Override
    public RelatedCydetoRecycleViewAdapter.CydetoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelatedCydetoView relatedCydetoView = new RelatedCydetoView(context);
        // Width and height both come from R.dimen.related_cydeto_size, converted to pixels, which
        // keeps each tile square.
        relatedCydetoView.setLayoutParams(new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.related_cydeto_size), context.getResources().getDimensionPixelSize(R.dimen.related_cydeto_size)));
        RelatedCydetoRecycleViewAdapter.CydetoViewHolder cydeToViewHolder = new CydetoViewHolder(relatedCydetoView);
        // Because the holder is not recyclable, RecyclerView does not reuse it from its pool, so a
        // tile is not rebound to another item.
        cydeToViewHolder.setIsRecyclable(false);
        return cydeToViewHolder;
    }

    @Override
    public void onBindViewHolder(CydetoViewHolder holder, int position) {
        // Captured as a final local so the listener reports the item bound here, not one read
        // again at tap time.
        final Cydeto cydeto = this.data.get(position);
        holder.view.setCydeto(this.data.get(position));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listner != null) {
                    listner.onClick(cydeto);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface ItemClickListner {
        void onClick(Cydeto cydeto);
    }
}
