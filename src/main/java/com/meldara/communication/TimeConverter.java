/*
 * Converts GPS week-and-seconds time to a calendar date and time by going through a Julian day.
 * gpsToCalendar shifts a copy back 16 seconds, gpsToJulian splits it into a whole day and the
 * seconds within that day, and julianToCalendar rebuilds year, month, day, hour, minute and second
 * from that.
 */
package com.meldara.communication;

/**
 * 时间转换类
 */
class TimeConverter {
    /**
     * GPS时转换为公历(日期) UTC时间
     *
     * @param time GPS时
     * @return 返回公历(日期)时间
     */
    public static CalendarDate gpsToCalendar(GpsTime time) {
        // Shifts a copy of the input back 16 s, so the caller's GpsTime stays as given.
        time = time.copy();
        time.secondsOfWeek -= 16;
        JulianDate julianDate = gpsToJulian(time.copy());
        return julianToCalendar(julianDate.copy());
    }

    /**
     * GPS时转换儒略时
     *
     * @param time GPS时
     * @return 返回儒略时
     */
    public static JulianDate gpsToJulian(GpsTime time) {
        JulianDate juDate = new JulianDate();
        // Week adds 7 days each; the constant ends in .5, so the day steps up half a day into the
        // count: secondsOfWeek 0 gives 2444244, and 43200 gives 2444245.
        juDate.day = time.week * 7 + (int) (time.secondsOfWeek / 86400 + 2444244.5);
        // The fractional day is turned into seconds, and 1e-3 stops a value like 43199.9999 from
        // truncating to 43199; secondsOfWeek 0 gives 43200, and -6 (after the shift) gives 43194.
        juDate.seconds = (int) ((time.secondsOfWeek / 86400 + 2444244.5 - (int) (time.secondsOfWeek / 86400 + 2444244.5)) * 86400 + 1e-3);
        juDate.fraction = time.fraction;

        return juDate;
    }

    /**
     * 儒略时转换公历(日期)时间
     *
     * @param time 儒略时
     * @return 公历(日期)时间
     */
    public static CalendarDate julianToCalendar(JulianDate time) {
        CalendarDate calDate = new CalendarDate();
        double zcorrected;
        int z, b, c, d, e;
        double dayOfMonth, hour, minute, minuteFraction;

        zcorrected = time.day + time.seconds / 86400.0 + time.fraction / 86400.0;
        zcorrected += 0.5;
        z = (int) zcorrected;

        // For example, day 2451545 with seconds 0 gives zcorrected 2451545.5, z 2451545, b
        // 2453082, c 6715, d 2452653 and e 14, so dayOfMonth is 1.5.
        b = z + 1537;
        c = (int) ((b - 122.1) / 365.25);
        d = (int) (365.25 * c);
        e = (int) ((b - d) / 30.6001);

        dayOfMonth = b - d - (int) (30.6001 * e) + zcorrected - z;
        calDate.day = (int) dayOfMonth;
        // When e is 14 or 15, the month becomes 1 or 2 and nothing is taken off the year; e 14
        // gives month 1 and year 6715 - 4715 = 2000.
        calDate.month = e - 1 - 12 * (e / 14);
        calDate.year = c - 4715 - (int) ((7 + calDate.month) / 10);

        // The 1e-6 nudges keep a fraction such as 0.5 from truncating to 11:59; dayOfMonth 1.5
        // gives hour 12 and minute 0.
        hour = (dayOfMonth - (int) dayOfMonth + 1e-6) * 24;
        calDate.hour = (int) hour;
        minute = (hour - (long) hour + 1e-6) * 60;
        calDate.minute = (int) minute;
        minuteFraction = minute - (int) minute;
        // Seconds come from the stored seconds count modulo 60 plus fraction, not from the day
        // fraction that hour and minute use.
        calDate.second = (float) (time.seconds % 60) + time.fraction;

        return calDate;
    }

    public static final class CalendarDate {
        public double year;
        public double month;
        public double day;
        public double hour;
        public double minute;
        public double second;

        public CalendarDate() {
        }

        public CalendarDate copy() {
            CalendarDate copy = new CalendarDate();
            copy.year = this.year;
            copy.month = this.month;
            copy.day = this.day;
            copy.hour = this.hour;
            copy.minute = this.minute;
            copy.second = this.second;
            return copy;
        }

        public Object clone() {
            return this.copy();
        }
    }

    public static final class JulianDate {
        public int day;
        public double seconds;
        public double fraction;

        public JulianDate() {
        }

        public JulianDate copy() {
            JulianDate copy = new JulianDate();
            copy.day = this.day;
            copy.seconds = this.seconds;
            copy.fraction = this.fraction;
            return copy;
        }

        public Object clone() {
            return this.copy();
        }
    }

    public static final class GpsTime {
        public int week;
        public double secondsOfWeek;
        public double fraction;

        public GpsTime() {
        }

        public GpsTime copy() {
            GpsTime copy = new GpsTime();
            copy.week = this.week;
            copy.secondsOfWeek = this.secondsOfWeek;
            copy.fraction = this.fraction;
            return copy;
        }

        public Object clone() {
            return this.copy();
        }
    }
}
