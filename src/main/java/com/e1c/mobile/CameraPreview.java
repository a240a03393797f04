package com.e1c.mobile;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. The preview starts once the surface exists; the camera may be null
 * when opening it failed, and then nothing is shown.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Null when opening failed or after stopPreview; the surface callbacks then do nothing.
	 */
	private Camera mCamera;

	public CameraPreview(Context context, Camera camera)
	{
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	/**
	 * Stops the preview and lets go of the camera, which the activity releases next.
	 */
	public void stopPreview()
	{
		if (mCamera != null)
		{
			mCamera.stopPreview();
			// Dropping the reference keeps a later surfaceCreated from using a camera that has
			// been released.
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (mCamera != null)
		{
			try
			{
				// The display must be set before the preview starts. An IOException leaves the
				// preview off and the view still works.
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{}
}
