/*
 * Filters an ArrayAdapter by text. The constructor copies the source list, and each query is
 * checked against that copy, so clearing the adapter does not lose the data. performFiltering
 * lowercases the constraint and keeps the items the IFilterable accepts. publishResults empties
 * the adapter and refills it with the result.
 */
package com.cydeto.adapters;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public class GenericFilter<T> extends Filter {
    ArrayList<T> completeDataCopy;    // true source
    IFilterable<T> filter;
    ArrayList<T> filterdData;
    ArrayAdapter<T> adapter;

    /*
        IFilterable decides which items match the search key.
     */
    public GenericFilter(IFilterable<T> filter, ArrayList<T> completeData, ArrayAdapter<T> adapter) {
        this.filter = filter;

        // The snapshot is taken once, so items added to the source later never appear in results.
        this.completeDataCopy = new ArrayList<T>();
        for (T data : completeData) {           // shallow copy
            this.completeDataCopy.add(data);
        }

        this.adapter = adapter;
    }



    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        ArrayList<T> newValueList = new ArrayList<T>();
        FilterResults filterResults = new FilterResults();
        // A null constraint leaves values null and count 0, so publishResults clears the adapter
        // and adds nothing.
        if (constraint != null && completeDataCopy != null) {                   // checking
            ArrayList<T> data = completeDataCopy;
            // An empty constraint returns the whole snapshot rather than filtering.
            if (constraint != null && data != null && constraint.length() > 0) {      // searching
                // Only the key is lowercased; the IFilterable must handle case on the item side
                // itself.
                String searchString = constraint.toString().toLowerCase();
                int totalDataSize = data.size();
                for(int i=0; i<totalDataSize; i++){
                    T t = data.get(i);
                    if(filter.filter(t, searchString)){
                        newValueList.add(t);
                    }
                }
                filterResults.values = newValueList;
                filterResults.count = newValueList.size();
            } else {
                filterResults.values = completeDataCopy;                // update default data
                filterResults.count = completeDataCopy.size();
            }
        }


        return filterResults;
    }

    /*
        Replaces the adapter's contents with the filtered data.
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Filter results arrive here on the UI thread; the adapter is cleared and refilled in
        // result order.
        filterdData = (ArrayList<T>) results.values;

        adapter.clear();
        if (results.count > 0) {
            for (T item : filterdData) {
                adapter.add(item);
            }
        }
        adapter.notifyDataSetChanged();


    }


    /*
        Decides whether an item matches the search key.
     */
    public interface IFilterable<T> {
        boolean filter(T t, String key);
    }



}
