/*
 * Drives a customer display reached over the network by posting JSON messages from
 * CustomerDisplayHtml to a fixed HTTP URL on the device address. Each message is its own
 * asynchronous NetworkRequest, so connect and disconnect keep no state. Text writes call
 * initScreen first, which posts the init message once and may start a Handler loop that switches
 * promotion images every configured number of seconds. Receipt and promotion messages are posted
 * without that call. shutdown stops the loop and clears the initialized flag.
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
import app.network.NetworkRequest;
import app.util.FileHelper;
import app.util.Utility;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class CustomerDisplayDriverAndroidNetwork extends DeviceDriver implements CustomerDisplay {
	private static final boolean FORCE_HTTPS = false;
	private static final int PORT_NUMBER_HTTP = 8081;
    private static final int PORT_NUMBER_HTTPS = 8181;
	private static final String HTTP_PATH = "/display";
	
    /**
     * Set once the init message has been posted. shutdown and writeTestMessage clear it so the
     * next text write posts the message again.
     */
    private boolean isInitialized = false;
    private Handler promotionImageHandler = null;
    private final int PROMOTION_CYCLE_CHECK_RATE = 1000;
    
    private int currPromotionImageIndex = 0;
    private long lastPromotionCycleTimeMillis = 0;
    protected Runnable promotionImageHandlerRunnable = new Runnable() {
        @Override
        public void run() {
        	try {
	        	long currTimeMillis = System.currentTimeMillis();
	            int cycleSecs = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getIntValue();
	            // A cycle of 0 becomes 999999999 s, which is about 10^12 ms once multiplied by
	            // 1000L as a long. After a switch, the next one is in effect never due.
	            if (cycleSecs == 0) {
	            	cycleSecs = 999999999;
	            }
	            // The check runs about once a second. A 5 s cycle whose last switch was at time t
	            // changes the image at the first run at or after t + 5000 ms.
	            if (currTimeMillis >= lastPromotionCycleTimeMillis + cycleSecs * 1000L) {
	            	String promoImageDirPath = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getValue();
	            	// Two or fewer characters count as no directory, and an empty path is posted
	            	// instead.
	            	if (promoImageDirPath == null || promoImageDirPath.length() <= 2) {
	            		writePromoImage("");
	            	} else {
	            		List<File> promolist = FileHelper.listImages(promoImageDirPath);
	            		if (promolist.size() == 0) {
		            		writePromoImage("");
	            		} else {
		            		// The image list is read again on each switch, so the index can exceed
		            		// a shrunken list and then restarts at 0. For example, index 4 with
		            		// two images shows the first image.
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
	            // The repost only happens when nothing threw before it; a thrown exception is
	            // logged and ends the loop.
	            promotionImageHandler.postDelayed(promotionImageHandlerRunnable, PROMOTION_CYCLE_CHECK_RATE);
        	} catch (Throwable e) {
        		AppLog.errorTagged("Speedy", "CustomerDisplayDriverAndroidNetwork.init: " + e.getClass().toString() + " " + e.getMessage());
        	}
        }
    };
    
    public CustomerDisplayDriverAndroidNetwork(String deviceAddr) {
        super(deviceAddr);
    }

    @Override
    public void clearDisplay() {
    	AppLog.debug("CustomerDisplayDriverAndroidNetwork.clearDisplay...");
    	writeTextInternal("");
    }
    
    /**
     * No connection is kept, because every message creates its own NetworkRequest.
     */
    @Override
    protected void connect(boolean forceValidation) {
    }
    
    @Override
    public void disconnect() {
    }

    private String getUrl() {
        return "http://" + getDeviceAddress() + ":" + PORT_NUMBER_HTTP + HTTP_PATH;
    }
    
    protected void initScreen() {
        if (isInitialized) {
            return;
        }
        JSONObject jsonRequest = CustomerDisplayHtml.initScreenMessage();
        NetworkRequest networkRequest = new NetworkRequest();
        // The 10000 ms read timeout is set only on this init request; the later message requests
        // set no timeout here.
        networkRequest.setReadTimeout(10000);
        networkRequest.requestAsync(getUrl(), "UTF-8", jsonRequest.toString());
        // The rotation Handler is created once, on the calling thread's Looper, and only when a
        // promotion directory longer than two characters is configured.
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
        AppLog.debug("CustomerDisplayDriverAndroidNetwork.showExitScreen...");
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
    	AppLog.debug("CustomerDisplayDriverAndroidNetwork.showWelcomeScreen...");
        String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_welcome);
        }
        writeTextInternal(text);
    }

    @Override
    public void shutdown() {    	
        super.shutdown();
        // Removing pending callbacks and nulling the handler stops the rotation and lets a later
        // initScreen create a new loop.
        if (promotionImageHandler != null) {
            promotionImageHandler.removeCallbacks(promotionImageHandlerRunnable);
        }
        promotionImageHandler = null;
        isInitialized = false;
    }

    public void write(String text) {
    	AppLog.debug("CustomerDisplayDriverAndroidNetwork.write text...");
        writeTextInternal(text);
    }
    
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        AppLog.debug("CustomerDisplayDriverAndroidNetwork.writeReceiptPosition...");
    	// Receipt positions are posted without calling initScreen, so they do not trigger the init
    	// message.
    	Receipt receipt = receiptPosition.getReceipt();
        JSONObject jsonRequest = CustomerDisplayHtml.receiptFrameMessage(ContextManager.getContext(), receipt, receiptPosition);
        if (jsonRequest != null) {
            NetworkRequest networkRequest = new NetworkRequest();
            networkRequest.requestAsync(getUrl(), "UTF-8", jsonRequest.toString());
        }
    }
    
    @Override
    public void writeTestMessage() {
        // Resetting the flag makes writeTextInternal post the init message again before the test
        // text. That text is the cashbox name and the client time joined by <br>.
        isInitialized = false;
    	writeTextInternal(Setting.CASHBOX_NAME.getValue() + "<br>" + Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT));
    }

    protected void writeTextInternal(String text) {
        initScreen();
        
        JSONObject jsonRequest = CustomerDisplayHtml.textMessage(text);
        if (jsonRequest != null) {
            NetworkRequest networkRequest = new NetworkRequest();
            networkRequest.requestAsync(getUrl(), "UTF-8", jsonRequest.toString());
        }
    }
    
    private void writePromoImage(String pathname) {
		JSONObject jsonRequest = CustomerDisplayHtml.promotionFrameMessage(pathname);
        if (jsonRequest != null) {
            NetworkRequest networkRequest = new NetworkRequest();
            networkRequest.requestAsync(getUrl(), "UTF-8", jsonRequest.toString());
        }
    }
}
