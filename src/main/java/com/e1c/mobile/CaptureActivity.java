/*
 * Runs a full-screen Android screen that captures a photo, a video clip or an audio clip for
 * native code, and reports the result through NativeOnResult. The static show call packs the mode
 * and settings into intent extras. onCreate reads them back through loadExtras and builds either
 * an audio screen with a chronometer or a camera preview with capture and switch buttons. Photos
 * pass from onClick through autofocus and takePicture to onPictureTaken, which decodes, rotates,
 * mirrors and optionally grays the image and writes a JPEG. Recordings use a MediaRecorder that
 * the second tap stops. The screen stays locked to portrait, so an orientation listener rotates
 * the buttons and tracks the device angle that orients saved photos and videos.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements OnClickListener, AutoFocusCallback, PictureCallback
{
	/**
	 * Intent extra keys: show writes them and loadExtras reads them, so both sides must use the
	 * same names.
	 */
	public static final String
		NATIVE_KEY        = "native",
		MODE_KEY          = "mode",
		CAMERA_TYPE_KEY   = "camera_type",
		WIDTH_KEY         = "width",
		HEIGHT_KEY        = "height",
		QUALITY_KEY       = "quality",
		MONOCHROME_KEY    = "monochrome";

	/**
	 * The back and front type values double as Camera.open ids, because getCameraIdByType returns
	 * 0 and 1 unchanged. The mode value decides which extras are packed and which view is built.
	 */
	static final int
		CAMERA_TYPE_BACK  = 0,
		CAMERA_TYPE_FRONT = 1,
		CAMERA_TYPE_AUTO  = 2,
		MODE_PHOTO        = 0,
		MODE_AUDIO        = 1,
		MODE_VIDEO        = 2;

	/**
	 * The first four values are result codes passed as the last argument of NativeOnResult.
	 * CAMERA_ORIENTATION_TIMEOUT is in milliseconds: a new angle must hold for longer than this
	 * before the controls rotate.
	 */
	private static final int
		RESULT_CODE_SUCCESS      = 0, 
		RESULT_CODE_CAM_ERROR    = 1,
		RESULT_CODE_PHOTO_ERROR  = 2,
		RESULT_CODE_MEMORY_ERROR = 3,
		CAMERA_ORIENTATION_TIMEOUT = 150;

	/**
	 * resultStruct is the handle given to show. outFile and mime are null on a cancel or an error.
	 */
	static native void NativeOnResult (long resultStruct, String outFile, String mime, int resultCode);

	private FrameLayout mLayout;
	private CameraPreview mCameraPreview;
	private ImageButton mCaptureButton;
	private ImageButton mChangeCameraButton;
	private MediaRecorder mMediaRecorder;
	private TextView mProgressTime;
	private Chronometer mDurationTime;
	/**
	 * Wall-clock time when the audio chronometer was created. onClick uses it to move the
	 * chronometer base so the timer reads zero at the first tap.
	 */
	private long mLastTime;

	/**
	 * Static, so it is shared beyond one activity instance; openCamera and releaseCamera set it.
	 */
	private static Camera mCamera;
	private OrientationEventListener mCameraOrientationEventListener;
	/**
	 * Degrees, in multiples of 90. This is the angle the controls are currently drawn at, and each
	 * rotation animation starts from it.
	 */
	private static int mPreviousAngle = 0;
	/**
	 * Latest quantized sensor angle, which getCameraImageAngle reads when a photo or video is
	 * oriented.
	 */
	private static int mCurrentAngle = 0;
	private static boolean mPortraitIsNative = true;
	/**
	 * Display rotation index (0..3) saved by show; it is multiplied by 90 to place the switch
	 * button at first.
	 */
	private static int mFirstOrientation = 0;
	private ImageView mBackImage;

	/**
	 * Id passed to Camera.open: 0 for the back camera, 1 for the front one, or -1 when
	 * getCameraIdByType found neither camera feature.
	 */
	private int mCurrentCameraID;
	private int mWidth;
	private int mHeight;
	private String mOutFile;
	private int mQuality;
	private int mMode;
	private boolean mColorEffectMono;
	private long mNativeClass;
	private boolean mIsRecording;
	/**
	 * Tells releaseMediaRecorder that prepare succeeded, so reset is needed before release.
	 */
	private boolean mIsPrepared;
	/**
	 * Set by onClick, so the controls and the recorded angle stay fixed from the first capture tap
	 * on.
	 */
	private boolean mIsOrientationBlocked = false;

	/**
	 * Must run before any content is set, because requestWindowFeature is rejected after that;
	 * onCreate calls it before building views.
	 */
	private void setFullScreen()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// camera getters
	public static boolean isCameraSupported()
	{
		return Camera.getNumberOfCameras() > 0;
	}

	/**
	 * Back and front types pass through unchanged. Any other value, such as auto, picks 0 if the
	 * device reports a back camera, else 1 if it reports a front one, else -1.
	 */
	public static int getCameraIdByType(int type)
	{
		switch (type)
		{
		case CAMERA_TYPE_BACK:
			return CAMERA_TYPE_BACK;
		case CAMERA_TYPE_FRONT:
			return CAMERA_TYPE_FRONT;
		}
		
		final PackageManager packageManager = App.sActivity.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) 
				? 0
				: packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) 
				  ? 1 : -1; 
	}

	/**
	 * Checks the feature that matches the id getCameraIdByType picks; an id of -1 gives false.
	 */
	public static boolean isSpecificDeviceCameraSupported(int type)
	{
		final PackageManager packageManager = App.sActivity.getPackageManager();
		switch (getCameraIdByType(type))
		{
		case 0:
			return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		case 1:
			return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		default:
			return false;
		}
	}

	/**
	 * Opens the camera briefly to read its supported picture sizes and returns them flattened:
	 * element 0 holds the count n, followed by n width and height pairs. For example, sizes
	 * 640x480 and 320x240 give {2,640,480,320,240}. Returns null if the camera type is
	 * unsupported, the camera can't be opened or no size list is returned.
	 */
	public static int[] getSupportedCameraResolutions(final int type)
	{
		int resolutions[] = null;
		if (isSpecificDeviceCameraSupported(type))
		{
			int id = getCameraIdByType(type);
			Camera camera = null;
			try
			{
				camera = Camera.open(id);
			}
			catch (Exception e)
			{
				try
				{
					// Falls back to the back camera only when opening the front one failed on a
					// device that reports a front camera.
					if (id == CAMERA_TYPE_FRONT
						&& App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					{
						camera = Camera.open(CAMERA_TYPE_BACK);
					}
				}
				catch (Exception e2)
				{
					return null;
				}
			}
			
			try
			{
				List<Camera.Size> cameraResolutionsList = camera.getParameters().getSupportedPictureSizes();
				
				if (cameraResolutionsList != null)
				{
					resolutions = new int[cameraResolutionsList.size()*2+1];
					resolutions[0] = cameraResolutionsList.size();
					for(int i=0; i < cameraResolutionsList.size(); i++)
					{
						resolutions[i*2+1] = cameraResolutionsList.get(i).width;
						resolutions[i*2+2] = cameraResolutionsList.get(i).height;
					}
				}
				camera.release();
			}
			catch (Exception e)
			{}
		}
		return resolutions;
	}

	/**
	 * Called from native code. It starts this activity from App.sActivity with extras that fit the
	 * mode: audio carries only the handle and the mode, and video omits size and monochrome.
	 */
	static public void show(long nativeStruct, int mode, int type, final int width, final int height, final int quality, final boolean colorEffectMono)
	{
		// Kept in a static field because it is taken before the activity instance exists.
		mFirstOrientation = Utils.getRotation();
		final Activity activity = App.sActivity;
		final Intent intent = new Intent(activity, CaptureActivity.class);
		final Bundle bundle = new Bundle();

		bundle.putLong(NATIVE_KEY, nativeStruct);
		bundle.putInt(MODE_KEY, mode);

		switch (mode)
		{
		case MODE_PHOTO:
			bundle.putInt(CAMERA_TYPE_KEY, type);
			bundle.putInt(WIDTH_KEY, width);
			bundle.putInt(HEIGHT_KEY, height);
			bundle.putInt(QUALITY_KEY, quality);
			bundle.putBoolean(MONOCHROME_KEY, colorEffectMono);
			break;

		case MODE_VIDEO:
			bundle.putInt(CAMERA_TYPE_KEY, type);
			bundle.putInt(QUALITY_KEY, quality);
			break;

		case MODE_AUDIO:
			break;
		}

		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * Stops and frees the recorder before releasing the camera that startVideoRecording handed to
	 * it.
	 */
	@Override
	public void finish()
	{
		releaseMediaRecorder();
		releaseCamera();
		super.finish();
	}

	@Override
	public void onBackPressed()
	{
		// A back press reports success with a null file and a null mime, which is how native code
		// learns the user cancelled.
		NativeOnResult(mNativeClass, null, null, RESULT_CODE_SUCCESS);
		finish();
	}

	// impl
	private void loadExtras()
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mNativeClass = extras.getLong(NATIVE_KEY);
			mMode = extras.getInt(MODE_KEY);

			switch (mMode)
			{
			case MODE_AUDIO:
				break;

			case MODE_PHOTO:
				mCurrentCameraID = getCameraIdByType(extras.getInt(CAMERA_TYPE_KEY));
				mWidth      = extras.getInt(WIDTH_KEY);
				mHeight     = extras.getInt(HEIGHT_KEY);
				mQuality    = extras.getInt(QUALITY_KEY);
				mColorEffectMono = extras.getBoolean(MONOCHROME_KEY);
				break;

			case MODE_VIDEO:
				mCurrentCameraID = getCameraIdByType(extras.getInt(CAMERA_TYPE_KEY));
				mQuality = extras.getInt(QUALITY_KEY);
				break;
			}
		}
	}

	/**
	 * Builds the audio screen: a centered microphone image, a large chronometer near the bottom
	 * and a wide capture button. No camera is opened in this mode.
	 */
	private void createAudioView()
	{
		mBackImage = new ImageView(this);

		int padding = Utils.dp2px(this, 20);

		// Landscape drops the vertical padding so the image keeps more height.
		if (Utils.isLandscape())
			mBackImage.setPadding(padding, 0, padding, 0);
		else	
			mBackImage.setPadding(padding, padding, padding, padding);

		mBackImage.setAdjustViewBounds(true);
		mBackImage.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/microphone.png"));

		FrameLayout.LayoutParams frm = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		frm.gravity = Gravity.CENTER;
		frm.bottomMargin = Utils.dp2px(this, 30);
		mLayout.addView(mBackImage, frm);

		mDurationTime = new Chronometer(this);
		// Pairs with the base shift in onClick so the timer shows zero when recording starts.
		mLastTime = System.currentTimeMillis();
		mDurationTime.setTextSize(60);
		mDurationTime.setGravity(Gravity.CENTER);
		mDurationTime.setTextColor(Color.BLACK);

		frm = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frm.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		frm.bottomMargin = Utils.dp2px(this, 50);
		mLayout.addView(mDurationTime, frm);

		addCaptureButton(mLayout);
		mLayout.setBackgroundColor(0xFFFDFBEB);
		setContentView(mLayout);
	}

	/**
	 * Opens the camera first. If that fails, it reports a camera error and calls super.finish
	 * directly, skipping the overridden finish, since nothing is held to release.
	 */
	private void createPhotoVideoView()
	{
		openCamera();

		if (null == mCamera)
		{
			NativeOnResult(mNativeClass, null, null, RESULT_CODE_CAM_ERROR);
			super.finish();
		}
		else
		{
			hideSoftButtons();
			createCameraPreview();
			addButtons();
			createCameraOrientationListener();
			setContentView(mLayout);
		}
	}

	/**
	 * Puts the buttons on an overlay frame that fills the layout. The preview is inserted under it
	 * at index 0, so it stays below the buttons even when it is rebuilt.
	 */
	@SuppressWarnings("deprecation")
	private void addButtons()
	{
		FrameLayout frameButtons = new FrameLayout(getApplicationContext());
		// Alpha 1 of 255, which is almost transparent.
		frameButtons.setBackgroundColor(Color.argb(1, 0, 0, 0));
		mLayout.addView(frameButtons, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addCaptureButton(frameButtons);

		// The switch button appears only when a front camera is reported and more than one camera
		// exists.
		if( isSpecificDeviceCameraSupported(CAMERA_TYPE_FRONT)
			&& Camera.getNumberOfCameras() > 1)
		{
			addChangeCameraButton(frameButtons);
		}
	}

	/**
	 * Shared by all modes. In audio mode the button is a full-width strip whose side margins are
	 * each a quarter of the smaller screen dimension, for example 270 px each on a 1080 px edge.
	 */
	private void addCaptureButton(final ViewGroup frameButtons)
	{
		mCaptureButton = new ImageButton(this);
		mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this,
			mMode == MODE_VIDEO ? "mobui/camera_start_btn.png"
			: mMode == MODE_PHOTO ? "mobui/camera_photo_btn.png"
			: "mobui/camera_start_btn.png"));
		
		mCaptureButton.setScaleType(ScaleType.FIT_CENTER);
		mCaptureButton.setOnClickListener(this);
		LayoutParams params = null;
		
		if (mMode != MODE_AUDIO)
		{
			int px = Utils.dp2px(this, 60);
			params = new FrameLayout.LayoutParams(px, px);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; 
		}
		else
		{
			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(this, 50));
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			params.leftMargin = params.rightMargin = (Utils.minScreenDimention() / 4);
		}
		frameButtons.addView(mCaptureButton, params);
	}

	/**
	 * The button starts in the corner matching the rotation saved by show; for example, index 1
	 * gives 90 and so RIGHT|BOTTOM.
	 */
	private void addChangeCameraButton(final ViewGroup frameButtons)
	{
		mChangeCameraButton = new ImageButton(this);
		mChangeCameraButton.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/camera_change_btn.png"));
		mChangeCameraButton.setScaleType(ScaleType.FIT_CENTER);
		int px = Utils.dp2px(this, 60);
		LayoutParams params = new FrameLayout.LayoutParams(px, px);
		params.gravity = getGravityFromAndgle(mFirstOrientation*90);
		frameButtons.addView(mChangeCameraButton, params);

		final OnClickListener mChangeCameraListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles between ids 0 and 1, then rebuilds the camera and preview from scratch
				// for the new id.
				mCurrentCameraID = (mCurrentCameraID == CAMERA_TYPE_BACK) 
								   ? CAMERA_TYPE_FRONT 
								   : CAMERA_TYPE_BACK;

				// releaseCamera stops the preview through mCameraPreview, so the view must still
				// exist at this point; it is removed only afterwards.
				releaseCamera();
				mLayout.removeView(mCameraPreview);
				mCameraPreview = null;
				openCamera();
				createCameraPreview();
			}
		};

		mChangeCameraButton.setOnClickListener(mChangeCameraListener);
	}

	/**
	 * Проверяет какая ориентация является нативной для планшета.
	 */
	public boolean getNativeIsPortrait()
	{
		Display display = ((WindowManager)App.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSize = Utils.getScreenSize();
		final int rotation = display.getRotation();
		
		// Natural portrait means width <= height at rotation 0 or 180, or width >= height at 90 or
		// 270. For example, a tablet reporting 1280x800 at rotation 0 gives false.
		return (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && screenSize.x <= screenSize.y/*w <= h*/)
				 || (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && screenSize.x >= screenSize.y); // нативно портретный планшет
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The angle fields are static and may hold values from an earlier instance, so they are
		// reset here.
		mPreviousAngle = 0;
		mCurrentAngle = 0;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPortraitIsNative = getNativeIsPortrait();
		// On a device whose natural orientation is landscape, the forced portrait counts as 270,
		// so the controls start from that angle.
		if (!mPortraitIsNative)
			 mPreviousAngle = 270;

		// Must come before setContentView, which both view builders call.
		setFullScreen();
		loadExtras();
		mLayout = new FrameLayout(this);
		mLayout.setBackgroundColor(Color.BLACK);

		if (mMode == MODE_AUDIO)
			createAudioView();
		 else
			createPhotoVideoView();
	}

	/**
	 * Создает объект OrientationEventListener, отвечающий за обработку поворота камеры.
	 */
	private void createCameraOrientationListener()
	{
		// Turns sensor readings into a quantized angle and debounces it, so the controls rotate
		// only after the new angle has held for CAMERA_ORIENTATION_TIMEOUT.
		mCameraOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) 
		{
			// Time when the pending angle was first seen; 0 means nothing is pending.
			long sCameraOrientationTime = 0;
			int sChangedAngle = mPreviousAngle;

			@Override
			public void onOrientationChanged(int orientation)
			{
				if (!mIsOrientationBlocked)
				{
					if (orientation != ORIENTATION_UNKNOWN)
					{
						// Reverses the sensor's direction and rounds to the nearest quarter turn.
						// For example, 80 gives (-80+405)/90*90 = 270, 350 gives 0, and 10 gives
						// 360, which becomes 0.
						mCurrentAngle = angleTo360(((orientation*-1)+405)/90*90);
						if (sChangedAngle != mCurrentAngle)
						{
							sCameraOrientationTime = System.currentTimeMillis();
							sChangedAngle = mCurrentAngle;
						}
					}

					// Also runs on unknown readings, so a pending change can still be applied. An
					// angle that changes again before 150 ms pass restarts the timer.
					if (sCameraOrientationTime != 0 && (System.currentTimeMillis() - sCameraOrientationTime > CAMERA_ORIENTATION_TIMEOUT))
					{
						sCameraOrientationTime = 0;
						// Acts only when the settled angle differs from the one the controls
						// already show, then records it as the new starting point.
						if (mPreviousAngle != mCurrentAngle)
						{
							moveChangeCameraButton(mCurrentAngle);
							rotateControls(mPreviousAngle, mCurrentAngle);
							mPreviousAngle = mCurrentAngle;
						}
					}
				}
			};
		};
		mCameraOrientationEventListener.enable();
	}

	/**
	 * Folds only 360 to 0; every other value passes unchanged.
	 */
	private int angleTo360(int angle)
	{
		return (angle == 360) ? 0 : angle;
	}

	/**
	 * Возвращает координаты для кнопки смены камеры в зависимости от переданного
	 * угла поворота устройства во время работы с камерой.
	 */
	private int getGravityFromAndgle(int angle)
	{
		int gravity = Gravity.TOP | Gravity.RIGHT;
		switch (angle)
		{
		case 0:
		case 360:
			gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		case 90:
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case 180:
			gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 270:
			gravity = Gravity.LEFT | Gravity.TOP;
			break;
		}
		return gravity;
	}

	/**
	 * Меняет позицию кнопки смены камеры в соответствии с углом поворота устройства.
	 */
	private void moveChangeCameraButton(int angle)
	{
		if (mChangeCameraButton != null)
		{
			// Edits the button's own params and sets them back so the frame lays it out again.
			LayoutParams oldParams = (FrameLayout.LayoutParams)mChangeCameraButton.getLayoutParams();
			oldParams.gravity = getGravityFromAndgle(angle);

			mChangeCameraButton.setLayoutParams(oldParams);
		}
	}

	/**
	 * Поворачиваем кнопки управления на угол согласно отчетам с сенсоров об изменении ориентации.
	 * Служат для эмуляции автоматического вращения контролов для устройств,
	 * у которых не включен системный автоповорот.
	 */
	private void rotateControls(int wasAngle, int currentAngle)
	{
		if (mPortraitIsNative == false)
		{
			wasAngle = angleTo360(wasAngle+90);
			currentAngle = angleTo360(currentAngle+90);
		}

		Animation animation = getRotationAnimation(wasAngle, currentAngle);
			
		// The capture button rotates only in photo mode; the switch button rotates whenever it
		// exists.
		if (mMode == MODE_PHOTO)
			mCaptureButton.startAnimation(animation);

		if (mChangeCameraButton != null)
			mChangeCameraButton.startAnimation(animation);
	}

	/**
	 * Turns 0→270 into 360→270, and 270→0 into 270→360, so the button turns 90 degrees instead of
	 * 270. The pivot uses the capture button's size for both buttons, which are each 60 dp in
	 * camera modes. Fill-after keeps the final angle.
	 */
	private Animation getRotationAnimation(int wasAngle, int currentAngle)
	{
		// для плавности крутим на угол 360
		if (wasAngle == 0 && currentAngle == 270)
			wasAngle = 360;

		else if (wasAngle == 270 && currentAngle == 0)
			currentAngle = 360;

		Animation animation = new RotateAnimation(
			wasAngle,
			currentAngle,
			mCaptureButton.getWidth()/2,
			mCaptureButton.getHeight()/2);

		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);

		return animation;
	}

	/**
	 * Index 0 keeps the preview below the button overlay.
	 */
	private void createCameraPreview()
	{
		mCameraPreview = new CameraPreview(this, mCamera);
		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		mLayout.addView(mCameraPreview, 0, params);
	}

	/**
	 * An exact size match wins. Otherwise the result is the size closest in width among those
	 * whose aspect ratio is within 0.1 of the request; if none qualify, it is the closest width
	 * overall. For example, a request of 1000x750 against 1280x960, 1024x768 and 1280x720 gives
	 * 1024x768. Ties keep the earlier size, and a null list gives null.
	 */
	@SuppressWarnings("deprecation")
	private Size getPhotoResolution(final List<Size> sizes)
	{
		final double ASPECT_TOLERANCE = 0.1;
		// openCamera calls this only when width and height are both nonzero.
		double targetRatio = (double) mWidth / mHeight;

		if (sizes != null)
		{
			Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;

			// оптимальная пропорция и разрешение
			int targetWidth = mWidth;
			for (Size size : sizes)
			{
				// Если разрешение камеры равно тому, что указал разработчик
				// то используем его.
				if (size.width == mWidth && size.height == mHeight)
					return size;

				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
					continue;
				if (Math.abs(size.width - targetWidth) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.width - targetWidth);
				}
			}
			
			if (optimalSize == null)
			{
				minDiff = Double.MAX_VALUE;
				for (Size size : sizes)
				{
					if (Math.abs(size.width - targetWidth) < minDiff)
					{
						optimalSize = size;
						minDiff = Math.abs(size.width - targetWidth);
					}
				}
			}

			return optimalSize;
		}
		return null;
	}

	@Override
	public void onClick(View v)
	{
		// Freezes the angle, so the image and video orientation is the one at the moment of the
		// tap.
		mIsOrientationBlocked = true;

		switch (mMode)
		{
		case MODE_PHOTO:
			if (mChangeCameraButton != null)
				mChangeCameraButton.setEnabled(false);
			// Removing the listener blocks a second photo while focus and capture are still
			// running.
			mCaptureButton.setOnClickListener(null);
			// The picture is taken in onAutoFocus, whatever the focus result.
			mCamera.autoFocus(this);
			break;

		case MODE_AUDIO:
			if (mIsRecording)
			{
				mDurationTime.stop();
				mCaptureButton.setOnClickListener(null);
				finish();
				// finish stops the recorder through releaseMediaRecorder before the path is
				// reported. If stop throws, mOutFile becomes null and null is reported.
				NativeOnResult(mNativeClass, mOutFile, "audio/3gpp", RESULT_CODE_SUCCESS);
			}
			else
			{
				// The first tap starts recording; the button then switches to the stop icon and
				// the timer starts.
				if (v == mCaptureButton && startAudioRecording())
				{
					mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/camera_stop_btn.png"));

					// Moves the base forward by the time since the chronometer was created, so it
					// starts counting from zero now.
					mDurationTime.setBase(mDurationTime.getBase() + System.currentTimeMillis() - mLastTime);
					mDurationTime.start();
				}
			}
			break;

		case MODE_VIDEO:
			if (mIsRecording)
			{
				mCaptureButton.setOnClickListener(null);
				finish();
				NativeOnResult(mNativeClass, mOutFile, "video/mp4", RESULT_CODE_SUCCESS);
			}
			else
			{
				if (startVideoRecording())
				{
					if (mChangeCameraButton != null)
			        	mChangeCameraButton.setEnabled(false);
					mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/camera_stop_btn.png"));
				}
			}
			break;
		}
	}

	/**
	 * Скрыть программные кнопки Home/Back/Menu
	 */
	private void hideSoftButtons()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			final View decor = getWindow().getDecorView();
			// SYSTEM_UI_FLAG_LOW_PROFILE (0x00000001)
			try
			{
				final Method mth = View.class.getMethod("setSystemUiVisibility", int.class);
				mth.invoke(decor, 1); // 1: STATUS_BAR_HIDDEN
			}
			catch (Throwable e)
			{}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The listener is dropped here and recreated in onResume.
		if (mCameraOrientationEventListener != null)
			mCameraOrientationEventListener.disable();
		mCameraOrientationEventListener = null;
		// A recording stopped here is reported as the stop button reports it, and the screen
		// closes, so leaving the app loses no recording.
		boolean wasRecording = mIsRecording;
		releaseMediaRecorder();
		// The camera is released while paused, and the preview view is removed so onResume builds
		// a new one.
		releaseCamera();
		mLayout.removeView(mCameraPreview);
		mCameraPreview = null;
		if (wasRecording)
		{
			finish();
			NativeOnResult(mNativeClass, mOutFile, mMode == MODE_AUDIO ? "audio/3gpp" : "video/mp4", RESULT_CODE_SUCCESS);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// On first start onCreate has already opened the camera, so this branch runs only after
		// onPause released it. It then rebuilds the preview and the listener, or reports a camera
		// error.
		if (mMode != MODE_AUDIO && null == mCamera)
		{
			openCamera();
			if (mCamera != null)
			{
				createCameraPreview();
				hideSoftButtons();
				createCameraOrientationListener();
			}
			else
			{
				NativeOnResult(mNativeClass, null, null, RESULT_CODE_CAM_ERROR);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mCameraOrientationEventListener != null)
			mCameraOrientationEventListener.disable();
		mCameraOrientationEventListener = null;
	}

	/**
	 * Formats milliseconds in UTC as mm:ss, switching to HH:mm:ss when the hour field is nonzero.
	 * For example, 75000 gives "01:15". Negative input is clamped to 0.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setProgressTime(int millis)
	{
		if (millis < 0)
			millis = 0;

		Date date = new Date(millis);
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		SimpleDateFormat dateformat = new SimpleDateFormat("mm:ss");
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (cal.get(Calendar.HOUR) != 0)
			dateformat.applyPattern("HH:mm:ss");
		mProgressTime.setText(dateformat.format(date));
	}

	// helpers
	private void openCamera()
	{
		// Clearing the field first means a failed open leaves it null, which is the only signal
		// callers test.
		mCamera = null;

		try
		{
			if (Camera.getNumberOfCameras() > 0)
			{
				try 
				{
					mCamera = Camera.open(mCurrentCameraID);
				}
				catch (Exception e)
				{
					if (mCurrentCameraID == CAMERA_TYPE_FRONT
						&& App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					{
						// The fallback also switches mCurrentCameraID, so the mirroring and angle
						// logic treat the result as the back camera.
						mCamera = Camera.open(CAMERA_TYPE_BACK);
						mCurrentCameraID = CAMERA_TYPE_BACK;
					}
				}

				if (mCamera != null)
				{
					// Turns the preview upright for the portrait-locked screen.
					mCamera.setDisplayOrientation(90);

					if (mMode == MODE_PHOTO)
					{
						// setParameters
						Camera.Parameters p = mCamera.getParameters();

						p.setJpegQuality(mQuality);
						
						// Zero width or height keeps the camera's default picture size.
						if (mWidth != 0 && mHeight != 0)
						{
							Size res = getPhotoResolution(p.getSupportedPictureSizes());
							p.setPictureSize(res.width, res.height);
						}

						mCamera.setParameters(p);
					}
				}
			}
		}
		catch (Exception e)
		{ }
	}

	// MediaRecorder
	private void releaseMediaRecorder()
	{
		if (mMediaRecorder != null)
		{
			if (mIsRecording)
			{
				try
				{
					mMediaRecorder.stop();
				}
				catch (RuntimeException e)
				{
					mOutFile = null;
				}
				mIsRecording = false;
			}

			if (mIsPrepared)
			{
				mMediaRecorder.reset();
				mIsPrepared = false;
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/**
	 * Follows the order MediaRecorder requires: the preview stops, the camera is unlocked and
	 * attached, the sources are set, then the profile, output file, preview surface and prepare,
	 * and finally start.
	 */
	private boolean startVideoRecording()
	{
		try
		{
			// Taps are ignored while the recorder is being set up. The listener is restored once
			// start() succeeds or the setup fails.
			mCaptureButton.setOnClickListener(null);
			mCamera.stopPreview();
			mMediaRecorder = new MediaRecorder();
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			// A quality of 0 selects the high profile of the current camera, and any other value
			// selects its low profile. If that low profile is missing, the back camera's
			// low profile is forced to MPEG-4 at 15 fps.
			if (mQuality == 0)
			{
				if (mCurrentCameraID == CAMERA_TYPE_BACK)
					mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
				else
					mMediaRecorder.setProfile(CamcorderProfile.get(CAMERA_TYPE_FRONT, CamcorderProfile.QUALITY_HIGH));
			}
			else
			{
				CamcorderProfile camcorderProfile = mCurrentCameraID == CAMERA_TYPE_BACK
					? CamcorderProfile.get(CamcorderProfile.QUALITY_LOW)
					: CamcorderProfile.get(CAMERA_TYPE_FRONT, CamcorderProfile.QUALITY_LOW);
				if (camcorderProfile == null)
				{
					camcorderProfile = CamcorderProfile.get(CAMERA_TYPE_BACK, CamcorderProfile.QUALITY_LOW);
					camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
					camcorderProfile.videoFrameRate = 15;
				}
				mMediaRecorder.setProfile(camcorderProfile);
			}
			
			// Orientation is fixed once, from the angle at the moment recording starts.
			mMediaRecorder.setOrientationHint(getCameraImageAngle());
			mOutFile = Utils.generateFileFromTimeTemplate("multimedia/video", ".mp4");
			mMediaRecorder.setOutputFile(mOutFile);
			mMediaRecorder.setPreviewDisplay(mCameraPreview.getHolder().getSurface());
			mMediaRecorder.prepare();
			mIsPrepared = true;
			mMediaRecorder.start();
			mIsRecording = true;
			mCaptureButton.setOnClickListener(this);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			releaseMediaRecorder();
			// The camera is taken back with its preview, so the user can try again.
			if (mCamera != null)
			{
				mCamera.lock();
				mCamera.startPreview();
			}
			mCaptureButton.setOnClickListener(this);
			return false;
		}
	}

	/**
	 * Records narrowband AMR into a 3GP file at a time-based path. On failure the recorder is
	 * released and false is returned, so the button stays in its start state.
	 */
	private boolean startAudioRecording()
	{
		boolean res = true;
		try
		{
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mOutFile = Utils.generateFileFromTimeTemplate("multimedia/audio", ".3gp");
			mMediaRecorder.setOutputFile(mOutFile);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mIsRecording = true;
			mCaptureButton.setOnClickListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			res = false;
			releaseMediaRecorder();
		}
		return res;
	}

	/**
	 * Stops the preview through the preview view, so a view is expected whenever a camera is held;
	 * each successful open in this code is followed by createCameraPreview.
	 */
	private void releaseCamera()
	{
		if (mCamera != null)
		{
			mCameraPreview.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onAutoFocus(boolean focused, Camera camera)
	{
		try
		{
			// The focused flag is not checked; a failure of takePicture is reported as a camera
			// error.
			mCamera.takePicture(null, null, this);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			NativeOnResult(mNativeClass, null, null, RESULT_CODE_CAM_ERROR);
			finish();
		}
	}

	/**
	 * Mirroring applies to the front camera, or to a device that reports only a front camera. For
	 * example, the back camera held upright on a natural-portrait device gives a plain 90-degree
	 * rotation.
	 */
	Matrix getMatrix()
	{
		Matrix matrix = new Matrix();

		// тк фронтальная камера отправляет картинку перевернутой, отражаем её.
		if (mCurrentCameraID == CAMERA_TYPE_FRONT
			|| (!isSpecificDeviceCameraSupported(CAMERA_TYPE_BACK) && isSpecificDeviceCameraSupported(CAMERA_TYPE_FRONT)))
		{
			Matrix mirror = new Matrix();
			mirror.setValues(new float [] {-1,0,0,0,1,0,0,0,1} );
			matrix.postConcat(mirror);
		}
		// The rotation is applied before the mirror, so the photo is mirrored left to right as it
		// stands upright.
		matrix.preRotate(getCameraImageAngle());
		return matrix;
	}

	/**
	 * Данный метод рассчитывает угол поворота фотографии или видео в соответствии ориентацией планшета и
	 * позиции камеры относительно его ориентации.
	 */
	private int getCameraImageAngle()
	{
		int angle = 0;

		switch (mCurrentAngle)
		{
		case 0:
		case 360:
			if (mPortraitIsNative)
				angle = mCurrentCameraID == CAMERA_TYPE_BACK ? 90 : 270;
			else
				angle = 0;
			break;
		case 90:
			if (!mPortraitIsNative)
				angle = mCurrentCameraID == CAMERA_TYPE_BACK ? 270 : 90;
			break;
		case 180:
			if (mPortraitIsNative)
				angle = mCurrentCameraID == CAMERA_TYPE_BACK ? 270 : 90;
			else
				angle = 180;
			break;
		case 270:
			angle = mPortraitIsNative ? 180
				: mCurrentCameraID == CAMERA_TYPE_BACK ? 90 : 270;
			break;
		}
		return angle;
	}

	/**
	 * Sizes the output from the source bounds mapped through the matrix, then draws the source
	 * into it, grayed when mono is set. If allocation runs out of memory it notifies native code,
	 * collects garbage and scales the matrix by 0.75, giving up with null after three failed
	 * attempts. For example, 4000x3000 becomes 3000x2250, then 2250x1688. RGB_565 halves the
	 * memory for mono images because they need no alpha.
	 */
	Bitmap applyAffects(Bitmap bitmap, Matrix matrix, boolean mono)
	{
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		Bitmap result = null;
		Paint paint = null;
		Canvas canvas = null;
		RectF bounds = new RectF(0, 0, w, h);
		RectF boundsAfter = null;
		int retryCount = 0;

		do
		{
			if (!matrix.isIdentity())
			{
				boundsAfter = new RectF();
				matrix.mapRect(boundsAfter, bounds);
				// A 90-degree rotation swaps the sides, so 4000x3000 becomes 3000x4000 here.
				w = Math.round(boundsAfter.width());
				h = Math.round(boundsAfter.height());
			}

			try
			{
				result = Bitmap.createBitmap(w, h, mono ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			}
			catch (OutOfMemoryError e)
			{
				if (++retryCount > 2)
					return null;

				App.NativeOnLowMemory();
				System.gc();
				matrix.postScale(0.75f, 0.75f); // на крайняк - уменьшаем картинку до 75%
			}
		}
		while (result == null);

		result.setDensity(bitmap.getDensity());
		canvas = new Canvas(result);

		if (mono)
		{
			ColorMatrix grayscaleMatrix = new ColorMatrix();
			grayscaleMatrix.setSaturation(0);

			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
		}

		if (null != boundsAfter)
		{
			// Rotation can map the image to negative coordinates; shifting by the mapped
			// rectangle's top-left corner brings it back into the output.
			canvas.translate(-boundsAfter.left, -boundsAfter.top);
			canvas.concat(matrix);
		};

		canvas.drawBitmap(bitmap, 0, 0, paint);
		// The input bitmap is recycled, so the caller must use only the returned bitmap.
		bitmap.recycle();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			canvas.setBitmap(null);

		return result;
	}

	/**
	 * Decodes the JPEG, retrying once after a low-memory notice, then applies rotation, mirroring
	 * and the optional gray filter. It compresses the result at mQuality into a timestamped file,
	 * reports the path, and ends the screen on the success, memory-error and write-error paths.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onPictureTaken(final byte[] data, final Camera camera)
	{
		Bitmap bitmap = null;

		// Capture is over, so focus and preview are stopped before the decoding, which uses a lot
		// of memory.
		camera.cancelAutoFocus();
		camera.stopPreview();
		File photoFile = Utils.openFileFromTimeTemplate("multimedia/photo", ".jpg");
		try
		{
			boolean bOOM = false;
			
			try
			{
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			catch (OutOfMemoryError e)
			{
				bOOM = true;
				App.NativeOnLowMemory();
				System.gc();			
			}

			// A second decode runs only if the first ran out of memory; a second failure reports a
			// memory error.
			if (bOOM)
			try
			{
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				bOOM = false;
			}
			catch (OutOfMemoryError e)
			{
				// no memory, yet :(
				NativeOnResult(mNativeClass, null, null, RESULT_CODE_MEMORY_ERROR);
				finish();
				return;
			}

			System.gc();

			bitmap = applyAffects(bitmap, // bitmap
				getMatrix(), // affects
				mColorEffectMono); // colormatrix
			
			if (bitmap == null)
			{
				// no memory for affects
				NativeOnResult(mNativeClass, null, null, RESULT_CODE_MEMORY_ERROR);
				finish();
				return;
			}

			OutputStream os = new BufferedOutputStream(new FileOutputStream(photoFile));
			try
			{
				// The bitmap is recycled before the stream closes, since its pixels are no longer
				// needed once compressed.
				bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, os);
				bitmap.recycle();
				os.flush();
			}
			finally
			{
				os.close();
			}
			NativeOnResult(mNativeClass, photoFile != null ? photoFile.getAbsolutePath() : null,
				"image/jpeg", RESULT_CODE_SUCCESS);
		}
		catch (IOException e)
		{
			// A write failure reports a photo error with no file.
			NativeOnResult(mNativeClass, null, null, RESULT_CODE_PHOTO_ERROR);
		}
		finish();
	}
}
