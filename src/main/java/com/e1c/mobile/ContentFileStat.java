/*
 * Walks the rows of a content-provider query as a directory listing and exposes each row's size,
 * dates, data column and thumbnail. open runs the query and caches column indexes. getFirst and
 * then getNext move the cursor and return each row's URI, and the getters read whichever row the
 * cursor is on. close releases the cursor.
 */
package com.e1c.mobile;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

class ContentFileStat
{
	String mPath;
	Uri mUri;
	Cursor mCursor;
	int mColumnID;
	int mColumnDisplayName;
	int mColumnData;
	int mColumnSize;
	int mColumnAdded;
	int mColumnModified;
	/**
	 * Id of the current row, kept for getThumbnail.
	 */
	long mCurId;
	
	public static ContentFileStat open(String aPath)
	{
		ContentFileStat res = new ContentFileStat();
		
		res.mPath = aPath;
		res.mUri = Uri.parse(aPath);
		// Queries all columns. A null cursor makes open return null, so callers must check before
		// use.
		res.mCursor = App.sActivity.getContentResolver().query(res.mUri, null, null, null, null);
		if(res.mCursor != null)
		{
			res.mColumnID = res.mCursor.getColumnIndex(BaseColumns._ID); 
			res.mColumnDisplayName = res.mCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME); 
			res.mColumnData = res.mCursor.getColumnIndex(MediaStore.MediaColumns.DATA); 
			res.mColumnSize = res.mCursor.getColumnIndex(MediaStore.MediaColumns.SIZE); 
			res.mColumnAdded = res.mCursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED); 
			res.mColumnModified = res.mCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED); 
		}
		else
			res = null; 
		return res;
	}
	
	public void close()
	{
		if(mCursor != null)
			mCursor.close();
	}
	
	public String getFirst()
	{
		if(mCursor != null)
		{
			// An empty result returns "." rather than null, which separates an empty listing from
			// the end of a listing or a failure.
			if(mCursor.getCount() <= 0) // No files in the directory
				return ".";
			else if(mCursor.moveToFirst())
			{
				mCurId = mCursor.getLong(mColumnID);
				String id = Long.toString(mCurId);
				// When the queried URI already ends with this row's id, null is returned, so the
				// id is never appended twice.
				if(mUri.getLastPathSegment().compareTo(id) == 0)
					return null;
				return Uri.withAppendedPath(mUri, id).toString(); 
			}
		}
		return null;
	}

	public String getNext()
	{	
		if(mCursor != null)
		{
			if(mCursor.moveToNext())
			{
				mCurId = mCursor.getLong(mColumnID);
				String id = Long.toString(mCurId);
				if(mUri.getLastPathSegment().compareTo(id) == 0)
					return null;
				return Uri.withAppendedPath(mUri, id).toString(); 
			}
		}
		return null;
	}
	
	public long getSize()
	{
		return (mCursor != null) ? mCursor.getLong(mColumnSize) : 0; 
	}
	
	public long getCreatedDate()
	{
		return (mCursor != null) ? mCursor.getLong(mColumnAdded) : 0;
	}

	public long getModifiedDate()
	{
		return (mCursor != null) ? mCursor.getLong(mColumnModified) : 0;
	}
	public String getData()
	{
		return (mCursor != null) ? mCursor.getString(mColumnData) : null;
	}
	
	public Bitmap getThumbnail()
	{	
		Bitmap res = null;
		// Only paths under the image or video library prefixes get a thumbnail, looked up by the
		// id from the last cursor move; any other path gives null.
		if(mPath.startsWith(Utils.sImageLibPath))
		{
			res = MediaStore.Images.Thumbnails.getThumbnail(
					App.sActivity.getContentResolver(), 
					mCurId,
					MediaStore.Images.Thumbnails.MINI_KIND,
					null);	
		}
		else if(mPath.startsWith(Utils.sVideoLibPath))
		{
			res = MediaStore.Video.Thumbnails.getThumbnail(
				App.sActivity.getContentResolver(), 
				mCurId,
				MediaStore.Video.Thumbnails.MINI_KIND,
				null);	
		}
		return res;
	}
}
