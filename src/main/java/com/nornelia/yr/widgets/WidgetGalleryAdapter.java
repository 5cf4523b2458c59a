/*
 * Supplies the preview images for the widget-layout gallery, choosing one of three image arrays by
 * the size constant given to the constructor. Each position yields a new ImageView with the
 * gallery's item background and a fixed size for that widget size. Position indices are what
 * callers map to widget types, so the order of each array matters.
 */
package com.nornelia.yr.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nornelia.yr.R;

public class WidgetGalleryAdapter extends BaseAdapter {
	
	/**
	 * SMALL has no image array: getCount falls to the default and returns 0, so the gallery stays
	 * empty.
	 */
	public static final int SMALL = 0;
	public static final int MEDIUM = 1;
	public static final int LARGE = 2;
	public static final int XLARGE = 3;
	
	private int type;

    public WidgetGalleryAdapter(Context c, int type) {
    	
    	context = c;
    	this.type = type;
        
        // The item background is read from Gallery1's galleryItemBackground, and the array is
        // recycled right after.
        TypedArray ta = c.obtainStyledAttributes(R.styleable.Gallery1);
        itemBackground = ta.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
        ta.recycle();
    }
    
    public int getCount() {
    	switch (type) {
    	case MEDIUM:
    		return images_medium.length;
		case LARGE:
			return images_large.length;
		case XLARGE:
			return images_xlarge.length;
		default:
			return 0;
    	}
    }
    
    /**
     * Items are just their positions; callers work with indices, not objects.
     */
    public Object getItem(int position) {
        return position;
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * A new ImageView is built on every call, and convertView is not reused. The type picks both
     * the image array and the size: 190×128 for MEDIUM and 240×128 for LARGE and XLARGE, in pixels
     * as Gallery.LayoutParams takes them.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView i = new ImageView(context);

        i.setScaleType(ImageView.ScaleType.CENTER);
        i.setBackgroundResource(itemBackground);
        
        
        switch (type) {
    	case MEDIUM:
    		i.setImageResource(images_medium[position]);
    		i.setLayoutParams(new Gallery.LayoutParams(190, 128));
    		break;
		case LARGE:
			i.setImageResource(images_large[position]);
			i.setLayoutParams(new Gallery.LayoutParams(240, 128));
			break;
		case XLARGE:
			i.setImageResource(images_xlarge[position]);
			i.setLayoutParams(new Gallery.LayoutParams(240, 128));
			break;
    	}       

        return i;
    }
    /**
     * Both fields are set in the constructor before any getView call reads them.
     */
    private Context context;
    private int itemBackground;
    
    
    
    
    // IMAGES FOR MEDIUM WIDGET 
    private Integer[] images_medium = {
    		R.drawable.widget_medium_1,
    		R.drawable.widget_medium_2,
    		R.drawable.widget_medium_3,
    		R.drawable.widget_medium_7,
    };
    
    // IMAGES FOR LARGE WIDGET
    private Integer[] images_large = {           	    		
            R.drawable.widget_large_10,
            R.drawable.widget_large_11,
            R.drawable.widget_large_12,
    		R.drawable.widget_large_4,
    		R.drawable.widget_large_5,            
    		R.drawable.widget_large_6,                        
    		R.drawable.widget_large_9,          
        };
    
    /**
     * Position 0 is the next-forecast layout and position 1 the detailed one, matching the gallery
     * listener in SelectActivityXLarge.
     */
    private Integer[] images_xlarge = {
    		R.drawable.widget_xlarge_7,
    		R.drawable.widget_xlarge_8,
    };
}
