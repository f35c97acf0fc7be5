/*
 * Builds the printable markup for a time-record report from a ReportingTimeRecords object found in
 * the print data. print writes a fixed header with placeholder tokens, then chooses the narrow
 * layout when the printer line is under 40 characters and the wide layout otherwise, and writes
 * one column header block plus a two-line entry per row. Rows are grouped by the report's sort
 * field. When the report returns a group for a row index, the previous group's summary is printed
 * and then a heading for the new group. The last group's summary follows the loop, then the work
 * and break totals and a footer, and the whole text goes through the inherited variable
 * replacement.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printer.PrintDataMap.PrintDataKey;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.ContextManager;
import app.model.Printer;
import app.model.Setting;
import app.receipts.ReportingTimeRecords;
import app.receipts.ReportingTimeRecords.ReportGroup;
import app.receipts.ReportingTimeRecords.SortField;
import app.receipts.ReportingTimeRecords.TimeRecordRow;
import app.util.Utility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import java.util.Locale;

/**
 * All helpers are static and only append to the StringBuilder they receive, so the output order is
 * fixed by print alone.
 */
public class PrintForm_ReportingTimeRecords extends PrintForm {

  /**
   * This is the rule drawn above each group's sums. It is passed to justify as the right-hand
   * part, with an empty left part, at the full line width.
   */
  private static final String SUM_LINE = "__________________";

  /**
   * Gives the short date for the narrow layout. The time is cut to the start of the day before
   * only the dotted date format is applied.
   */
  private static String narrowDateString(DateTime date) {
    return Utility.formatDateTime(date.withTimeAtStartOfDay(), Utility.DATE_FORMAT_DOTTED);
  }

  /**
   * Gives the long date used by the wide layout and by DATE group headings. In the localized
   * template, $1 becomes the unpadded day of month, $2 the short month name in the default locale,
   * and $3 the dotted date. The fifth of a month, for example, puts "5" in place of $1.
   */
  private static String wideDateString(DateTime date) {
    String monthTitle = date.monthOfYear().getAsShortText(Locale.getDefault());
    // A trailing period on the short month name is dropped, so a name such as "Dez." becomes "Dez"
    // and the template alone sets the punctuation.
    if (monthTitle.endsWith(".")) {
      monthTitle = monthTitle.substring(0, monthTitle.length() - 1);
    }
    return ContextManager.getString(R.string.txt_timeRecordDateTemplateShort)
        .replace("$1", Integer.toString(date.getDayOfMonth()))
        .replace("$2", monthTitle)
        .replace("$3", Utility.formatDateTime(date, Utility.DATE_FORMAT_DOTTED));
  }

  /**
   * Every duration column goes through this one method, so all counters and sums share the
   * hour-and-minute format from Utility.
   */
  private static String timeString(Duration currentDuration) {
    return Utility.formatHourMinute(currentDuration);
  }

  /**
   * Builds the interval column: start and end time joined by a hyphen, then the formatted duration
   * in parentheses after a space.
   */
  private static String intervalString(TimeRecordRow row) {
    DateTime startForTimeZone = row.getEndDate();
    DateTime endForTimeZone = row.getEndDateTime();

    String startString = Utility.formatDateTime(startForTimeZone, Utility.TIME_FORMAT);
    String endString = Utility.formatDateTime(endForTimeZone, Utility.TIME_FORMAT);

    // An end exactly at midnight would read as the start of a day, so it is shown as 24:00
    // instead. A record from 22:00 until midnight therefore prints as 22:00-24:00.
    if ("00:00".equals(endString)) {
      endString = "24:00";
    }
    // The duration is taken from the row as stored rather than computed from the two printed
    // times, so it also covers intervals longer than one day.
    String durationString = Utility.formatHourMinute(row.getDuration());

    // append the time zone names when the record was not taken in the device's zone
    if (!row.getZone().equals(DateTimeZone.getDefault())) {
      // The zone's short name for the given instant is appended in parentheses with no space, as
      // in 10:00(CET). Only the row's zone is compared with the device default, while the end part
      // uses the row's end zone.
      startString +=
          "(" + row.getZone().getShortName(row.getStartDate().getMillis()) + ")";
      endString +=
          "(" + row.getEndZone().getShortName(row.getStartDateTime().getMillis()) + ")";
    }

    // Callers add one more leading space when they pass this text to justify as a right-hand part.
    return startString + "-" + endString + " (" + durationString + ")";
  }

  /**
   * Writes two bold caption lines whose columns follow the sort field. The grouping field itself
   * is left out of the columns because it appears as the group heading: USER has no user caption,
   * DATE no date caption, TASK no task caption and CASHBOX no cashbox caption.
   */
  private static void printWideHeader(StringBuilder out, ReportingTimeRecords report, int width) {
    String headerLine;

    String header1;
    String header2;

    // Column widths are offsets from the full line width. On a 48-character line they are 39, 33,
    // 30 and 15.
    int timeWidth = width - 9;
    int leftWidth = width - 15;
    int centerWidth = width - 18;
    int rightWidth = width - 33;

    // A sort field other than the four named ones, including null, fails every comparison and
    // reaches the last branch, which shows cashbox, user, task and date.
    if (report.getSortField() == SortField.USER) {
      header1 =
          PrintFormBase.justify(
              ContextManager.getString(R.string.lbl_date),
              ContextManager.getString(R.string.lbl_timeInterval),
              width,
              true,
              false);
      // The nested justify calls build columns from the inside out. The innermost pairs the
      // cashbox and task captions within leftWidth, the next adds the day counter within
      // timeWidth, and the outermost adds the total at full width.
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  PrintFormBase.justify(
                      ContextManager.getString(R.string.lbl_cashbox),
                      ContextManager.getString(R.string.lbl_timeRecordTask),
                      leftWidth,
                      true,
                      false),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.DATE) {
      header1 =
          PrintFormBase.justify(
              ContextManager.getString(R.string.lbl_user),
              ContextManager.getString(R.string.lbl_timeInterval),
              width,
              true,
              false);
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  PrintFormBase.justify(
                      ContextManager.getString(R.string.lbl_cashbox),
                      ContextManager.getString(R.string.lbl_timeRecordTask),
                      leftWidth,
                      true,
                      false),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.TASK) {
      // For TASK the first line carries cashbox, user and date, and the interval moves to the
      // second line in front of the two counters.
      header1 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_cashbox),
                  ContextManager.getString(R.string.lbl_user),
                  centerWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_date),
              width,
              true,
              false);
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_timeInterval),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.CASHBOX) {
      header1 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_user),
                  ContextManager.getString(R.string.lbl_timeRecordTask),
                  centerWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_date),
              width,
              true,
              false);
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_timeInterval),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);

    } else {
      // Three captions are nested here, and the innermost pair uses rightWidth, the smallest of
      // the widths.
      header1 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  PrintFormBase.justify(
                      ContextManager.getString(R.string.lbl_cashbox),
                      ContextManager.getString(R.string.lbl_user),
                      rightWidth,
                      true,
                      false),
                  ContextManager.getString(R.string.lbl_timeRecordTask),
                  centerWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_date),
              width,
              true,
              false);
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_timeInterval),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);
    }

    // Both caption lines end with <br> inside a single bold section.
    headerLine = "";
    headerLine += "<bold>";
    headerLine += header1;
    headerLine += "<br>";
    headerLine += header2;
    headerLine += "<br>";
    headerLine += "</bold>";

    out.append(headerLine);
  }

  /**
   * Prints one row as two lines followed by an empty line, in the same column order that
   * printWideHeader uses for the same sort field. getThirdTotal fills the day-counter position and
   * getSecondTotal the total position. On a 48-character line the widths here are 39, 33, 29 and
   * 19.
   */
  private static void printWideEntry(
      StringBuilder out, ReportingTimeRecords report, TimeRecordRow row, int width) {
    String column1;
    String column2;

    int timeWidth = width - 9;
    int leftWidth = width - 15;
    int centerWidth = width - 19;
    int rightWidth = width - 29;

    if (report.getSortField() == SortField.USER) {
      // Right-hand parts get a leading space before justify so that they keep a gap from the left
      // text.
      column1 =
          PrintFormBase.justify(
              wideDateString(row.getStartDate()), " " + intervalString(row), width, true, false);
      // Names go through replaceNewlines, so embedded line breaks in a cashbox, user or task name
      // do not split the fixed two-line entry.
      column2 =
          PrintFormBase.justify(
              Utility.replaceNewlines(row.cashboxName()),
              Utility.replaceNewlines(row.getRecordType().getName()),
              leftWidth,
              true,
              false);
      // column2 is reassigned here. The cashbox and task pair becomes the left part of the
      // counters, first at timeWidth for the day counter and then at full width for the total.
      column2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  column2, " " + timeString(row.getThirdTotal()), timeWidth, true, false),
              " " + timeString(row.getSecondTotal()),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.DATE) {
      column1 =
          PrintFormBase.justify(
              Utility.replaceNewlines(row.userName()),
              " " + intervalString(row),
              width,
              true,
              false);
      column2 =
          PrintFormBase.justify(
              Utility.replaceNewlines(row.cashboxName()),
              Utility.replaceNewlines(row.getRecordType().getName()),
              leftWidth,
              true,
              false);
      column2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  column2, " " + timeString(row.getThirdTotal()), timeWidth, true, false),
              " " + timeString(row.getSecondTotal()),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.TASK) {
      // For TASK, cashbox and user are first fitted into centerWidth, and the long date is then
      // attached at full width.
      column1 =
          PrintFormBase.justify(
              Utility.replaceNewlines(row.cashboxName()),
              Utility.replaceNewlines(row.userName()),
              centerWidth,
              true,
              false);
      column1 =
          PrintFormBase.justify(
              column1, " " + wideDateString(row.getStartDate()), width, true, false);
      // Here the interval starts the second line, so the counters follow it instead of following a
      // name.
      column2 = intervalString(row);
      column2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  column2, " " + timeString(row.getThirdTotal()), timeWidth, true, false),
              " " + timeString(row.getSecondTotal()),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.CASHBOX) {
      column1 =
          PrintFormBase.justify(
              Utility.replaceNewlines(row.userName()),
              Utility.replaceNewlines(row.getRecordType().getName()),
              centerWidth,
              true,
              false);
      column1 =
          PrintFormBase.justify(
              column1, " " + wideDateString(row.getStartDate()), width, true, false);
      column2 = intervalString(row);
      column2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  column2, " " + timeString(row.getThirdTotal()), timeWidth, true, false),
              " " + timeString(row.getSecondTotal()),
              width,
              true,
              false);

    } else {
      // Cashbox and user share rightWidth first, the task is attached within centerWidth, and the
      // date is added at full width.
      column1 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  Utility.replaceNewlines(row.cashboxName()),
                  Utility.replaceNewlines(row.userName()),
                  rightWidth,
                  true,
                  false),
              Utility.replaceNewlines(row.getRecordType().getName()),
              centerWidth,
              true,
              false);
      column1 =
          PrintFormBase.justify(
              column1, " " + wideDateString(row.getStartDate()), width, true, false);
      column2 = intervalString(row);
      column2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  column2, " " + timeString(row.getThirdTotal()), timeWidth, true, false),
              " " + timeString(row.getSecondTotal()),
              width,
              true,
              false);
    }

    // The second <br> after column2 leaves an empty line between entries.
    String line2 = "";
    line2 += column1;
    line2 += "<br>";
    line2 += column2;
    line2 += "<br>";
    line2 += "<br>";

    out.append(line2);
  }

  /**
   * This is the layout for lines under 40 characters. It never shows a cashbox caption and has no
   * CASHBOX branch, so CASHBOX and any other sort field use the last branch with user, date and
   * interval.
   */
  private static void printNarrowHeader(StringBuilder out, ReportingTimeRecords report, int width) {
    String headerLine;

    String header1;
    String header2;

    // On a 32-character line these widths are 23 and 13.
    int timeWidth = width - 9;
    int centerWidth = width - 19;
    if (report.getSortField() == SortField.USER) {
      header1 =
          PrintFormBase.justify(
              ContextManager.getString(R.string.lbl_date),
              ContextManager.getString(R.string.lbl_timeInterval),
              width,
              true,
              false);
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_timeRecordTask),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.DATE) {
      header1 =
          PrintFormBase.justify(
              ContextManager.getString(R.string.lbl_user),
              ContextManager.getString(R.string.lbl_timeInterval),
              width,
              true,
              false);
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_timeRecordTask),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.TASK) {
      // For TASK the task caption is absent, and the date moves to the second line in front of the
      // counters.
      header1 =
          PrintFormBase.justify(
              ContextManager.getString(R.string.lbl_user),
              ContextManager.getString(R.string.lbl_timeInterval),
              width,
              true,
              false);
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_date),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);

    } else {
      // User and date are fitted into centerWidth before the interval is added at full width.
      header1 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_user),
                  ContextManager.getString(R.string.lbl_date),
                  centerWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_timeInterval),
              width,
              true,
              false);
      header2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_timeRecordTask),
                  ContextManager.getString(R.string.lbl_dayCounterShort),
                  timeWidth,
                  true,
                  false),
              ContextManager.getString(R.string.lbl_valueTotalShort),
              width,
              true,
              false);
    }
    headerLine = "";
    headerLine += "<bold>";
    headerLine += header1;
    headerLine += "<br>";
    headerLine += header2;
    headerLine += "<br>";
    headerLine += "</bold>";

    out.append(headerLine);
  }

  /**
   * Prints a group's sums: a rule line, then the duration and total counters to the right of an
   * empty label. print passes width minus 10 as timeWidth, for example 38 on a 48-character line.
   */
  private static void printSummaryLine(
      StringBuilder out, int width, int timeWidth, Duration sumDuration, Duration sumTotal) {
    // Summenstrich
    out.append(PrintFormBase.justify("", SUM_LINE, width, true, false));
    out.append("<br>");
    // Summenzeile
    out.append(
        PrintFormBase.justify(
            PrintFormBase.justify("", " " + timeString(sumDuration), timeWidth, true, false),
            " " + timeString(sumTotal),
            width,
            true,
            false));
    out.append("<br>");
  }

  /**
   * This is the narrow counterpart of printWideEntry. It uses the dotted short date instead of the
   * long date and never prints the cashbox name, matching the captions from printNarrowHeader.
   */
  private static void printNarrowEntry(
      StringBuilder out, ReportingTimeRecords report, TimeRecordRow row, int width) {
    String column1;
    String column2;

    int timeWidth = width - 9;
    int centerWidth = width - 19;

    if (report.getSortField() == SortField.USER) {
      column1 =
          PrintFormBase.justify(
              narrowDateString(row.getStartDate()), " " + intervalString(row), width, true, false);
      column2 = Utility.replaceNewlines(row.getRecordType().getName());
      column2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  column2, " " + timeString(row.getThirdTotal()), timeWidth, true, false),
              " " + timeString(row.getSecondTotal()),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.DATE) {
      column1 =
          PrintFormBase.justify(
              Utility.replaceNewlines(row.userName()),
              " " + intervalString(row),
              width,
              true,
              false);
      column2 = Utility.replaceNewlines(row.getRecordType().getName());
      column2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  column2, " " + timeString(row.getThirdTotal()), timeWidth, true, false),
              " " + timeString(row.getSecondTotal()),
              width,
              true,
              false);

    } else if (report.getSortField() == SortField.TASK) {
      column1 =
          PrintFormBase.justify(
              Utility.replaceNewlines(row.userName()),
              " " + intervalString(row),
              width,
              true,
              false);
      column2 = narrowDateString(row.getStartDate());
      column2 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  column2, " " + timeString(row.getThirdTotal()), timeWidth, true, false),
              " " + timeString(row.getSecondTotal()),
              width,
              true,
              false);

    } else {
      column1 =
          PrintFormBase.justify(
              PrintFormBase.justify(
                  Utility.replaceNewlines(row.userName()),
                  " " + narrowDateString(row.getStartDate()),
                  centerWidth,
                  true,
                  false),
              " " + intervalString(row),
              width,
              true,
              false);
      // In the last branch the two counters are attached in two separate statements rather than
      // nested, using the same widths as the other branches.
      column2 =
          PrintFormBase.justify(
              Utility.replaceNewlines(row.getRecordType().getName()),
              " " + timeString(row.getThirdTotal()),
              timeWidth,
              true,
              false);
      column2 =
          PrintFormBase.justify(
              column2, " " + timeString(row.getSecondTotal()), width, true, false);
    }

    String line2 = "";
    line2 += column1;
    line2 += "<br>";
    line2 += column2;
    line2 += "<br>";
    line2 += "<br>";

    out.append(line2);
  }

  /**
   * The form type is only handed on to the base class.
   */
  public PrintForm_ReportingTimeRecords(PrintFormType printFormType) {
    super(printFormType);
  }

  /**
   * Returns an empty string when printData holds no ReportingTimeRecords under OBJECT_REPORT. This
   * also covers a missing value, because instanceof is false for null.
   */
  @Override
  public String print(Printer printer, PrintDataMap printData, String printFormTemplate) {

    Object reportObject = printData.get(PrintDataKey.OBJECT_REPORT);
    if (!(reportObject instanceof ReportingTimeRecords)) {
      return "";
    }
    ReportingTimeRecords report = (ReportingTimeRecords) reportObject;

    ReportGroup group;
    ReportGroup lastGroup = null;

    // The line width in characters decides both the layout (narrow below 40) and every column
    // width. narrowTimeWidth is used only for the group summary lines.
    int width = printer.getLineWidth();
    int narrowTimeWidth = width - 10;

    StringBuilder out = new StringBuilder();

    // Header
    out.append("<center>");
    // Tokens such as $Logo$, $HeaderText$, $CurrentDateTime$ and $ReportFilter$ are written
    // literally and later handed, with printData, to replaceVariables.
    out.append("<opt>");
    out.append("$Logo$");
    out.append("<br>");
    out.append("</opt>");
    out.append("<opt>");
    out.append("$HeaderText$");
    out.append("<br>");
    out.append("</opt>");
    out.append("</center>");
    out.append("<br>");
    out.append("<bold>");
    out.append("<center>");
    out.append("<size22>");
    out.append(ContextManager.getString(R.string.lbl_timeRecord));
    out.append("</size22>");
    out.append("<br>");
    out.append("<br>");
    out.append(ContextManager.getString(R.string.lbl_printed));
    out.append(" ");
    out.append("$CurrentDateTime$");
    out.append("<br>");
    out.append(ContextManager.getString(R.string.lbl_on));
    out.append(" ");
    // The device name is read from the setting at print time, not from the report.
    out.append(Setting.CASHBOX_NAME.getValue());
    out.append("<br>");
    out.append("</center>");
    out.append("</bold>");

    out.append("<br>");
    out.append("<opt>");
    // Auswahlkriterien
    out.append("<bold>");
    out.append(ContextManager.getString(R.string.lbl_selectionCriteria));
    out.append("</bold>");
    out.append("<br>");
    out.append("$ReportFilter$");
    out.append("<br>");
    out.append("</opt>");
    out.append("<hr>");

    // Daten
    if (width < 40) {
      // The same width test picks the header here and the entry for each row below, so the
      // captions and the entries always use the same layout.
      printNarrowHeader(out, report, width);
    } else {
      printWideHeader(out, report, width);
    }
    // groupIdx counts rows, not groups. The report is asked for a group at every row index, and a
    // non-null result marks the first row of a new group.
    int groupIdx = 0;
    for (TimeRecordRow row : report.getRows()) {
      group = report.getGroup(groupIdx++);
      if (group != null) {
        // The previous group's sums are printed before the new heading, so each summary closes its
        // own group. The first group has nothing before it to close.
        if (lastGroup != null) {
          printSummaryLine(
              out, width, narrowTimeWidth, lastGroup.getDuration(), lastGroup.getTotal());
        }
        // A heading is printed only when the group's value for the current sort field is non-null.
        // Otherwise the group still starts and its sums are still printed later, just without a
        // heading.
        if (report.getSortField() == SortField.USER && group.getUserName() != null) {
          out.append("<br>");
          out.append("<size21>");
          out.append(group.getUserName());
          out.append("</size21>");
          out.append("<br>");
        } else if (report.getSortField() == SortField.DATE && group.getDate() != null) {
          out.append("<br>");
          out.append("<size21>");
          // DATE headings use the long date even in the narrow layout.
          out.append(wideDateString(group.getDate()));
          out.append("</size21>");
          out.append("<br>");
        } else if (report.getSortField() == SortField.TASK && group.getTaskName() != null) {
          out.append("<br>");
          out.append("<size21>");
          out.append(group.getTaskName());
          out.append("</size21>");
          out.append("<br>");
        } else if (report.getSortField() == SortField.CASHBOX && group.getCashboxName() != null) {
          out.append("<br>");
          out.append("<size21>");
          out.append(group.getCashboxName());
          out.append("</size21>");
          out.append("<br>");
        }
        lastGroup = group;
      }

      if (width < 40) {
        printNarrowEntry(out, report, row, width);
      } else {
        printWideEntry(out, report, row, width);
      }
    }
    // No new group follows the last one, so its sums are written after the loop. With no rows, or
    // when no row starts a group, nothing is printed here.
    if (lastGroup != null) {
      printSummaryLine(
          out, width, narrowTimeWidth, lastGroup.getDuration(), lastGroup.getTotal());
    }

    // Summen horizontal
    out.append("<br>");
    // The report-wide totals come after all group sums: work time and break time, each with a
    // caption and the formatted duration at full width in size21 text.
    String workTotalDuration =
        PrintFormBase.justify(
            ContextManager.getString(R.string.lbl_totalCounter),
            " " + timeString(report.getWorkTotal()),
            width,
            true,
            false);
    out.append("<size21>").append(workTotalDuration).append("</size21>").append("<br>");
    String breakTotalDuration =
        PrintFormBase.justify(
            ContextManager.getString(R.string.lbl_totalNonWorkTime),
            " " + timeString(report.getBreakTotal()),
            width,
            true,
            false);
    out.append("<size21>").append(breakTotalDuration).append("</size21>").append("<br>");

    // Footer
    out.append("<hr>");
    out.append("<center>");
    out.append("<opt>");
    out.append("$FooterText$");
    out.append("<br>");
    out.append("</opt>");
    out.append("</center>");
    out.append("<br>");

    // Schnitt
    out.append("<cut>");

    // Variable replacement is prepared first and then applied to the complete text with printData,
    // and its result is what print returns.
    replaceVariablesInit();
    return replaceVariables(printer, printData, out.toString());
  }
}
