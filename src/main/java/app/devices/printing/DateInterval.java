package app.devices.printing;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.model.DaldaFen;
import app.model.Setting;
import app.util.Utility;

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
  
  private static final z8.b_2 dateTimeFormat = z8.a_2.b("dd.MM.yyyy (HH:mm)");
  private static final z8.b_2 shortDateTimeFormat = z8.a_2.b("dd.MM. (HH:mm)");
  /**
   * Hour and minute are joined with '-', so the output contains no ':'.
   */
  private static final z8.b_2 isoDateTimeFormat = z8.a_2.b("yyyy-MM-dd HH-mm");
  private static final z8.b_2 dateFormat = z8.a_2.b("dd.MM.yyyy");
  private static final z8.b_2 dayOnlyFormat = z8.a_2.b("dd.");
  private static final z8.b_2 dayMonthFormat = z8.a_2.b("dd.MM.");
  private static final z8.b_2 isoDateFormat = z8.a_2.b("yyyy-MM-dd");
  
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
  public u8.p_2 getInterval(){
    // Any exception below is logged and yields the range (0L, 0L) instead of propagating.
    try{
      u8.c_2 fromTS, toTS;

      u8.c_2 now = TimeSource.now();
      now = now.r0(0).t0(0).q0(0);
      
      if (this == TODAY) {
        // Calendar ranges set their boundary hour with withHourOfDaySafe from
        // BUSINESS_DAY_SHIFT_HOURS; INDIVIDUAL fallbacks use hour 0.
        fromTS = Utility.withHourOfDaySafe(now, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        toTS = fromTS.T(1);
        return new u8.p_2(fromTS, toTS);

      } else if (this == YESTERDAY) {
        toTS = Utility.withHourOfDaySafe(now, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        fromTS = toTS.I(1);
        return new u8.p_2(fromTS, toTS);

      } else if (this == THIS_WEEK) {
        fromTS = Utility.withHourOfDaySafe(now.j0(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        toTS = fromTS.Z(1);
        return new u8.p_2(fromTS, toTS);

      } else if (this == LAST_WEEK) {
        toTS = Utility.withHourOfDaySafe(now.j0(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        fromTS = toTS.O(1);
        return new u8.p_2(fromTS, toTS);

      } else if (this == THIS_MONTH) {
        fromTS = Utility.withHourOfDaySafe(now.h0(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        toTS = fromTS.X(1);        
        return new u8.p_2(fromTS, toTS);

      } else if (this == LAST_MONTH) {
        toTS = Utility.withHourOfDaySafe(now.h0(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        fromTS = toTS.L(1);        
        return new u8.p_2(fromTS, toTS);

      } else if (this == THIS_YEAR) {        
        fromTS = Utility.withHourOfDaySafe(now.k0(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        toTS = fromTS.a0(1);
        return new u8.p_2(fromTS, toTS);

      } else if (this == LAST_YEAR) {
        toTS = Utility.withHourOfDaySafe(now.k0(1), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        fromTS = toTS.P(1);                
        return new u8.p_2(fromTS, toTS);

      } else if (this == ALL) {
        return new u8.p_2(Long.MIN_VALUE, Long.MAX_VALUE);

      } else if (this == LAST_DAYS) {        
        int days = 1;  
        toTS = Utility.withHourOfDaySafe(now, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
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
          fromTS = toTS.I(days - 1);
          toTS = toTS.T(1);
        } else {
          fromTS = toTS;
          toTS = toTS.T(1);
        }
        return new u8.p_2(fromTS, toTS);

      } else if (this == LAST_CLOSING) {
        DaldaFen lastClosing = DaldaFen.loadLastDaldaFen();
        // An id of -1 means no closing run, and the range becomes the same span as ALL. Both
        // display methods detect this by fromTS.a() being Long.MIN_VALUE, so those checks must
        // stay in step with this branch.
        if (lastClosing.getId() == -1L) {
          return new u8.p_2(Long.MIN_VALUE, Long.MAX_VALUE);
        } else {       
          return new u8.p_2(lastClosing.getDate().V(1).a(), Long.MAX_VALUE);
        }

      } else if (this == INDIVIDUAL) {
        if (value.length() == 0) {
          // By default we just return the actual day starting at midnight.
          fromTS = Utility.withHourOfDaySafe(now, 0);
          toTS = Utility.withHourOfDaySafe(now, 0).T(1);
          return new u8.p_2(fromTS, toTS);
          
        } else {
          // The value is in the format written by setInterval. A missing or unparsable start falls
          // back to now at hour 0. A missing or unparsable end, including a value with no comma,
          // falls back to that time after T(1).
          String[] range = value.split(String.valueOf(','));
          if (range[0].length() > 0) {
            try {
              fromTS = u8.c_2.R(range[0], DbOpenHelper.DATE_TIME_FORMAT);
            } catch (Exception e){
              fromTS = Utility.withHourOfDaySafe(now, 0);
            }
          } else {
            fromTS = Utility.withHourOfDaySafe(now, 0);
          }
          if (range.length > 1 && range[1].length() > 0) {
            try {
              toTS = u8.c_2.R(range[1], DbOpenHelper.DATE_TIME_FORMAT);
            } catch (Exception e){
              toTS = Utility.withHourOfDaySafe(now, 0).T(1);
            }
          } else {
            toTS = Utility.withHourOfDaySafe(now, 0).T(1);
          }
          return new u8.p_2(fromTS, toTS);
        }  
      } 

    } catch(Exception ex) {
      AppLog.warnTagged("Speedy", "DateIntervalEnum.getInterval: failed with " + ex.getClass() + " " + ex.getMessage());
      ex.printStackTrace();
    }
 
    // In the unlikely case that something above didn't work out, we at least return an empty, but valid range.    
    return new u8.p_2(0L, 0L);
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
    v8.d_2 range = getInterval();
    u8.c_2 fromTS = range.f();
    u8.c_2 toTS = range.d();
    
    if (this == ALL) {
      return "";
    } else
    if (this == LAST_CLOSING) {
      if (fromTS.a() == Long.MIN_VALUE) {
        return "";
      } else {
        return fromTS.W(1).o(dateTimeFormat) + " - " + ContextManager.getString(R.string.lbl_dateNow);
      }
    } else {
      // Date-only patterns are used only when there is no business day shift and b0().a() is 0 at
      // both ends; otherwise times are shown. In that case toTS is first moved by K(1).
      if (Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue() == 0 && fromTS.b0().a() == 0 && toTS.b0().a() == 0) {
        toTS = toTS.K(1);
        // A range whose g().d() is at most 1 prints a single date.
        if (range.g().d() <= 1L) {
          return fromTS.o(dateFormat);
        } else {
          // When z() agrees the start drops to dd.MM., and when w() also agrees, to dd.
          if (fromTS.z() == toTS.z()) {
            if (fromTS.w() == toTS.w()) {
              return fromTS.o(dayOnlyFormat) + " - " + toTS.o(dateFormat);
            } else {
              return fromTS.o(dayMonthFormat) + " - " + toTS.o(dateFormat);
            }          
          } else {
            return fromTS.o(dateFormat)  + " - " + toTS.o(dateFormat);
          }
        }
      } else {
        if (fromTS.z() == toTS.z()) {
          return fromTS.o(shortDateTimeFormat) + " - " + toTS.o(dateTimeFormat);
        } else {
          return fromTS.o(dateTimeFormat) + " - " + toTS.o(dateTimeFormat);
        }
      }
    }
  }  

  public String getDisplayRangeTo() {
    v8.d_2 range = getInterval();
    u8.c_2 fromTS = range.f();
    u8.c_2 toTS = range.d();

    if (this == ALL) {
      return ContextManager.getString(R.string.lbl_dateAll);       
    } else
    if (this == LAST_CLOSING) {
      if (fromTS.a() == Long.MIN_VALUE) {
        return ContextManager.getString(R.string.lbl_dateAll);  
      } else {
        // The end is printed as TimeSource.now() because the range end is Long.MAX_VALUE.
        return fromTS.W(1).o(Utility.FILE_DATE_TIME_MINUTES_FORMAT) + " " +
               ContextManager.getString(R.string.lbl_dateTo) + " " +
               TimeSource.now().o(Utility.FILE_DATE_TIME_MINUTES_FORMAT);
      }
    } else {
      if (Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue() == 0 && fromTS.b0().a() == 0 && toTS.b0().a() == 0) {
        toTS = toTS.K(1);
        if (range.g().d() <= 1L) {
          return fromTS.o(isoDateFormat);
        } else {
          return fromTS.o(isoDateFormat) + " " + ContextManager.getString(R.string.lbl_dateTo) + " " + toTS.o(isoDateFormat);
        }
      } else {
        return fromTS.o(isoDateTimeFormat) + " " + ContextManager.getString(R.string.lbl_dateTo) + " " + toTS.o(isoDateTimeFormat);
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
   * formatted by DbOpenHelper.DATE_TIME_FORMAT
   * 
   * @param fromTS
   *          the from time stamp
   * @param toTS
   *          the to time stamp
   */
  public void setInterval(u8.c_2 fromTS, u8.c_2 toTS){
    // A ',' inside a formatted timestamp would break the split in getInterval.
    z8.b_2 format = DbOpenHelper.DATE_TIME_FORMAT;
    this.value = Utility.formatDateTime(fromTS, format) + "," + Utility.formatDateTime(toTS, format);
  }
}
