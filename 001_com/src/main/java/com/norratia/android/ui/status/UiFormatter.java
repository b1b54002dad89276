/*
 * Turns raw numbers and server status codes into display strings: clock-style durations, relative
 * upload ages, shortened counts, and localized messages for a fixed set of validation and
 * credential statuses. Every method is static, and the only shared state is the message map built
 * once when the class loads.
 */
package com.norratia.android.ui.status;

import android.annotation.SuppressLint;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import app.util.NorratiaUtils;

public final class UiFormatter {

    /**
     * Strings are looked up once, at class initialization, so later locale changes are not picked
     * up. A Status missing from the map makes getStatusMessage return null.
     */
    private static final Map<Status, String> statusMessages =
            Collections.unmodifiableMap(new HashMap<Status, String>(){
                {
                    put(Status.INVALID_CODE_EMAIL_LONG, NorratiaUtils.getString("norratiaEmailMaxCharacters"));
                    put(Status.INVALID_CODE_EMAIL_TAKEN , NorratiaUtils.getString("norratiaEmailInUse"));
                    put(Status.INVALID_CODE_EMAIL_INVALID , NorratiaUtils.getString("norratiaEmailInvalid"));
                    put(Status.INVALID_CODE_PASSWORD_SHORT , NorratiaUtils.getString("norratiaPasswordMinCharacters"));
                    put(Status.INVALID_CODE_PASSWORD_LONG , NorratiaUtils.getString("norratiaPasswordMaxCharacters"));
                    put(Status.INVALID_CODE_PASSWORD_INVALID , NorratiaUtils.getString("norratiaInvalidPassword"));
                    put(Status.INVALID_CODE_USERNAME_SHORT , NorratiaUtils.getString("norratiaUsernameMinCharacters"));
                    put(Status.INVALID_CODE_USERNAME_LONG , NorratiaUtils.getString("norratiaUsernameMaxCharacters"));
                    put(Status.INVALID_CODE_USERNAME_INALID_CHARS , NorratiaUtils.getString("norratiaUsernameIllegalCharacters"));
                    put(Status.INVALID_CODE_USERNAME_TAKEN , NorratiaUtils.getString("norratiaUsernameInUse"));
                    put(Status.ERROR_CODE_INVALID_CREDENTIALS , NorratiaUtils.getString("norratiaInvalidUsernameOrPassword"));
                }});

    @SuppressLint("DefaultLocale")
    public static String formatDuration(double rawSeconds) {
        String result;
        // The cast drops fractions. 3725.9 becomes 3725 seconds, giving 62 minutes and 1 hour,
        // formatted "1:02:05". 125 gives "2:05" and 45 gives "0:45".
        int seconds = (int)rawSeconds;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        if (hours > 0) {
            result = String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
        } else if (minutes > 0) {
            result = String.format("%d:%02d", minutes % 60, seconds % 60);
        } else {
            result = String.format("0:%02d", seconds % 60);
        }
        return result;
    }

    public static String formatUploadTime(long uploadTime) {
        String result = NorratiaUtils.getString("norratiaJustNow");
        long now = System.currentTimeMillis();
        // uploadTime is read as epoch milliseconds. A time equal to now or in the future keeps the
        // just-now string.
        long duration = (now - uploadTime);
        if (duration > 0) {
            long seconds = duration / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            // Months count as 30 days and years as 12 such months, so 360 days already reads as
            // one year.
            long months = days / 30;
            long years = months / 12;

            // The largest nonzero unit wins. 90,000,000 ms is 25 hours, so days is 1 and the
            // one-day plural form is used. An age under one second falls through to just now.
            if (years > 0) {
                // The int cast picks the plural form, while the long fills the format argument.
                result = NorratiaUtils.getQuantityString("norratiaUploadTimeYears", (int) years, years);
            } else if (months > 0) {
                result = NorratiaUtils.getQuantityString("norratiaUploadTimeMonths", (int) months, months);
            } else if (days > 0) {
                result = NorratiaUtils.getQuantityString("norratiaUploadTimeDays", (int) days, days);
            } else if (hours > 0) {
                result = NorratiaUtils.getQuantityString("norratiaUploadTimeHours", (int) hours, hours);
            } else if (minutes > 0) {
                result = NorratiaUtils.getQuantityString("norratiaUploadTimeMinutes", (int) minutes, minutes);
            } else if (seconds > 0) {
                result = NorratiaUtils.getQuantityString("norratiaUploadTimeSeconds", (int) seconds, seconds);
            } else {
                result = NorratiaUtils.getString("norratiaJustNow");
            }
        }
        return result;
    }

    @SuppressLint("DefaultLocale")
    public static String formatCount(int count) {
        String result = Integer.toString(count);
        // Both thresholds are strict. 1000 stays "1000", 1001 becomes "1.0K", 1,500,000 becomes
        // "1.5M" and exactly 1,000,000 becomes "1000.0K". Formatting uses the default locale, so
        // the decimal separator may be a comma. Negative counts are never shortened.
        if (count > 1000000) {
            result = String.format("%.1fM", (float) count / 1E06);
        } else if (count > 1000) {
            result = String.format("%.1fK", (float) count / 1000.0);
        }
        return result;
    }

    public static String getStatusMessage (Status result) {
        return statusMessages.get(result);
    }
}
