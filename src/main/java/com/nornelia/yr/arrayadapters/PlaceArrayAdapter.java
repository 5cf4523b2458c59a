/*
 * Binds an array of Place objects to rows of R.layout.place_array_adapter_item, showing each
 * place's name, its type and a bracketed location, and reuses recycled rows through a ViewHolder
 * stored as the row's tag.
 */
package com.nornelia.yr.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nornelia.yr.Place;
import com.nornelia.yr.R;

public class PlaceArrayAdapter extends ArrayAdapter<Place> {

    private Place[] items;
    private Context context;
    private LayoutInflater layoutInflater;

    public PlaceArrayAdapter(Context context, int textViewResourceId, Place[] items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View row, final ViewGroup parent) {
        View view = row;
        final ViewHolder holder;
        // Child views are looked up only when a row is inflated; a recycled row reads them back
        // from its tag.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.place_array_adapter_item, null);
            holder = new ViewHolder();
            holder.navn = (TextView) view.findViewById(R.id.navn);
            holder.type = (TextView) view.findViewById(R.id.type);
            holder.land = (TextView) view.findViewById(R.id.land);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Place place = items[position];
        holder.navn.setText(place.getNavn());
        holder.type.setText(place.getType());
        // The fylke is added with a trailing comma and space only when it is non-null. So fylke
        // "A" and land "B" give " (A, B)", and a null fylke gives " (B)". A null land is
        // concatenated as the text null.
        String land = "";
        if (place.getFylke() != null) {
            land = land + place.getFylke() + ", ";
        }
        land = land + place.getLand();
        holder.land.setText(" (" + land + ")");

        return view;
    }

    static class ViewHolder {
        TextView navn;
        TextView land;
        TextView type;
    }


}
