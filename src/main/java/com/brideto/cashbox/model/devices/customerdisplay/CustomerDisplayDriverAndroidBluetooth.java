/*
 * Drives a customer display over Bluetooth by sending JSON messages built by CustomerDisplayHtml
 * for text, receipt positions and promotion images. Every text, image and receipt write first runs
 * initScreen, which sends the init message once. When a promotion directory is configured,
 * initScreen also starts a Handler loop that rotates images from that directory. Text and
 * promotion messages go through the inherited writeReadData, while the init and receipt messages
 * go through a new BluetoothHttpClient to the service UUID. shutdown stops the loop and clears the
 * initialized flag, so the next write initializes again.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.Handler;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.FileHelper;
import app.util.Utility;

import bluetooth.http.BluetoothHttpClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public class CustomerDisplayDriverAndroidBluetooth extends DeviceDriver implements CustomerDisplay {

    private static final String BLUETOOTH_SERVICE_UUID = "4c01cbe0-50cb-402e-8720-298c03e82876";
	private static final String HTTP_PATH = "/display";

    private boolean isInitialized = false;
    private Handler promotionImageHandler = null;
    /**
     * Interval in milliseconds at which the runnable checks whether the next image is due; the
     * image interval itself comes from the settings.
     */
    private final int PROMOTION_CYCLE_CHECK_RATE = 1000;

    /**
     * Index of the next image and time of the last switch. shutdown does not reset either one, so
     * rotation resumes where it stopped.
     */
    private int currPromotionImageIndex = 0;
    private long lastPromotionCycleTimeMillis = 0;
    protected Runnable promotionImageHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long currTimeMillis = System.currentTimeMillis();
                int cycleSecs = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getIntValue();
                // A cycle of zero becomes 999999999 s, which puts any later switch far beyond a
                // realistic uptime.
                if (cycleSecs == 0) {
                    cycleSecs = 999999999;
                }
                // The 1000L makes the product a long, because 999999999 * 1000 would overflow an
                // int. For example, with 10 s and the last switch at time t, the next image is
                // shown at the first check at or after t + 10000 ms.
                if (currTimeMillis >= lastPromotionCycleTimeMillis + cycleSecs * 1000L) {
                    String promoImageDirPath = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getValue();
                    // A path of two or fewer characters counts as unset, and an empty image path
                    // is sent instead.
                    if (promoImageDirPath == null || promoImageDirPath.length() <= 2) {
                        writePromoImage("");
                    } else {
                        // The directory is listed again on every switch, so the index restarts at
                        // 0 once it reaches the current count. For example, index 3 with three
                        // images shows image 0.
                        List<File> promolist = FileHelper.listImages(promoImageDirPath);
                        if (promolist.size() == 0) {
                            writePromoImage("");
                        } else {
                            if (currPromotionImageIndex >= promolist.size()) {
                                currPromotionImageIndex = 0;
                            }
                            String pathname = promolist.get(currPromotionImageIndex).getAbsolutePath();
                            writePromoImage(pathname);
                            currPromotionImageIndex++;
                        }
                    }
                    lastPromotionCycleTimeMillis = currTimeMillis;
                }
                // Reposting keeps the loop going. An exception before this line skips the repost,
                // so after logging the loop ends.
                promotionImageHandler.postDelayed(promotionImageHandlerRunnable, PROMOTION_CYCLE_CHECK_RATE);
            } catch (Throwable e) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverAndroidBluetooth.init: " + e.getClass().toString() + " " + e.getMessage());
            }
        }
    };

	public CustomerDisplayDriverAndroidBluetooth(String deviceAddr) {
		super(deviceAddr);
	}

	@Override
	public void clearDisplay() {
        writeTextInternal("");
    }

	@Override
	protected void connect(boolean forceValidation) {
		super.connect(forceValidation);
	}

	@Override
	public void disconnect() {
		super.disconnect();
	}
	
	protected void initScreen() {
        // Once the flag is set, later writes skip both the init message and the handler setup.
        if (isInitialized) {
            return;
        }

        JSONObject jsonInitMessage = CustomerDisplayHtml.initScreenMessage();
        BluetoothHttpClient httpClient = new BluetoothHttpClient();
        httpClient.sendRequest(getDeviceAddress(), BLUETOOTH_SERVICE_UUID, "/", jsonInitMessage.toString(), null, null);

        // The rotation handler is created only once, and only when the directory setting is longer
        // than two characters. new Handler() binds it to the calling thread's Looper.
        if (promotionImageHandler == null) {
            Setting promoSetting = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH;
            if (promoSetting.getValue() != null && promoSetting.getValue().length() > 2) {
                promotionImageHandler = new Handler();
                promotionImageHandler.post(promotionImageHandlerRunnable);
            }
        }
        isInitialized = true;
    }

	@Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height,  width, gravity);
    }

    @Override
    public void showExitScreen() {
        String text = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_thanks);
        }
        writeTextInternal(text);
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        
    }

    @Override
    public void showWelcomeScreen() {
        String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_welcome);
        }
        writeTextInternal(text);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Removing the callbacks and nulling the handler lets a later initScreen start a fresh
        // rotation loop.
        if (promotionImageHandler != null) {
            promotionImageHandler.removeCallbacks(promotionImageHandlerRunnable);
        }
        promotionImageHandler = null;
        isInitialized = false;
    }

	public void write(String text) {
        writeTextInternal(text);
	}

	@Override
	public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        initScreen();
        Receipt receipt = receiptPosition.getReceipt();
        JSONObject jsonRequest = CustomerDisplayHtml.receiptFrameMessage(ContextManager.getContext(), receipt, receiptPosition);
        if (jsonRequest != null) {
            BluetoothHttpClient httpClient = new BluetoothHttpClient();
            httpClient.sendRequest(getDeviceAddress(), BLUETOOTH_SERVICE_UUID, "/", jsonRequest.toString(), null, null);
        }
    }

    @Override
    public void writeTestMessage() {
        // Clearing the flag makes the test message send the init message again first, while the
        // existing rotation handler is kept.
        isInitialized = false;
        writeTextInternal(Setting.CASHBOX_NAME.getValue() + "<br>" + Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT));
    }

    protected void writeTextInternal(String text) {
        initScreen();
        JSONObject jsonRequest = CustomerDisplayHtml.textMessage(text);
        if (jsonRequest != null) {
            super.writeReadData(jsonRequest.toString().getBytes(StandardCharsets.UTF_8), 0, true);
        }
    }

	private void writePromoImage(String pathname) {
        initScreen();
        JSONObject jsonRequest = CustomerDisplayHtml.promotionFrameMessage(pathname);
        if (jsonRequest != null) {
            super.writeReadData(jsonRequest.toString().getBytes(StandardCharsets.UTF_8), 0, true);
        }
	}

    @Override
    public boolean isLocalAccess() {
        return true;
    }
}
