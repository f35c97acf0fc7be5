// Stand-in for the scale add-on app with its weighing scale (the device behind
// ScaleDriverNativeSunmiS2). The driver asks it to weigh with an intent (action <prefix>.start or
// <prefix>.finishWeighing, extras singlePrice, quantityUnit, currency); the stand-in answers each
// request with a <prefix>.resultBroadcast carrying the weight set for it, the tare set for it and
// the price of the net weight.
package standin;

import android.content.Context;
import android.content.Intent;

public class ScaleAddon {
    private double grossWeight;
    private double tare;

    public ScaleAddon(double grossWeight, double tare) {
        this.grossWeight = grossWeight;
        this.tare = tare;
    }

    /**
     * Answers one request of the driver; a finish request gets the final reading.
     */
    public void answer(Context context, Intent request) {
        double netWeight = grossWeight - tare;
        double singlePrice = request.getDoubleExtra("singlePrice", 0.0);
        String prefix = request.getAction().substring(0, request.getAction().lastIndexOf('.') + 1);
        Intent reading = new Intent(prefix + "resultBroadcast");
        reading.setPackage(context.getPackageName());
        reading.putExtra("weightGross", grossWeight);
        reading.putExtra("weightTare", tare);
        reading.putExtra("weightNet", netWeight);
        reading.putExtra("tareType", tare != 0 ? "MANUAL_WEIGHED" : "NONE");
        reading.putExtra("quantityUnit", request.getStringExtra("quantityUnit"));
        reading.putExtra("singlePrice", singlePrice);
        reading.putExtra("totalPrice", netWeight * singlePrice);
        reading.putExtra("currency", request.getStringExtra("currency"));
        reading.putExtra("isNegative", netWeight < 0);
        reading.putExtra("isError", false);
        reading.putExtra("isFinal", (prefix + "finishWeighing").equals(request.getAction()));
        context.sendBroadcast(reading);
    }
}
