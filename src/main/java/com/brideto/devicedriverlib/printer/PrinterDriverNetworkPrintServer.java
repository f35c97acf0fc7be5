package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import app.core.AppLog;
import app.core.Notification2;
import app.core.NotificationManager2;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;
import app.core.AppContext;
import common.NotificationType;
import resources.StringResources;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A printer that is accessed via a print server on the network.
 * </p>
 * <p>
 * Print jobs are queued and sent to the print server by a background worker thread, which also
 * polls the server for the printer status.
 * </p>
 */
public class PrinterDriverNetworkPrintServer extends DeviceDriver implements DevicePrinter {
  private WorkerThread workerThread=null;

  public PrinterDriverNetworkPrintServer(String deviceAddress) {
    super(deviceAddress);
  }

  /**
   * Queues a status request for the print server, unless print jobs are already waiting.
   *
   * @param printContext the print context
   */
  @Override
  public void checkDeviceStatus(PrintContext printContext) {
    connect(false);           // creates and starts the thread, if it does not yet exist
    PrintJob printJob = new PrintJob(UUID.randomUUID().toString(), "", printContext.getDeviceName());
    if(!this.workerThread.tryEnqueue(printJob))
      AppLog.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.checkDeviceStatus: Could not add print job to queue, queue full.");
  }


  /**
   * Starts the worker thread if it does not exist or is no longer running.
   *
   * @param turnOnAtLastIfPossible not used
   */
  @Override
  protected void connect(boolean turnOnAtLastIfPossible) {
    if(this.workerThread==null || !this.workerThread.isAlive()) {
      this.workerThread=new WorkerThread(getDeviceAddress());
      this.workerThread.setDaemon(true);
      this.workerThread.setName("PrintServerEscDaemon");
      this.workerThread.start();
    }
  }

  /**
   * Returns the status last reported by the worker thread.
   *
   * @return the status
   */
  @Override
  public Message getDeviceStatus() {
    connect(false);           // creates and starts the thread, if it does not yet exist
    deviceStatus=this.workerThread.getStatus();
    return deviceStatus;
  }

  protected FormatHelper getFormatHelper() {
    return EpsonFormatHelper.getInstance();
  }

  /**
   * Returns whether the print server last reported an open cash drawer.
   *
   * @param printContext the print context
   * @return true if the cash drawer is known to be open
   */
  @Override
  public boolean isDrawerOpen(PrintContext printContext) {
    connect(false);           // creates and starts the thread, if it does not yet exist
    return this.workerThread.isDrawerOpen();

  }

  /**
   * Sends a command to open the cash drawer to the print server.
   *
   * @param printContext the print context
   */
  @Override
  public void kickoutDrawer(PrintContext printContext) {
    connect(false);           // creates and starts the thread, if it does not yet exist
    writeData(printContext, null, "<kickdrawer>", false);
  }

  /**
   * Stops the worker thread and clears its print queue.
   */
  @Override
  public void shutdown() {
    if(this.workerThread!=null) {
      this.workerThread.shutdown();
      this.workerThread=null;
    }
  }

  /**
   * Formats the message and adds it to the print queue.
   *
   * @param printContext the print context
   * @param printDataMap the print data
   * @param message      the message
   */
  @Override
  public void writeData(PrintContext printContext, PrintDataMap printDataMap, String message) {
    writeData(printContext, printDataMap, message, true);
  }

  /**
   * See {@link PrinterDriverNetworkPrintServer#writeData(PrintContext, PrintDataMap, String)}.
   *
   * @param printContext the print context
   * @param printDataMap the print data
   * @param message      the message
   * @param immediate    not used
   */
  public void writeData(PrintContext printContext, PrintDataMap printDataMap, String message, boolean immediate) {
    connect(false);

    if(message.length()==0)
      return;                           // nothing to print, nothing to do
    byte[] formattedText=getFormatHelper().formatText(printContext, message).toByteArray();
    PrintJob printJob=new PrintJob(UUID.randomUUID().toString(), Utility.base64Encode(formattedText, false), printContext.getDeviceName());
    if(!this.workerThread.enqueue(printJob))
      AppLog.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.writeData: Could not add print job to queue, queue full.");
  }


  /**
   * Does nothing, requests are sent by the worker thread.
   */
  @Override
  public void disconnect() {
    // NOOP
  }


  private static class PrintJob {
    public final String uuid;
    public final String printData;              // base64-encoded print data
    public final String source;

    private PrintJob(String uuid, String printData, String source) {
      this.uuid=uuid;
      this.printData=printData;
      this.source=source;
    }

  }

  private static class WorkerThread extends Thread {
    private static final int SERVER_POLL_PERIOD_DEFAULT_MS=2000;
    private static final int SERVER_POLL_PERIOD_SHORT_MS=1000;
    private final String address;
    private final Object lock=new Object();

    private final AtomicBoolean running=new AtomicBoolean(true);
    private final Queue queue=new LinkedList();
    private final Set pendingNames =new HashSet();
    private final AtomicReference status=new AtomicReference(Message.empty());
    private final AtomicBoolean drawerOpen=new AtomicBoolean(false);
    private Notification2 notification=null;
    private String cachedAddress=null;


    private WorkerThread(String deviceAddress) {
      this.address=deviceAddress.trim();
    }

    public boolean enqueue(PrintJob printJob) {
      synchronized(lock) {
        boolean ret=queue.offer(printJob);
        int size=queue.size();
        lock.notifyAll();
        AppLog.infoTagged("Speedy", "PrinterDriverNetworkPrintServer: print request added to queue. Now " + size + " queue entries.");
        return ret;
      }
    }

    public boolean tryEnqueue(PrintJob printJob) {
      synchronized(lock) {
        if(queue.size()>0)
          return true;
        else
          return enqueue(printJob);
      }
    }

    public Message getStatus() {
      return(Message) this.status.get();
    }

    public boolean isDrawerOpen() {
      return this.drawerOpen.get();
    }

    public void shutdown() {
      running.set(false);

      int size;
      synchronized(lock) {
        size=queue.size();
        queue.clear();
        lock.notifyAll();
      }
      AppLog.infoTagged("Speedy", "PrinterDriverNetworkPrintServer for " + this.address + ": shutdown driver, clear print queue (containing " + size + " waiting requests)");

      interrupt();
    }

    @Override
    public void run() {
      AppLog.infoTagged("Speedy", "PrinterDriverNetworkPrintServer.WorkerThread: started " + Thread.currentThread().getId() + " for " + this.address + ".");
      int serverPollPeriodMs=SERVER_POLL_PERIOD_DEFAULT_MS;
      int newPrintRequestDelayMs=SERVER_POLL_PERIOD_SHORT_MS;         // min delay (increases in case of errors until max is reached)
      while(running.get()) {
        try {
          String connectAddress;
          if(this.cachedAddress!=null)
            connectAddress=this.cachedAddress;
          else
            connectAddress=this.address;

          PrintJob printJob=null;
          int queueSize=0;
          synchronized(lock) {
            if(queue.isEmpty())
              lock.wait(serverPollPeriodMs);       // either we are interrupted, time out or there is a new entry
            printJob=(PrintJob) queue.peek();
            queueSize=queue.size();
          }

          if(printJob==null) {
            sendStatusRequest(connectAddress, queueSize);
            serverPollPeriodMs=SERVER_POLL_PERIOD_DEFAULT_MS;
          }
          else {
            if(!printJob.source.isEmpty())
              this.pendingNames.add(printJob.source);
            boolean removeFromQueue;
            if(printJob.printData.isEmpty()) {
              sendStatusRequest(connectAddress, queueSize);
              removeFromQueue=true;
            }
            else {
              removeFromQueue=makePrintRequest(connectAddress, printJob, queueSize);
              if(removeFromQueue) {
                newPrintRequestDelayMs=SERVER_POLL_PERIOD_SHORT_MS;          // reset to default, request seems to have been accepted
              }
              else {
                Thread.sleep(newPrintRequestDelayMs);                               // retry, but with wait time
                newPrintRequestDelayMs=Math.min(newPrintRequestDelayMs*2, 60000);         // max 1 minute
              }
            }

            if(removeFromQueue) {
              synchronized(lock) {
                queue.remove(printJob);
                this.pendingNames.remove(printJob.source);
              }
            }
            serverPollPeriodMs=SERVER_POLL_PERIOD_SHORT_MS;       // poll for further status/requests faster
          }
        }
        catch(InterruptedException ignored) {

        }

      }

    }

    private void sendStatusRequest(String connectAddress, int queueSize) {
      String postData=null;
      try {
        postData=buildRequestBody(null);
      }
      catch(JSONException e) {
        return;
      }

      NetworkRequest request=new NetworkRequest();
      String responseMessage=request.requestSync("http://" + connectAddress + "/print", null, postData);
      handleServerResponse(connectAddress, request.getResponseCode(), request.getResponseMessage(), responseMessage, queueSize);
    }

    private boolean makePrintRequest(String address, PrintJob printJob, int queueSize) {
      Message status;
      String postData=null;
      try {
        JSONObject postJson=new JSONObject();
        postJson.put("uuid", printJob.uuid);
        postJson.put("printDataBase64", printJob.printData);
        postData=buildRequestBody(postJson);
      }
      catch(JSONException e) {
        AppLog.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.makePrintRequest: error assembling post data. " + e.getClass() + " " + e.getMessage());
        status=Message.newError().setText(e.getClass() + " " + e.getMessage());
        updateStatus(status, 0, queueSize);                                     // error while assembling the request
      }

      if(postData==null)
        return false;

      // now do the actual call
      int responseCode;
      String responseMessage;
      NetworkRequest request=new NetworkRequest();
      String response=request.requestSync("http://" + address + "/print", null, postData);
      responseCode=request.getResponseCode();
      responseMessage=request.getResponseMessage();
      return handleServerResponse(address, responseCode, responseMessage, response, queueSize);
    }

    private static String buildRequestBody(JSONObject printRequest) throws JSONException {
      JSONObject root=new JSONObject();

      JSONObject meta=new JSONObject();
      meta.put("user", "YOUR_PRINT_SERVER_USER");
      meta.put("password", "YOUR_PRINT_SERVER_PASSWORD");

      JSONObject data=new JSONObject();
      if(printRequest!=null)
        data.put("printRequest", printRequest);

      root.put("meta", meta);
      root.put("data", data);
      return root.toString();
    }

    /**
     * Analyzes the server response and returns true if further processing can continue
     * (print queue was handled, e.g. print data was accepted, or has been empty).
     *
     * @param address       the server address
     * @param responseCode  the response code, e.g. 444 or 200
     * @param message       the response message, used as status text on errors
     * @param postResponse  the JSON response body
     * @param previousQueue the number of print jobs waiting in the local queue
     * @return true if the server response could be processed, false on errors.
     */
    private boolean handleServerResponse(String address, int responseCode, String message, String postResponse, int previousQueue) {
      Message status;
      if(responseCode==444) {
        status=Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.NO_RESPONSE));
        updateStatus(status, 0, previousQueue);              // server not available
        AppLog.warnTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: " + responseCode + ", no response from '" + address + "'.");
        if(this.cachedAddress !=null) {
          this.cachedAddress=null;
          AppLog.warnTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: clear cached IP address.");
        }
      }
      else if(responseCode==200) {            // OK
        try {                                                              // JSON: get status and queue info
          JSONObject postResponseJson=new JSONObject(postResponse);
          JSONObject meta=postResponseJson.getJSONObject("meta");
          JSONObject data=postResponseJson.getJSONObject("data");

          String ipAddressString=JsonHelper.getStringOrDefault(meta,"ipAddress", "");
          if(ipAddressString !=null && ipAddressString.length()>1 && NetworkManager.isIpAddress(ipAddressString)) {
            this.cachedAddress=ipAddressString;
          }
          else {
            AppLog.warnTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: cannot cache IP address, invalid response '" + ipAddressString + "'.");
            this.cachedAddress=null;
          }
          JSONArray printQueueJson=data.getJSONArray("printQueue");
          int printQueue=printQueueJson.length();
          boolean isDrawerOpen=data.getBoolean("isDrawerOpen");
          this.drawerOpen.set(isDrawerOpen);
          status=new Message().setTypeByName(data.getString("printerStatus")).setText(data.getString("printerStatusText"));
          updateStatus(status, printQueue, previousQueue);          // handle update

          return true;
        }
        catch(JSONException e) {
          AppLog.errorTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: error parsing response. " + e.getClass() + " " + e.getMessage());
          status=Message.newError().setText(e.getClass() + " " + e.getMessage());
          updateStatus(status, 0, previousQueue);              // invalid response
        }
      }
      else {
        // any other response code
        status=Message.newError().setText(message);
        updateStatus(status, 0, previousQueue);              // server not available
        AppLog.warnTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: error " + responseCode + " from '" + address + "'.");
        if(this.cachedAddress!=null) {
          this.cachedAddress=null;
          AppLog.warnTagged("Speedy", "PrinterDriverNetworkPrintServer.handleServerResponse: clear cached IP address.");
        }
      }
      return false;
    }

    private void updateStatus(Message status, int printQueue, int previousQueue) {
      if(status.isError())
        status.markWarning();                   // errors are reported as warnings

      String pf=previousQueue + "/" + printQueue + " Druckaufträge.";
      status=status.copy().appendText(pf);
      final Message lastStatus=(Message) this.status.getAndSet(status);
      if(lastStatus.getType()==status.getType() && lastStatus.getText().equals(status.getText()))
        return;

      // Notification...
      if(this.notification!=null) {
        NotificationManager2.getInstance().dismiss(this.notification);
        this.notification=null;
      }
      if(status.isProblem()) {
        StringBuilder names = new StringBuilder();
        for (String name : (Set<String>) pendingNames) {
          if (names.length() > 0) names.append(", ");
          names.append(name);
        }
        if (names.length()==0)
          names.append(address);
        this.notification=NotificationManager2.getInstance().addNotificationWithCallback(
              20, false,
              NotificationType.PRINTER, names + " " + AppContext.getInstance().getContext().getString(StringResources.PRINT_JOBS), status.getText(), null, 0, notificationId -> clearNotification(notificationId));
      }

    }

    private void clearNotification(String notificationId) {
      if(this.notification !=null && this.notification.getId().equals(notificationId)) {
        this.notification =null;
      }

    }
  }

}
