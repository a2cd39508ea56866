/*
 * Turns a millisecond duration into text, for example 90,061,000 ms into "1 day 1 hour 1 minute 1
 * second ". Each unit from days down to seconds is counted by division, written only when it is
 * nonzero, and then removed by modulo so the next smaller unit counts only the remainder.
 */
package cz.dranoza.dakado.multilobby.util;

public class TimeFormat {

    /**
     * Unit sizes in milliseconds; a day is 86,400,000, which fits well within int range.
     */
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;

    public static String getTime(long duration) {
        StringBuilder res = new StringBuilder("");
        int temp;
        if (duration >= DAY) {
            // The long division is already whole before rounding, so a partial unit is dropped
            // rather than rounded up: 1.9 days yields 1.
            temp = (int) Math.round(duration / DAY);
            // A count of two or more takes the plural word, and exactly one takes the singular.
            if (temp >= 5) {
                res.append(temp).append(" days ");
            } else if (temp >= 2) {
                res.append(temp).append(" days ");
            } else if (temp >= 1) {
                res.append(temp).append(" day ");
            }
            duration = duration % DAY;
        }
        if (duration >= HOUR) {
            temp = (int) Math.round(duration / HOUR);
            if (temp >= 5) {
                res.append(temp).append(" hours ");
            } else if (temp >= 2) {
                res.append(temp).append(" hours ");
            } else if (temp >= 1) {
                res.append(temp).append(" hour ");
            }
            duration = duration % HOUR;
        }
        if (duration >= MINUTE) {
            temp = (int) Math.round(duration / MINUTE);
            if (temp >= 5) {
                res.append(temp).append(" minutes ");
            } else if (temp >= 2) {
                res.append(temp).append(" minutes ");
            } else if (temp >= 1) {
                res.append(temp).append(" minute ");
            }
            duration = duration % MINUTE;
        }
        if (duration >= SECOND) {
            temp = (int) Math.round(duration / SECOND);
            if (temp >= 5) {
                res.append(temp).append(" seconds ");
            } else if (temp >= 2) {
                res.append(temp).append(" seconds ");
            } else if (temp >= 1) {
                res.append(temp).append(" second ");
            }
            duration = duration % SECOND;
        }

        // Leftover milliseconds below a second are discarded, so an input under 1000 ms or a
        // negative one returns an empty string; any other result ends with a trailing space.
        return res.toString();
    }
}
