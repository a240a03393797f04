/*
 * Reads and writes the system clipboard as plain text, HTML, date or numeric values, and picks one
 * of two mechanisms by API level. On HONEYCOMB and later it reaches ClipboardManager, ClipData and
 * ClipDescription through reflection: dates and numbers get their own MIME types, and the value
 * travels as the last path segment of a content URI. Older levels use the text-only
 * ClipboardManager and mark dates and numbers with a text prefix. The typed getters and setters
 * all go through getComplexData and setComplexData, and hasType on old platforms also reads
 * through getComplexData. hasType, getComplexData and setComplexData return false, null or nothing
 * when App.sActivity is null.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class Clipboard 
{
    static final String TEXT_PLAIN_MIMETYPE	= "text/plain";
    static final String TEXT_HTML_MIMETYPE	= "text/html";
	/**
	 * Besides tagging the clip description, these MIME types become the URI authority and first
	 * path segment in setComplexData, so the value can be read back as the URI's last segment.
	 */
	static final String NUMERIC_MIMETYPE	= "com.e1c.mobile/numeric";
	static final String DATE_MIMETYPE	     = "com.e1c.mobile/date";
	/**
	 * Used only on the pre-HONEYCOMB text clipboard: setComplexData prepends them, getComplexData
	 * strips them, and hasType tells the type by them.
	 */
	static final String NUMERIC_TYPE	= "numeric:";
	static final String DATE_TYPE	= "date:";

//Clipboard type codes
	static final int ePlainText			= 0;
	/**
	 * Codes accepted by hasType; any other value makes it return false.
	 */
	static final int eDate				= 1;
	static final int eNumeric			= 2;

	public Clipboard()
	{
	}
	
	/**
	 * Reports whether the clipboard holds data of the given type code; any reflection failure is
	 * logged and reported as false.
	 */
	public static boolean hasType(int clipboardType)
	{
		if (App.sActivity == null)
			return false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				Class<?> ClipboardManagerClass = Class.forName("android.content.ClipboardManager"); 
				Method ClipboardManager_method = ClipboardManagerClass.getMethod("hasPrimaryClip"); 
				Object clipboardManager = App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				Boolean hasClip = (Boolean)ClipboardManager_method.invoke(clipboardManager);
				if ( ! hasClip )
					return false;

				ClipboardManager_method = ClipboardManagerClass.getMethod("getPrimaryClipDescription");
				Class<?> ClipDescriptionClass = Class.forName("android.content.ClipDescription");
				Object primaryClipDescription = ClipboardManager_method.invoke(clipboardManager);
				Method ClipDescription_hasMimeType = ClipDescriptionClass.getMethod("hasMimeType", String.class);
				// A clip written by setComplexData with a date or numeric type lists both that
				// type and text/plain, so hasType reports true for both eDate and ePlainText, or
				// eNumeric and ePlainText.
				switch (clipboardType)
				{
					case ePlainText:
						return (Boolean) ClipDescription_hasMimeType.invoke(primaryClipDescription, TEXT_PLAIN_MIMETYPE);
					case eDate:
						return (Boolean) ClipDescription_hasMimeType.invoke(primaryClipDescription, DATE_MIMETYPE);
					case eNumeric:
						return (Boolean) ClipDescription_hasMimeType.invoke(primaryClipDescription, NUMERIC_MIMETYPE);
					default:
						return false;
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
		{
			// An empty prefix reads the whole text, so a date or numeric prefix reaches the checks
			// below.
			String clipboardText = getComplexData(TEXT_PLAIN_MIMETYPE, "");
			if (clipboardText == null || clipboardText.isEmpty())
				return false; //early exit: the text is empty, so we don't have any data for any clipboard type

			// For example "date:X" answers true only for eDate, so such text is not reported as
			// plain text.
			if (clipboardText.startsWith(DATE_TYPE))
				return clipboardType == eDate;
			if (clipboardText.startsWith(NUMERIC_TYPE))
				return clipboardType == eNumeric;

			return clipboardType == ePlainText;
		}
	}
	
	/**
	 * Returns the clipboard value for mimeType, or null when nothing matches or a failure occurs.
	 * On new platforms plainTextPrefix is ignored. On old ones a non-null prefix returns the text
	 * after it, and a null prefix returns only untagged text.
	 */
	public static String getComplexData(String mimeType, String plainTextPrefix)
	{
		String result = null;
		
		if (App.sActivity == null)
			return null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				Class<?> ClipboardManagerClass = Class.forName("android.content.ClipboardManager"); 
				Method ClipboardManager_method = ClipboardManagerClass.getMethod("hasPrimaryClip"); 
				Object clipboardManager = App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				Boolean hasClip = (Boolean)ClipboardManager_method.invoke(clipboardManager);
				if ( !hasClip )
					return null;
				
				ClipboardManager_method = ClipboardManagerClass.getMethod("getPrimaryClip");
				Object primaryClip = ClipboardManager_method.invoke(clipboardManager);

				ClipboardManager_method = ClipboardManagerClass.getMethod("getPrimaryClipDescription");
				Class<?> ClipDescriptionClass = Class.forName("android.content.ClipDescription");
				Object primaryClipDescription = ClipboardManager_method.invoke(clipboardManager);
				Method ClipDescription_getMimeTypeCount = ClipDescriptionClass.getMethod("getMimeTypeCount");
				int numberOfTypes = (Integer) ClipDescription_getMimeTypeCount.invoke(primaryClipDescription);
				
				Class<?> ClipDataClass = Class.forName("android.content.ClipData"); 
				Method ClipData_getItemAt = ClipDataClass.getMethod("getItemAt", int.class);
				Method ClipDescription_getMimeType = ClipDescriptionClass.getMethod("getMimeType", int.class);
				
				Class<?> ClipDataItemClass = Class.forName("android.content.ClipData$Item"); 
				Method ClipDataItem_getText = ClipDataItemClass.getMethod("getText");
				Method ClipDataItem_getUri = ClipDataItemClass.getMethod("getUri");

				// The MIME types describe the whole clip, so a match is read from its first item.
				for (int i = 0; i < numberOfTypes; ++i)
				{
					String mime = (String) ClipDescription_getMimeType.invoke(primaryClipDescription, i);
					// Only an exact string match selects the type, and the search stops at the
					// first match.
					if (mime.compareTo(mimeType) == 0)
					{
						Object clipDataItem = ClipData_getItemAt.invoke(primaryClip, 0);

						// Plain text comes from the item's text; date and numeric values come from
						// the last segment of the item's URI. A match on any other MIME type
						// leaves result null.
						if (TEXT_PLAIN_MIMETYPE.compareTo(mimeType) == 0)
						{
							result = ClipDataItem_getText.invoke(clipDataItem).toString();
						} 
						else if (DATE_MIMETYPE.compareTo(mimeType) == 0 || NUMERIC_MIMETYPE.compareTo(mimeType) == 0) 
						{
							Uri dataUri = null;
							dataUri = (Uri) ClipDataItem_getUri.invoke(clipDataItem);
							if(dataUri != null)
							{
								result = dataUri.getLastPathSegment();
							}
						}
						break;
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			ClipboardManager clipboard = (ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence clipboardChars = clipboard.getText();
			String clipboardText = clipboardChars != null ? clipboardChars.toString() : null;
			if (clipboardText != null)
			{
				// For example, text "numeric:42" with prefix "numeric:" gives "42", an empty
				// prefix gives the whole text, and text without the prefix gives null.
				if (plainTextPrefix != null)
				{
					if (clipboardText.startsWith(plainTextPrefix))
						result = clipboardText.substring(plainTextPrefix.length(), clipboardText.length());
				}
				else
				{
					// A null prefix means plain text was asked for, so text tagged as a date or
					// number is withheld.
					if (!clipboardText.startsWith(DATE_TYPE) && !clipboardText.startsWith(NUMERIC_TYPE))
						result = clipboardText;
				}
			}
		}

		return result;
	}
	
	/**
	 * The null prefix keeps date- or number-tagged text out of plain-text reads on old platforms.
	 */
	public static String getPlainText()
	{
		return getComplexData(TEXT_PLAIN_MIMETYPE, null);
	}
	
	public static String getDate()
	{
		return getComplexData(DATE_MIMETYPE, DATE_TYPE);
	}
	
	public static String getNumeric()
	{
		return getComplexData(NUMERIC_MIMETYPE, NUMERIC_TYPE);
	}

	/**
	 * Replaces the clipboard contents with one item that carries rawText, HTML text where
	 * supported, and a content URI built from aDataString. Its description lists mimeType plus
	 * text/plain, so text-only readers still receive rawText. Errors on the reflective path are
	 * discarded silently. Old platforms store only text.
	 */
	public static void setComplexData(String label, String aDataString, String rawText, String mimeType, String plainTextPrefix, String htmlText)
	{
		if (App.sActivity == null)
			return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
	        try
	        {
	        	Class<?> ClipboardManagerClass = Class.forName("android.content.ClipboardManager"); 
	        	Class<?> ClipDataClass = Class.forName("android.content.ClipData"); 
	        	Class<?> ClipDataItemClass = Class.forName("android.content.ClipData$Item");
				Method ClipboardManager_setPrimaryClip = ClipboardManagerClass.getMethod("setPrimaryClip", ClipDataClass); 
				Object clipboardManager = App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
	        	
		        Constructor<?> ClipData_Constructor = ClipDataClass.getConstructor(
		        		new Class[]{CharSequence.class, String[].class, ClipDataItemClass });
		        String[] types = null;
		        if (mimeType != null)
		        {
		        	// text/plain is always listed, so pasting into ordinary text fields yields
		        	// rawText.
		        	types = new String[] { mimeType, TEXT_PLAIN_MIMETYPE};
		        }
		        else
		        {
		        	types = new String[] {TEXT_PLAIN_MIMETYPE};
		        }
		        
		        //NB: we fall back to setting raw text instead of HTML on pre-16
		        //API because the ClipData.Item constructor taking HTML text
		        //is not available there
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mimeType != null && TEXT_HTML_MIMETYPE.compareTo(mimeType) == 0)
		        {
					Constructor<?> ClipDataItem_Constructor = ClipDataItemClass.getConstructor(
							new Class[]{CharSequence.class, String.class, Intent.class, Uri.class });
		            Object clipDataItem = ClipDataItem_Constructor.newInstance(rawText, htmlText, null, 
		            		aDataString != null ? Uri.parse("content://" + mimeType + "/" + aDataString) : null);
		            Object clipData = ClipData_Constructor.newInstance(label, types, clipDataItem);
			        ClipboardManager_setPrimaryClip.invoke(clipboardManager, clipData);
		        }
		        else
		        {
					Constructor<?> ClipDataItem_Constructor = ClipDataItemClass.getConstructor(
							new Class[]{CharSequence.class, Intent.class, Uri.class });
		            Object clipDataItem = ClipDataItem_Constructor.newInstance(rawText, null,
		            		aDataString != null ? Uri.parse("content://" + mimeType + "/" + aDataString) : null);
		            Object clipData = ClipData_Constructor.newInstance(label, types, clipDataItem);
			        ClipboardManager_setPrimaryClip.invoke(clipboardManager, clipData);
		        }
	        } catch (Throwable e) {}
	    }
	    else
	    {
			ClipboardManager clipboard = (ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
	        // For example, setDate("X", raw) stores "date:X". Plain text and HTML pass a null data
	        // string, so rawText is stored and the HTML is dropped.
	        clipboard.setText(aDataString != null ? plainTextPrefix + aDataString : rawText);
	    }
	}
	
	public static void setPlainText(String rawText)
	{
		// A null mimeType leaves text/plain as the only listed type.
		setComplexData("text", null, rawText, null, "", null);
	}
	
	public static void setHtmlText(String aHtmlText, String rawText)
	{
		setComplexData("html", null, rawText, TEXT_HTML_MIMETYPE, "", aHtmlText);
	}
	
	public static void setDate(String dateString, String rawText)
	{
		setComplexData("date", dateString, rawText, DATE_MIMETYPE, DATE_TYPE, null);
	}
	
	public static void setNumeric(String numericString, String rawText)
	{
		setComplexData("numeric", numericString, rawText, NUMERIC_MIMETYPE, NUMERIC_TYPE, null);
	}

}
