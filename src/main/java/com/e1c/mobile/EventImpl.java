/*
 * Connects calendar event fields between Java and native code. Each event is referred to by a long
 * handle, and native methods get and set each field, with the setters also taking a result string.
 * The Java methods convert recurrence between integer codes and iCalendar RRULE FREQ strings.
 */
package com.e1c.mobile;

public class EventImpl
{
	/**
	 * Recurrence codes that the two methods below translate to and from FREQ strings; the int
	 * overload of setRecurrence receives them.
	 */
	private final static int ONE_TIME = 0;
	private final static int EVERY_DAY = 1;
	private final static int EVERY_WEEK = 2;
	private final static int EVERY_MONTH = 3;
	private final static int EVERY_YEAR = 4;

	private final static String FREQ_EVERY_DAY = "FREQ=DAILY";
	private final static String FREQ_EVERY_WEEK = "FREQ=WEEKLY";
	private final static String FREQ_EVERY_MONTH = "FREQ=MONTHLY";
	private final static String FREQ_EVERY_YEAR = "FREQ=YEARLY";
	
	/**
	 * Maps a code to its FREQ string. ONE_TIME and unknown codes give null, which means no
	 * recurrence rule.
	 */
	static public String getRecurrenceFromInt(int aRecurrence)
	{
		switch(aRecurrence)
		{
			case EVERY_DAY:
				return FREQ_EVERY_DAY;
			case EVERY_WEEK:
				return FREQ_EVERY_WEEK;
			case EVERY_MONTH:
				return FREQ_EVERY_MONTH;
			case EVERY_YEAR:
				return FREQ_EVERY_YEAR;
			default:
				break;
		}
		
		return null;
	}
	
	//Auxiliary method that returns 1 for true and 0 for false
	static public int GetInt(boolean aValue)
	{
		if(aValue)
			return 1;
		return 0;
	}
	
	/**
	 * Matches by prefix, so "FREQ=WEEKLY;BYDAY=MO" becomes EVERY_WEEK. Null or unrecognised text
	 * stays ONE_TIME. The code is then passed to the native overload, with "rrule" as the result
	 * argument.
	 */
	static public void setRecurrence(long aEvent, String aRecurrence)
	{
		int recurrence = ONE_TIME;
		
		if(aRecurrence != null)
		{
			if(aRecurrence.startsWith(FREQ_EVERY_DAY))
				recurrence = EVERY_DAY;
			else if(aRecurrence.startsWith(FREQ_EVERY_WEEK))
				recurrence = EVERY_WEEK;
			else if(aRecurrence.startsWith(FREQ_EVERY_MONTH))
				recurrence = EVERY_MONTH;
			else if(aRecurrence.startsWith(FREQ_EVERY_YEAR))
				recurrence = EVERY_YEAR;
		}
		
		setRecurrence(aEvent, recurrence, "rrule");
	}
	
	/**
	 * Implemented in native code. Calling any of these before the library that provides them is
	 * loaded throws UnsatisfiedLinkError.
	 */
	static public native String getOrganizer(long aEvent);
	static public native void setOrganizer(long aEvent, String aOrganizer, String aResult);
	static public native String getSubject(long aEvent);
	static public native String getDescription(long aEvent);
	static public native String getLocation(long aEvent);
	static public native int getRecurrence(long aEvent);
	static public native long getStartDate(long aEvent);
	static public native long getEndDate(long aEvent);
	static public native boolean getAllDay(long aEvent);
	static public native String getTimeZone(long aEvent);
	static public native int[] getReminders(long aEvent);
	static public native String[] getAttendees(long aEvent);
	static public native void setGlobalKey(long aEvent, String aGlobalKey);
	static public native void setSubject(long aEvent, String aSubject, String aResult);
	static public native void setDescription(long aEvent, String aDescription, String aResult);
	static public native void setLocation(long aEvent, String aLocation, String aResult);
	/**
	 * Native counterpart of the String overload above, which converts the FREQ text and delegates
	 * here.
	 */
	static public native void setRecurrence(long aEvent, int aRecurrence, String aResult);
	static public native void setStartDate(long aEvent, long aStartDate, String aResult);
	static public native void setEndDate(long aEvent, long aEndDate, String aResult);
	static public native void setAllDay(long aEvent, boolean aAllDay, String aResult);
	static public native void setTimeZone(long aEvent, String aTimeZone, String aResult);
	static public native void setReminders(long aEvent, int[] aReminders, String aResult);
	static public native void setAttendees(long aEvent, String[] aAttendees, String aResult);
}
