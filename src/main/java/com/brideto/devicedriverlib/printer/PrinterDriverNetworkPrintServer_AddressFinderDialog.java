package com.brideto.devicedriverlib.printer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.AddressDriverBase;

import app.core.AppLog;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import res.Ids;
import res.Layouts;
import res.Strings;
import app.ui2.ToastHelper;
import app.util.JsonHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Diese Klasse stellt einen Dialog für die Auswahl einer IP-Adressse für
 * einen Speedy-Server bereit.
 * 
 */
public class PrinterDriverNetworkPrintServer_AddressFinderDialog extends AddressDriverBase {

  /**
   * Connect timeout for the first scan after the dialog is shown. startIPScanning scales it for
   * later scans, while the read timeout stays fixed.
   */
  private static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS      = 400;
  private static final int NUMBER_OF_CHECK_THREADS                = 5;
  
  /**
   * This is also the divisor for the progress percentage and the last host octet the final thread
   * scans, so changing it changes both the range and the progress.
   */
  private static final int MAX_IP_RANGE                           = 255;      // Nicht von der IP-Adresse abhängig. Immer alle von 0 - 255 testen
  private static final int PORT_NUMBER                            = 8080;
  private static final int READ_TIMEOUT_SECS                      = 10;
  private static final int UPDATE_UI_INTERVAL_MILLIS              = 500;

  // Threads, die die Prüfungen durchführen
  // 5 Threads, jeder testet einen Teilbereich des IP-Nummernbereichs
  private List<ScanThread> checkThreadList                        = new ArrayList<ScanThread>();

  
  // Liste wird von den Threads benutzt um jeweils IPs zu liste, auf die ein Ping erfolgreich geantwortet hat
  // Liste enthält Elemente des Typs ServerInfo
  private List<ServerInfo> resultList_success                    = Collections.synchronizedList(new ArrayList<ServerInfo>());
  
  // Liste wird von den Threads benutzt um jeweils die IPs zu liste, auf die ein Ping nicht erfolgreich geantwortet hat
  // oder die Antwort nicht in das ServerInfo-Objekt umgewandelt werden konnte
  // Liste enthält als Elemente IP-Adressen als String
  // diese Liste wird benutzt um den Fortschritt zu berechnen
  private List<String> resultList_failed                                  = Collections.synchronizedList(new ArrayList<String>());

  // Copy of resultList_success taken on the UI thread at each UI update; the list view shows this list
  private List<ServerInfo> shownResultList                               = new ArrayList<ServerInfo>();

  
  
  /**
   * Counts presses of the scan button since the dialog was last shown. show() resets it to 0, and
   * the scan timeout is derived from it.
   */
  private int scanRetryCount                             = 0;

  // UI-Elemente
  private TextView messageTextView;
  private EditTextWithLabel addressEditText;
  private ButtonWithScaledImage scanBtn;
  private ProgressBar progressBar;
  private TextView progressPercentageTextView;
  private ListView addressListView;
  private ButtonWithScaledImage okBtn;
  private ButtonWithScaledImage cancelBtn;
  
  // Dieses Handler-Objekt führt zyklisch die UI-Updates im Dialog durch, da von den Threads
  // die UI-Objekte nicht direkt geändert werden dürfen.
  private Handler updateUiHandler;

  /**
   * Konstruktor
   * 
   * @param context
   */
  public PrinterDriverNetworkPrintServer_AddressFinderDialog(Context context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Layout nachladen vor dem Zugriff auf die GUI
    setContentView(Layouts.addressFinderDialog);
    messageTextView = (TextView) findViewById(Ids.messageTextView);
    addressEditText = (EditTextWithLabel) findViewById(Ids.addressEditText);
    scanBtn = (ButtonWithScaledImage) findViewById(Ids.scanBtn);
    progressBar = (ProgressBar) findViewById(Ids.progressBar);
    progressPercentageTextView = (TextView) findViewById(Ids.progressPercentageTextView);
    
    addressListView = (ListView) findViewById(Ids.addressListView);
    okBtn = (ButtonWithScaledImage) findViewById(Ids.okBtn);
    cancelBtn = (ButtonWithScaledImage) findViewById(Ids.cancelBtn);
    
    
    /*
     * Initialisierung der GUI
     */
    messageTextView.setText(Strings.addressFinderHint);
    progressBar.setVisibility(View.GONE);
    progressPercentageTextView.setVisibility(View.GONE);
    addressListView.setVisibility(View.GONE);
    // The adapter reads shownResultList, so row positions and click positions refer to the same
    // list entries.
    addressListView.setAdapter(new ServerListAdapter(context));
    
    addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView a_parent, View a_view, int a_position, long a_id) {
        // Picking a server copies its host name, not its IP address, into the address field and
        // closes the dialog with OK.
        ServerInfo selectedServerInfo = shownResultList.get(a_position);
        if(selectedServerInfo != null) {
          addressEditText.setText(selectedServerInfo.hostName);
          resultCode = ResultCode.OK;
          dismiss();        
        }
      }
    
    });

    scanBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        messageTextView.setText(Strings.addressFinderScanning);
        addressEditText.setVisibility(View.GONE);
        okBtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressPercentageTextView.setVisibility(View.VISIBLE);
        
        addressListView.setVisibility(View.VISIBLE);
        
        // This is re-enabled by updateUIRunnable once progress reaches 100 %, by startIPScanning
        // when there is no network to scan, or by dismiss.
        scanBtn.setEnabled(false);
        
        // Incremented before startIPScanning, which reads the count to choose the connect timeout.
        scanRetryCount++;
        // Created here on the UI thread, so the polling runnable runs there and may change views;
        // the scan threads only fill the lists.
        updateUiHandler = new Handler();
        updateUiHandler.postDelayed(updateUIRunnable, UPDATE_UI_INTERVAL_MILLIS);
        startIPScanning();
      }
    });
    
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resultCode = ResultCode.OK;
        dismiss();
      }
    });
    
    
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        resultCode = ResultCode.CANCELLED;
        dismiss();
      }
    });
    
  }

  
  /**
   * Hilfsklasse zum Speichern von Suchergebnissen
   * Jeder Listeneintrag für ein ServerInfo-Objekt bedeutet eine
   * Zeile in der ListView
   *
   */
  private static class ServerInfo {
    public String address = "";
    public String hostName = "";
    public String boxName = "";
  }
  
  
  /**
   * Diese Klasse ist der Adapter für die Liste, in der die gefundenen Server aufgeführt werden
   * Als Daten-Struktur dient die shownResultList, in jedem Listeneintrag befindet sich ein
   * ServerInfo-Objekt
   *
   */
  
  private class ServerListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    
    public ServerListAdapter(Context context) {
      super();
      this.context = context;
      inflater = LayoutInflater.from(context);
    }
    

    @Override
    public int getCount() {
      // The list is replaced by a new copy only when updateUIRunnable runs, right before it calls
      // notifyDataSetChanged.
      return shownResultList.size();
    }

    @Override
    public Object getItem(int position) {
      return shownResultList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View curRow = convertView;
      
      if(convertView == null) {
        // create a new view of my layout and inflate it in the row
        curRow = inflater.inflate(Layouts.addressListItem, parent, false);        
      } 
      
      // Layout belegen
      TextView serverTextView = (TextView) curRow.findViewById(Ids.serverTextView);
      ServerInfo serverInfo = shownResultList.get(position);
      serverTextView.setText(serverInfo.hostName + " (" + serverInfo.boxName + ")");
      
      return curRow;
    }

  }
  
  /**
   * Diese Klasse prüft eine Liste von IP-Adressen, ob sie auf einen 
   * HTTP-Ping-Request reagieren. 
   *
   */
  private class ScanThread extends Thread {
    private List addresses = null;
    /**
     * volatile so that the flag set from the UI thread is seen by the scan loop without locking.
     */
    private volatile boolean cancelled = false;
    private int timeoutMillis;
    
    public ScanThread(List a_addresses, int a_timeoutMillis) {
      super();
      addresses = a_addresses;
      timeoutMillis = a_timeoutMillis;
    }
    
    public void cancel() {
      cancelled = true;
    }
    
    public void run() {
      // Unless the thread is cancelled, each address ends up in exactly one of the two result
      // lists, which is what the progress count relies on.
      for(String address : (List<String>)addresses) {
        if(cancelled) {
          return;
        }
        
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setConnectTimeout(timeoutMillis);
        networkRequest.setReadTimeoutSeconds(READ_TIMEOUT_SECS);
        String httpResult = networkRequest.requestSync("http://" + address + ":" + PORT_NUMBER + "/ping", null, null);
        // Checked again after the blocking request, which can take up to the connect timeout plus
        // READ_TIMEOUT_SECS, so a dismissed dialog gets no late results.
        if(cancelled) {
          return;
        }
        int httpCode = networkRequest.getResponseCode();
        if(httpCode == 200) {
          // Antwort des Speedy-Servers parsen und zusammen mit der aktuellen IP Adresse speichern
          try {
            JSONObject response = new JSONObject(httpResult);
            ServerInfo result = new ServerInfo();
            result.address = address;
            // A response without a data object throws, and the address goes to the failed list.
            // Missing hostName or boxName only default to an empty string.
            JSONObject dataJSONObj = response.getJSONObject("data");
            result.hostName = JsonHelper.getStringOrDefault(dataJSONObj, "hostName", "");
            result.boxName = JsonHelper.getStringOrDefault(dataJSONObj, "boxName", "");
            resultList_success.add(result);
            AppLog.debugTagged("Speedy", "AddressFinderDialog_SpeedyServer: successfully got ping response from " + address + "! Added to result list...");

          } catch (Exception e) {
            AppLog.warnTagged("Speedy", "AddressFinderDialog_SpeedyServer: parse response failed for " + address + " with " + e.getClass().toString() + " " + e.getMessage());
            resultList_failed.add(address);
          }
        } else {
          // Für die Progressbar wird gespeichert, welche IP-Adressen schon durchsucht
          // wurden. Die Adresse wird immer gespeichert, auch wenn der HTTP-Request
          // nicht die erwartete Antwort liefert
          resultList_failed.add(address);
        }
      }
    }
  }

  
  
  /**
   * Controller-Methode für das Update der gesamten UI
   * ListView wird neu gerfeshed, Progress wird verwaltet
   *
   */
  private Runnable updateUIRunnable = new Runnable() {

    @Override
    public void run() {
      shownResultList = new ArrayList<ServerInfo>(resultList_success);
      ((BaseAdapter)addressListView.getAdapter()).notifyDataSetChanged();
      // Progress counts finished addresses, both found and failed.
      int totalProgress = resultList_success.size() + resultList_failed.size();
      // This is integer division, so Math.round has nothing to round: 128 finished addresses give
      // 12800 / 255 = 50, and 255 give 100.
      int progressPercent = Math.round(totalProgress * 100 / MAX_IP_RANGE);
      progressPercentageTextView.setText(Integer.toString(progressPercent) + "%");
      progressBar.setProgress(progressPercent);
      
      // At 100 the polling stops and scanning can be started again; below that it reschedules
      // itself every UPDATE_UI_INTERVAL_MILLIS.
      if (progressPercent >= 100) {
        scanBtn.setEnabled(true);
      } else {
        updateUiHandler.postDelayed(updateUIRunnable, UPDATE_UI_INTERVAL_MILLIS);
      }
    }
  };
  
  
  /**
   * Startet die Threads, die den IP-Bereich des lokalen Netzes durchsuchen.
   * Ab dem zweiten Suchdurchgang wird der Verbindungs-Timeout mit der
   * Anzahl der Versuche erhöht.
   * 
   */
  private void startIPScanning() {
    // Clearing both lists resets the progress count to 0 before the new threads start adding to
    // them.
    resultList_success.clear();
    resultList_failed.clear();
    checkThreadList.clear();
    progressBar.setProgress(0);
    progressPercentageTextView.setText("0%");
    AppLog.debugTagged("Speedy", "AddressFinderDialog_SpeedyServer.startIPScanning() ---------------------------------------");
    int currentTimeout = DEFAULT_CONNECTION_TIMEOUT_MILLIS;
    // The timeout grows from the second scan on: retry 2 gives 400 × 2 × 0.8 = 640 ms and retry 3
    // gives 960 ms, while the first scan uses 400 ms.
    if (scanRetryCount > 1) {
      currentTimeout = (int) (DEFAULT_CONNECTION_TIMEOUT_MILLIS * scanRetryCount * 0.8);
    }
    
    InetAddress localIp = NetworkManager.getInstance().getLocalIpAddress();
    
    if (localIp != null && NetworkManager.getInstance().isNetworkConnected()) { // nur scannen, wenn eine lokale Adresse vorhanden und das Netzwerk verbunden ist
      
      // Only the last byte is changed below, so the scan covers the hosts that share the first
      // three bytes of the local address.
      byte[] address = localIp.getAddress();
      int start = 0;
      int end;
      // 255 / 5 = 51, so the threads get 0–50, 51–101, 102–152 and 153–203, and the last one gets
      // 204–255, which is 52 addresses.
      int step = (int) Math.floor(MAX_IP_RANGE / NUMBER_OF_CHECK_THREADS);
      
      for (int i = 0; i < NUMBER_OF_CHECK_THREADS; i++) {
        
        // Bereich für diesen Thread erstellen 
        if (i < NUMBER_OF_CHECK_THREADS - 1) {
          end = start + step - 1;
        } else {
          // Der letzte Thread muss noch ggf. einen Zahlenbereich bis 255 machen
          end = MAX_IP_RANGE;
        }
        
        List<String> threadIpAddrList = new ArrayList<String>();
        for (int addr = start; addr <= end; addr++) {
          // The address string is taken immediately, so reusing the array for the next octet does
          // not change earlier entries.
          address[3] = (byte) addr;
          try {
            InetAddress inetAddress = InetAddress.getByAddress(address);
            threadIpAddrList.add(inetAddress.getHostAddress());        
          } catch (Exception ex) {
            AppLog.warnTagged("Speedy", "AddressFinderDialog_SpeedyServer getByAddress failed with " + ex.getClass().toString() + " " + ex.getMessage());
          }
        }
        
        // Range für den Folgedurchlauf
        start = end + 1;
        
        AppLog.debugTagged("Speedy", "AddressFinderDialog_SpeedyServer.startIPScanning: start new thread with connTimeout " + currentTimeout + " msec and ip range from " + threadIpAddrList.get(0) + " to " + threadIpAddrList.get(threadIpAddrList.size()-1) + " (count: " + threadIpAddrList.size() + ")");
        ScanThread scanThread = new ScanThread(threadIpAddrList, currentTimeout);
        checkThreadList.add(scanThread);
        scanThread.start();
      }

    } else {
      // Informationen ermitteln fehlgeschlagen, zeige Toast
      ToastHelper.showMessage(getContext(), Strings.networkNotAvailable);
      updateUiHandler.removeCallbacks(updateUIRunnable);
      scanBtn.setEnabled(true);
    }
  }

  
  /**
   * Unterbrechen des Durchsuchens der IP-Adressen
   */
  private void stopIPScanning() {
    AppLog.debugTagged("Speedy", "AddressFinderDialog_SpeedyServer.stopIPScanning() ---------------------------------------");
    progressBar.setProgress(100);
    // The cancelled flag, checked before and after each request, is what ends each thread's loop.
    for(ScanThread curCheckThread : checkThreadList) {
      curCheckThread.interrupt();
      curCheckThread.cancel();
    }    
  }  

  
  @Override
  public void dismiss() {
    // Every close path (OK, Cancel and list selection) goes through dismiss(), so scan threads are
    // stopped on all of them.
    super.dismiss();
    stopIPScanning();
    if (updateUiHandler != null) {
      updateUiHandler.removeCallbacks(updateUIRunnable);
    }
    scanBtn.setEnabled(true);
  }
  
  
  @Override
  public String getAddress() {
    return addressEditText.getText().toString();
  }
  
  @Override
  public void setSelectedAddress(String driverAddress) {
    addressEditText.setText(driverAddress);
  }
  
  @Override
  public String convertToHumanReadable(String driverAddress) {
    return driverAddress;
  }

  @Override
  public void show() {
    super.show();
    // Reset so that the first scan after showing uses the base timeout again.
    scanRetryCount = 0;
  }
}
