package kd.bos.servicehelper;

import java.util.Date;

/** Stand-in for the Cosmic platform's server time. */
public class TimeServiceHelper {
	public static Date now() {
		return new Date();
	}

	public static long getTimeStamp() {
		return System.currentTimeMillis();
	}
}
