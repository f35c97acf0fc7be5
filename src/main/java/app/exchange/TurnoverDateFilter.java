/*
 * Adds to the product turnover query a condition that keeps only receipt positions whose receipt
 * timestamp lies inside the given date interval.
 */
package app.exchange;

import app.devices.printing.DateInterval;
import app.db.DbOpenHelper;
import org.joda.time.DateTime;

public class TurnoverDateFilter extends ProductTurnoverExport {

  @Override
  protected String getExtraCondition(DateInterval dateInterval) {
    DateTime timestampFrom = dateInterval.getInterval().getStart();
    DateTime timestampTo = dateInterval.getInterval().getEnd();

    // Both bounds are written in DbOpenHelper.DATE_TIME_MILLIS_FORMAT, and BETWEEN includes each
    // end.
    return " AND rp.ReceiptDateTime BETWEEN '" + timestampFrom.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "' AND '" + timestampTo.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "'";
  }

}
