/*
 * Reports the active network's type and a rough expected speed to native callers, using a
 * ConnectivityManager fetched once at construction from App.sActivity. getInternetConnectionType
 * returns the platform type of the connected active network, or -1 when there is none.
 * getExpectedConnectionSpeed maps Wi-Fi and each cellular subtype to a fixed speed figure, and
 * returns 0 when disconnected.
 */
package com.e1c.mobile;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class InternetConnectionInformationImpl
{
  /**
   * Returned by getInternetConnectionType when no active network is connected.
   */
  private final static int NETWORK_TYPE_NOCONNECTION = -1;
  private final static int	NETWORK_SPEED_ZERO		= 0;
  /**
   * Used for a cellular connection whose subtype matches none of the listed cases.
   */
  private final static int	NETWORK_SPEED_DEFAULT	= 1000;
  private final static int	NETWORK_SPEED_WIFI	= 2000;
  private final static int	NETWORK_SPEED_GPRS	= 100;
  private final static int	NETWORK_SPEED_EDGE	= 75;
  private final static int	NETWORK_SPEED_UMTS	= 3700;
  private final static int	NETWORK_SPEED_CDMA	= 40;
  private final static int	NETWORK_SPEED_EVDO_0	= 700;
  private final static int	NETWORK_SPEED_EVDO_A	= 1000;
  private final static int	NETWORK_SPEED_1xRTT	= 75;
  private final static int	NETWORK_SPEED_HSDPA	= 8000;
  private final static int	NETWORK_SPEED_HSUPA	= 1200;
  private final static int	NETWORK_SPEED_HSPA	= 12000;
  private final static int	NETWORK_SPEED_IDEN	= 25;
  private final static int	NETWORK_SPEED_EVDO_B	= 5000;
  private final static int	NETWORK_SPEED_LTE	= 15000;
  private final static int	NETWORK_SPEED_EHRPD	= 1500;
  private final static int	NETWORK_SPEED_HSPAP	= 15000;
/*Network types*/
  private final static int NETWORK_TYPE_WIFI	= 1;
  /**
   * Matches the values NetworkInfo.getType reports for mobile (0) and Wi-Fi (1), so the switch
   * compares the platform value directly.
   */
  private final static int NETWORK_TYPE_CELL	= 0;
/*CellTypes*/
  /**
   * Current network is GPRS
   */
  private final static int NETWORK_TYPE_GPRS = 1;
  /**
   * Current network is EDGE
   */
  private final static int NETWORK_TYPE_EDGE = 2;
  /**
   * Current network is UMTS
   */
  private final static int NETWORK_TYPE_UMTS = 3;
  /**
   * Current network is CDMA: Either IS95A or IS95B
   */
  private final static int NETWORK_TYPE_CDMA = 4;
  /**
   * Current network is EVDO revision 0
   */
  private final static int NETWORK_TYPE_EVDO_0 = 5;
  /**
   * Current network is EVDO revision A
   */
  private final static int NETWORK_TYPE_EVDO_A = 6;
  /**
   * Current network is 1xRTT
   */
  private final static int NETWORK_TYPE_1xRTT = 7;
  /**
   * Current network is HSDPA
   */
  private final static int NETWORK_TYPE_HSDPA = 8;
  /**
   * Current network is HSUPA
   */
  private final static int NETWORK_TYPE_HSUPA = 9;
  /**
   * Current network is HSPA
   */
  private final static int NETWORK_TYPE_HSPA = 10;
  /**
   * Current network is iDen
   */
  private final static int NETWORK_TYPE_IDEN = 11;
  /**
   * Current network is EVDO revision B
   */
  private final static int NETWORK_TYPE_EVDO_B = 12;
  /**
   * Current network is LTE
   */
  private final static int NETWORK_TYPE_LTE = 13;
  /**
   * Current network is eHRPD
   */
  private final static int NETWORK_TYPE_EHRPD = 14;
  /**
   * Current network is HSPA+
   */
  private final static int NETWORK_TYPE_HSPAP = 15;
  private ConnectivityManager m_connectivitymanager;
  public InternetConnectionInformationImpl()
  {
    m_connectivitymanager = (ConnectivityManager)App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
  
  public int getInternetConnectionType()
  {
    NetworkInfo activeNetwork = m_connectivitymanager.getActiveNetworkInfo();
    if (activeNetwork != null && activeNetwork.isConnected())
    {
      return activeNetwork.getType();
    }
    return NETWORK_TYPE_NOCONNECTION;
  }
  
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getExpectedConnectionSpeed()
	{
		// Starting at zero means a disconnected device, or any network type other than Wi-Fi or
		// cellular, returns 0.
		int result = NETWORK_SPEED_ZERO;
		NetworkInfo activeNetwork = m_connectivitymanager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected())
		{
			int networkType = activeNetwork.getType();
			// getSubtype returns the telephony network type, and the cell constants 1 to 15 mirror
			// those values.
			int networkSubType = activeNetwork.getSubtype();
			switch(networkType)
			{
				case NETWORK_TYPE_WIFI:
					result = NETWORK_SPEED_WIFI;
					break;
				case NETWORK_TYPE_CELL:
					// Set before the subtype switch, so an unmatched subtype keeps this figure.
					result = NETWORK_SPEED_DEFAULT;
					switch(networkSubType)
					{
						
						case NETWORK_TYPE_GPRS: result = NETWORK_SPEED_GPRS;   break;
						case NETWORK_TYPE_EDGE:	   
						// EDGE falls through to the 1xRTT case, so both subtypes yield 75.
						case NETWORK_TYPE_1xRTT:  result = NETWORK_SPEED_EDGE; break;
						case NETWORK_TYPE_UMTS:	  result = NETWORK_SPEED_UMTS; break;
						case NETWORK_TYPE_CDMA:   result = NETWORK_SPEED_CDMA; break;
						case NETWORK_TYPE_EVDO_0: result = NETWORK_SPEED_EVDO_0; break;
						case NETWORK_TYPE_EVDO_A:   result = NETWORK_SPEED_EVDO_A; break;
						case NETWORK_TYPE_HSDPA:  result = NETWORK_SPEED_HSDPA; break;
						case NETWORK_TYPE_HSUPA:  result = NETWORK_SPEED_HSUPA; break;
						case NETWORK_TYPE_HSPA:	   result = NETWORK_SPEED_HSPA; break;
						case NETWORK_TYPE_IDEN:	   result = NETWORK_SPEED_IDEN; break;
						case NETWORK_TYPE_EVDO_B:	   result = NETWORK_SPEED_EVDO_B; break;
						default:
							// LTE, eHRPD and HSPA+ are checked only on Honeycomb or later.
							// Example: subtype 13 on such a release gives 15000, while on an older
							// release it keeps the 1000 default.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
								switch(networkSubType)
								{
									case NETWORK_TYPE_LTE:	   result = NETWORK_SPEED_LTE; break;
									case NETWORK_TYPE_EHRPD: result = NETWORK_SPEED_EHRPD; break;
									case NETWORK_TYPE_HSPAP: result = NETWORK_SPEED_HSPAP; break;
								}
							break;
					}
				// Ends the cellular case. A connected network of any other type leaves result at
				// 0.
				break;
			}
		}
		return result;
	}
}
