/*
 * A static helper layer over the Android platform, used with a native side
 * (NativeLoadEmbededResource is a native method) and the App.sActivity activity. It reads and
 * copies packaged assets, loads bitmaps and extra code, builds file and directory paths, and reads
 * display, memory, locale, time zone, device identity and media-store data. Many results are
 * computed once and kept in static fields: cache path, device id, status and navigation bar sizes,
 * native orientation and smallest screen side. Several methods return shared static objects (the
 * GUID array, round-rect Path, work-area Rect and memory info), so each call overwrites what the
 * previous call returned. Most methods read App.sActivity, so it must be set before they are
 * called.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

public class Utils
{
  
  //***************************************************************************
  //****                         Methods                                   ****
  //***************************************************************************
  
  //---------------------------------------------------------------------------
  public static native byte[] NativeLoadEmbededResource( String aFileName );
  
  //---------------------------------------------------------------------------
  public static int findAsset( String aFileName ) throws IOException
  {
    // The returned size is whatever available() reports on the freshly opened asset stream; a
    // missing asset makes open throw IOException to the caller instead of returning a value.
    AssetManager assman = App.sActivity.getAssets();
    InputStream is = assman.open(aFileName);
    int size = is.available();
    is.close();
    
    return size;
  }
  
  //---------------------------------------------------------------------------
  public static byte[] loadAsset( String aFileName )
  {
    InputStream is = null;
    try
    {
      AssetManager assman = App.sActivity.getAssets();
      is = assman.open(aFileName);
      // The buffer is sized from available() and filled by one read call; any exception, including
      // a missing asset, turns into a null result.
      int len = is.available();
      byte[] data = new byte[len];
      is.read(data);
      return data;
      
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      // The stream is closed on every path, including after a successful return, and close
      // failures are ignored.
      if(is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }
  
  //---------------------------------------------------------------------------
  public static boolean copyAssetToFile( String aFileName, String aPathSource, String aPathDest )
  {
    // The destination directory is created first when missing; if mkdirs fails nothing is opened
    // and the method returns false.
    boolean isCreatedDirectory = true;
    File dir = new File(aPathDest);
    if(!dir.exists())
      isCreatedDirectory = dir.mkdirs();
    if (isCreatedDirectory)
    {
      InputStream is = null;
      OutputStream os = null;
      try
      {
        // Paths are joined by plain concatenation, so aPathSource and aPathDest must already end
        // with a separator or be empty: "data/" + "a.bin" opens asset "data/a.bin".
        AssetManager assman = App.sActivity.getAssets();
        
        is = assman.open(aPathSource + aFileName);
        os = new FileOutputStream(aPathDest + aFileName);
        // The asset is copied in 1024-byte chunks until read returns -1, so assets of any size are
        // copied without loading them whole.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1)
          os.write(buffer, 0, read);
        os.flush();
        return true;
      }
      catch (Exception e)
      {
        return false;
      }
      finally
      {
        if (is != null)
        {
          try
          {
            is.close();
          }
          catch (IOException e)
          {
          }
        }
        // Both streams are closed in finally even when the copy fails part way, which can leave a
        // partly written destination file.
        if (os != null)
        {
          try
          {
            os.close();
          }
          catch (IOException e)
          {
          }
        }
      }
    }
    else
      return false;
  }
  
  /**
   * Returns true only when an asset named "developer" can be opened; a missing asset throws and
   * leaves the result false.
   */
  static boolean isDeveloperPlatform( Context context )
  {
    boolean res = false;
    try
    {
      InputStream is = context.getAssets().open("developer");
      res = is != null;
      is.close();
    }
    catch (Exception e)
    {
    }
    return res;
  }
  
  //---------------------------------------------------------------------------
  public static String[] getAssetList( String aDir )
  {
    String[] list;
    
    try
    {
      list = App.sActivity.getAssets().list(aDir);
    }
    catch (IOException e)
    {
      // A missing or unreadable asset directory yields an empty array rather than null, so callers
      // can read length directly.
      list = new String[0];
    }
    return list;
  }
  
  /**
   * Empties the "code_cache" directory beside the app's files directory, the same directory
   * loadJavaLibrary passes as the optimized-dex output path.
   */
  public static void clearJavaCache()
  {
    File appFilesDir = App.sActivity.getFilesDir();
    File appDataDir = appFilesDir.getParentFile();
    File codeCacheDir = new File(appDataDir, "code_cache");
    
    clearDirRecursivly( codeCacheDir );
  }
  
  //---------------------------------------------------------------------------
  @SuppressLint("NewApi")
  public static DexClassLoader loadJavaLibrary( String path, String apkname )
  {
    // The code cache directory is derived from the parent of getFilesDir, the app data root, and
    // created when missing before the loader needs it.
    File appFilesDir = App.sActivity.getFilesDir();
    File appDataDir = appFilesDir.getParentFile();
    File codeCacheDir = new File(appDataDir, "code_cache");
    if(!codeCacheDir.exists())
      codeCacheDir.mkdirs();
    
    // path + apkname names the file to load and path alone is the native library search path, so
    // path must end with a separator; the parent is the system class loader, not the app's own
    // loader.
    return new DexClassLoader(path+apkname, codeCacheDir.getAbsolutePath(), path, ClassLoader.getSystemClassLoader());
  }
  
  //---------------------------------------------------------------------------
  public static Bitmap createBitmap( byte[] aBuffer )
  {
    // BitmapFactory returns null when the bytes are not a decodable image; aBuffer itself must not
    // be null because its length is read.
    return BitmapFactory.decodeByteArray(aBuffer, 0, aBuffer.length);
  }
  
  //---------------------------------------------------------------------------
  public static Bitmap createBitmap( NativeFileInputStream aFileStream )
  {
    return BitmapFactory.decodeStream( aFileStream );
  }
  
  //---------------------------------------------------------------------------
  public static Bitmap loadEmbededBitmap( Context aContext, String aFileName )
  {
    // The native embedded resource is tried first; only when it returns null does loading fall
    // back to the app's assets under the same name.
    byte[] res = NativeLoadEmbededResource( aFileName );
    if( res != null )
      return createBitmap( res );
    else
      return loadBitmap( aContext, aFileName );
  }
  
  //---------------------------------------------------------------------------
  public static Bitmap loadBitmap( Context aContext, String aFileName )
  {
    // On any failure, including a missing asset, error is called and null is returned.
    Bitmap bmp = null;
    
    try
    {
      AssetManager assman = aContext.getAssets();
      InputStream is = assman.open(aFileName);
      
      bmp = BitmapFactory.decodeStream(is);
      
      is.close();
    }
    catch(Exception e)
    {
      error( "loadBitmap(), cannot load bitmap: '" + aFileName + "'" );
    }
    
    return bmp;
  }
  
  //---------------------------------------------------------------------------
  private static byte[] sGUID = new byte[16];
  /**
   * Fills the shared 16-byte sGUID array from a random UUID, writing each 64-bit half low byte
   * first: byte 0 is the lowest byte of the most significant bits and byte 8 the lowest byte of
   * the least significant bits. Every call overwrites and returns the same array, so callers must
   * copy it before calling again.
   */
  public static byte[] generateGUID()
  {
    UUID uuid = UUID.randomUUID();
    long u = uuid.getMostSignificantBits();
    long l = uuid.getLeastSignificantBits();
    
    int i = 0;
    for( ; i < 8; i++ )
    {
      sGUID[i] = (byte)(u & 0xFF);
      u >>= 8;
    }
    for( ; i < 16; i++ )
    {
      sGUID[i] = (byte)(l & 0xFF);
      l >>= 8;
    }
    
    return sGUID;
  }
  
  //---------------------------------------------------------------------------
  static String sCacheDir;
  /**
   * The cache path is resolved on the first call and kept in sCacheDir, so later calls return the
   * same string without touching the activity.
   */
  public static String getCacheDirectory()
  {
    if( sCacheDir == null )
      sCacheDir = App.sActivity.getCacheDir().getAbsolutePath();
    return sCacheDir;
  }
  
  //---------------------------------------------------------------------------
  public static String getDataDirectory()
  {
    return App.sActivity.getFilesDir().getAbsolutePath();
  }

  //---------------------------------------------------------------------------
  public static String getLibraryPath()
  {
    // Builds "<app data root>/lib/" from the parent of the files directory; the trailing slash
    // lets callers append a file name directly.
    return App.sActivity.getFilesDir().getParent() + "/lib/";
  }
  
  //---------------------------------------------------------------------------
  public static String getExchangeDirectory()
  {
    // Prefers the app-specific external files directory; getExternalFilesDir returns null when
    // external storage is unavailable, and then the internal files directory is used; with no
    // activity the result is null.
    String res = null;
    Context context = App.sActivity;
    if( context != null )
    {
      File file = context.getExternalFilesDir(null);
      if( file == null )
      {
        file = context.getFilesDir();
      }
      res = file.getAbsolutePath();
    }
    return res;
  }
  
  //---------------------------------------------------------------------------
  public static File openFileFromTimeTemplate( String aDirPath, String aEndName )
  {
	try
	{
		// The directory lies under the app cache directory, so aDirPath is relative, e.g. "photos"
		// becomes "<cache>/photos".
		File dir = new File( getCacheDirectory() + "/" + aDirPath );
		// On API 9 and above the setReadable, setExecutable and setWritable calls with ownerOnly
		// false open the directory to all users; they are invoked by reflection and any failure is
		// ignored.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ) // 2.3
		{
			try
			{
				java.lang.reflect.Method method;
				method = java.io.File.class.getMethod("setReadable", boolean.class, boolean.class);
				method.invoke(dir, true, false);
				method = java.io.File.class.getMethod("setExecutable", boolean.class, boolean.class);
				method.invoke(dir, true, false);
				method = java.io.File.class.getMethod("setWritable", boolean.class, boolean.class);
				method.invoke(dir, true, false);
			}
			catch (Throwable t)
			{
			}
		}
		if (dir.exists() || dir.mkdirs())
		{
			Calendar cal = Calendar.getInstance();
			
			// The name is the four-digit year, then two-digit month, day, "_", hour, minute and
			// second, then aEndName; Calendar.MONTH is zero-based, hence the +1, so 9:05:07 ends
			// in "_090507" before the suffix.
			String name = String.format("%02d", cal.get(Calendar.YEAR)) +
					      String.format("%02d", cal.get(Calendar.MONTH) + 1) +
					      String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "_" +
					      String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) +
					      String.format("%02d", cal.get(Calendar.MINUTE)) +
					      String.format("%02d", cal.get(Calendar.SECOND)) + aEndName;
			
			// The same permission setting is applied to the file itself before it is created.
			File file = new File(dir, name);
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ) // 2.3
			{
				try
				{
					java.lang.reflect.Method method;
					method = java.io.File.class.getMethod("setReadable", boolean.class, boolean.class);
					method.invoke(file, true, false);
					method = java.io.File.class.getMethod("setExecutable", boolean.class, boolean.class);
					method.invoke(file, true, false);
					method = java.io.File.class.getMethod("setWritable", boolean.class, boolean.class);
					method.invoke(file, true, false);
				}
				catch (Throwable t)
				{
				}
			}			
			
			// An existing file of the same name is returned as is, so two calls within one second
			// with the same suffix get the same file; null is returned when the directory or file
			// cannot be created.
			if (file.exists() || file.createNewFile())
				return file;
		}
	}
	catch(java.io.IOException e)
	{
		e.printStackTrace();
	}
  	
    return null;
  }
  
  //---------------------------------------------------------------------------
  public static String generateFileFromTimeTemplate( String aDirPath, String aEndName )
  {
    // Returns the absolute path of the file created by openFileFromTimeTemplate, or null when that
    // returns null.
    File file = openFileFromTimeTemplate( aDirPath, aEndName );
    return file != null ? file.getAbsolutePath() : null;
  }
  
  //---------------------------------------------------------------------------
  public static void trace( String aStr )
  {
  }
  
  //---------------------------------------------------------------------------
  public static void warning( String aStr )
  {
  }
  
  //---------------------------------------------------------------------------
  public static void error( String aStr )
  {
  }
  
  //---------------------------------------------------------------------------
  private static int sMinScreenDimention;
  /**
   * Caches the smaller of the default display's width and height in sMinScreenDimention on the
   * first call; since it is the minimum of both sides a later rotation does not change it, and 0
   * marks it as not yet computed.
   */
  @SuppressWarnings("deprecation")
  public static int minScreenDimention()
  {
    if( sMinScreenDimention == 0 )
    {
      Display display = App.sActivity.getWindowManager().getDefaultDisplay();
      sMinScreenDimention =  Math.min( display.getWidth(), display.getHeight() );
    }
    return sMinScreenDimention;
  }
  
  //---------------------------------------------------------------------------
  public static int getRotation()
  {
    // Returns the raw Surface.ROTATION_* value of the default display, not an ActivityInfo
    // orientation; see getScreenOrientation for that.
    return App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
  }
  
  //---------------------------------------------------------------------------
  @SuppressWarnings("deprecation")
  public static boolean isLandscape()
  {
    Display display = App.sActivity.getWindowManager().getDefaultDisplay();
    // A square display counts as not landscape because the comparison is strict.
    return display.getWidth() > display.getHeight();
  }
  
  //---------------------------------------------------------------------------
  public static String getDefaultLocale()
  {
    return Locale.getDefault().toString();
  }
  
  //---------------------------------------------------------------------------
  static Locale localeByString( String aLocale )
  {
    // Splits on "_" or "-": "ru_RU" gives Locale("ru","RU"), "en-US-POSIX" gives three parts, "de"
    // gives Locale("de"); any other count of parts passes the whole string as the language.
    String[] list = aLocale.split( "[_-]" );
    Locale loc;
    if( list.length == 3 )
      loc = new Locale( list[0], list[1], list[2] );
    else
    if( list.length == 2 )
      loc = new Locale( list[0], list[1] );
    else
      loc = new Locale( aLocale );
    return loc;
  }
  
  //---------------------------------------------------------------------------
  public static String getFullDatePattern( String aLocale )
  {
    // The date format instance is cast to SimpleDateFormat so its pattern string can be read; the
    // date and time getters below differ only in style (FULL, LONG, SHORT, MEDIUM) and date versus
    // time.
    SimpleDateFormat dateFormatter = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, localeByString( aLocale ));
    return dateFormatter.toPattern();
  }
  
  //---------------------------------------------------------------------------
  public static String getLongDatePattern( String aLocale )
  {
    SimpleDateFormat dateFormatter = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, localeByString( aLocale ));
    return dateFormatter.toPattern();
  }
  
  //---------------------------------------------------------------------------
  public static String getShortDatePattern( String aLocale )
  {
    SimpleDateFormat dateFormatter = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, localeByString( aLocale ));
    return dateFormatter.toPattern();
  }
  
  //---------------------------------------------------------------------------
  public static String getTimePattern( String aLocale )
  {
    SimpleDateFormat dateFormatter = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, localeByString( aLocale ));
    return dateFormatter.toPattern();
  }
  
  //---------------------------------------------------------------------------
  public static String getShortTimePattern( String aLocale )
  {
    SimpleDateFormat dateFormatter = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, localeByString( aLocale ));
    return dateFormatter.toPattern();
  }
  
  //---------------------------------------------------------------------------
  public static int dp2px( Context aContext, int aDP )
  {
    // With density 2.75, 10 dp gives Math.round(27.5) = 28 px; the float overload below returns
    // 27.5 unrounded and px2dp divides by the same factor.
    final float scale = aContext.getResources().getDisplayMetrics().density;
    return Math.round(aDP * scale);
  }
  
  //---------------------------------------------------------------------------
  public static float dp2px( Context aContext, float aDP )
  {
    final float scale = aContext.getResources().getDisplayMetrics().density;
    return aDP * scale;
  }
  
  //---------------------------------------------------------------------------
  public static float px2dp( Context aContext, float aPX )
  {
    final float scale = aContext.getResources().getDisplayMetrics().density;
    return aPX / scale;
  }
  
  //---------------------------------------------------------------------------
  public static int getScreenDpi()
  {
    int screenDpi;
    // Below API 17 the device density comes from the static DENSITY_DEVICE field by reflection
    // (hence getInt(null)); if that fails, or on newer versions, densityDpi from the display
    // metrics is used.
    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 )
    {
      try
      {
        screenDpi = DisplayMetrics.class.getField("DENSITY_DEVICE").getInt(null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        screenDpi = App.sActivity.getResources().getDisplayMetrics().densityDpi;
      }
    }
    else
    {
      screenDpi = App.sActivity.getResources().getDisplayMetrics().densityDpi;
    }
    return screenDpi;
  }
  
  //---------------------------------------------------------------------------
  private static Path sPath = new Path();
  private static RectF sRectF = new RectF();
  /**
   * Builds a closed rounded rectangle in the shared sPath, starting at the top edge and going
   * round counter-clockwise on screen through the four corner arcs. Each corner changes only two
   * fields of the shared sRectF, so the order of steps matters. With left 0, top 0, right 100,
   * bottom 50 and radius 10 the path runs (10,0), arc to (0,10), line to (0,40), arc to (10,50),
   * line to (90,50), arc to (100,40), line to (100,10), arc back to (90,0). The returned Path is
   * overwritten by the next call of either overload.
   */
  public static Path getRoundRect( int aLeft, int aTop, int aRight, int aBottom, int aR )
  {
    int twoR = aR * 2;
    sPath.reset();
    sPath.moveTo(aLeft + aR, aTop);
    sRectF.set(aLeft, aTop, aLeft + twoR, aTop + twoR);
    sPath.arcTo(sRectF, 270f, -90f);
    sPath.lineTo(aLeft, aBottom - aR);
    sRectF.top = aBottom - twoR;
    sRectF.bottom = aBottom;
    sPath.arcTo(sRectF, 180f, -90f);
    sPath.lineTo(aRight - aR, aBottom);
    sRectF.left = aRight - twoR;
    sRectF.right = aRight;
    sPath.arcTo(sRectF, 90f, -90f);
    sPath.lineTo(aRight, aTop + aR);
    sRectF.top = aTop;
    sRectF.bottom = aTop + twoR;
    sPath.arcTo(sRectF, 0f, -90f);
    sPath.close();
    return sPath;
  }
  
  //---------------------------------------------------------------------------
  public static Path getRoundRect( float aLeft, float aTop, float aRight, float aBottom, float aR )
  {
    // Same construction as the int overload, with float coordinates and radius, writing into the
    // same shared sPath and sRectF.
    float twoR = aR * 2;
    sPath.reset();
    sPath.moveTo(aLeft + aR, aTop);
    sRectF.set(aLeft, aTop, aLeft + twoR, aTop + twoR);
    sPath.arcTo(sRectF, 270f, -90f);
    sPath.lineTo(aLeft, aBottom - aR);
    sRectF.top = aBottom - twoR;
    sRectF.bottom = aBottom;
    sPath.arcTo(sRectF, 180f, -90f);
    sPath.lineTo(aRight - aR, aBottom);
    sRectF.left = aRight - twoR;
    sRectF.right = aRight;
    sPath.arcTo(sRectF, 90f, -90f);
    sPath.lineTo(aRight, aTop + aR);
    sRectF.top = aTop;
    sRectF.bottom = aTop + twoR;
    sPath.arcTo(sRectF, 0f, -90f);
    sPath.close();
    return sPath;
  }
  
  //---------------------------------------------------------------------------
  @SuppressLint("NewApi")
  public static long getAvailableMemory()
  {
    // Fills the shared sMemoryInfo and returns its availMem, the system-wide available memory in
    // bytes.
    ActivityManager activityManager = (ActivityManager)App.sActivity.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(sMemoryInfo); 
    return sMemoryInfo.availMem;
  }
  
  //---------------------------------------------------------------------------
  private static int[] sPid = new int[] { 0 };
  /**
   * Reused by getAvailableMemory; it is declared after that method but static fields are
   * initialized before any static method can run.
   */
  private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();
  /**
   * Queries memory info for this process only through the one-element sPid array; getTotalPss is
   * in kilobytes, so it is multiplied by 1024 to give bytes.
   */
  public static long getUsedMemory()
  {
    ActivityManager activityManager = (ActivityManager)App.sActivity.getSystemService(Context.ACTIVITY_SERVICE);
    sPid[0] = android.os.Process.myPid();
    return activityManager.getProcessMemoryInfo(sPid)[0].getTotalPss() * 1024;
  }
  
  //---------------------------------------------------------------------------
  public static long getTotalMemory()
  {
    // 128000000 is returned when /proc/meminfo cannot be read.
    long result = 128000000;
    try
    {
      RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
      // Reads only the first line, such as "MemTotal:     3809036 kB": the text before " kB" is
      // split on spaces and the last piece, 3809036, times 1024 gives bytes.
      String[] memTotalFields = reader.readLine().split(" kB")[0].split(" ");
      result = Long.parseLong(memTotalFields[memTotalFields.length - 1]) * 1024;
      reader.close();
    }
    catch(IOException e)
    {
      
    }
    return result;
  }
  
  //---------------------------------------------------------------------------
  public static boolean openBrowser( String aURI )
  {
    boolean result = false;

    Uri uri = Uri.parse(aURI);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    PackageManager packageManager = App.sActivity.getPackageManager();
    @SuppressWarnings("deprecation")
    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
    // The intent is started only when at least one activity can handle it, so an unhandled URI
    // returns false instead of failing in startActivity.
    if(activities.size() > 0)
    {
        App.sActivity.startActivity(intent);
        result = true;
    }

    return result;
  }
  
  //---------------------------------------------------------------------------
  public static int darken( int aColor, int aPercent )
  {
    // Subtracts aPercent of 255 from each channel with integer math and clamps to 0..255, always
    // with full alpha: 20 percent removes 51, so red 200 becomes 149 and red 30 becomes 0.
    return Color.argb(0xFF,
        Math.max(0, Math.min(0xFF, Color.red(aColor) - aPercent * 0xFF / 100)),
        Math.max(0, Math.min(0xFF, Color.green(aColor) - aPercent * 0xFF / 100)),
        Math.max(0, Math.min(0xFF, Color.blue(aColor) - aPercent * 0xFF / 100)));
  }
  
  //---------------------------------------------------------------------------
  public static int lighten( int aColor, int aPercent )
  {
    // Mirror of darken: adds aPercent of 255 per channel and clamps at 255, so 20 percent turns
    // green 220 into 255; alpha is forced to 0xFF.
    return Color.argb(0xFF,
        Math.max(0, Math.min(0xFF, Color.red(aColor) + aPercent * 0xFF / 100)),
        Math.max(0, Math.min(0xFF, Color.green(aColor) + aPercent * 0xFF / 100)),
        Math.max(0, Math.min(0xFF, Color.blue(aColor) + aPercent * 0xFF / 100)));
  }
  
  //---------------------------------------------------------------------------
  public static String getOsVersion()
  {
    return android.os.Build.VERSION.RELEASE;
  }
  
  //---------------------------------------------------------------------------
  public static String createDeviceID( Activity act )
  {
    // Starts from the secure ANDROID_ID; when it is null or equals one fixed value, the telephony
    // device id is tried instead.
    String id = Settings.Secure.getString( act.getContentResolver(), Settings.Secure.ANDROID_ID );
    if( id == null || id.compareToIgnoreCase("9774d56d682e549c") == 0 )
      id = ((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    
    // As a last resort 32 lowercase hex digits are built from a random UUID, each half written low
    // byte first as in generateGUID; this value differs on every call, so only the cached copy in
    // getDeviceID stays stable.
    if( id == null )
    {
      StringBuilder sb = new StringBuilder();
      UUID uuid = UUID.randomUUID();
      long u = uuid.getMostSignificantBits();
      long l = uuid.getLeastSignificantBits();
      int i = 0;
      for(; i < 8; i++)
      {
        sb.append( String.format("%02x", (byte)(u & 0xFF) ) );
        u >>= 8;
      }
      for(; i < 16; i++)
      {
        sb.append( String.format("%02x", (byte)(l & 0xFF)) );
        l >>= 8;
      }
      id = sb.toString();
    }
    return id;
  }
  
  //---------------------------------------------------------------------------
  static String sDeviceID;
  /**
   * Preferences file and key under which getDeviceID stores the generated id.
   */
  static final String PREFS_FILE = "prefs.dat";
  static final String PREFS_DEVICE_ID = "deviceID";
  /**
   * The id is looked up in memory, then in preferences, and only then generated. A new id is the
   * device model with spaces turned into underscores, "_", and the createDeviceID result, e.g.
   * model "Pixel 5" gives "Pixel_5_<id>"; commit writes it synchronously so later launches read
   * the same value.
   */
  public static String getDeviceID()
  {
    if( sDeviceID == null )
    {
      Activity context = App.sActivity;
      SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );
      sDeviceID = prefs.getString( PREFS_DEVICE_ID, null );
      if( sDeviceID == null )
      {
        sDeviceID = Build.MODEL.replace( " ", "_" ) + "_" + createDeviceID( context );
        prefs.edit().putString( PREFS_DEVICE_ID, new String( sDeviceID ) ).commit();
      }
    }
    return sDeviceID;
  }
  
  //---------------------------------------------------------------------------
  public final static String getMD5( String aStr )
  {
    // An empty string is returned when MD5 is unavailable.
    String md5 = new String();
    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so non-ASCII input hashes according to that
      // charset.
      md.update( aStr.getBytes() );
      
      byte[] messageDigest = md.digest();
      StringBuilder hexString = new StringBuilder();
      for (byte ch : messageDigest )
      {
        // Each digest byte is masked to 0..255 and left-padded to two lowercase hex digits, e.g.
        // 0x0A becomes "0a", giving 32 characters in all.
        String h = Integer.toHexString( 0xFF & ch );
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      md5 = hexString.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    
    return md5;
  }
  //---------------------------------------------------------------------------
  public static String getNetAddress()
  {
    String result = null;
    // The Wi-Fi MAC address is used whenever a WifiManager is available; only without one is the
    // Bluetooth adapter address tried, and null is returned when neither exists.
    WifiManager wifi = (WifiManager)App.sActivity.getSystemService(Context.WIFI_SERVICE);
    if(wifi != null)
    {
        WifiInfo info = wifi.getConnectionInfo();
        result = info.getMacAddress();
    }
    else
    {
      BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
      if(bluetooth != null)
      {
          result = bluetooth.getAddress();
      }
    }        
    return result;
  }
  
  //---------------------------------------------------------------------------
  public static void getMD5( byte[] aSalt, byte[] aPwd, byte[] aResBytes )
  {
    // Hashes aSalt followed by aPwd and writes the digest into aResBytes; the array must hold at
    // least 16 bytes, otherwise digest throws and the exception goes to error with aResBytes left
    // unfilled.
    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update( aSalt );
      md.update( aPwd );
      md.digest( aResBytes, 0, aResBytes.length );
    }
    catch( Exception e )
    {
      error( e.toString() );
    }
  }
  
  //---------------------------------------------------------------------------
  public static String getMimeTypeByFileExt( String ext )
  {
    // ext is an extension without the dot, such as "png"; null comes back for unknown extensions.
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
  }
  
  //---------------------------------------------------------------------------
  static int getTimeZoneRawOffset()
  {
    // Offsets are in milliseconds: the raw offset ignores daylight saving, while the current
    // offset below includes it for the present instant.
    return TimeZone.getDefault().getRawOffset(); 
  }
  
  //---------------------------------------------------------------------------
  static int getTimeZoneCurrentOffset()
  {
    return TimeZone.getDefault().getOffset( System.currentTimeMillis() );
  }
  
  //---------------------------------------------------------------------------
  static int getTimeZoneDSTSavings()
  {
    return TimeZone.getDefault().getDSTSavings(); 
  }

  //---------------------------------------------------------------------------
  static boolean isDaylightTime()
  {
    // Checks whether the default zone observes daylight time at the current moment.
    return TimeZone.getDefault().inDaylightTime( new Date() ); 
  }
  
  //---------------------------------------------------------------------------
  static String getDefaultTimeZoneID()
  {
    return TimeZone.getDefault().getID();
  }
  
  //---------------------------------------------------------------------------
  static void showToast( String aText )
  {
    Toast.makeText(App.sActivity, aText, Toast.LENGTH_SHORT).show();
  }
  
  //---------------------------------------------------------------------------
  static byte[] compressBitmap( Bitmap aBmp, boolean aIsJPG )
  {
    byte[] res = null;
    
    // Quality 100 is passed for both formats; PNG is lossless and ignores it. null is returned
    // when compress reports failure.
    Bitmap.CompressFormat compressFormat = aIsJPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    if( aBmp.compress(compressFormat, 100, stream) )
      res = stream.toByteArray();
    
    return res;
  }
  
  //---------------------------------------------------------------------------
  public static Bitmap createBitmap( int[] aPixels, int aW, int aH )
  {
    // aPixels must hold at least aW * aH ARGB values in row order.
    return Bitmap.createBitmap(aPixels, aW, aH, Bitmap.Config.ARGB_8888);
  }
  
  //---------------------------------------------------------------------------
  public static boolean isTablet()
  {
    // Counts LARGE and XLARGE screen-size classes as tablets by comparing the masked size value.
    return (App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
  
  //---------------------------------------------------------------------------
  public static int getShortSizeDP()
  {
    // Converts the shorter raw screen side from pixels to dp with integer math: 1080 px at 480 dpi
    // gives 1080 * 160 / 480 = 360.
    Point size = getScreenSize();
    return Math.min(size.x, size.y) * DisplayMetrics.DENSITY_DEFAULT / getScreenDpi();
  }

  //---------------------------------------------------------------------------
  @SuppressLint({ "NewApi", "DefaultLocale" })
  @SuppressWarnings("deprecation")
  public static Point getScreenSize()
  {
    // Returns the full physical display size including system bars, or (0,0) when there is no
    // activity or, on API 17 and later, the reflective call fails.
    Point point = new Point();
    Activity context = App.sActivity;
    if( context != null )
    {
      Display display = context.getWindowManager().getDefaultDisplay();
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
      {
        // getRealSize is called via reflection
        java.lang.reflect.Method methodS = null;
        try
        {
          methodS = Display.class.getMethod("getRealSize", new Class[] { Point.class });
          methodS.invoke(display, point);
        }
        catch(Throwable t)
        {
        }
      }
      else
      {
        // Before API 17 the hidden getRawWidth and getRawHeight are tried, falling back to
        // getWidth and getHeight, which exclude system decorations.
        java.lang.reflect.Method methodW = null, methodH = null;
        try
        {
          methodW = Display.class.getMethod("getRawWidth");
          methodH = Display.class.getMethod("getRawHeight");
          methodW.setAccessible(true);
          methodH.setAccessible(true);
          
          point.x = ((Integer)methodW.invoke(display)).intValue();
          point.y = ((Integer)methodH.invoke(display)).intValue();
        }
        catch(Throwable t)
        {
          point.x = display.getWidth();
          point.y = display.getHeight();
        }
      }
    }
    return point;
  }
  
  /**
   * -1 means not yet computed; the value is computed on first use and cached, but stays -1 and is
   * retried on each call if there is no activity or the resource is missing.
   */
  private static int sStatusBarHeight = -1;
  public static int getStatusBarHeight()
  {
    if( sStatusBarHeight == -1 )
    {
      Activity context = App.sActivity;
      if( context != null )
      {
        // Navigation parameters are resolved first because sHasNavBar decides the special case
        // below.
        if( sNavBarHeight == -1 )
          initNavParams();
        
        Resources res = context.getResources();
        
        // With a navigation bar, API 16 exactly and an XLARGE screen the status bar height is
        // taken as 0 instead of the system dimension.
        if( sHasNavBar && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN &&
            (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE )
          sStatusBarHeight = 0;
        else
        {
          int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
          if (resourceId > 0) {
            try {
              sStatusBarHeight = res.getDimensionPixelSize(resourceId);
            } catch (Resources.NotFoundException e) { }
          }
        }
      }      
    }
    return sStatusBarHeight;
  }
  
  /**
   * Shared navigation-bar state filled by initNavParams; -1 in the size fields means initNavParams
   * has not yet set them.
   */
  static boolean sHasNavBar = false;
  static int sNavBarHeight = -1;
  static int sNavBarLandscapeHeight = -1;
  static int sNavBarWidth = -1;
  /**
   * Decides whether a navigation bar is present, then reads its sizes from system dimension
   * resources. The landscape height and width start at 0, while sNavBarHeight is set only when a
   * bar is found and the resource exists, so getNavigationBarHeight can run this method again on
   * later calls. It calls getScreenSize and getShortSizeDP, so App.sActivity must be set.
   */
  static void initNavParams()
  {
    Activity context = App.sActivity;
    if( context != null )
    {
      Resources res = context.getResources();
      int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
      if (resourceId > 0)
      {
        try
        {
          sHasNavBar = res.getBoolean(resourceId);
        }
        catch (Resources.NotFoundException e) { }
      }
      
      // "qemu.hw.mainkeys" overrides the resource setting: "1" - hardware keys, "0" - navigation bar
      try
      {
        // android.os.SystemProperties is read by reflection; any failure here leaves the
        // resource-based value of sHasNavBar unchanged.
        Method method = Class.forName("android.os.SystemProperties").getMethod("get", new Class[] { String.class });
        String navBarOverride = (String) method.invoke(null, "qemu.hw.mainkeys");
        if ("1".equals(navBarOverride))
          sHasNavBar = false;
        else if ("0".equals(navBarOverride))
        {
          // With the override "0" a bar is only set when the raw height differs from the app's
          // display height; equal heights keep the resource value.
          Point rawSize = getScreenSize();
          @SuppressWarnings("deprecation")
          Display d = context.getWindowManager().getDefaultDisplay();
          if( rawSize.y != d.getHeight() )
            sHasNavBar = true;
        }
        else
        {
          // Without an override, on API 19 and later the bar is assumed exactly when raw size and
          // app display size differ in either dimension.
          if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
          {
            Point rawSize = getScreenSize();
            @SuppressWarnings("deprecation")
            Display d = context.getWindowManager().getDefaultDisplay();
            sHasNavBar = !(rawSize.x == d.getWidth() && rawSize.y == d.getHeight());
          }
        }
      }
      catch (Exception e)
      {
      }
      
      sNavBarLandscapeHeight = 0;
      sNavBarWidth = 0;
      if( sHasNavBar )
      {
        resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
          try
          {
            sNavBarHeight = res.getDimensionPixelSize(resourceId);
          }
          catch (Resources.NotFoundException e) { }
        }
        // The short side in dp picks which size to read: below 570 dp the bar width is read;
        // otherwise, on API 17+ or below 720 dp, the landscape height is read and the width stays
        // 0.
        int shortSizeDP = getShortSizeDP();
        if( shortSizeDP < 570 )
        {
          resourceId = res.getIdentifier("navigation_bar_width", "dimen", "android");
          if (resourceId > 0)
          {
            try
            {
              sNavBarWidth = res.getDimensionPixelSize(resourceId);
            }
            catch (Resources.NotFoundException e) { }
          }
        }
        else
        {
          if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 || shortSizeDP < 720 )
          {
            sNavBarWidth = 0;
            
            resourceId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            if (resourceId > 0)
            {
              try
              {
                sNavBarLandscapeHeight = res.getDimensionPixelSize(resourceId);
              }
              catch (Resources.NotFoundException e) { }
            }
          }
        }
      }
    }
  }
  /**
   * All three getters return 0 when no navigation bar was detected, whatever the stored size.
   */
  public static int getNavigationBarHeight()
  {
    if( sNavBarHeight == -1 )
      initNavParams();
    return sHasNavBar ? sNavBarHeight : 0;
  }
  public static int getNavigationBarHeightLandscape()
  {
    if( sNavBarLandscapeHeight == -1 )
      initNavParams();
    return sHasNavBar ? sNavBarLandscapeHeight : 0;
  }
  public static int getNavigationBarWidth()
  {
    if( sNavBarWidth == -1 )
      initNavParams();
    return sHasNavBar ? sNavBarWidth : 0;
  }
  
  /**
   * Shared result of getWorkArea, overwritten on every call.
   */
  private static Rect sRect = new Rect();
  /**
   * Starts from the raw screen size and removes the status bar and the navigation bar for the
   * current orientation. For a 1080x2340 portrait screen with a 63 px status bar and a 126 px
   * navigation bar the rectangle is (0,0,1080,2151). In landscape the navigation width is also
   * taken off the right side. null is returned without an activity.
   */
  public static Rect getWorkArea()
  {
    Rect res = null;
    Activity context = App.sActivity;
    if( context != null )
    {
      Point size = getScreenSize();
      int orient = getScreenOrientation();

      boolean isPortrate = orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orient == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      int navHeight;
      if( isPortrate )
        navHeight = getNavigationBarHeight();
      else
        navHeight = getNavigationBarHeightLandscape();
      int navWidth = isPortrate ? 0 : getNavigationBarWidth();
      
      sRect.left = 0;
      sRect.top = 0;
      sRect.right = size.x - navWidth;
      sRect.bottom = size.y - getStatusBarHeight() - navHeight;

      res = sRect;
    }
    return res;
  }
  
  public static int getScreenOrientation()
  {
    Display display = App.sActivity.getWindowManager().getDefaultDisplay();
    return getScreenOrientationByRotation(display.getRotation());
  }
  /**
   * Maps a Surface rotation to an ActivityInfo orientation relative to the device's natural
   * orientation. On the first call the natural orientation is fixed from that rotation and the raw
   * size: at ROTATION_0 or 180, width <= height means portrait-natural; at 90 or 270, width >=
   * height means the same. A 2560x1600 tablet at ROTATION_0 is landscape-natural, so ROTATION_90
   * maps to REVERSE_PORTRAIT. Any other rotation value returns UNSPECIFIED.
   */
  public static int getScreenOrientationByRotation( int rotation )
  {
    int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    
    if( !sNativeOrientationWasDefined)
    {
      Point size = getScreenSize();
      sPortraitIsNative = ( ( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) && size.x <= size.y ) ||
                          ( ( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ) && size.x >= size.y );
      sNativeOrientationWasDefined = true;
    }
    
    if( sPortraitIsNative )
    {
      switch( rotation ) {
      case Surface.ROTATION_0 :
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      case Surface.ROTATION_90 :
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case Surface.ROTATION_180 :
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        break;
      case Surface.ROTATION_270 :
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break;
      }
    }
    else
    {
      switch( rotation )
      {
      case Surface.ROTATION_0 :
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case Surface.ROTATION_90 :
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        break;
      case Surface.ROTATION_180 :
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break;
      case Surface.ROTATION_270 :
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      }
    }
    return orientation;
  }
  /**
   * Cached by getScreenOrientationByRotation; once sNativeOrientationWasDefined is true,
   * sPortraitIsNative is not recomputed.
   */
  static boolean sNativeOrientationWasDefined;
  static boolean sPortraitIsNative = true;
  
  /**
   * Picks the "logo/logo_<W>x<H>.png" asset that best fits a screen of the given pixel size, or
   * returns null when none parses. Each candidate is scaled by the larger ratio k so it covers the
   * screen; p is the share of the scaled image that stays on screen, and the score is p cubed
   * times 0.9/k when upscaling or k when downscaling. For a 1080x1920 screen, a 1080x1920 image
   * scores 1, 1440x2560 scores 0.75 and 540x960 scores 0.45. Ties keep the earliest name in the
   * listing.
   */
  static String chooseSplash( double aWidthPixels, double aHeightPixels )
  {
    String res = null;
    String[] dirs = getAssetList("logo");
    int length = dirs.length;
    if( dirs != null && length > 0 )
    {
      int[] width = new int[dirs.length];
      int[] height = new int[dirs.length];
      
      for( int i = 0; i < length; i++ )
      {
        String s = dirs[i];
        if( s.startsWith("logo_") && s.endsWith(".png") )
        {
          // For "logo_720x1280.png" the text between the prefix and ".png" splits into "720" and
          // "1280"; a name without "x" or with non-numbers gets width 0 and is skipped in scoring.
          String[] nums = s.substring(5, s.length() - 4).split("x");
          try
          {
            width[i] = Integer.parseInt( nums[0] );
            height[i] = Integer.parseInt( nums[1] );
          }
          catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
          {
            width[i] = 0;
            height[i] = 0;
          }
        }
      }
      
      int idx = -1;
      double param = 0, maxp = 0;
      for( int i = 0; i < length; i++ )
      {
        if( width[i] > 0 )
        {
          final double kx = aWidthPixels / width[i],
                       ky = aHeightPixels / height[i],
                       k = Math.max( kx, ky ),
                       p = ( aWidthPixels * aHeightPixels ) / ( k * k * width[i] * height[i] );
          param = p * p * p * ( k > 1 ? 0.9 / k : k );
          if( idx == -1 )
          {
            idx = i;
            maxp = param;
          }
          else
          if( param > maxp )
          {
            idx = i;
            maxp = param;
          }
        }
      }
      final int smallWidth = (int) ( aWidthPixels < aHeightPixels ? aWidthPixels : aHeightPixels );
      if( idx != -1 )
        res = "logo/" + dirs[idx];
    }
    return res;
  }
  
  //-----------------------------------------------------------------------   
  static void printTime()
  {
    // The first call sets both reference times; each call reports elapsed time since the previous
    // call and since the first.
    long now = System.currentTimeMillis();
    if( sStartTime == 0 )
      sStartTime = now;
    if( sPrevTime == 0 )
      error( "Start time: " + now );
    else
      error( "Current time: " + now + ", from prev = " + ( now - sPrevTime ) + ", from start = " + ( now - sStartTime ) );
    sPrevTime = now;
  }
  static long sStartTime,
              sPrevTime;
  
  static int getAndroidVersionCode()
  {
    return Build.VERSION.SDK_INT;
  }
  
  //-----------------------------------------------------------------------------
  // Geo
  //-----------------------------------------------------------------------------
  public static Address createAddressData( String aLocality, String aAdminArea, String aPostalCode, String aCountryName, String aThoroughfare, String aSubThoroughfare )
  {
    // Builds an Address in the default locale with only the given fields set; all other fields
    // keep their defaults.
    Address addr = new Address(Locale.getDefault());
    addr.setLocality(aLocality);
    addr.setAdminArea(aAdminArea);
    addr.setPostalCode(aPostalCode);
    addr.setCountryName(aCountryName);
    addr.setThoroughfare(aThoroughfare);
    addr.setSubThoroughfare(aSubThoroughfare);
    return addr;
  }
  
  //-----------------------------------------------------------------------------
  public static Location createLocation(long aTime, double aLat, double aLon, double aAlt, float aBearing, float aSpeed, float aAccuracy)
  {
    // The passive provider name only labels the Location; it is not requested from the system.
    Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
    loc.setTime(aTime);
    
    loc.setLongitude(aLon);
    loc.setLatitude(aLat);
    loc.setAltitude(aAlt);
    loc.setBearing(aBearing);
    loc.setSpeed(aSpeed);
    loc.setAccuracy(aAccuracy);
    return loc;
  }
  
  public static Uri createUri( String aUri )
  {
    return Uri.parse( aUri );
  }
  
  static boolean isDeviceSlow()
  {
    int screenLayout = App.sActivity.getResources().getConfiguration().screenLayout;
    screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    int procNum = Runtime.getRuntime().availableProcessors();
    // Compares the screen-size class (SMALL 1, NORMAL 2, LARGE 3, XLARGE 4) with twice the
    // processor count: above API 10 a LARGE screen with one core counts as slow (3 >= 2), while
    // with two cores it does not (3 >= 4 fails); on API 10 and below the comparison is strict.
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && screenLayout >= 2 * procNum ||
           Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && screenLayout > 2 * procNum;
  }
  
  /**
   * Walks the tree depth first and deletes only regular files; directories, including aDir itself,
   * stay in place.
   */
  private static void clearDirRecursivly( File aDir )
  {
    if( aDir.exists() )
    {
      if( aDir.isDirectory() )
      {
        for( File f : aDir.listFiles() )
          clearDirRecursivly( f );
      }
      else
      {
        aDir.delete();
      }
    }
  }
  private static void clearDirRecursivly( String aPath )
  {
  }
  private static void copyDirs( String aSource, String aDest, Vector<String> aDirsToCopy )
  {
  }
  
  static void backupFiles( Context aContext )
  {
  }
  
  static void restoreFiles( Context aContext )
  {
  }
  
  static File getSharedFile( String aPath )
  {
    return null;
  }
  
  static long getLocalTimeMillis()
  {
    // Adds the default zone's current offset, daylight saving included, to UTC milliseconds: with
    // a +3 h offset 10800000 ms are added.
    long now = System.currentTimeMillis();
    TimeZone tz = TimeZone.getDefault();
    return now + tz.getOffset( now );
  }
  
  public static String getContentPath( String aId )
  {
    String res = null;
    Uri uri = Uri.parse(aId);
    ContentResolver cr = App.sActivity.getContentResolver();
    String[] projection = new String[] { MediaStore.MediaColumns.DATA };
    // Queries only the DATA column of aId; null is returned when the cursor is null or empty, and
    // the cursor is closed on both paths.
    Cursor c = cr.query(uri, projection, null, null, null);
    if( c != null && c.moveToFirst() )
    {
      res = c.getString( c.getColumnIndex( MediaStore.MediaColumns.DATA ) );
      c.close();
    }
    else if( c != null )
      c.close();
    return res;
  }
  
  /**
   * String forms of the external MediaStore image, video and audio collection URIs.
   */
  final static String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(),
                      sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(),
                      sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
  
  public static boolean removeContent( String aMediaId )
  {
    boolean result = false;
    Uri url = Uri.parse( aMediaId );
    ContentResolver cr = App.sActivity.getContentResolver();
    String[] projection = new String[] { MediaStore.MediaColumns.DATA };
    // The file path is read and the cursor closed before the row is deleted, because the path
    // cannot be queried once the row is gone.
    Cursor c = cr.query(url, projection, null, null, null);
    if( c != null && c.moveToFirst() )
    {
      int colDataIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
      String filePath = c.getString(colDataIndex);
      c.close();
      // The file on disk is deleted only when the content resolver reports at least one row
      // removed, and true is then returned even if the file was already gone.
      int deleted = cr.delete( url, null, null );
      if(deleted > 0)
      {
        File f = new File(filePath);
        if( f.exists() )
          f.delete();
        result = true;
      }
    }
    else if( c != null )
      c.close();
    return result;
  }
}
