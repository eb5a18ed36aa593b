/*
 * Formats seconds as mm:ss, or as hh:mm:ss from one hour up, dropping fractions; for example
 * 3725.9 gives 01:02:05, and 59.9 gives 00:59.
 */
package com.lorvatia.atkplayer.ffplayer;

/**
 * ffplayer的小工具
 */
public class FFUtils {
	public static String getTimeFromDouble(double sec) {
		//convert the duration to string format
	 	String r;
        long long_dur = (long)sec;
        long ss = long_dur % 60;
        long mm = (long_dur/=60) % 60;
        long hh = long_dur / 60;
        if( hh > 0 ) {
            r = String.format("%02d:%02d:%02d", hh, mm, ss);
        }else {
            r = String.format("%02d:%02d", mm, ss);
        }
        return r;
	 }
}
