/*
 * An AutoCompleteTextView that runs filtering as soon as it gains focus and shows a clear icon as
 * its right compound drawable. Every constructor calls init, which sets the icon and registers the
 * view as its own touch listener. A release over the icon empties the text and notifies the
 * optional Listener. Other touches go to whatever listener was passed to setOnTouchListener.
 */
package com.valleno.jobsearch.views.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.valleno.jobsearch.R;

public class InstantAutoComplete extends AutoCompleteTextView implements View.OnTouchListener {
	private Drawable clearDrawable;
	private OnTouchListener touchListener;
	
	private Listener listener;
	public void setListener(Listener l) {
		listener = l;
	}
	
	public InstantAutoComplete(Context context) {
		super(context);
		init();
	}

	public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
    // Show suggestions even when the field is empty
    @Override 
    public boolean enoughToFilter() { 
        return true; 
    } 

    @Override 
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) { 
    	// Any exception thrown by the focus change or by filtering is caught and ignored.
    	try{
	        super.onFocusChanged(focused, direction, previouslyFocusedRect); 
	        if (focused) 
	            performFiltering(getText(), 0); 
    	}catch(Exception e){}
    } 
    public void dismissDropDown(){
    	try{
    		super.dismissDropDown();
    	}catch(Exception e){}
    }
    private void init() {
    	setClearDrawable(android.R.drawable.presence_offline);
    	// This calls the superclass directly because the override below only stores the listener
    	// and never attaches it to the view.
    	super.setOnTouchListener(this);
	}
    public void setClearDrawable(int drawableId){
    	clearDrawable = getResources().getDrawable(drawableId);
    	int size = (int) getResources().getDimension(R.dimen.search_entry_delete_image_size);
    	// setCompoundDrawables draws a drawable using its bounds, so the icon is sized here as a
    	// square of the dimension's value.
    	clearDrawable.setBounds(0, 0, size, size);
        setClearShown(true);
    }
    // Touch events are handled here first; the external listener is called only when the clear icon was not tapped
    @Override
	public void setOnTouchListener(OnTouchListener onTouchListener){
		this.touchListener = onTouchListener;
	}
	public interface Listener{
		public void didClearEditText();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {

            // Release over the right-hand drawable clears the text
            if(event.getAction() == MotionEvent.ACTION_UP &&
					(event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())){
            	setText("");
            	if(listener!=null){
            		listener.didClearEditText();
            	}
            	
            	return true;
            }
        }
        
        if(touchListener!=null){
	        return touchListener.onTouch(v, event);
	    }
		return false;
	}
	private void setClearShown(boolean shown) {
		Drawable drawable = shown?clearDrawable:null;
        // Only the right slot is replaced, and the left, top and bottom drawables are kept.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                drawable,
                getCompoundDrawables()[3]);   
    }
}
