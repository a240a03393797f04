/*
 * Lists the paper sizes a caller can choose, each with a numeric code that drivers match against.
 * The constants pass through Android Parcels by ordinal and print as title-cased names with
 * spaces.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

public enum PaperSizeEnum implements Parcelable {
	AUTO(-1),
	CUSTOM(0),
	LETTER(1),
	LEGAL(5),
	EXECUTIVE(7),
	A4(9),
	A5(11),
	B5(13),
	ENV_10(20),
	ENV_DL(27),
	ENV_C6(31),
	JAPANESE_POSTCARD(43),
	A6(70),
	DBL_JAPANESE_POSTCARD_ROTATED(82);
	
	private int paperSizeCode;
	
	PaperSizeEnum(int paperSize){
		this.paperSizeCode = paperSize;
	}
	
	public int getPaperSizeCode(){
		return paperSizeCode;
	}
	
	@Override
	public String toString(){
		// ENV_10 becomes "ENV 10" and then "Env 10", while A4 stays "A4".
		return properCase(super.toString().replace('_', ' '));
	}

	@Override
	public int describeContents() {
		return 0;
	}


    public static final Parcelable.Creator<PaperSizeEnum> CREATOR = new Parcelable.Creator<PaperSizeEnum>()
    {

	        @Override
	        public PaperSizeEnum createFromParcel(Parcel source)
	        {
	            // The parcel holds the ordinal, not getPaperSizeCode, so reordering or inserting
	            // constants changes what an already written parcel reads back as.
	            return PaperSizeEnum.values()[source.readInt()];
	        }

	        @Override
	        public PaperSizeEnum[] newArray(int size)
	        {
	            return new PaperSizeEnum[size];
	        }

	    };
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	        dest.writeInt(this.ordinal());
	}

	@SuppressLint("DefaultLocale")
	private String properCase (String inputVal) {
	    // Empty strings should be returned as-is.
		
	    if (inputVal.length() == 0) return "";

	    // Strings with only one character uppercased.
	    if (inputVal.length() == 1) return inputVal.toUpperCase();

	    // Otherwise uppercase first letter, lowercase the rest.
	    return inputVal.substring(0,1).toUpperCase()
	           + inputVal.substring(1).toLowerCase();
	}
}
