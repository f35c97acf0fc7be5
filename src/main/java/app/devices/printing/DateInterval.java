package app.devices.printing;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.model.DaldaFen;
import app.model.Setting;
import app.util.Utility;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Represents a date range with selected date and interval
 */
public enum DateInterval {
  TODAY(R.string.lbl_dateToday),
  YESTERDAY(R.string.lbl_dateYesterday),
  THIS_WEEK(R.string.lbl_dateThisWeek),
  LAST_WEEK(R.string.lbl_dateLastWeek),
  THIS_MONTH(R.string.lbl_dateThisMonth),
  LAST_MONTH(R.string.lbl_dateLastMonth),
  THIS_YEAR(R.string.lbl_dateThisYear),
  LAST_YEAR(R.string.lbl_dateLastYear),
  LAST_CLOSING(R.string.lbl_dateLastClosing),
  ALL(R.string.lbl_dateAll),
  LAST_DAYS(R.string.lbl_dateLastDays),
  INDIVIDUAL(R.string.lbl_dateIndividual);
  
  private int labelResId;
  /**
   * Each enum constant is one shared instance, so setValue changes the value for every user of
   * that constant. LAST_DAYS reads the value as a day count, INDIVIDUAL as "from,to".
   */
  private String value = "";
  
  private static final DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("dd.MM.yyyy (HH:mm)");
  private static final DateTimeFormatter shortDateTimeFormat = DateTimeFormat.forPattern("dd.MM. (HH:mm)");
  /**
   * Hour and minute are joined with '-', so the output contains no ':'.
   */
  private static final DateTimeFormatter isoDateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH-mm");
  private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");
  private static final DateTimeFormatter dayOnlyFormat = DateTimeFormat.forPattern("dd.");
  private static final DateTimeFormatter dayMonthFormat = DateTimeFormat.forPattern("dd.MM.");
  private static final DateTimeFormatter isoDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
  
  /**
   * @param labelResId 
   *          the string resource id of the label
   */
  private DateInterval(int labelResId) {
    this.labelResId = labelResId;
  }

  /**
   * Get the label.
   * 
   * @return the label
   */
  public String getLabel(){
    // "$1" in the label becomes the day count, or "x" while none is set.
    if (this == LAST_DAYS) {
      if (value.length() == 0) {
        return ContextManager.getString(labelResId).replace("$1", "x");
      } else {
        return ContextManager.getString(labelResId).replace("$1", value);
      }
    }
    return ContextManager.getString(labelResId);
  }

  /**
   * Get the actual date interval for this enum instance.
   * 
   * @return the date intervall
   */
  public Interval getInterval(){
    // Any exception below is logged and yields the range (0L, 0L) instead of propagating.
    try{
      DateTime fromTS, toTS;

      DateTime now = ServerTimeSync.getClientTime();
      now = now.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
      
      if (this == TODAY) {
        // Calendar ranges set their boundary hour with withHourOfDaySafe from
        // BUSINESS_DAY_SHIFT_HOURS; INDIVIDUAL fallbacks use hour 0.
        fromTS = Utility.withHourOfDaySafe(now, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        if (fromTS.isAfter(now)) {
          fromTS = fromTS.minusDays(1);
        }
        toTS = fromTS.plusDays(1);
        return new Interval(fromTS, toTS);

      } else if (this == YESTERDAY) {
        toTS = Utility.withHourOfDaySafe(now, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        if (toTS.isAfter(now)) {
          toTS = toTS.minusDays(1);
        }
        fromTS = toTS.minusDays(1);
        return new Interval(fromTS, toTS);

      } else if (this == THIS_WEEK) {
        fromTS = Utility.withHourOfDaySafe(now.withDayOfWeek(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        toTS = fromTS.plusWeeks(1);
        return new Interval(fromTS, toTS);

      } else if (this == LAST_WEEK) {
        toTS = Utility.withHourOfDaySafe(now.withDayOfWeek(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        fromTS = toTS.minusWeeks(1);
        return new Interval(fromTS, toTS);

      } else if (this == THIS_MONTH) {
        fromTS = Utility.withHourOfDaySafe(now.withDayOfMonth(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        toTS = fromTS.plusMonths(1);        
        return new Interval(fromTS, toTS);

      } else if (this == LAST_MONTH) {
        toTS = Utility.withHourOfDaySafe(now.withDayOfMonth(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        fromTS = toTS.minusMonths(1);        
        return new Interval(fromTS, toTS);

      } else if (this == THIS_YEAR) {        
        fromTS = Utility.withHourOfDaySafe(now.withDayOfYear(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        toTS = fromTS.plusYears(1);
        return new Interval(fromTS, toTS);

      } else if (this == LAST_YEAR) {
        toTS = Utility.withHourOfDaySafe(now.withDayOfYear(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        fromTS = toTS.minusYears(1);                
        return new Interval(fromTS, toTS);

      } else if (this == ALL) {
        return new Interval(Long.MIN_VALUE, Long.MAX_VALUE);

      } else if (this == LAST_DAYS) {        
        int days = 1;  
        toTS = Utility.withHourOfDaySafe(now, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        if (toTS.isAfter(now)) {
          toTS = toTS.minusDays(1);
        }
        // A non-numeric count falls back to 1.
        if (value.length() > 0) {
          try {
            days = Integer.parseInt(value);
          } catch(NumberFormatException ex) {
            days = 1;
            // Ignore parsing error, just assume 1 day to look at.
          }
        }
        // A count of zero or less starts at toTS itself instead of stepping back.
        if (days > 0) {
          fromTS = toTS.minusDays(days - 1);
          toTS = toTS.plusDays(1);
        } else {
          fromTS = toTS;
          toTS = toTS.plusDays(1);
        }
        return new Interval(fromTS, toTS);

      } else if (this == LAST_CLOSING) {
        DaldaFen lastClosing = DaldaFen.loadLastDaldaFen();
        // An id of -1 means no closing run, and the range becomes the same span as ALL. Both
        // display methods detect this by fromTS.getMillis() being Long.MIN_VALUE, so those checks must
        // stay in step with this branch.
        if (lastClosing.getId() == -1L) {
          return new Interval(Long.MIN_VALUE, Long.MAX_VALUE);
        } else {       
          return new Interval(lastClosing.getDate().plusMillis(1).getMillis(), Long.MAX_VALUE);
        }

      } else if (this == INDIVIDUAL) {
        if (value.length() == 0) {
          // By default we just return the actual day starting at midnight.
          fromTS = Utility.withHourOfDaySafe(now, 0);
          toTS = Utility.withHourOfDaySafe(now, 0).plusDays(1);
          return new Interval(fromTS, toTS);
          
        } else {
          // The value is in the format written by setInterval. A missing or unparsable start falls
          // back to now at hour 0. A missing or unparsable end, including a value with no comma,
          // falls back to that time after plusDays(1).
          String[] range = value.split(String.valueOf(','));
          if (range[0].length() > 0) {
            try {
              fromTS = DateTime.parse(range[0], DbOpenHelper.DATETIME_FORMAT);
            } catch (Exception e){
              fromTS = Utility.withHourOfDaySafe(now, 0);
            }
          } else {
            fromTS = Utility.withHourOfDaySafe(now, 0);
          }
          if (range.length > 1 && range[1].length() > 0) {
            try {
              toTS = DateTime.parse(range[1], DbOpenHelper.DATETIME_FORMAT);
            } catch (Exception e){
              toTS = Utility.withHourOfDaySafe(now, 0).plusDays(1);
            }
          } else {
            toTS = Utility.withHourOfDaySafe(now, 0).plusDays(1);
          }
          return new Interval(fromTS, toTS);
        }  
      } 

    } catch(Exception ex) {
      AppLog.warnTagged("Speedy", "DateIntervalEnum.getInterval: failed with " + ex.getClass() + " " + ex.getMessage());
      ex.printStackTrace();
    }
 
    // In the unlikely case that something above didn't work out, we at least return an empty, but valid range.    
    return new Interval(0L, 0L);
  }

  /**
   * Return the enum value. 
   * 
   * @return the enum value
   */
  public String getValue(){
    return (value == null) ? "" : value;
  }
  
  public String getDisplayRange() {
    Interval range = getInterval();
    DateTime fromTS = range.getStart();
    DateTime toTS = range.getEnd();
    
    if (this == ALL) {
      return "";
    } else
    if (this == LAST_CLOSING) {
      if (fromTS.getMillis() == Long.MIN_VALUE) {
        return "";
      } else {
        return fromTS.plusMinutes(1).toString(dateTimeFormat) + " - " + ContextManager.getString(R.string.lbl_dateNow);
      }
    } else {
      // Date-only patterns are used only when there is no business day shift and getMillisOfDay() is 0 at
      // both ends; otherwise times are shown. In that case toTS is first moved by minusMillis(1).
      if (Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue() == 0 && fromTS.getMillisOfDay() == 0 && toTS.getMillisOfDay() == 0) {
        toTS = toTS.minusMillis(1);
        // A range whose toDuration().getStandardDays() is at most 1 prints a single date.
        if (range.toDuration().getStandardDays() <= 1L) {
          return fromTS.toString(dateFormat);
        } else {
          // When getYear() agrees the start drops to dd.MM., and when getMonthOfYear() also agrees, to dd.
          if (fromTS.getYear() == toTS.getYear()) {
            if (fromTS.getMonthOfYear() == toTS.getMonthOfYear()) {
              return fromTS.toString(dayOnlyFormat) + " - " + toTS.toString(dateFormat);
            } else {
              return fromTS.toString(dayMonthFormat) + " - " + toTS.toString(dateFormat);
            }          
          } else {
            return fromTS.toString(dateFormat)  + " - " + toTS.toString(dateFormat);
          }
        }
      } else {
        if (fromTS.getYear() == toTS.getYear()) {
          return fromTS.toString(shortDateTimeFormat) + " - " + toTS.toString(dateTimeFormat);
        } else {
          return fromTS.toString(dateTimeFormat) + " - " + toTS.toString(dateTimeFormat);
        }
      }
    }
  }  

  public String getDisplayRangeTo() {
    Interval range = getInterval();
    DateTime fromTS = range.getStart();
    DateTime toTS = range.getEnd();

    if (this == ALL) {
      return ContextManager.getString(R.string.lbl_dateAll);       
    } else
    if (this == LAST_CLOSING) {
      if (fromTS.getMillis() == Long.MIN_VALUE) {
        return ContextManager.getString(R.string.lbl_dateAll);  
      } else {
        // The end is printed as ServerTimeSync.getClientTime() because the range end is Long.MAX_VALUE.
        return fromTS.plusMinutes(1).toString(Utility.FILE_DATE_TIME_MINUTES_FORMAT) + " " +
               ContextManager.getString(R.string.lbl_dateTo) + " " +
               ServerTimeSync.getClientTime().toString(Utility.FILE_DATE_TIME_MINUTES_FORMAT);
      }
    } else {
      if (Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue() == 0 && fromTS.getMillisOfDay() == 0 && toTS.getMillisOfDay() == 0) {
        toTS = toTS.minusMillis(1);
        if (range.toDuration().getStandardDays() <= 1L) {
          return fromTS.toString(isoDateFormat);
        } else {
          return fromTS.toString(isoDateFormat) + " " + ContextManager.getString(R.string.lbl_dateTo) + " " + toTS.toString(isoDateFormat);
        }
      } else {
        return fromTS.toString(isoDateTimeFormat) + " " + ContextManager.getString(R.string.lbl_dateTo) + " " + toTS.toString(isoDateTimeFormat);
      }
    }
  }
  
  /**
   * Set the enum value. 
   * 
   * @param value
   *          the value to set
   */
  public void setValue(String value){
    this.value = value;
  }
  
  /**
   * Set the value interval in format "fromTS,toTS" with time stamps 
   * formatted by DbOpenHelper.DATETIME_FORMAT
   * 
   * @param fromTS
   *          the from time stamp
   * @param toTS
   *          the to time stamp
   */
  public void setInterval(DateTime fromTS, DateTime toTS){
    // A ',' inside a formatted timestamp would break the split in getInterval.
    DateTimeFormatter format = DbOpenHelper.DATETIME_FORMAT;
    this.value = Utility.formatDateTime(fromTS, format) + "," + Utility.formatDateTime(toTS, format);
  }
}
