// Stand-in for the joyds1 calendar library's Calendar: the members the app calls.
package fi.joensuu.joyds1.calendar;

public abstract class Calendar {

	public abstract void addDays(int days);

	public abstract int getDay();

	/** One-based: 1 to 12. */
	public abstract int getMonth();

	public abstract int getYear();
}
