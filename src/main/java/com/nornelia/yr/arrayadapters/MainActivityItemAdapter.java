/*
 * Binds an array of Forecast objects to list rows, each row showing a place name, an optional GPS
 * marker and up to three forecast periods in a table. getView inflates R.layout.item only when the
 * list offers no row to reuse. It caches that row's child views in a ViewHolder stored as the
 * row's tag, then writes the Forecast at the given position into them. Because rows are recycled,
 * each visibility it touches is set both ways and unused period cells are cleared. getSymbol turns
 * a period's symbol number into a drawable, and setItems swaps the array that getView reads from.
 */
package com.nornelia.yr.arrayadapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nornelia.yr.R;
import com.nornelia.yr.Util;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.util.DateTimeUtility;

public class MainActivityItemAdapter extends ArrayAdapter<Forecast> {

    /**
     * Indexed directly by getView's position, so a position at or past its length throws
     * ArrayIndexOutOfBoundsException; it must hold at least as many entries as the adapter's
     * count.
     */
    private Forecast[] items;
    /**
     * Used for resource lookups, drawables and the Util and DateTimeUtility formatters called
     * while binding a row.
     */
    private Context context;
    private LayoutInflater layoutInflater;

    public MainActivityItemAdapter(Context context, int textViewResourceId, Forecast[] items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        // The inflater is fetched once here, so each new row in getView inflates without another
        // system-service lookup.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces only the array getView reads from; the base ArrayAdapter still holds the array
     * passed to the constructor, and that is where its row count comes from.
     */
    public void setItems(Forecast[] newItems) {
        items = newItems;
    }

    @Override
    public View getView(final int position, final View row, final ViewGroup parent) {
        View view = row;
        final ViewHolder holder;
        // A null row means there is no view to recycle, so a new one is inflated and its child
        // views are looked up once. With a null parent, the inflated root takes no layout params
        // from the list.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item, null);
            holder = new ViewHolder();
            holder.navn = (TextView) view.findViewById(R.id.item_navn);
            holder.gpsicon = (ImageView) view.findViewById(R.id.item_gps);
            holder.tabular_1_dag = (TextView) view.findViewById(R.id.item_1p);
            holder.tabular_1_temp = (TextView) view.findViewById(R.id.item_1t);
            holder.tabular_1_symbol = (ImageView) view.findViewById(R.id.item_1s);
            holder.tabular_1_nedbor = (TextView) view.findViewById(R.id.item_1n);
            holder.tabular_1_vind = (TextView) view.findViewById(R.id.item_1r);
            holder.tabular_2_dag = (TextView) view.findViewById(R.id.item_2p);
            holder.tabular_2_temp = (TextView) view.findViewById(R.id.item_2t);
            holder.tabular_2_symbol = (ImageView) view.findViewById(R.id.item_2s);
            holder.tabular_2_nedbor = (TextView) view.findViewById(R.id.item_2n);
            holder.tabular_2_vind = (TextView) view.findViewById(R.id.item_2r);
            holder.tabular_3_dag = (TextView) view.findViewById(R.id.item_3p);
            holder.tabular_3_temp = (TextView) view.findViewById(R.id.item_3t);
            holder.tabular_3_symbol = (ImageView) view.findViewById(R.id.item_3s);
            holder.tabular_3_nedbor = (TextView) view.findViewById(R.id.item_3n);
            holder.tabular_3_vind = (TextView) view.findViewById(R.id.item_3r);
            holder.table = (TableLayout) view.findViewById(R.id.table);
            holder.missing = (TextView) view.findViewById(R.id.item_missing);
            holder.delayed = (TextView) view.findViewById(R.id.item_delayed);

            // Storing the holder as the tag lets a recycled row skip every findViewById call, as
            // the else branch below shows.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Forecast forecast = items[position];
        holder.navn.setText(forecast.name);

        // The GPS marker is set in both directions because a recycled row may still show the state
        // of the forecast it last displayed.
        if (forecast.gpsForecast) {
            holder.gpsicon.setVisibility(View.VISIBLE);
        } else {
            holder.gpsicon.setVisibility(View.GONE);
        }

        // A null or empty period array hides the whole table and the delayed notice and shows the
        // missing text instead. The period cells themselves are left as they were, hidden inside
        // the table.
        if (forecast.getTabularForecasts() != null && forecast.getTabularForecasts().length > 0) {
            holder.table.setVisibility(View.VISIBLE);
            holder.missing.setVisibility(View.GONE);

            // Next update shifted by the timezone offset, plus one hour and a 15 minute grace period
            long next = DateTimeUtility.parseIsoDate(forecast.getNextUpdate()).getTime();
            // The deadline is the next update + 4,500,000 ms (60 + 15 minutes) -
            // offset minutes × 60,000. With an offset of 60, the offset cancels the hour, so the
            // deadline is 15 minutes after the next update.
            long deadline = next + (60 * 60 * 1000) + (15 * 60 * 1000) + (forecast.getTimezoneOffsetMinutes() * 60 * 1000 * -1);

            // Example: with an offset of 0 the deadline is 75 minutes after the next update, and
            // with an offset of 120 it is 45 minutes before it; once the clock passes that point
            // the delayed notice is shown.
            if (deadline < System.currentTimeMillis() ) {
                holder.delayed.setVisibility(View.VISIBLE);
            } else {
                holder.delayed.setVisibility(View.GONE);
            }

            // Period 0 exists here because the array was checked to be non-empty; its start time
            // is parsed from an ISO string and turned into a period name.
            holder.tabular_1_dag.setText(DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom()), 0));
            holder.tabular_1_temp.setText(Util.getDegrees(context, forecast.getTabularForecasts()[0].getTemperature()));
            holder.tabular_1_symbol.setImageDrawable(getSymbol(forecast.getTabularForecasts()[0].getSymbol()));
            // The text is the rounded precipitation value from Util followed by the precipitation
            // unit string with its first character removed by substring(1).
            holder.tabular_1_nedbor.setText(Util.convertMillimeterRound(context, forecast.getTabularForecasts()[0].getPrecipitation()) + Util.getPercipitationUnit(context).substring(1));
            holder.tabular_1_vind.setText(forecast.getTabularForecasts()[0].getWindSpeedName());

            // The second and third periods are written only when the array is long enough to hold
            // them. Otherwise their cells are cleared, so a recycled row shows no earlier forecast.
            if (forecast.getTabularForecasts().length > 1) {
                holder.tabular_2_dag.setText(DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[1].getFrom()), 0));
                holder.tabular_2_temp.setText(Util.getDegrees(context, forecast.getTabularForecasts()[1].getTemperature()));
                holder.tabular_2_symbol.setImageDrawable(getSymbol(forecast.getTabularForecasts()[1].getSymbol()));
                holder.tabular_2_nedbor.setText(Util.convertMillimeterRound(context, forecast.getTabularForecasts()[1].getPrecipitation()) + Util.getPercipitationUnit(context).substring(1));
                holder.tabular_2_vind.setText(forecast.getTabularForecasts()[1].getWindSpeedName());
            } else {
                holder.tabular_2_dag.setText("");
                holder.tabular_2_temp.setText("");
                holder.tabular_2_nedbor.setText("");
                holder.tabular_2_vind.setText("");
                holder.tabular_2_symbol.setImageDrawable(null);
            }

            if (forecast.getTabularForecasts().length > 2) {
                holder.tabular_3_dag.setText(DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[2].getFrom()), 0));
                holder.tabular_3_temp.setText(Util.getDegrees(context, forecast.getTabularForecasts()[2].getTemperature()));
                holder.tabular_3_symbol.setImageDrawable(getSymbol(forecast.getTabularForecasts()[2].getSymbol()));
                holder.tabular_3_nedbor.setText(Util.convertMillimeterRound(context, forecast.getTabularForecasts()[2].getPrecipitation()) + Util.getPercipitationUnit(context).substring(1));
                holder.tabular_3_vind.setText(forecast.getTabularForecasts()[2].getWindSpeedName());
            } else {
                holder.tabular_3_dag.setText("");
                holder.tabular_3_temp.setText("");
                holder.tabular_3_nedbor.setText("");
                holder.tabular_3_vind.setText("");
                holder.tabular_3_symbol.setImageDrawable(null);
            }

        } else {
            holder.table.setVisibility(View.GONE);
            holder.delayed.setVisibility(View.GONE);
            holder.missing.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Holds the child views of one row, so they are found once at inflation. The numbered fields
     * map to period cells 1 to 3 through the item_1*, item_2* and item_3* ids.
     */
    static class ViewHolder {
        TextView navn;
        ImageView gpsicon;
        TextView tabular_1_temp;
        TextView tabular_1_dag;
        TextView tabular_1_nedbor;
        ImageView tabular_1_symbol;
        TextView tabular_1_vind;
        TextView tabular_2_temp;
        TextView tabular_2_dag;
        TextView tabular_2_nedbor;
        ImageView tabular_2_symbol;
        TextView tabular_2_vind;
        TextView tabular_3_temp;
        TextView tabular_3_dag;
        TextView tabular_3_nedbor;
        ImageView tabular_3_symbol;
        TextView tabular_3_vind;
        TableLayout table;
        TextView missing;
        TextView delayed;
    }

    /**
     * Maps symbol numbers 1 to 18 to the drawable with the same number. Any other value, including
     * 0, negatives and 19 or more, falls to the default small_symbol_1_19d, so every input gets a
     * drawable. Example: 7 gives small_symbol_1_7d and 25 gives small_symbol_1_19d. Each call
     * loads the drawable again from the context's resources.
     */
    private Drawable getSymbol(int symbol) {
        Drawable ds = null;

        switch (symbol) {

            case 1:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_1d);
                break;
            case 2:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_2d);
                break;
            case 3:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_3d);
                break;

            case 4:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_4d);
                break;

            case 5:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_5d);
                break;
            case 6:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_6d);
                break;

            case 7:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_7d);
                break;

            case 8:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_8d);
                break;

            case 9:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_9d);
                break;

            case 10:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_10d);
                break;

            case 11:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_11d);
                break;

            case 12:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_12d);
                break;

            case 13:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_13d);
                break;

            case 14:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_14d);
                break;

            case 15:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_15d);
                break;

            case 16:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_16d);
                break;

            case 17:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_17d);
                break;

            case 18:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_18d);
                break;

            default:
                ds = context.getResources().getDrawable(R.drawable.small_symbol_1_19d);
                break;

        }

        return ds;

    }
}
