/*
 * Builds a JSON object for a scale context holding the gross and tare weights, the weight source's
 * enum name and the scale driver name.
 */
package com.brideto.cashbox.model.devices.scale;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import weighing.WeightSource;

public abstract class ScaleContextData {

  public static JSONObject buildContainerObject(double weightGross, double weightTare,
      WeightSource weightSource, String scaleDriverName) {
    JSONObject result = new JSONObject();
    try {
      // always provide a full container
      result.put("weightGross", Double.toString(weightGross));
      result.put("weightTare", Double.toString(weightTare));
      result.put("tareType", weightSource.name());
      result.put("scaleDriverName", scaleDriverName);
    } catch (JSONException je) {
      // On a JSONException the error is only logged, and the object is returned with just the keys
      // set before the failure.
      AppLog.errorThrowable("ScaleContextDataKeys.buildContainerObject: could not set values for scaleContext.", je);
    }
    return result;
  }
}
