/*
 * Lets the user reorder their saved forecasts and store the new order. The forecasts are loaded
 * once into the forecasts array, and the list adapter shares that same array, so each up or down
 * tap swaps two entries in place and rebuilds the adapter to redraw. Saving writes each forecast's
 * array index as its priority through ForecastManager and returns RESULT_OK, while cancel returns
 * RESULT_CANCELED and stores nothing.
 */
package com.nornelia.yr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.manager.ForecastManager;

public class RearrangeActivity extends Activity {

	private Context context;
	private ListView listView;
	private Forecast[] forecasts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rearrange);
		context = this;

		// Must run before updateForecastList, which sets the adapter on listView.
		addWidgets();
		forecasts = ForecastManager.getForecastsForUserAsObjects(this);
		updateForecastList(forecasts);

		// Cancel button
		Button closeButton = (Button)findViewById(R.id.re_cancel);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// save button
		Button saveButton = (Button)findViewById(R.id.re_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The array position becomes the stored priority, so the top row gets 0, the next
				// 1, and so on.
				for (int i = 0; i < forecasts.length; i++){
					Forecast forecast = forecasts[i];
					ForecastManager.saveNewPrioritetForForecast(context, forecast, i);
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * All widgets to be accessible on activity
	 */
	public void addWidgets(){
		listView = (ListView)findViewById(R.id.re_list);
	}

	/**
	 * Update the ListView with new data
	 * @param list
	 */
	private void updateForecastList(Forecast[] list) {
		ItemAdapter adapter = new ItemAdapter(this, R.layout.rearrange_item, list);
		listView.setAdapter(adapter);
	}

	/**
	 * ListAdapter to predefine placement of each element
	 *
	 */
	private class ItemAdapter extends ArrayAdapter<Forecast> {

		Forecast[] items;
		TextView navn;
		ImageView up;
		ImageView down;

		public ItemAdapter(Context context, int textViewResourceId, Forecast[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.rearrange_item, null);

				holder = new ViewHolder();
				holder.navn = (TextView) v.findViewById(R.id.rearrange_item_navn2);
				holder.up = (ImageView) v.findViewById(R.id.rearrange_item_up);
				holder.down = (ImageView) v.findViewById(R.id.rearrange_item_down);
				v.setTag(holder);
			}else{
				holder = (ViewHolder) v.getTag();
			}

			// Each row's view id is set to its current position.
			v.setId(position);
			Forecast forecast = items[position];

			holder.navn.setText(forecast.getName());
			holder.up.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_up));
			// The position is re-tagged on every getView call, so a recycled row's arrow reports
			// its new position rather than the one it was first built for.
			holder.up.setTag(Integer.valueOf(position));

			holder.down.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_down));
			holder.down.setTag(Integer.valueOf(position));

			holder.up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					// The top row cannot move up. For example, tapping up at position 2 swaps
					// entries 2 and 1.
					if (pos != 0){
						Forecast temp = forecasts[pos];
						forecasts[pos] = forecasts[pos-1];
						forecasts[pos-1] = temp;
						// A new adapter over the same array forces every row to rebind, which
						// refreshes the position tags.
						updateForecastList(forecasts);
					}
				}
			});

			holder.down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					// The last row cannot move down, so pos + 1 never goes past the end of the
					// array.
					if (pos != forecasts.length-1) {
						Forecast temp = forecasts[pos];
						forecasts[pos] = forecasts[pos+1];
						forecasts[pos+1] = temp;
						updateForecastList(forecasts);
					}
				}
			});

			return v;
		}
	}
	/**
	 * Helpin'class for efficient ListView
	 *
	 */
	static class ViewHolder {
		TextView navn;
		ImageView up;
		ImageView down;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause drops any unsaved reordering, and no result is set on this path.
		finish();
	}
}
