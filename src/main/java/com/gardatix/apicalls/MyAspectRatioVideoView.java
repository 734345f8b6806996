/*
 * A VideoView that, once setVideoSize has given it a target size, measures itself to that size
 * scaled to fit its current bounds with the aspect ratio kept. Until then, or while either target
 * side is zero, it measures like a plain VideoView.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyAspectRatioVideoView extends VideoView 
{

	private int mVideoWidth  = 0;
	private int mVideoHeight = 0;

	public MyAspectRatioVideoView(Context context) 
	{
		this(context, null);
	}

	public MyAspectRatioVideoView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public MyAspectRatioVideoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		if (mVideoWidth > 0 && mVideoHeight > 0)
		{
			int width = mVideoWidth;
			int height = mVideoHeight;

			// Dividing both sides by the larger ratio makes both fit. For example, a 560x420
			// target in a 280x280 view gives ratios 1.5 and 2.0, so both sides are divided by 2
			// and the view measures 280x210.
			float heightRatio = (float)mVideoHeight / (float)getHeight();
			float widthRatio = (float)mVideoWidth / (float)getWidth();

			int newHeight = 0;
			int newWidth = 0;

			if(heightRatio > widthRatio){
				newHeight = (int) Math.ceil((float)height / heightRatio);
				newWidth = (int) Math.ceil((float)width / heightRatio);
			}
			else{
				newHeight = (int) Math.ceil((float)height / widthRatio);
				newWidth = (int) Math.ceil((float)width / widthRatio);
			}

			setMeasuredDimension(newWidth, newHeight);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setVideoSize(int width, int height) 
	{
		mVideoWidth = width;
		mVideoHeight = height;
		// Fixes the surface buffer to the target size; requestLayout then runs onMeasure again
		// with the new values.
		getHolder().setFixedSize(width, height);
		requestLayout();
		invalidate();
	}

}
