/*
 * Image view that dims itself while pressed. It registers itself as its own touch listener and
 * sets the image drawable to alpha 120 on down, using the background when there is no image, then
 * restores 255 on up or cancel. Only the attribute constructors register the listener.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RCImageButton extends ImageView implements View.OnTouchListener {
	private Drawable _drawable;
	
	public RCImageButton(Context context) {
		super(context);
	}
	
	public RCImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
		
	}
	
	public RCImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}
	
	private void init() {
		this.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		_drawable = this.getDrawable();
		if (_drawable == null) {
			_drawable = this.getBackground();
		}
		
		if (_drawable != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					_drawable.setAlpha(120);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_drawable.setAlpha(0xff);
					break;
			}
		}
		
		// Returning false leaves the event to the view's normal touch handling, so clicks still
		// work.
		return false;
	}

}
