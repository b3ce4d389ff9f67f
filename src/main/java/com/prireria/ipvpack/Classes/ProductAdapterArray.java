/*
 * Feeds an autocomplete field with product suggestions. The filter loads the full product list
 * from the local database once, keeps the products whose value or description contains the typed
 * text, and publishes them as "value - description" strings. The matched beans are kept in shown
 * in the same order as the strings, so getItemSelected can map a suggestion position back to its
 * product.
 */
package com.prireria.ipvpack.Classes;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapterArray extends ArrayAdapter<String> {

    Context context;
    int resource;
    /**
     * current caches the whole product list after the first successful load, while shown holds the
     * last published matches.
     */
    List<ProductSyncBean> current;
    List<ProductSyncBean> shown;
    private final String TAG = ProductAdapterArray.class.getSimpleName();

    public ProductAdapterArray(Context context, int resource) {
        super(context, resource, new ArrayList<String>());
        this.context = context;
        this.resource = resource;
    }

    /**
     * Returns the product shown at the given position of the suggestions.
     */
    public ProductSyncBean getItemSelected(int i) {
        // shown is filled only when a filtering pass publishes matches, so calling this before
        // that throws NullPointerException.
        return shown.get(i);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    /**
     * This method contains the code for autocomplete
     */
    @Override
    public Filter getFilter() {
        return productfilter;
    }

    Filter productfilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

                try {
                    // Loads lazily on the first filtering pass. If the load throws, current stays
                    // null, no suggestions are produced, and the next pass tries again.
                    if (current == null)
                        current = HttpUtils.getDBmanager().listproduct();
                } catch (Exception ex) {
                    Log.e(TAG, "Error: " + ex.getLocalizedMessage());
                }

                FilterResults filterResults = new FilterResults();

                // Fewer than four typed characters yields no matches: "bol" gives none, while
                // "bolt" matches a product whose value is "BOLT-10", because both sides are
                // lower-cased before the contains test.
                if (current != null && constraint != null && constraint.toString().length() >= 4) {
                    List<ProductSyncBean> produthead = new ArrayList<ProductSyncBean>();
                    for (ProductSyncBean c : current) {
                        if (c.getValue().toLowerCase().contains(constraint.toString().toLowerCase()) || c.getDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            produthead.add(c);
                        }
                    }

                    filterResults.count = produthead.size();
                    filterResults.values = produthead;
                } else {
                    filterResults.count = 0;
                    filterResults.values = new ArrayList<ProductSyncBean>();
                }



                return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<ProductSyncBean> filterList = (ArrayList<ProductSyncBean>) results.values;
            // With zero matches the adapter is not cleared, so the previous suggestions and shown
            // stay in place.
            if (results != null && results.count > 0) {
                clear();
                // clear() runs before shown is replaced, and the strings are added in list order,
                // which keeps adapter position i aligned with shown.get(i).
                shown = filterList;
                for (ProductSyncBean c : filterList) {
                    add(c.getValue() + " - " + c.getDescription());
                    notifyDataSetChanged();

                }
            }
        }
    };

}
