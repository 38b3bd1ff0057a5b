/*
 * Inflates a toolbar of zoom controls that starts GONE, fades in when shown and fades itself out
 * after a display time. show(true) fades the bar in over ANIM_TIME ms and, when the fade ends,
 * posts a delayed MSG_HIDE to ToolBarHandler. The handler then calls show(false), which fades the
 * bar out and sets it GONE when that fade ends. Calling show(true) while the bar is already
 * visible cancels any pending hide and restarts the DISP_TIME countdown.
 */
package com.cylevex.pdf.lib.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

/**
 * A toolbar contains tool widgets
 * 
 */
public class ToolBar extends RelativeLayout {
	
	public ZoomControls zoomControls;
    private static final int MSG_HIDE = 1;
    private static final int DISP_TIME = 3000;
    private static final int ANIM_TIME = 500;
    
    private ToolBarHandler handler = new ToolBarHandler(); 

    public ToolBar(Context context, AttributeSet attrs) {  
        super(context, attrs);
        
        //inflate layout XML
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        // Layout and view IDs are resolved by name at run time through ResourceHelper, and the
        // inflated children are attached directly to this view.
        inflater.inflate(ResourceHelper.getLayoutId("pdflib_toolbar"), this, true);  
        
        //find pointers to sub-controls
        zoomControls = (ZoomControls)ToolBar.this.findViewById(ResourceHelper.getViewId("pdflib_zoom_controls"));  
        
        setVisibility(GONE);
    }  
    
    public void show(final boolean show) {
    	
    	//see if already shown or hidden
    	if (!show) {
			if (!isShown()) {
				return;
			}
		} else {
			//cancel pending hide messages
			handler.removeMessages(MSG_HIDE);
			if (isShown()) {
				if (getAnimation() != null) {
					// The old animation's listener is removed before clearing, so its end callback
					// cannot set the bar GONE or post a second hide; then the countdown starts
					// again.
					getAnimation().setAnimationListener(null);
				}
				clearAnimation();
				handler.sendEmptyMessageDelayed(MSG_HIDE, DISP_TIME);
				return;				
			}
		}
		
        AlphaAnimation anim = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                //animation complete 
                if (show) {
                	handler.sendEmptyMessageDelayed(MSG_HIDE, DISP_TIME);
                } else {
                	setVisibility(GONE);
                }
            }
        });
        setVisibility(VISIBLE);
        anim.setDuration(ANIM_TIME);  //# of millis to perform the fade
        anim.startNow();            
        startAnimation(anim);
    }
    
    private class ToolBarHandler extends Handler {
		public void handleMessage(Message msg) {			
			if (msg.what==MSG_HIDE) {
	    		//hide the tool bars after a delay
	    		show(false);				
			}
		}
    }
}
