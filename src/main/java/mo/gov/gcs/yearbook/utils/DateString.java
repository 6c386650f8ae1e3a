package mo.gov.gcs.yearbook.utils;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates of the sync master, in the form the API writes them
 */
public class DateString
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static Date stringToDate (String value) throws ParseException
	{
		return new Date (new SimpleDateFormat (FORMAT, Locale.US).parse (value).getTime ());
	}

	/***
	 * @return true when the local date is not older than the remote one
	 */
	public static boolean compare (Date local, Date remote)
	{
		return local != null && remote != null && !local.before (remote);
	}
}
