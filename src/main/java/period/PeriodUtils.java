/*
 * Encodes a year and a month as a single month count, so periods compare and subtract as plain
 * ints.
 */
package period;

/**
 * Report periods as year and month (0-11).
 */
public class PeriodUtils {
	/** Year and month of the first report without hours, return visits and placements: October 2023. */
	private static final int NO_TIME_START = toPeriod(2023, 9);

	/** One number per month: year * 12 + month. */
	public static int toPeriod(int year, int month) {
		// Because month runs from 0 to 11, the mapping is one-to-one: toPeriod(1, 5) is 17, and 17
		// / 12 and 17 % 12 give back 1 and 5.
		return year * 12 + month;
	}

	/** The period of the empty date (year 0). */
	public static boolean isZeroPeriod(int period) {
		// Every month of year 0 maps to 0..11, so toPeriod(0, 11) = 11 still counts as zero.
		return period < 12;
	}

	/** True from October 2023 on, the months reported without the time and the legacy counts. */
	public static boolean isNoTime(int year, int month) {
		return toPeriod(year, month) >= NO_TIME_START;
	}
}
