/*
 * Formats the current moment in UTC to the second, with no zone suffix. Locale.US keeps the digits
 * ASCII on devices set to other locales.
 */
package com.gardatix.apicalls;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MixpanelUtils {

	/** Now in UTC, in the date format Mixpanel's people properties take. */
	public static String mixpanelDateStringForNow() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
