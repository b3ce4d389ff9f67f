/*
 * ArrayAdapter of strings whose entries are replaced by locator names fetched from the local
 * database. getFilter returns one Filter: performFiltering, on Android's filter worker thread,
 * looks up LocatorSyncBean rows through HttpUtils.getDBmanager().listlocator. publishResults, on
 * the UI thread, then clears the adapter and adds each bean's locator name.
 */
package com.prireria.ipvpack.Classes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class LocatorAdapterArray extends ArrayAdapter<String> {
    Context context;
    int resource;
    String warehouse;

    public LocatorAdapterArray(Context context, int resource, String warehouse) {
        // Starts from a fresh empty list, so the adapter shows nothing until a filter pass
        // publishes results.
        super(context, resource, new ArrayList<String>());
        this.context = context;
        this.resource = resource;
        this.warehouse=warehouse;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return super.getView(position, convertView, parent);
    }

    /**
     * Created once per adapter, so every getFilter call returns this same Filter.
     */
    Filter locatorfilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Stays null when the text is too short or the lookup throws, and both cases end in an
            // empty result. A null constraint also throws inside the try and is swallowed.
            List<LocatorSyncBean> locator = null;
            try {
                // search only after more than two characters
                if(constraint.toString().length()>2)
                    locator = HttpUtils.getDBmanager().listlocator(constraint.toString());
            } catch (Exception ignored) { }
            FilterResults filterResults = new FilterResults();
            if (locator != null) {

                filterResults.count = locator.size();
                filterResults.values = locator;
            } else {
                filterResults.count = 0;
                filterResults.values = new ArrayList<>();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast expects the ArrayList or list that performFiltering stored in values.
            ArrayList<LocatorSyncBean> locators=(ArrayList<LocatorSyncBean>) results.values;

            // With a count of 0 this block is skipped, so entries from the last successful search
            // stay visible rather than being cleared.
            if(results != null && results.count>0)
            {
                clear();
                for(LocatorSyncBean p:locators){
                    add(p.getLocator());
                    notifyDataSetChanged();
                }
            }

        }
    };

    @Override
    public Filter getFilter() {
        return locatorfilter;
    }
}
