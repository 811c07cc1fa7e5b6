package com.evrivel.unreal;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats epoch milliseconds (format(Object) takes a Long) as an ISO 8601 UTC time, the form that
 * notification timestamps are kept in.
 */
public class DateFormatter extends SimpleDateFormat {

	public DateFormatter() {
		super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
