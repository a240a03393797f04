/*
 * Draws 12 radial lines as either a spinning indicator whose line brightness fades in turn, or a
 * progress indicator showing lines up to the current progress. doAISync and syncHourglassAI apply
 * changed properties; animate starts or stops a main-looper Handler that calls run every 50 ms.
 * Each run step moves the bright line, fades the others and rotates the wheel at a falling speed,
 * and onDraw paints the lines. Animation steps wait until the first draw after animate(true).
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

/*package*/ class UIActivityIndicator extends UIView implements Runnable
{
	static final float kCycleProgressMinAngle = (float)Math.PI / 6;
	/**
	 * Rotation starts at PI/30 radians per 50 ms tick and drops by PI/720 each tick, so it stops
	 * after 24 ticks, about 1.2 s.
	 */
	static final float kCycleProgressInitialAngleSpeed = (float)Math.PI / 30;
	static final float kCycleProgressAngleDecelerate = (float)Math.PI / 720;
	
	/**
	 * Shared by every indicator; created on the first doAISync and used directly by onDraw.
	 */
	static Paint sPenPaint;
	/**
	 * One alpha value per line, 0 to 255.
	 */
	int[] m_alpha = new int[12];
	int m_currentLine;
	float m_weight;
	float m_progress;
	float m_maxProgress = 1;
	float m_angleShift;
	float m_angleSpeed;
	boolean m_animate;
	boolean m_flipped;
	boolean m_waitFirstDraw;
	int m_color;
	Handler mHandler;

	@Override
	protected void resetAndDropToCache()
	{
	}
	
	public static IView create(long aNativeView)
	{
		return new UIActivityIndicator(aNativeView);
	}

	public UIActivityIndicator(long aNativeView) 
	{
		mNativeView = aNativeView;
		m_alpha[0] = 255;
	}

	public UIActivityIndicator(Context context) {
		super(context);
	}
	
	public void animate(boolean animate){
		m_animate = animate;
		if (animate)
		{
			if (mHandler == null){
				mHandler = new Handler(Looper.getMainLooper());
			}
			else{
				mHandler.removeCallbacks(this);
			}
			
			mHandler.postDelayed(this, 50);
			m_currentLine = 0;
			// Flipped indicators start rotated by half a turn.
			m_angleShift = !m_flipped ? 0 : (float)Math.PI;
			m_angleSpeed =  kCycleProgressInitialAngleSpeed;
			m_waitFirstDraw = true;
		}
		else 
		{
			if (mHandler != null){
				mHandler.removeCallbacks(this);
				mHandler = null;
			}
			m_angleShift = !m_flipped ? 0 : (float)Math.PI;
			m_angleSpeed =  0;
			for (int i=0; i<12;i++){
				m_alpha[i] = 0;
			}
			
		}
	}

	public void doAISync(boolean lineWeightModified, float lineWeight, 
			boolean progressModified, float progress, float maxProgress,		
			boolean animateModified, boolean isAnimated,
			boolean flippedModified, boolean isFlipped, 
			boolean colorModified, int aiColor) {
		
		if (sPenPaint == null)
		{
		    sPenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    sPenPaint.setStyle (Paint.Style .STROKE);
		    sPenPaint.setStrokeCap (Paint.Cap.ROUND);			    
		}
		
		if (lineWeightModified) m_weight = lineWeight;
		if (colorModified) m_color = aiColor;
		if (flippedModified) m_flipped = isFlipped;
		
		if (animateModified) animate(isAnimated);

		if (progressModified)
		{
			m_progress = progress;
			m_maxProgress = maxProgress;
			if (!m_animate){
				// Lights the line for the current fraction: progress 0.5 of max 1 gives index
				// (int)5.5 = 5, and progress equal to max gives index 11.
				m_alpha[(int)(m_progress * 11 / m_maxProgress)] = 255;
			}
			else if(m_progress <= 0){
				m_alpha[0] = 255;
			}
		}

		
		invalidate();
	}	
	
	public void syncHourglassAI(boolean modified, boolean isAnimated) 
	{

		if (modified) animate(isAnimated);
		invalidate();
	}

	@Override
	public void removeFromParent() {
		super.removeFromParent();
		animate(false);
	}
	
	@Override
	public void run() {
		// The first tick after animate(true) only reschedules until onDraw clears m_waitFirstDraw.
		// Each later step subtracts 20 from every alpha, floored at 0, so a line fades from 255 to
		// 0 in 13 steps.
		if (!m_waitFirstDraw){
			for (int i=0; i<12;i++){
				m_alpha[i] = Math.max(0, m_alpha[i] -20);
			}
			m_alpha[m_currentLine] = 255;
			m_currentLine = (m_currentLine+1)%12;		
			m_angleShift += m_angleSpeed;
			m_angleSpeed = Math.max(0, m_angleSpeed - kCycleProgressAngleDecelerate);
			
			postInvalidate();
		}
		
		if (mHandler != null){
			mHandler.postDelayed(this, 50);
		}
	}
	
	@Override
	public void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);
		
		// Radius is the smaller side minus the line weight; lines run from a quarter to half of it
		// out from the center. Example: 100x80 with weight 4 gives r 76, so lines span 19 to 38.
		float r = Math.min(mWidth, mHeight) - m_weight;     			
		float startRadius = r / 4 ;
		float endRadius = r / 2; 
		
		float centerX = mWidth / 2.0f;
		float centerY = mHeight / 2.0f;
		float angle = 0;
		float anglestep = (float)(2 * Math.PI / 12);

		// Without animation only lines up to the progress index are drawn, e.g. progress 0.5 of 1
		// draws 6 lines.
		int lineCount = m_animate ? 12 : (int)(m_progress * 11 / m_maxProgress) + 1;
		sPenPaint.setStrokeWidth(m_weight);
		for (int i=0; i<lineCount ;i++){
			angle = m_angleShift + i * anglestep;
			// Replaces the top byte of m_color with this line's alpha, keeping the RGB part.
			m_color = (m_alpha[i] << 24) + (m_color & 0xFFFFFF);
			sPenPaint.setColor(m_color);
			aCanvas.drawLine(centerX +  (float)Math.sin(angle) * startRadius, centerY - (float)Math.cos(angle) * startRadius,
					centerX +  (float)Math.sin(angle) * endRadius, centerY - (float)Math.cos(angle) * endRadius, sPenPaint);
		}
		
		m_waitFirstDraw = false;
	}

}
