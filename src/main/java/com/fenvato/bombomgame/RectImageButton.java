/*
 * An ImageButton that reports each size change to an optional listener and then forces itself
 * square, width by width. The listener receives the size as laid out, before the squaring.
 */
package com.fenvato.bombomgame;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RectImageButton extends ImageButton{
	public RectImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public RectImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public RectImageButton(Context context) {
        super(context);
    }
    
    /**
     * Null until setSizeChangeListener is called; each call replaces the single listener.
     */
    SizeChangeListener listener;
    
    @Override public void onSizeChanged (int w, int h, int oldw, int oldh) 
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Example: laid out 120 wide and 150 tall, the listener gets h=150, and then the frame
    	// becomes 120x120.
    	if(listener != null)
    		listener.sizeChanged(w, h, oldw, oldh);
        // Keep the width
        // Make the height the same as the width 
    	if(h != w)
    		setFrame(getLeft(), getTop(), getLeft()+w, getTop()+w);
    } 
    
    public void setSizeChangeListener(SizeChangeListener l){
    	
    	listener = l;
    }
    
    public interface SizeChangeListener{
    	public void sizeChanged(int w, int h, int oldw, int oldh);
    }
}
