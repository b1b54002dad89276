/*
 * Turns raw numbers into short display strings (playback durations, relative upload ages and
 * abbreviated counts) and maps sign-up and login Status values to localized error messages. Every
 * member is static and works alone; the only state is the error-message map, filled once when the
 * class loads.
 */
package com.norratia.android.ui.util;

import android.annotation.SuppressLint;

import app.util.NorratiaUtils;

import com.norratia.android.server.model.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that deals with text formatting
 */
final public class TextFormatter {
    /**
     * Formats seconds into MM:SS (or H:MM:SS)
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(double time) {
        // The int cast drops any fraction. Example: 3725.9 becomes 3725, giving 5 seconds, 62 % 60
        // = 2 minutes and 1 hour, formatted as 1:02:05.
        int timeInt = (int) time;
        int seconds = timeInt % 60;
        int minutes = (timeInt / 60) % 60;
        int hours = ((timeInt / 60) / 60);
        String durationString;

        if (hours > 0) {
            durationString = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }else if (minutes > 0) {
            // %2d pads minutes to two characters with a space, so 65 seconds gives " 1:05" and 605
            // gives "10:05"; under a minute, 7 gives "0:07".
            durationString = String.format("%2d:%02d", minutes, seconds);
        }else {
            durationString = String.format("0:%02d", seconds);
        }

        return durationString;
    }

    /**
     * Format time of upload
     */
    public static String formatUploadTime(long createdAt) {
        String timeString = NorratiaUtils.getString("norratiaJustNow");
        long now = System.currentTimeMillis();
        // The difference is in milliseconds; a createdAt equal to or after now keeps the just-now
        // string.
        long delaySeconds = now - createdAt;
        if (delaySeconds > 0) {
            long seconds = delaySeconds / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            // A month counts as 30 days and a year as 12 such months, 360 days, each unit derived
            // from the one before by integer division.
            long months = days / 30;
            long years = months / 12;

            // The largest nonzero unit wins. Example: 90,000 ms is 90 seconds, 1 minute and 0
            // hours, so the minutes plural is chosen with quantity 1.
            if (years > 0) {
                timeString = NorratiaUtils.getQuantityString("norratiaUploadTimeYears", (int) years, years);
            }
            else if (months > 0) {
                timeString = NorratiaUtils.getQuantityString("norratiaUploadTimeMonths", (int) months, months);
            }
            else if (days > 0) {
                timeString = NorratiaUtils.getQuantityString("norratiaUploadTimeDays", (int) days, days);
            }
            else if (hours > 0) {
                timeString = NorratiaUtils.getQuantityString("norratiaUploadTimeHours", (int) hours, hours);
            }
            else if (minutes > 0) {
                timeString = NorratiaUtils.getQuantityString("norratiaUploadTimeMinutes", (int) minutes, minutes);
            }
            else if (seconds > 0) {
                timeString = NorratiaUtils.getQuantityString("norratiaUploadTimeSeconds", (int) seconds, seconds);
            }
            else {
                // Reached when the difference is under one second, e.g. 999 ms gives 0 seconds.
                timeString = NorratiaUtils.getString("norratiaJustNow");
            }
        }

        return timeString;
    }

    /**
     * Formatted count (i.e. 1,500 => 1.5K, 3,100,300 => 3.1M)
     */
    @SuppressLint("DefaultLocale")
    public static String formatCount(int count) {
        String countFormatted = Integer.toString(count);

        // The thresholds are strict, so exactly 1000 stays "1000" and exactly 1,000,000 becomes
        // "1000.0K". Example: 2,340 gives 2.34, shown as "2.3K". %.1f uses the default locale's
        // decimal separator.
        if (count > 1000000) {
            double countInMillion = ((float) count / 1000000.0);
            countFormatted = String.format("%.1fM", countInMillion);
        }
        else if (count > 1000) {
            double countInThousands = ((float) count / 1000.0);
            countFormatted = String.format("%.1fK", countInThousands);
        }

        return countFormatted;
    }

    /**
     * The strings are looked up once, when the class loads. Wrapping the map as unmodifiable makes
     * any later put throw UnsupportedOperationException.
     */
    private final static Map<Status, String> errorMessages = Collections.unmodifiableMap(new HashMap<Status, String>() {{
        put(Status.INVALID_CODE_EMAIL_LONG, NorratiaUtils.getString("norratiaEmailMaxCharacters"));
        put(Status.INVALID_CODE_EMAIL_TAKEN, NorratiaUtils.getString("norratiaEmailInUse"));
        put(Status.INVALID_CODE_EMAIL_INVALID, NorratiaUtils.getString("norratiaEmailInvalid"));
        put(Status.INVALID_CODE_PASSWORD_SHORT, NorratiaUtils.getString("norratiaPasswordMinCharacters"));
        put(Status.INVALID_CODE_PASSWORD_LONG, NorratiaUtils.getString("norratiaPasswordMaxCharacters"));
        put(Status.INVALID_CODE_PASSWORD_INVALID, NorratiaUtils.getString("norratiaInvalidPassword"));
        put(Status.INVALID_CODE_USERNAME_SHORT, NorratiaUtils.getString("norratiaUsernameMinCharacters"));
        put(Status.INVALID_CODE_USERNAME_LONG, NorratiaUtils.getString("norratiaUsernameMaxCharacters"));
        put(Status.INVALID_CODE_USERNAME_INALID_CHARS, NorratiaUtils.getString("norratiaUsernameIllegalCharacters"));
        put(Status.INVALID_CODE_USERNAME_TAKEN, NorratiaUtils.getString("norratiaUsernameInUse"));
        put(Status.ERROR_CODE_INVALID_CREDENTIALS, NorratiaUtils.getString("norratiaInvalidUsernameOrPassword"));
    }});

    /**
     * Returns the user-facing message for a sign up / login error status, or null if there is none.
     */
    public static String getErrorMessage(Status status) {
        // A plain HashMap lookup by enum key, so a null status also returns null because no null
        // key is stored.
        return errorMessages.get(status);
    }
}
