/*
 * Returns minutes for a 0-based month: year 2023, month 2 gives period 24278, which reaches the
 * first bound, so 50 h or 3000 minutes.
 */
package calc;

/**
 * The time credited for a month of full-time service.
 */
public class DurationCalculator {

	/**
	 * Minutes of the monthly full-time hours in force for the month: 50 h from March 2023, 70 h
	 * from January 1999, 90 h before.
	 */
	public static int calculate(int year, int month) {
		int period = year * 12 + month;
		int hours;
		if (period >= 2023 * 12 + 2) {
			hours = 50;
		} else if (period >= 1999 * 12) {
			hours = 70;
		} else {
			hours = 90;
		}
		return hours * 60;
	}
}
