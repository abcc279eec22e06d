/*
 * Holds one video's id, ISO 8601 duration text and view count, and converts the duration to
 * milliseconds on request.
 */
package com.vallavel.spotifydownloader.general;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

public class VideoDetails {
    private String id;
    private String duration;
    private long viewCount;

    public VideoDetails(String id, String duration, long viewCount) {
        this.id = id;
        this.duration = duration;
        this.viewCount = viewCount;
    }

    public int getDurationMillis(){
        // Stays -1 when the duration text is empty, which the deserializer leaves when
        // contentDetails is absent.
        int durationMillis = -1;

        if (!duration.isEmpty()) {
            PeriodFormatter formatter = ISOPeriodFormat.standard();

            Period period = formatter.parsePeriod(duration);
            int hours = period.getHours();
            int minutes = period.getMinutes();
            int seconds = period.getSeconds();

            // Only hours, minutes and seconds are summed: PT1H2M3S gives ((1*60+2)*60+3)*1000 =
            // 3723000.
            durationMillis = ((hours * 60 + minutes) * 60 + seconds) * 1000;
        }
        return durationMillis;
    }

    public String getId(){
        return id;
    }


    public String getDuration() {
        return duration;
    }

    public long getViewCount() {
        return viewCount;
    }
}
