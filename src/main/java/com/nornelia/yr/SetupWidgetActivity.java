package com.nornelia.yr;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Gallery;

import com.nornelia.yr.widgets.WidgetGalleryAdapter;

public class SetupWidgetActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_widget);

		// The widget setup screen shows a gallery of the medium widgets' images.
		Gallery g = (Gallery) findViewById(R.id.gallery2);
		g.setAdapter(new WidgetGalleryAdapter(this, WidgetGalleryAdapter.MEDIUM));

	}
	
}
