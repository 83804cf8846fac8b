/*
 * Sets every instance inflated with XML attributes to an icon font from the app assets and
 * underlines its text when the styleable's underline flag is set. Instances built in code without
 * attributes keep the default typeface.
 */
package com.bosch.measuringmaster.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bosch.measuringmaster.R;

public class TextViewTTF extends TextView {

	public TextViewTTF(Context context) {
	    super(context);
		init(context, null);
	}
	
	public TextViewTTF(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
	}
	
	public TextViewTTF(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		// Without attributes nothing is read, so both the font and the underline are skipped.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewTTF);
			
			// Loads the typeface from assets again for each instance.
			Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/lockicons.ttf");
	        setTypeface(myTypeface);
	        
	        // underline attribute of the TextViewTTF styleable
	        boolean underline = a.getBoolean(1, false);
	        if (underline) {
	        	setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	        }
	        
			// The TypedArray must be recycled once its values have been read.
			a.recycle();
		}
	}

}
