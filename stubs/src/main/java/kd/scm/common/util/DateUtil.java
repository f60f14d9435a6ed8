package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

/** Stand-in for the SCM common library's date helpers. */
public class DateUtil {
	/** The date moved by a number of days (negative: earlier). */
	public static Date getDateByOffsetDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}
}
