/*
 * Static helpers for a strictly increasing millisecond timestamp, a tolerance test for doubles,
 * and zero-padded or fixed-decimal number formatting built on String.format.
 */
package app.viewer;

public class FormatUtil {
    private static long lastTimestamp = 0;

    public FormatUtil() {
    }

    /**
     * Synchronized so concurrent callers never get the same value; if the clock has not advanced,
     * the last value plus one is returned, so two calls within millisecond 1000 give 1000 then
     * 1001.
     */
    public static synchronized long nextTimestamp()
    {
        long timestamp = System.currentTimeMillis();

        if (timestamp <= lastTimestamp)
            timestamp = lastTimestamp + 1;
        lastTimestamp = timestamp;

        return timestamp;
    }

    public static boolean withinTolerance(double value1, double value2, double tolerance)
    {
        // The exact match comes first, so equal infinities pass; a NaN in either value always
        // fails.
        if (value1 == value2)
            return true;

        double difference = value2 - value1;
        if (difference < 0.0)
            difference = -difference;

        if (difference <= tolerance)
            return true;

        return false;
    }

    public static String formatHex(int value, int width) {
        // width is the minimum digit count with zero padding, so formatHex(255, 4) gives "00FF".
        return String.format("%0"+width+"X", value);
    }

    public static String formatDecimal(int value, int width) {
        return String.format("%0"+width+"d", value);
    }

    public static String formatFloat(float value, int decimals) {
        return String.format("%."+decimals+"f", value);
    }

    public static String formatDouble(double value, int decimals) {
        return String.format("%."+decimals+"f", value);
    }



}
