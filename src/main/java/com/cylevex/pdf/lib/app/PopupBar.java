/*
 * Shows a popup window holding one custom view that draws a row or column of text buttons with a
 * pointer arrow, and reports the chosen button to a listener. The constructor sets up the window
 * and builds the view. The view sizes itself either from bitmaps found through ResourceHelper or
 * from scaled text metrics. show() measures the view, puts the popup above pos or below at
 * posBelow, keeps it within the screen width, and tells the view where the arrow must point before
 * showing it. Touch, key and trackball input all move selectedIndex, and activating a button calls
 * listener.onClick with that button's string resource id and its cookie.
 */
package com.cylevex.pdf.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class PopupBar extends PopupWindow 
{
	// ==============================================================================================
	// View
	// ==============================================================================================	
	
	private class PopupBarView extends View
	{
		/**
		 * Number of same-direction trackball moves that must be exceeded before the selection
		 * steps; with 3, the fourth move in a row steps one button.
		 */
		private static final int TRACKBALL_SLOP = 3;
		
		/**
		 * String resource ids, one per button, read with res.getString for measuring and drawing;
		 * the count also picks which custom background bitmap is loaded.
		 */
		private int[]        buttons;
		/**
		 * Parallel to buttons and handed back on click; when null, an empty string is passed
		 * instead.
		 */
		private String[]     cookies;
		/**
		 * Bit flags; only the STYLE_HORIZONTAL bit is tested, and any value without it gives the
		 * vertical layout.
		 */
		private int          style;
		private PopupBarListener listener;
		private Resources    res;
		private int          width;
		private int          height;
		/**
		 * Set by setAnchorPosition: whether the arrow sits on the top edge, and the arrow tip
		 * position in view coordinates.
		 */
		private boolean      anchorTop;
		private int          anchorX;
		private int          anchorY;
		private Paint        paint;
        /**
         * In custom mode this is the arrow bitmap height minus one; otherwise it is a scaled 5 px
         * margin on every side of the bubble.
         */
        public int            padding;
        /**
         * -1 means no button is highlighted; this is the index drawn highlighted and activated by
         * up, enter or trackball release.
         */
        private int          selectedIndex = -1;
        /**
         * Button where the current touch went down; move events compare against it to drop or
         * restore the highlight.
         */
        private int          trackingIndex = -1;
        public  int           textSize;
        /**
         * Signed run of horizontal trackball moves; a move in the opposite direction first resets
         * it to zero.
         */
        private int          trackBallDeltaX = 0;
        public  int           cornerRadius;
        /**
         * True when the drawable "pdflib_popup_background_1" exists; size, arrow and background
         * then come from bitmaps instead of drawn shapes.
         */
        private boolean      customResources;
        private Bitmap       bmCustomBackground;
        private Bitmap       bmCustomArrowDown;
        private Bitmap       bmCustomArrowUp;
        
        PopupBarView(Context context, int[] buttons, String[] cookies, int style, PopupBarListener listener)
		{
			super(context);

			this.buttons  = buttons;
			this.cookies  = cookies;
			this.style    = style;
			this.listener = listener;

			res = context.getResources();
			
			paint = new Paint();
			paint.setAntiAlias(true);

			// A -1 id from ResourceHelper is treated as a missing drawable.
			customResources = 
			    ResourceHelper.getDrawableId("pdflib_popup_background_1") != -1;
			
			if (customResources)
			{
                // The background is chosen by button count, so three buttons load
                // "pdflib_popup_background_3"; its size becomes the view size.
                bmCustomBackground = BitmapFactory.decodeResource(res, ResourceHelper.getDrawableId("pdflib_popup_background_" + buttons.length));
                bmCustomArrowDown = BitmapFactory.decodeResource(res, ResourceHelper.getDrawableId("pdflib_popup_arrow_down"));
                bmCustomArrowUp = BitmapFactory.decodeResource(res, ResourceHelper.getDrawableId("pdflib_popup_arrow_up"));
				width          = bmCustomBackground.getWidth();
				height         = bmCustomBackground.getHeight();
				cornerRadius   = (int) 5;
				// getButtonRect uses this as the left and right inset and the arrow height as the
				// top offset, so both bitmaps must be loaded first.
				padding        = (int) bmCustomArrowUp.getHeight() - 1;
				
				// Calculate text size - start large, calculate bounding rect for text, reduce text size and retry until text fits inside the image.
				
	            DisplayMetrics dm = new DisplayMetrics();
	            
	            ((Activity)(Object)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

				int mealSize = 20; // text size in pt
				boolean mealFits = false;
				
				// Valid here because width, height and padding are already set; all custom buttons
				// are equal slices, so button 0's width limits every label.
				Rect buttonRect = getButtonRect(0);
				int maxMealWidth = buttonRect.width();

				// Starts at 20 pt and drops 1 pt per pass until every label fits; for example, a
				// label measuring 130 px in a 120 px slot forces another pass at 19 pt.
				while  (!mealFits)
				{
					mealFits = true;
					// Points become pixels through the display metrics; at an xdpi of 160, 20 pt
					// is 20 * 160 / 72 = 44.4, truncated to 44.
					textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, mealSize, dm);
					
		            paint.setTextSize(textSize);
					
					for (int i = 0; i < buttons.length; i++)
					{
			            String text = res.getString(buttons[i]);
			            int mealWidth = Math.round(paint.measureText(text));
				
			            if (mealWidth > maxMealWidth)
			            {
			            	mealFits = false;
			            	mealSize--;
			            	break;
			            }
					}
				}
			}
			else
			{
	            cornerRadius = (int) Utils.calcScaledPixelSize(context, 10);
	            textSize = (int) Utils.calcScaledPixelSize(context, 14);
	            padding = (int) Utils.calcScaledPixelSize(context, 5);
				// Matches the padding that onMeasure adds around the content size.
				setPadding(padding, padding, padding, padding);
	            paint.setTextSize(textSize);
	            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

	            width = 0;
				
				// Each button gets a textSize margin on both sides of its label; with textSize 21
				// and labels 40 and 60 px wide, width is 82 + 102 = 184.
				if (isHorizontal()) 
				{
					for (int i = 0; i < buttons.length; i++)
					{
			            String text = res.getString(buttons[i]);
			            width += textSize;
			            width += Math.round(paint.measureText(text));
			            width += textSize;
					}
					// Three textSize units for the button row plus one for the arrow, so textSize
					// 21 gives a height of 84.
					height = textSize*4;
				}
				else
				{
					for (int i = 0; i < buttons.length; i++)
					{
			            String text = res.getString(buttons[i]);
			            width = Math.max(width, Math.round(paint.measureText(text)));
					}
					// The widest label plus a textSize margin on each side.
					width += textSize*2;
					// Two textSize units per button plus one for the arrow and two half-unit
					// margins; three buttons at textSize 20 give 120 + 40 = 160.
					height = textSize*buttons.length*2 + textSize*2;
				}
			}
		}

		/**
		 * Computed fresh on every call in view coordinates; in drawn mode the top depends on
		 * anchorTop, so results change after setAnchorPosition.
		 */
		private Rect getButtonRect(int buttonNum)
		{
			Rect rect = new Rect();
			
			if (customResources)
			{
			    // Equal slices between the side paddings; a width of 300 with padding 9 and 3
			    // buttons gives w = 94, and button 1 spans 104 to 198.
			    int w = (width - padding*2)/buttons.length;
			    int h = height - bmCustomArrowUp.getHeight() - bmCustomArrowDown.getHeight() + 1;
			    rect.left = padding + buttonNum*w + 1;
			    rect.top  = bmCustomArrowUp.getHeight();
			    rect.right = rect.left + w;
			    rect.bottom = rect.top + h;
			}
			else
			{
				if (isHorizontal())
				{
					rect.right = padding;
					rect.top = anchorTop? padding + textSize : padding;
					rect.bottom = rect.top + textSize*3;
					
					// Walks the labels up to buttonNum, each button starting where the previous
					// one ended, so cost grows with the index.
					for (int i = 0; i <= buttonNum; i++)
					{
			            String text = res.getString(buttons[i]);
			            rect.left = rect.right;
			            rect.right += textSize;
			            rect.right += Math.round(paint.measureText(text));
			            rect.right += textSize;
					}
				}
				else
				{
					int buttonYOffset = 0;
					rect.left = padding;
					// Row i starts 2*textSize*i below the top margin, plus half a textSize, plus
					// the arrow height when the arrow is on top.
					rect.top = (anchorTop? padding + textSize : padding) + buttonYOffset + textSize*buttonNum*2 + textSize/2;
					rect.right = rect.left + width;
					rect.bottom = rect.top + textSize*2;
				}
			}
			
			return rect;
		}

		
		private int calcButtonYOffset()
		{
			return 0;
		}
		
		/**
		 * Returns the first button whose rectangle holds the point, or -1; the points come from
		 * view-relative MotionEvent coordinates.
		 */
		private int hitTest(int x, int y)
		{
			for (int i = 0; i < buttons.length; i++)
			{
		        if (getButtonRect(i).contains(x, y))
		        	return i;
			}
			
			return -1;
		}

		
		private boolean isHorizontal()
		{
			return (style&STYLE_HORIZONTAL) == STYLE_HORIZONTAL;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
	        // Moves the baseline so text looks vertically centred; ascent -20 and descent 5 give
	        // round(15 / 2) + 1 = 9.
	        int yadjust = Math.round((-paint.ascent() - paint.descent())/2) + 1;
			
			if (customResources)
			{
			    // Order matters: background, then arrow, then highlight, then labels, so the
			    // labels stay visible over the highlight.
			    canvas.drawBitmap(bmCustomBackground, 0, 0, paint);
			    
                if (anchorTop)
                    canvas.drawBitmap(bmCustomArrowUp, anchorX - bmCustomArrowUp.getWidth()/2, anchorY, paint);
                else
                    canvas.drawBitmap(bmCustomArrowDown, anchorX - bmCustomArrowDown.getWidth()/2, anchorY, paint);
                
                // A rounded rectangle spanning all buttons is clipped to the selected one, so only
                // the end buttons show rounded outer corners.
                if (selectedIndex >= 0)
                {
                    Rect r = getButtonRect(selectedIndex);
                    paint.setColor(0x30000000);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.clipRect(r);
                    Rect b1 = getButtonRect(0);
                    Rect b2 = getButtonRect(buttons.length-1);
                    canvas.drawRoundRect(new RectF(b1.left, b1.top, b2.right, b2.bottom), cornerRadius, cornerRadius, paint);
                    canvas.restore();
                }
                
                paint.setColor(Color.BLACK);
	            paint.setTextAlign(Paint.Align.CENTER);
	            for (int i = 0; i < buttons.length; i++)
	            {
		            String text = res.getString(buttons[i]);
		            Rect r = getButtonRect(i);
		            canvas.drawText(text, r.centerX(), r.centerY() + yadjust, paint);
	            }
			}
			else
			{
	            boolean shadow = true;
	            
	            Path path = new Path();
	            
	            // Lengths of the straight edges between the corner curves; h leaves out the
	            // textSize taken by the arrow.
	            int w = width - cornerRadius*2;
	            int h = height - textSize - cornerRadius*2;
	            
	            // Starts at the arrow tip, runs a textSize diagonal to the top edge, goes round
	            // the rounded body, and returns along the top; close() draws the other diagonal
	            // back to the tip.
	            if (anchorTop)
	            {
	                path.moveTo(anchorX, anchorY);
	                path.rLineTo(textSize, textSize);
	                path.rLineTo(padding + width - cornerRadius - textSize - anchorX, 0);
	                path.rQuadTo(cornerRadius, 0, cornerRadius, cornerRadius);
	                path.rLineTo(0, h);
	                path.rQuadTo(0, cornerRadius, -cornerRadius, cornerRadius);
	                path.rLineTo(-w, 0);
	                path.rQuadTo(-cornerRadius, 0, -cornerRadius, -cornerRadius);
	                path.rLineTo(0, -h);
	                path.rQuadTo(0, -cornerRadius, cornerRadius, -cornerRadius);
	                path.rLineTo(anchorX - textSize - cornerRadius - padding, 0);
                    path.close();
	            }
	            else
	            {
	                // Mirror of the top case, with the tip at the bottom and the body between
	                // padding and padding + height - textSize.
	                path.moveTo(anchorX, anchorY);
	                path.rLineTo(-textSize, -textSize);
	                path.rLineTo(-(anchorX - textSize - cornerRadius - padding), 0);
	                path.rQuadTo(-cornerRadius, 0, -cornerRadius, -cornerRadius);
	                path.rLineTo(0, -h);
	                path.rQuadTo(0, -cornerRadius, cornerRadius, -cornerRadius);
	                path.rLineTo(w, 0);
	                path.rQuadTo(cornerRadius, 0, cornerRadius, cornerRadius);
	                path.rLineTo(0, h);
	                path.rQuadTo(0, cornerRadius, -cornerRadius, cornerRadius);
	                path.rLineTo(-(padding + width - cornerRadius - textSize - anchorX), 0);
                    path.close();
	            }
	            
	            // Vertical grey-to-black fill over the full height; CLAMP holds the end colours
	            // beyond it.
	            Shader gradient = new LinearGradient(0, 0, 0, height, 0xff808080, 0xff000000, Shader.TileMode.CLAMP);
	            
	            paint.setStyle(Paint.Style.FILL);
	            paint.setShader(gradient);
	            // The shadow and shader are cleared right after the body fill so the highlight,
	            // separators and text are drawn without them.
	            if (shadow)
	                paint.setShadowLayer(padding-1, 0, padding/2, Color.BLACK);
	            
                canvas.drawPath(path, paint);
	                
	            paint.setShader(null);
	            if (shadow)
	                paint.clearShadowLayer();
	            
	            // Uses the same path, clipped to the selected button inset by 1 px, so the orange
	            // radial fill follows the bubble's rounded corners.
	            if (selectedIndex >= 0)
	            {
	            	Rect r = getButtonRect(selectedIndex);
	                r.inset(1, 1);
	                gradient = new RadialGradient(r.centerX(), r.centerY(), r.height()/2, 0xFFFFCC00, 0xFFFF9900, Shader.TileMode.CLAMP);
	                paint.setStyle(Paint.Style.FILL);
	                paint.setShader(gradient);
	                canvas.save();
	                canvas.clipRect(r);
	                canvas.drawPath(path, paint);
                    paint.setShader(null);
                    canvas.restore();
	            }

	            if (isHorizontal())
				{
		            paint.setTextAlign(Paint.Align.CENTER);
		            for (int i = 0; i < buttons.length; i++)
		            {
			            String text = res.getString(buttons[i]);
			            Rect r = getButtonRect(i);
			            
			            // A dark line just left and a light line just right of each boundary,
			            // inset textSize/4 from top and bottom; half-pixel offsets put each 1 px
			            // line on pixel centres.
			            if (i > 0)
			            {
			            	int gap = textSize/4;
			            	paint.setColor(Color.BLACK);
			            	canvas.drawLine(r.left - 0.5f, r.top + gap, r.left - 0.5f, r.bottom - gap, paint);
			            	paint.setColor(0xffbfbfbf);
			            	canvas.drawLine(r.left + 0.5f, r.top + gap, r.left + 0.5f, r.bottom - gap, paint);
			            }

			            paint.setColor(Color.WHITE);
			            canvas.drawText(text, r.centerX(), r.centerY() + yadjust, paint);
		            }
				}
				else
				{
					paint.setTextAlign(Paint.Align.LEFT);
					
		            int topOffset = textSize/2 - Math.round(paint.ascent());
		            
		            paint.setColor(Color.WHITE);
		            
		            for (int i = 0; i < buttons.length; i++)
		            {
			            String text = res.getString(buttons[i]);
			            Rect r = getButtonRect(i);
			            // Labels are left-aligned, indented one textSize from the button's left
			            // edge.
			            canvas.drawText(text, r.left + textSize, r.centerY() + yadjust, paint);
		            }
				}
	            
	            if (true)
	            {
	            	// The outline stroke goes last so it sits over the fill and the highlight.
	            	paint.setColor(Color.BLACK);
	            	paint.setStyle(Paint.Style.STROKE);
	            	canvas.drawPath(path, paint);
	            }
			}
		}

		/**
		 * Left and right step through the buttons and stop at the ends; with nothing selected,
		 * left picks the last button and right the first. Every key is reported as handled.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				if (selectedIndex == -1)
				{
					selectedIndex = buttons.length - 1;
					invalidate();
				}
				else
				if (selectedIndex > 0)
				{
					selectedIndex--;
					invalidate();
				}
			}
			else
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				if (selectedIndex == -1)
				{
					selectedIndex = 0;
					invalidate();
				}
				else
				if (selectedIndex < buttons.length - 1)
				{
					selectedIndex++;
					invalidate();
				}
			}
			
			return true;
		}
		
		/**
		 * Center and enter activate the current selection, and back dismisses the popup; every key
		 * is reported as handled.
		 */
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
			{
				if (listener != null && selectedIndex != -1)
				{
					listener.onClick(buttons[selectedIndex], cookies == null ? "" : cookies[selectedIndex]);
				}
			}
			else
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				PopupBar.this.dismiss();
			}
			
			return true;
		}
		
        /**
         * The measure specs are ignored; drawn mode is the content size plus padding on each side,
         * and custom mode replaces that with the bitmap size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            setMeasuredDimension(width + padding*2, height + padding*2);
            
            if (customResources)
                setMeasuredDimension(width, height);
        }

        /**
         * While the window is touchable, any event outside every button dismisses it before the
         * action is checked. Down on a button selects it and starts tracking, move follows the
         * tracked button, and up with a selection fires onClick.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
        	int index = hitTest((int)event.getX(), (int)event.getY());
        	
        	if (PopupBar.this.isTouchable() && index == -1)
        	{
            	PopupBar.this.dismiss();
            	return false;
        	}
        	
        	if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
            	if (index >= 0)
            	{
            		selectedIndex = index;
            		trackingIndex = index;
            		invalidate();
            		return true;
            	}
            }
            else
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
            	if (trackingIndex >= 0)
            	{
                	if (index != trackingIndex)
                	{
                		selectedIndex = -1;
            			invalidate();
                	}
                	else
                	if (selectedIndex != trackingIndex)
            		{
                		selectedIndex = trackingIndex;
            			invalidate();
            		}

                	return true;
            	}
            }
            else
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
            	if (selectedIndex >= 0)
            	{
            		if (listener != null)
            			listener.onClick(buttons[selectedIndex], cookies == null ? "" : cookies[selectedIndex]);
            		
            		return true;
            	}

            	trackingIndex = -1;
            }
        	
            return false;
        }
        
        /**
         * Horizontal rolls add up in trackBallDeltaX and step the selection as onKeyDown does;
         * release activates the selection. Moves with zero X change nothing.
         */
        @Override
        public boolean onTrackballEvent(MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
    			if (listener != null && selectedIndex != -1)
    			{
    				listener.onClick(buttons[selectedIndex], cookies == null ? "" : cookies[selectedIndex]);
    			}
            }
            else
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
            	if (event.getX() < 0)
            	{
            		if (trackBallDeltaX > 0) trackBallDeltaX = 0;
            		trackBallDeltaX--;
            		
            		if (trackBallDeltaX < -TRACKBALL_SLOP)
            		{
            			if (selectedIndex == -1)
            			{
            				selectedIndex = buttons.length - 1;
            				invalidate();
            			}
            			else
            			if (selectedIndex > 0)
            			{
            				selectedIndex--;
            				invalidate();
            			}
            			
            			trackBallDeltaX = 0;
            		}
            	}
            	else
            	if (event.getX() > 0)
            	{
            		if (trackBallDeltaX < 0) trackBallDeltaX = 0;
            		trackBallDeltaX++;
            		
            		if (trackBallDeltaX > TRACKBALL_SLOP)
            		{
            			if (selectedIndex == -1)
            			{
            				selectedIndex = 0;
            				invalidate();
            			}
            			else
            			if (selectedIndex < buttons.length - 1)
            			{
            				selectedIndex++;
            				invalidate();
            			}
            			
            			trackBallDeltaX = 0;
            		}
            	}
            }
            
        	return true;
        }
        
		/**
		 * x is relative to the popup's left edge; show passes the screen anchor minus the popup
		 * position.
		 */
		public void setAnchorPosition(boolean top, int x)
		{
			anchorTop = top;

			// Keep the anchor arrow clear of the rounded corners

			int arrowWidth = textSize;
			
			if (customResources)
			    arrowWidth = bmCustomArrowUp.getWidth();
			
			// With padding 5, cornerRadius 10 and textSize 14, minx is 43, so for width 200, x =
			// 20 becomes 43 and x = 180 becomes 157.
			int minx = padding + cornerRadius + arrowWidth*2;
			
			// A single button always gets the arrow at its centre, whatever x is.
			if (buttons.length == 1)
			    anchorX = getButtonRect(0).centerX();
			else
			if (x < minx)
				anchorX = minx;
			else
			if (x > width - minx)
				anchorX = width - minx;
			else
				anchorX = x;
			
			// In drawn mode the tip lies on the top padding line or at the bottom of the content;
			// custom mode instead places the arrow bitmap's top-left y.
			if (anchorTop)
				anchorY = padding;
			else
				anchorY = height + padding;
        
            if (customResources)
            {
                if (anchorTop)
                    anchorY = 0;
                else
                    anchorY = height - bmCustomArrowDown.getHeight();
            }
		}
	}
	
	// ==============================================================================================
	// Constants
	// ==============================================================================================	

	public interface PopupBarListener
	{
		/**
		 * id is the string resource id from the buttons array; cookie is the matching cookies
		 * entry, or "" when there are none.
		 */
		public void onClick(int id, String cookie);
	}
	
	public static final int STYLE_HORIZONTAL = 1;
	public static final int STYLE_VERTICAL   = 2;
	
	// ==============================================================================================
	// Data
	// ==============================================================================================	

	private PopupBarView view;
	/**
	 * Its screen location offsets the positions given to show(), and it is the view passed to
	 * showAtLocation.
	 */
	private View         parent;
	
	/**
	 * One flag sets focusable, touchable and outside-touchable together; the null background
	 * leaves only the view's own drawing visible.
	 */
	PopupBar(View parent, int[] buttons, String[] cookies, boolean focusable, int style, PopupBarListener listener)
	{
		super(parent.getContext());

		this.parent = parent;
		
		setAnimationStyle(16973826);
		
        setBackgroundDrawable(null);
        
        setFocusable(focusable);
        setTouchable(focusable);
        setOutsideTouchable(focusable);

        view = new PopupBarView(parent.getContext(), buttons, cookies, style, listener);
        
        setContentView(view);
	}
	
    public int getPadding()
    {
        return view != null ? view.padding : 0;
    }
	
	/**
	 * pos and posBelow are relative to the parent view; an unspecified measure is done first so
	 * the measured size is known.
	 */
	public void show(Point pos, Point posBelow)
	{
	    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int x;
		int y;
		
		int w = view.getMeasuredWidth();
		int h = view.getMeasuredHeight();
        
        if (view.customResources)
        {
            // In custom mode the height used for placement is twice the button height, not the
            // measured bitmap height.
            h = view.getButtonRect(0).height()*2;
        }
        
		boolean anchorTop = false;
		
		int[] parentPos = new int[2];
		
        parent.getLocationOnScreen(parentPos);
		
		// Not enough room above: show below, at the alternative position
		if (pos.y - h <= 0)
		{
	        x = parentPos[0] + posBelow.x;
			y = parentPos[1] + posBelow.y;
			anchorTop = true;
			
			if (view.customResources)
			    y += h/2 - view.bmCustomArrowUp.getHeight();
		}
		else
		{
	        x = parentPos[0] + pos.x;
			// Above placement: with the parent at y 100, pos.y 200 and h 84, the popup top is 100
			// + 200 - 84 = 216.
			y = parentPos[1] + pos.y - h;
			
            if (view.customResources)
                y -= view.bmCustomArrowUp.getHeight();
		}
		
		int screenAnchorX = x;
		// Centres the popup on the anchor, then clamps it to the left edge or the display width;
		// the cast requires the view's context to be an Activity.
		x = x - w/2;
		
		if (x < 0)
			x = 0;
		else
		{
	        DisplayMetrics dm = new DisplayMetrics();
	        
	        ((Activity)(Object)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

			if (x + w > dm.widthPixels)
				x = dm.widthPixels - w;
		}
		
		// The arrow offset is taken after clamping, so a shifted popup still points at the
		// original spot within setAnchorPosition's limits.
		view.setAnchorPosition(anchorTop, screenAnchorX - x);

		showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
	}
}
