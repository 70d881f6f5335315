package small.danfer.sso.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates for HTTP headers, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
 */
public class HttpDateFormat {

	private static final String PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	public static String formatDate(long date) {

		// SimpleDateFormat is not thread safe, so each call uses its own instance.
		SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);

		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		return format.format(new Date(date));

	}

}
