package app.exchange;

import app.devices.printing.DateInterval;
import app.db.DbOpenHelper;

public class TurnoverDateFilter extends ProductTurnoverExport {

  @Override
  protected String getExtraCondition(DateInterval dateInterval) {
    v8.c_2 timestampFrom = dateInterval.getInterval().f();
    v8.c_2 timestampTo = dateInterval.getInterval().d();

    return " AND rp.ReceiptDateTime BETWEEN '" + timestampFrom.o(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "' AND '" + timestampTo.o(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "'";
  }

}
