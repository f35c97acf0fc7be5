/*
 * Keeps two TCP connections to one printer address, a print channel on port 9100 and a status
 * channel on port 26100, each served by its own connect, send and receive worker threads that the
 * constructor starts and that loop while the inherited running flag is set. A caller hands work to
 * a worker through startConnect, startSend or prepareRead, then waits or polls until the worker
 * marks itself complete, and reads the worker's result and error afterwards. keepAliveCheck runs
 * before an operation and reopens a channel that has been idle past the timeout; onEvent runs
 * after it and restarts that channel's idle clock. A monitor thread, enabled after connect, pings
 * the host or polls the status channel and passes reply payloads to the ring buffer. Connect and
 * close bookkeeping go through a static lock and a list of open host:port strings that blocks a
 * second open of the same endpoint.
 */
package app.manager;

import app.events.ErrorCodeException;
import app.logging.DebugLog;
import io.frameheader.FrameHeader;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcpManager extends ManagerBase {
	private static final String LOG_NAME = "TcpManager";
	/**
	 * Send and receive timeout, in milliseconds, for each status-channel exchange made by
	 * keepAliveCheck and the monitor thread.
	 */
	private static final int RECEIVE_TIMEOUT_STATUS = 2000;
	
	private static final int RETRY_LIMIT = 100;
	/**
	 * Target length, in milliseconds, of one monitor pass; waitRemaining sleeps off whatever part
	 * of it the pass did not use.
	 */
	private static final int MONITORING_INTERVAL = 100;
	/**
	 * Subtracted from timeoutMillis to get the idle limit in keepAliveCheck. With timeoutMillis
	 * 60000, a channel that is not active and was last used more than 45000 ms ago is reopened. If
	 * timeoutMillis is below 15000 the limit is negative, so every check of an inactive channel
	 * reopens it.
	 */
	private static final int MARGIN_FOR_PING_MILLISEC = 15000;

	/**
	 * Serialise callers of the status channel's receive and send paths, as readLock and writeLock
	 * do for the print channel.
	 */
	private final Object statusReceiveLock = new Object();
	private final Object statusSendLock = new Object();
	private final int maxRetries;
	
	/**
	 * Static, so the print-channel connect waiters and ConnectThreads of every instance share one
	 * monitor.
	 */
	private static final Object connectLock = new Object();
	private static final Object statusConnectLock = new Object();
	
	protected static final byte[] PREFIX_BYTES = {0x1d, 0x61, (byte) 0xff};
	/**
	 * When true, a failed reconnect in keepAliveCheck rethrows without closing both channels; set
	 * through setSuppressCleanup.
	 */
	private boolean suppressCleanup = false;

	
	/**
	 * Print-channel socket and streams, taken from connectThread after a connect and set to null
	 * by the close helpers; a null printerOutput or printerInput makes send and receive fail with
	 * "Port closed.".
	 */
	private Socket printerSocket = null;
	private BufferedInputStream printerInput = null;
	private BufferedOutputStream printerOutput = null;
	
	/**
	 * Status-channel counterparts, filled by waitForConnect from statusConnectThread; the send,
	 * receive and flush paths pick them for condition ids 6 and 12 or port 1.
	 */
	private Socket statusSocket = null;
	private BufferedInputStream statusInput = null;
	private BufferedOutputStream statusOutput = null;
	
	/**
	 * Set only after a successful connect and cleared by disconnect; keepAliveCheck throws "Port
	 * closed." while it is null, and it forms the host:port keys in pendingItems.
	 */
	private String address = null;
	private int timeoutMillis;
	
	/**
	 * Per-channel idle bookkeeping, each pair guarded by its keeping lock. lastXUse is the time
	 * the last operation finished, and 0 always counts as idle; xActive marks an operation in
	 * progress, which stops keepAliveCheck from reopening the channel under it.
	 */
	private final Object socketKeepingLock;
	private final Object statusKeepingLock;
	private long lastSocketUse;
	private long lastStatusUse;
	private boolean socketActive;
	private boolean statusActive;
	
	/**
	 * One send and one receive worker per channel; writeFrame swaps in a new send worker after a
	 * timeout, so these references are not final.
	 */
	private SendThread sendThread;
	private ReceiveThread receiveThread;
	private SendThread statusSendThread;
	private ReceiveThread statusReceiveThread;
	private ConnectThread connectThread;
	private ConnectThread statusConnectThread;
	private TcpMonitorThread monitorThread;
	
	/**
	 * Starts all seven worker threads at once; they sleep-poll (the monitor waits on a lock) until
	 * work is handed to them and stop only when running is cleared, as disconnect does.
	 */
	public TcpManager(int timeoutMillis) {
		this.maxRetries = RETRY_LIMIT;
		this.printerInput = null;
		this.printerOutput = null;
		this.statusSocket = null;
		this.statusInput = null;
		this.statusOutput = null;
		this.address = null;
		this.timeoutMillis = timeoutMillis;
		this.socketKeepingLock = new Object();
		this.statusKeepingLock = new Object();
		this.lastSocketUse = 0L;
		// writeFrame later overwrites retryCount with the number of bytes its send worker wrote.
		this.retryCount = 0;
		this.frameList = new ArrayList<>();
		this.lastStatusUse = 0L;
		this.socketActive = false;
		this.statusActive = false;
		this.sendThread = new SendThread();
		this.sendThread.start();
		this.receiveThread = new ReceiveThread();
		this.receiveThread.start();
		statusSendThread = new SendThread();
		statusSendThread.start();
		statusReceiveThread = new ReceiveThread();
		statusReceiveThread.start();
		// The second argument picks the static lock the connect thread notifies: 0 for
		// connectLock, 1 for statusConnectLock.
		connectThread = new ConnectThread(9100, 0);
		connectThread.start();
		statusConnectThread = new ConnectThread(26100, 1);
		statusConnectThread.start();
		monitorThread = new TcpMonitorThread();
		monitorThread.start();
	}
	
	/**
	 * Worker that opens one socket per request: startConnect arms it, run connects on this thread,
	 * and the socket, streams or error are read through the getters once isComplete is true.
	 */
	public class ConnectThread extends Thread{
		private final int port;
		private final Object completeLock = new Object();
		/**
		 * True while idle; it starts true so the run loop only sleeps until startConnect clears
		 * it.
		 */
		private boolean complete;
		private Socket socket;
		private String address;
		private ErrorCodeException error;
		private BufferedInputStream input;
		private BufferedOutputStream output;
		private int type;

		public ConnectThread(int port, int type) {
			this.port = port;
			complete = true;
			this.type = type;
		}
		
		private boolean isComplete() {
			boolean complete;
			synchronized (completeLock) {
				complete = this.complete;
			}
			return complete;
		}

		/**
		 * Marking complete also drops the thread to minimum priority; isComplete reads the flag
		 * under the same lock.
		 */
		private void setComplete(boolean complete) {
			synchronized (completeLock) {
				if (complete) {
					setPriority(Thread.MIN_PRIORITY);
				}
				this.complete = complete;
				DebugLog.logDetail("ConnectThread", "ConnectThread::setmComplete", 2, "mComplete = "+this.complete);
			}
		}

		public ErrorCodeException getError() {
			return error;
		}

		public BufferedInputStream getInput() {
			return input;
		}

		public BufferedOutputStream getOutput() {
			return output;
		}

		public Socket getSocket() {
			return socket;
		}
		
		/**
		 * Resets the previous socket, streams and error before clearing complete, so a waiter that
		 * sees completion reads this request's result. It must be called before waitForConnect on
		 * the same thread object, or the wait returns the old result at once.
		 */
		public void startConnect(String address) {
			DebugLog.log("ConnectThread", "startConnectThread", 0);
			this.address = address;
			socket = null;
			input = null;
			output = null;
			error = null;
			setComplete(false);
			DebugLog.log("ConnectThread", "startConnectThread", 1);
		}

		public void run() {
			DebugLog.log("ConnectThread", "run", 0);
			// Polls every millisecond for a request; each pass that finds complete false makes one
			// connect attempt and then sets complete true whatever the outcome.
			while(running) {
				if(!isComplete()) {
					DebugLog.log("ConnectThread", "isCompete = false.", 0);
					try {
						try {
							// A fresh socket for each attempt; when the endpoint check below fails
							// it stays unconnected and is still handed out through getSocket.
							socket = new Socket();
							// determine whether the TCP port is in use. 
							synchronized (staticLock) {
								DebugLog.log("ConnectThread", "mPortAccessSync", 0);
								error = null;
								// The key is the host string, a colon and the port, so host a on
								// port 9100 gives "a:9100". A key already in pendingItems, from
								// this or any other instance, fails the attempt with -11 "Port
								// already open." before any network call.
								for (String fullAddress : pendingItems) {
									if (fullAddress.equals(address + ":" + String.valueOf(port))) {
										error = new ErrorCodeException(-11, "Port already open.");
										DebugLog.logDetail("ConnectThread", "run", 2, "exception:" + address + ":" + String.valueOf(port) + "is in port list.");
										break;
									}
								}
								if (error == null){
									DebugLog.logDetail("ConnectThread", "mSocket.connect", 0, address + ":" + String.valueOf(port));
									// Connect timeout is 10000 ms while the monitor is enabled and
									// 60000 ms otherwise. The connect runs while staticLock is
									// held, so every other block that locks staticLock, in any
									// instance, waits until it returns.
									socket.connect(new InetSocketAddress(InetAddress.getByName(address),port),(monitorThread.isEnabled() == true ? 10000 : 60000));
									DebugLog.logDetail("ConnectThread", "mSocket.connect", 1, address + ":" + String.valueOf(port));
									// With Nagle's algorithm off, each flushed chunk is sent
									// without waiting to be combined with later data; the
									// 1460-byte output buffer matches the chunk size SendThread
									// writes.
									socket.setTcpNoDelay(true);
									input  = new BufferedInputStream(socket.getInputStream());
									output = new BufferedOutputStream(socket.getOutputStream(),1460);
									DebugLog.log("ConnectThread", "add" + address + ":" + String.valueOf(port),2);
									// The key is added only after the streams exist, so a failed
									// connect leaves no key behind.
									pendingItems.add(address + ":" + String.valueOf(port));
								}
								DebugLog.log("ConnectThread", "mPortAccessSync", 1);
							}
						} catch (UnknownHostException e) {
							// Host lookup and runtime failures map to -1 "Failed to get handle.";
							// other I/O failures, including a connect timeout, map to -21 "Failed
							// to connect.".
							DebugLog.logDetail("ConnectThread", "run", 2, "Connection failed. " + e.getMessage());
							error = new ErrorCodeException(-1, "Failed to get handle.");
						} catch (RuntimeException e) {
							DebugLog.logDetail("ConnectThread", "run", 2, "Connection failed. " + e.getMessage());
							error = new ErrorCodeException(-1, "Failed to get handle.");
						} catch (IOException e) {
							DebugLog.logDetail("ConnectThread", "run", 2, "Connection failed. " + e.getMessage());
							error = new ErrorCodeException(-21, "Failed to connect.");
						}
					} finally {
						// Both wait locks are static, so waiters from every instance share them;
						// notifyAll wakes every one, and each rechecks its own thread.
						Object lock = type == 1 ? statusConnectLock : connectLock;
						synchronized (lock) {
							// Always signal the waiting thread, whatever the outcome.
							String lockName = type == 1 ? "mLockToWaitForConnectStatusEnd" : "mLockToWaitForConnectEnd";
							DebugLog.log("ConnectThread", lockName, 0);
							// complete is set while the lock is held, so a waiter cannot check
							// isComplete, see false and then miss this notifyAll.
							setComplete(true);
							lock.notifyAll();
							DebugLog.logDetail("ConnectThread", lockName, 2, lockName + ".notify()");
							DebugLog.log("ConnectThread", lockName, 1);
						}
					}
				} else {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// DO NOTHING
					}
				}
			}
		}
	}
	
	/**
	 * Worker that writes one request's byte range to the channel chosen by port, in chunks of at
	 * most 1460 bytes with a flush after each; sentCount records progress and error the outcome.
	 */
	public class SendThread extends Thread {
		private ErrorCodeException error;
		private boolean complete;
		/**
		 * Set by writeFrame when it gives up on this worker after a timeout; a busy worker whose
		 * write then fails does not close the connection, and the finally block in run clears the
		 * flag again.
		 */
		private boolean busy = false;
		private final Object busyLock = new Object();
		private final Object completeLock = new Object();
		private byte[] data;
		private int offset;
		private int length;
		private int sentCount;
		private int port;
		
		public SendThread() {
			DebugLog.log("SendThread", "SendThread(Constructor)", 0);
			error = null;
			complete = true;
			setPriority(Thread.MIN_PRIORITY);

			data = null;
			offset = 0;
			length = 0;
			sentCount = 0;
			DebugLog.log("SendThread", "SendThread(Constructor)", 1);
		}
		
		private void setComplete(boolean complete) {
			synchronized (completeLock) {
				if (complete) {
					setPriority(Thread.MIN_PRIORITY);
				}
				this.complete = complete;
				DebugLog.logDetail("SendThread", "SendThread::setmComplete", 2, "mComplete = "+this.complete);
			}
		}

		private void setBusy(boolean busy) {
			synchronized (busyLock) {
				this.busy = busy;
			}
		}
		
		public ErrorCodeException getError() {
			return error;
		}

		public int getSentCount() {
			return sentCount;
		}

		public boolean isComplete() {
			synchronized (completeLock) {
				return complete;
			}
		}
		
		public boolean isBusy() {
			synchronized (busyLock) {
				return busy;
			}
		}
		
		/**
		 * Port 0 is the print channel and 1 the status channel. For port 0 while isEnabled() is
		 * true the request is refused with -202 "Send cancelled." and complete is left as it was,
		 * true after any finished request, so writeFrame sees completion at once and throws that
		 * error.
		 */
		public void startSend(byte[] data, int offset, int length, int port) {
			String portStr = port == 0 ? ":9100" : ":26100";
			synchronized (completeLock) {
				DebugLog.logDetail("SendThread", "startSend" + portStr, 2, "size=" + length);
				// The priority is raised for the duration of the request and dropped again by
				// setComplete(true).
				setPriority(Thread.NORM_PRIORITY);
				this.data = data;
				this.offset = offset;
				this.length = length;
				this.port = port;
				sentCount = 0;
				if (this.port == 0 && isEnabled() == true) {
					error = new ErrorCodeException(-202, "Send cancelled.");
				} else {
					error = null;
					setComplete(false);
				}
			}
		}

		public void run() {
			DebugLog.log("SendThread", "sendThread run", 0);
			while(running) {
				if(!isComplete()) {
					// A range of length 0 completes on the first pass without writing; writeFrame
					// rejects an empty array but not a zero length with a non-empty array.
					if (sentCount >= length) {
						DebugLog.log("SendThread", "sent requested size.", 2);
						setComplete(true);
						continue;
					}
					try {
						try {
							DebugLog.log("SendThread", "remaining data to send.", 2);
							// Example: length 4000 is written as 1460, 1460 and 1080 bytes on
							// three passes, each pass first re-checking complete, so an abandoned
							// request stops between chunks.
							int sendSize = length - sentCount;
							if(sendSize > 1460){
								sendSize = 1460;
							}
							// The stream is read from the outer fields for each chunk, so a
							// channel closed mid-request makes the next write throw, on a null or
							// closed stream, and lands in the catch.
							BufferedOutputStream output = port == 1 ? 
									statusOutput : printerOutput;
							output.write(data, offset + sentCount, sendSize);
							String portStr = port == 1 ? ":26100" : ":9100";
							DebugLog.logDetail("SendThread", "run" + portStr, 2, "write sendSize=" + sendSize);
							output.flush();
							DebugLog.logDetail("SendThread", "run" + portStr, 2, "flush done." + sendSize);
							sentCount += sendSize;
						} catch (Exception e) {
							String portStr = port == 1 ? ":26100" : ":9100";
							DebugLog.logDetail("SendThread", "run" + portStr, 2, "Send data failed.\n" + e.getMessage());
							
							// A print-channel write that fails while isEnabled() is true reports
							// -202; otherwise, unless writeFrame has already given up on this
							// worker, both channels are closed through connectionLost and -12
							// "Port closed." is reported. When busy is set neither branch runs,
							// and writeFrame has already set complete.
							if (port == 0 && isEnabled() == true) {
								error = new ErrorCodeException(-202, "Send cancelled.");
								setComplete(true);
							} else if (isBusy() != true) {
								connectionLost(port);
								error = new ErrorCodeException(-12, "Port closed.");
								setComplete(true);
							}
						}
					} finally {
						// Runs after every pass, whether it wrote a chunk or failed: busy is
						// cleared so the worker can take the next request, and setEnabled(false)
						// is called once a print-channel pass finds isEnabled() true.
						if (isBusy()) {
							setBusy(false);
						}
						if (port == 0 && isEnabled() == true) {
							setEnabled(false);
						}
					}
				} else {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// DO NOTHING
					}
				}
			}
		}
	}
	
	/**
	 * Worker that, once armed by prepareRead, polls the chosen channel's input every 10 ms and
	 * completes with the bytes available at the first non-empty poll, without waiting for any
	 * particular amount.
	 */
	public class ReceiveThread extends Thread {
		private ErrorCodeException error;
		private boolean complete;
		private byte[] data;
		private int port;

		public ReceiveThread() {
			error = null;
			complete = true;
			setPriority(Thread.MIN_PRIORITY);
			data = null;
			port = 0;
		}
		
		private void setComplete(boolean complete) {
			// Locks the inherited eventLock rather than a per-worker lock, so both receive workers
			// and prepareRead change their flags on one monitor.
			synchronized (eventLock) {
				if (complete) {
					setPriority(Thread.MIN_PRIORITY);
				}
				this.complete = complete;
				DebugLog.logDetail("ReceiveThread", "ReceiveThread::setmComplete", 2, "mComplete = "+this.complete);
			}
		}
		
		public ErrorCodeException getError() {
			return error;
		}

		public byte[] getData() {
			return data;
		}

		public boolean isComplete() {
			synchronized (eventLock) {
				return complete;
			}
		}

		/**
		 * Clears error and data and arms the worker in one locked step; the caller then polls
		 * isComplete against its own deadline.
		 */
		public void prepareRead(int port) {
			synchronized (eventLock) {
				setPriority(Thread.NORM_PRIORITY);
				error = null;
				this.port = port;
				data = null;
				complete = false;
			}
		}

		public void run() {
			DebugLog.log("ReceiveThread", "run", 0);
			while(running) {
				if (isComplete()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// DO NOTHING
					}
				} else {
					try {
						BufferedInputStream input = port == 1 ? 
								statusInput : printerInput;
						// Only bytes already buffered are read; bytes of the same reply that
						// arrive later stay in the stream for the next prepareRead.
						int nSize = input.available();
						if(nSize > 0) {
							byte[] buffer = new byte[nSize];
							input.read(buffer);
							data = buffer;
							setComplete(true);
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								// DO NOTHING
							}
						}
					} catch (Exception e) {
						DebugLog.logDetail("ReceiveThread", "run", 2, "Receive data failed.\n" + e.getMessage());
						
						// A failure on the printer port closes both connections.
						if(port != 1){
							closeConnection(1);
						}
						closeConnection(port);
						error = new ErrorCodeException(-12, "Port closed.");
						setComplete(true);
					}
				}
			}
		}
		
	}

	/**
	 * Delegates to keepAliveCheck with expandSocketExceptionContent false and returns whether a
	 * channel had to be reopened.
	 */
	@Override
	public boolean isSupported(int conditionId) throws ErrorCodeException {
		return keepAliveCheck(conditionId, false);
	}

	/**
	 * Hands null to the callback and status threads, disables the monitor, then clears idle state
	 * and closes the print channel before the status channel, removing each endpoint key under
	 * staticLock; finally sets state 0 and records the time.
	 */
	@Override
	public void close(boolean clearSendBuffer) {
		DebugLog.log(LOG_NAME, "close", 0);
		this.callbackThread.handleEvent(null);
		this.statusThread.submitUpdate(null);

		// setEnabled(false) itself blocks up to 5000 ms for the monitor to answer; the loop below
		// then waits up to another 5000 ms, polling every 100 ms, for the monitor to park on
		// enabledLock.
		this.monitorThread.setEnabled(false);
		long currentTime = System.currentTimeMillis();
		DebugLog.log(LOG_NAME, "getIsmLockmEnabledWaiting", 0);
		while (System.currentTimeMillis() - currentTime < 5000) {
			if (this.monitorThread.isWaiting() == true) {
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// DO NOTHING
				}
			}
		}
		DebugLog.log(LOG_NAME, "getIsmLockmEnabledWaiting", 1);

		// first lock mSocketKeepingSync
		synchronized(socketKeepingLock) {
			DebugLog.log(LOG_NAME, "mSocketKeepingSync", 0);
			if(lastSocketUse != 0) {
				lastSocketUse = 0;
			}
			socketActive = false;
			DebugLog.log(LOG_NAME, "mSocketKeepingSync", 1);
		}
		// second lock mPortAccessSync
		synchronized (staticLock) {
			DebugLog.log(LOG_NAME, "mPortAccessSync", 0);
			DebugLog.log(LOG_NAME, "remove" + address + ":" + String.valueOf(9100),2);
			pendingItems.remove(address + ":" + String.valueOf(9100));
			closeInput(printerInput);
			closeOutput(printerOutput);
			// clearSendBuffer is passed on to closeSocket, which decides whether close lingers;
			// the status channel below gets the same flag.
			closeSocket(printerSocket, clearSendBuffer);
			DebugLog.log(LOG_NAME, "mPortAccessSync", 1);
		}
		synchronized(statusKeepingLock) {
			DebugLog.log(LOG_NAME, "mStatusSocketKeepingSync", 0);
			lastStatusUse = 0;
			DebugLog.log(LOG_NAME, "mStatusSocketKeepingSync", 1);
		}
		synchronized (staticLock) {
			DebugLog.log(LOG_NAME, "mPortAccessSync", 0);
			DebugLog.log(LOG_NAME, "remove" + address + ":" + String.valueOf(9100),2);
			pendingItems.remove(address + ":" + String.valueOf(26100));
			closeInput(statusInput);
			closeOutput(statusOutput);
			closeSocket(statusSocket, clearSendBuffer);
			DebugLog.log(LOG_NAME, "mPortAccessSync", 1);
		}
		setConnectState(0);//disconnected
		this.lastConnectTime = new Date().getTime();
		DebugLog.log(LOG_NAME, "close", 1);
	}

	/**
	 * timeout is not used; the connect thread's own limits of 10000 or 60000 ms apply.
	 */
	@Override
	public void open(Object connectInfo, int timeout,
			boolean expandSocketExceptionContent) throws ErrorCodeException {
		connect(connectInfo, expandSocketExceptionContent);
	}
	
	/**
	 * Discards unread input. Ids 6 and 12 first drain the status channel, and the print channel is
	 * drained for every id; a null statusInput returns before the print channel is touched. Each
	 * drain arms the receive worker, sleeps 20 ms, forces it complete and drops what it read,
	 * throwing only an error it reported.
	 */
	public void flushReceive(int port) {
		if (port == 6 || port == 12) {
			if (statusInput == null) {
				return;
			}
			synchronized (statusReceiveLock) {
				statusReceiveThread.prepareRead(1);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// DO NOTHING
				}
				statusReceiveThread.setComplete(true);
				ErrorCodeException error = statusReceiveThread.getError();
				if (error != null) {
					throw sneakyThrow(error);
				}
			}
		}
		if (printerInput == null) {
			return;
		}
		synchronized (readLock) {
			receiveThread.prepareRead(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// DO NOTHING
			}
			receiveThread.setComplete(true);
			 ErrorCodeException error = receiveThread.getError();
			if (error != null) {
				throw sneakyThrow(error);
			}
		}
	}

	/**
	 * Accepts only four dot-separated decimal parts, each 0 to 255; a part of 256, fewer than four
	 * parts or a host name fails, and a three-digit part with leading zeros such as 001 passes
	 * through the [01]?\d\d branch. The pattern is compiled on each call.
	 */
	private boolean isValidIp(String address) {
		Pattern pattern = Pattern.compile("^(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$");
		Matcher matcher = pattern.matcher(address);
		return matcher.matches();
	}

	/**
	 * Opens the print channel only; the status channel is opened later by keepAliveCheck. On
	 * success it adopts the socket and streams, gives the callback and status threads a new
	 * RingBuffer, enables the monitor and sets state 3; on failure it closes everything through
	 * connectionFailed(0) and rethrows the connect thread's error.
	 */
	@Override
	public void connect(Object connectInfo, boolean expandSocketExceptionContent)
			throws ErrorCodeException {
		// A non-String connectInfo becomes null here and is rejected just below before it is used.
		String address = connectInfo instanceof String ? (String) connectInfo : null;
		DebugLog.logDetail(LOG_NAME, "connect", 0, address);
		if (!(connectInfo instanceof String)) {
			DebugLog.logDetail(LOG_NAME, "connect", 2, "Printer address is invalid.");
			throw new ErrorCodeException(-9999, "Parameter is invalid.:address is not String class."); 
		}
		if(!isValidIp(address)) {
			DebugLog.logDetail(LOG_NAME, "connect", 2, "Printer address is invalid.");
			throw new ErrorCodeException(-9999, String.format("Parameter is invalid.:%s = ", "address") + address);
		}
		// A second connect is refused with -11 while a print socket exists and the state is not 0.
		if (printerSocket != null && getConnectState() != 0) {
			throw new ErrorCodeException(-11, "Port already open.");
		}
		sleepBeforeConnect();
		setConnectState(2);//Connecting
	
		connectThread.startConnect(address);
		// startConnect runs before the lock is taken; the connect thread sets complete while
		// holding this lock and the loop re-checks it before each wait, so an early finish is not
		// missed.
		synchronized (connectLock) {
			DebugLog.log(LOG_NAME, "mLockToWaitForConnectEnd", 0);
			while(!connectThread.isComplete()) {
				try {
					DebugLog.logDetail(LOG_NAME, "mLockToWaitForConnectEnd", 2, "wait");
					connectLock.wait();
				} catch (InterruptedException e) {
					this.printerSocket = connectThread.getSocket();
					this.printerInput = connectThread.getInput();
					this.printerOutput = connectThread.getOutput();
					synchronized(socketKeepingLock) {
						connectionFailed(0);
					}
					throw new ErrorCodeException(-1, "Failed to get handle.");
				}
			}
			DebugLog.log(LOG_NAME, "mLockToWaitForConnectEnd", 1);
		}
		ErrorCodeException lastError = connectThread.getError();
		if (lastError == null) {
			this.printerSocket = connectThread.getSocket();
			this.printerInput = connectThread.getInput();
			this.printerOutput = connectThread.getOutput();
			this.address = address;
			this.ringBuffer  = new RingBuffer();
			this.callbackThread.setRequest(ringBuffer);
			this.statusThread.setRequest(ringBuffer);
			this.statusThread.reset();
			this.monitorThread.setEnabled(true);
			long wait1 = new Date().getTime();
			// Polls every 100 ms while the status thread still returns Integer.MIN_VALUE and
			// leaves after about 2000 ms either way; the connect succeeds whether or not a value
			// arrived.
			while (this.statusThread.getValue() == Integer.MIN_VALUE) {
				long wait2 = new Date().getTime();
				if (wait2 - wait1 < 2000) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// DO NOTHING
					}
					continue;
				}
				break;
			}
			setConnectState(3);//connected
			this.retryCount = 0;
			DebugLog.log(LOG_NAME, "connect", 1);
		} else {
			this.printerSocket = connectThread.getSocket();
			this.printerInput = connectThread.getInput();
			this.printerOutput = connectThread.getOutput();
			synchronized(socketKeepingLock) {
				connectionFailed(0);
			}
			throw connectThread.getError();
		}
	}

	/**
	 * Run before an operation named by conditionId. Unless the id is 4, a status channel that is
	 * not active and idle past timeoutMillis minus 15000 ms is closed, reopened and tested with
	 * one header frame; then, unless the id is 2, the print channel gets the same treatment.
	 * Returns true if either channel was reopened.
	 */
	public boolean keepAliveCheck(int conditionId, boolean expandSocketExceptionContent)
			throws ErrorCodeException {
		DebugLog.log(LOG_NAME, "preprocessor", 0);
		boolean recovered = false;
		if (address == null) {
			throw new ErrorCodeException(-12, "Port closed.");
		}
		if (conditionId != 4) {
			synchronized (statusKeepingLock) {
				DebugLog.log(LOG_NAME, "mStatusSocketKeepingSync", 0);
				// Example with timeoutMillis 30000: the limit is 15000 ms, so an inactive status
				// channel last used 20000 ms ago is reopened, and a lastStatusUse of 0 always
				// qualifies because the difference is the whole clock value.
				if (new Date().getTime() - lastStatusUse > (timeoutMillis - MARGIN_FOR_PING_MILLISEC) && statusActive == false) {	
					closeConnection(1);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// While the inherited waiting flag is set no reconnect is tried: both channels
					// are closed and -12 is thrown.
					if (waiting == true) {
						handleConnectionFailure();
						throw new ErrorCodeException(-12, "Port closed.");
					} else {
						statusConnectThread.startConnect(address);
						try {
							// With id 6, an interrupted wait calls onReset and keeps waiting
							// instead of failing.
							waitForConnect(statusConnectThread, 1, conditionId == 6);
						} catch (ErrorCodeException e) {
							// Closing both channels is skipped when the caller asked for expanded
							// exception content or suppressCleanup is set.
							if (expandSocketExceptionContent == false && suppressCleanup == false) {
								handleConnectionFailure();
							}
							throw e;
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							// DO NOTHING
						}
						// One header frame is exchanged; a reply that checkPrinterResponse rejects
						// throws -201, and a receive timeout throws -201 from receive itself.
						writeData(6, new FrameHeader((byte) 0).toBytes(), RECEIVE_TIMEOUT_STATUS);
						byte[] response = receive(6, RECEIVE_TIMEOUT_STATUS);
						
						if (response.length > 0 && !checkPrinterResponse(null, response, false)) {
							throw new ErrorCodeException(-201, "Receive timeout.");
						}
						recovered = true;
					}
				}
				// Marked active even when no reconnect was needed; onEvent clears the flag after
				// the operation.
				statusActive = true;
				DebugLog.log(LOG_NAME, "mStatusSocketKeepingSync", 1);
			}
		}
		synchronized (socketKeepingLock) {
			DebugLog.log(LOG_NAME, "mSocketKeepingSync", 0);
			if (new Date().getTime() - lastSocketUse > (timeoutMillis - MARGIN_FOR_PING_MILLISEC) && socketActive == false) {
				// After a status reconnect, waits 100 ms before touching the print channel.
				if (recovered) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// DO NOTHING
					}
				}
				// Id 2 never reconnects the print channel but still marks it active below.
				if (conditionId != 2) {
					closeConnection(0);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (waiting == true) {
						handleConnectionFailure();
						throw new ErrorCodeException(-12, "Port closed.");
					} else {
						// State 2 while reconnecting; waitForConnect sets 3 on success.
						setConnectState(2);
						connectThread.startConnect(address);
						try {
							connectAndWait(connectThread, 0);
						} catch (ErrorCodeException e) {
							if (expandSocketExceptionContent == false && suppressCleanup == false) {
								handleConnectionFailure();
							}
							throw e;
						}
						// For status-only ids the print reconnect counts as a use: the time is
						// stamped now and the channel left inactive, so the next check does not
						// reopen it at once.
						if (conditionId == 6 || conditionId == 12) {
							lastSocketUse = new Date().getTime();
							socketActive = false;
						}
						recovered = true;
					}
				}
			} else if (conditionId != 6 && conditionId != 12) {
				lastSocketUse = 0;
			}
			if (conditionId != 6 && conditionId != 12) {
				socketActive = true;
			}
			DebugLog.log(LOG_NAME, "mSocketKeepingSync", 1);
		}
		DebugLog.log(LOG_NAME, "preprocessor", 1);
		return recovered;
	}

	/**
	 * Arms the channel's receive worker and polls it until it completes or receiveTimeout ms pass;
	 * ids 6 and 12 use the status channel, all others the print channel. Returns the first
	 * non-empty chunk read.
	 */
	public byte[] receive(int portId, int receiveTimeout) throws ErrorCodeException {
		DebugLog.log(LOG_NAME, "receive", 0);
		if (portId == 6 || portId == 12) {
			if (statusInput == null) {
				throw new ErrorCodeException(-12, "Port closed.");
			}
		} else if (printerInput == null) {
			throw new ErrorCodeException(-12, "Port closed.");
		}
		// A timeout of 0 or less fails at once with -201 without arming a worker.
		if (receiveTimeout <= 0) {
			throw new ErrorCodeException(-201, "Receive timeout.");
		}
		byte[] buffer1 = null;
		if (portId == 6 || portId == 12) {
			synchronized (statusReceiveLock) {
				long now = new Date().getTime();
				long time = now + receiveTimeout;
				statusReceiveThread.prepareRead(1);
				buffer1 = receiveStatusData(time);
			}
		} else {
			synchronized (readLock) {
				long currentTime = new Date().getTime();
				long end = currentTime + receiveTimeout;
				receiveThread.prepareRead(0);
				buffer1 = receiveData(end);
			}
		}
		DebugLog.log(LOG_NAME, "receive", 1);
		return buffer1;
	}

	/**
	 * Run after an operation: stamps the channel's last-use time, only while its socket exists,
	 * and clears its active flag, closing the window opened by keepAliveCheck.
	 */
	@Override
	public void onEvent(int conditionId) {
		DebugLog.log(LOG_NAME, "postprocessor", 0);
		if (conditionId == 6 || conditionId == 12) {
			synchronized (statusKeepingLock) {
				DebugLog.log(LOG_NAME, "mStatusSocketKeepingSync", 0);
				if (statusSocket != null) {
					lastStatusUse = new Date().getTime();
				}
				statusActive = false;
				DebugLog.log(LOG_NAME, "mStatusSocketKeepingSync", 1);
			}
		} else {
			synchronized (socketKeepingLock) {
				DebugLog.log(LOG_NAME, "mSocketKeepingSync", 0);
				if (printerSocket != null) {
					lastSocketUse = new Date().getTime();
				}
				socketActive = false;
				DebugLog.log(LOG_NAME, "mSocketKeepingSync", 1);
			}
		}
		DebugLog.log(LOG_NAME, "postprocessor", 1);
	}

	public void setSuppressCleanup(boolean suppressCleanup) {
		this.suppressCleanup = suppressCleanup;
	}

	/**
	 * Closes the status channel before the print channel; both are left with last use 0, so the
	 * next keepAliveCheck reopens them.
	 */
	@Override
	public void onReset() {
		closeConnection(1);
		closeConnection(0);
	}

	/**
	 * speed is not used; the call only forwards to stopIo(true).
	 */
	@Override
	public void setSpeed(int speed) {
		stopIo(true);
	}

	/**
	 * Rejects a null or empty message with -101 and sends the whole array through writeFrame.
	 */
	@Override
	public void writeData(int conditionId, byte[] message, int sendTimeout) throws ErrorCodeException {
		this.retryCount = 0;
		if (message == null || message.length == 0) {
			throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
		}
		writeFrame(conditionId, message, 0, message.length, sendTimeout);
	}

	/**
	 * Sends message[offset, offset+length) on the channel chosen by conditionId and blocks,
	 * polling every 10 ms, until the worker finishes or sendTimeout ms pass. Checked errors leave
	 * through sneakyThrow, as this method has no throws clause.
	 */
	@Override
	public void writeFrame(int conditionId, byte[] message, int offset, int length, int sendTimeout) {
		DebugLog.log(LOG_NAME, "send", 0);
		this.retryCount = 0;
		if (message != null && message.length != 0) {
			Object lock;
			SendThread currentSendThread;
			int portId = 0;
			if (conditionId == 6 || conditionId == 12) {
				if (statusOutput == null) {
					throw sneakyThrow(new ErrorCodeException(-12, "Port closed."));
				}
				lock = statusSendLock;
				currentSendThread = statusSendThread;
				portId = 1;
			} else {
				if (printerOutput == null) {
					throw sneakyThrow(new ErrorCodeException(-12, "Port closed."));
				}
				lock = writeLock;
				currentSendThread = sendThread;
			}
			if (sendTimeout <= 0) {
				throw sneakyThrow(new ErrorCodeException(-201, "Send timeout."));
			}
			// The per-channel lock keeps two callers off one worker; the timeout is counted only
			// from the moment the lock is held.
			synchronized (lock) {
				long currentTime = new Date().getTime();
				long end = currentTime + sendTimeout;
				currentSendThread.startSend(message, offset, length, portId);
				try {
					while(!currentSendThread.isComplete()){
						long now = new Date().getTime();
						if(end > now) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								// DO NOTHING
							}
						} else {
							// Give up on the stuck thread and continue with a fresh one.
							currentSendThread.setBusy(true);
							// busy is set before complete, so that when the abandoned worker's
							// blocked write later fails it skips connectionLost; the old worker
							// keeps looping and idles once that write returns.
							currentSendThread.setComplete(true);
							DebugLog.logDetail(LOG_NAME, "send", 2, "new SendThread()");
							// The new worker serves later callers; the current request is reported
							// as -201 and is not resent.
							SendThread freshThread = new SendThread();//Make a new one.
							freshThread.start();//Start.
							if (portId == 1) {
								statusSendThread = freshThread;
							} else {
								sendThread = freshThread;
							}
							throw sneakyThrow(new ErrorCodeException(-201, "Send timeout."));
						}
					}
					ErrorCodeException lastError = currentSendThread.getError();
					if (lastError != null) {
						throw sneakyThrow(lastError);
					}
				} finally {
					// Runs on success, error and timeout alike, so retryCount shows partial
					// progress, for example 2920 after two full chunks of a larger request.
					this.retryCount = currentSendThread.getSentCount();
				}
			}
		} else {
			throw sneakyThrow(new ErrorCodeException(-101, "The data whose data size is 0 byte was specified."));
		}
		DebugLog.log(LOG_NAME, "send", 1);
	}
	
	/**
	 * Final shutdown: clears running so every worker loop ends, drops the socket and stream
	 * references, then joins each worker with a 5000 ms limit (10000 ms for the monitor) and nulls
	 * it. Both static connect locks are notified before the connect threads are joined.
	 */
	@Override
	public void disconnect() {
		running = false;
		printerSocket = null;
		statusSocket = null;
		printerInput = null;
		printerOutput = null;
		statusInput = null;
		statusOutput = null;
		try {
			if (sendThread != null) {
				sendThread.join(5000);
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		sendThread = null;
		try {
			if (receiveThread != null) {
				receiveThread.join(5000);
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		receiveThread = null;
		try {
			if (statusSendThread != null) {
				statusSendThread.join(5000);
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		statusSendThread = null;
		try {
			if (statusReceiveThread != null) {
				statusReceiveThread.join(5000);
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		statusReceiveThread = null;
		try {
			synchronized (connectLock) {
				connectLock.notifyAll();
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		try {
			synchronized (statusConnectLock) {
				statusConnectLock.notifyAll();
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		try {
			if (connectThread != null) {
				connectThread.join(5000);
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		connectThread = null;
		try {
			if (statusConnectThread != null) {
				statusConnectThread.join(5000);
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		statusConnectThread = null;
		try {
			if (callbackThread != null) {
				callbackThread.setRequest(null);
			}
			callbackThread.requestStop();
			callbackThread.join(5000);
		} catch (Exception e) {
			// DO NOTHING
		}
		callbackThread = null;
		try {
			if (statusThread != null) {
				statusThread.setRequest(null);
			}
			statusThread.requestStop();
			statusThread.join(5000);
		} catch (Exception e) {
			// DO NOTHING
		}
		statusThread = null;
		try {
			// setEnabled(true) notifies enabledLock, which is what releases the monitor from its
			// wait; it then sees running false and exits.
			if (!monitorThread.enabled) {
				monitorThread.setEnabled(true);
			}
			monitorThread.join(10000);
		} catch (Exception e) {
			// DO NOTHING
		}
		monitorThread = null;
		this.ringBuffer = null;
		this.frameList = null;
		address = null;
	}

	/**
	 * Both calls close the status channel; the second also closes the print channel, disables the
	 * monitor and sets state 0.
	 */
	private void handleConnectionFailure() {
		connectionFailed(1);
		connectionFailed(0);
	}

	/**
	 * Any channel other than 1 closes the print channel, disables the monitor and sets state 0;
	 * every call also closes the status channel and clears its idle state. It takes no keeping
	 * lock itself; connect wraps its calls in socketKeepingLock.
	 */
	private void connectionFailed(int channel) {
		DebugLog.log(LOG_NAME, "connectionFailed", 0);
		if(channel != 1) {
			if(lastSocketUse != 0) {
				lastSocketUse = 0;
			}
			socketActive = false;
			synchronized (staticLock) {
				DebugLog.log(LOG_NAME, "mPortAccessSync", 0);
				try {
					DebugLog.log(LOG_NAME, "remove" + address + ":" + String.valueOf(9100),2);
					pendingItems.remove(address + ":" + String.valueOf(9100));
				} catch (Exception e) {
					// nothing to do because already closed.
				}
				closeInput(printerInput);
				closeOutput(printerOutput);
				closeSocket(printerSocket, false);
				DebugLog.log(LOG_NAME, "mPortAccessSync", 1);
			}
			// setEnabled(false) can block up to 5000 ms waiting for the monitor to answer.
			monitorThread.setEnabled(false);
			setConnectState(0);//disconnected
		}
		lastStatusUse = 0;
		statusActive = false;
		synchronized (staticLock) {
			DebugLog.log(LOG_NAME, "mPortAccessSync", 0);
			try {
				DebugLog.log(LOG_NAME, "remove" + address + ":" + String.valueOf(9100),2);
				pendingItems.remove(address + ":" + String.valueOf(26100));
			} catch (Exception e) {
				// nothing to do because already closed.
			}
			closeInput(statusInput);
			closeOutput(statusOutput);
			closeSocket(statusSocket, false);
			DebugLog.log(LOG_NAME, "mPortAccessSync", 1);
		}
		DebugLog.log(LOG_NAME, "connectionFailed", 1);
	}

	/**
	 * Same teardown as connectionFailed, but it takes the keeping locks itself and also nulls the
	 * print references; a send worker calls it when a write fails.
	 */
	private void connectionLost(int channel) {
		DebugLog.log(LOG_NAME, "connectionLost("+(channel==1?"26100":"9100")+")", 0);
		if (channel != 1) {
			synchronized (socketKeepingLock) {
				socketActive = false;
				if (lastSocketUse != 0) {
					lastSocketUse = 0;
				}
			}
			synchronized (staticLock) {
				try {
					DebugLog.log(LOG_NAME, "remove" + address + ":" + String.valueOf(9100),2);
					pendingItems.remove(address + ":" + String.valueOf(9100));
				} catch (Exception e) {
					// nothing to do because already closed.
				}
				closeInput(printerInput);
				closeOutput(printerOutput);
				closeSocket(printerSocket, false);
			}
			printerInput = null;
			printerOutput = null;
			printerSocket = null;
			monitorThread.setEnabled(false);
			setConnectState(0);//disconnected
		}
		synchronized (statusKeepingLock) {
			statusActive = false;
			lastStatusUse = 0;
		}
		synchronized (staticLock) {
			try {
				DebugLog.log(LOG_NAME, "remove" + address + ":" + String.valueOf(9100),2);
				pendingItems.remove(address + ":" + String.valueOf(26100));
			} catch (Exception e) {
				// nothing to do because already closed.
			}
			closeInput(statusInput);
			closeOutput(statusOutput);
			closeSocket(statusSocket, false);
		}
		DebugLog.log(LOG_NAME, "connectionLost("+(channel==1?"26100":"9100")+")", 1);
	}

	/**
	 * Closes one channel, 1 for status and any other value for print, removes its endpoint key and
	 * marks it inactive with last use 0, so the next keepAliveCheck reopens it. The monitor and
	 * connection state are left alone.
	 */
	private void closeConnection(int channel) {
		DebugLog.log(LOG_NAME, "closeConnection("+(channel==1?"26100":"9100")+")", 0);
		if(channel == 1) {
			synchronized(staticLock) {
				try {
					DebugLog.log(LOG_NAME, "remove" + address + ":" + String.valueOf(9100),2);
					pendingItems.remove(address + ":" + String.valueOf(26100));
				} catch (Exception e) {
					// nothing to do because already closed.
				}
				closeInput(statusInput);
				closeOutput(statusOutput);
				closeSocket(statusSocket, false);
			}
			lastStatusUse = 0;
			statusActive = false;
		} else{
			synchronized(staticLock) {
				DebugLog.log(LOG_NAME, "mPortAccessSync", 0);
				try {
					DebugLog.log(LOG_NAME, "remove" + address + ":" + String.valueOf(9100),2);
					pendingItems.remove(address + ":" + String.valueOf(9100));
				} catch (Exception e) {
					// nothing to do because already closed.
				}
				closeInput(printerInput);
				closeOutput(printerOutput);
				closeSocket(printerSocket, false);
				DebugLog.log(LOG_NAME, "mPortAccessSync", 1);
			}
			lastSocketUse = 0;
			socketActive = false;
		}
		DebugLog.log(LOG_NAME, "closeConnection("+(channel==1?"26100":"9100")+")", 1);
	}

	/**
	 * Synchronized on this instance. After the close, whose IOException is ignored, a stream that
	 * is the current printerInput clears that field and any other stream clears statusInput.
	 */
	private synchronized void closeInput(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// DO NOTHING
			} finally {
				if (input == printerInput) {
					printerInput = null;
				} else {
					statusInput = null;
				}
			}
		}
	}

	/**
	 * Same field rule as closeInput: printerOutput if it matches, otherwise statusOutput.
	 */
	private synchronized void closeOutput(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				// DO NOTHING
			} finally {
				if (output == printerOutput) {
					printerOutput = null;
				} else {
					statusOutput = null;
				}
			}
		}
	}

	private synchronized void closeSocket(Socket socket,boolean clearSendBuffer) {
		if (socket != null) {
			try {
				// With clearSendBuffer true, SO_LINGER is enabled with a 100-second limit, so
				// close blocks until queued data is sent or the limit passes; otherwise close
				// returns at once.
				if(clearSendBuffer){
					socket.setSoLinger(true, 100);
				}
				socket.close();
			} catch (IOException e) {
				// DO NOTHING
			} finally {
				// Same field rule: printerSocket if it matches, otherwise statusSocket.
				if (socket == printerSocket) {
					printerSocket = null;
				} else {
					statusSocket = null;
				}
			}
		}
	}

	/**
	 * Waits on the given channel with an interrupt ending the wait in failure rather than
	 * retrying.
	 */
	private void connectAndWait(ConnectThread connectThread, int port) throws ErrorCodeException {
		waitForConnect(connectThread, port, false);
	}

	/**
	 * Blocks on the channel's static connect lock until the connect thread completes, then throws
	 * its error or adopts its socket and streams; port 1 fills the status fields, any other the
	 * print fields and sets state 3. On interrupt it either resets both channels and keeps
	 * waiting, or adopts the partial result, closes it and throws -1.
	 */
	private void waitForConnect(ConnectThread connectThread, int port, boolean expandSocketExceptionContent) throws ErrorCodeException {
		DebugLog.logDetail(LOG_NAME, "preprocess", 0, connectThread.getName());
		Object lock = port == 1 ? statusConnectLock : connectLock;
		synchronized (lock) {
			String lockName;
			if(port == 1){
				lockName = "mLockToWaitForConnectStatusEnd";
			} else {
				lockName = "mLockToWaitForConnectEnd";
			}
			DebugLog.log(LOG_NAME, lockName, 0);
			while (!connectThread.isComplete()) {
				try {
					DebugLog.logDetail(LOG_NAME, lockName, 2, "wait");
					lock.wait();
				} catch (InterruptedException e) {
					if (expandSocketExceptionContent) {
						onReset();
						continue;
					} else {
						assignStreams(connectThread, port);
						connectionFailed(port);
						DebugLog.logDetail(LOG_NAME, "preprocess", 2, "Failed to get handle.");
						throw new ErrorCodeException(-1, "Failed to get handle.");
					}
				}
			}
			DebugLog.log(LOG_NAME, lockName, 1);
		}
		ErrorCodeException error = connectThread.getError();
		if (error != null) {
			DebugLog.logDetail(LOG_NAME, "preprocess failed.", 2, error.getMessage());
			throw error;
		}
		if (port == 1) {
			statusSocket = connectThread.getSocket();
			statusInput = connectThread.getInput();
			statusOutput = connectThread.getOutput();
		} else {
			printerSocket = connectThread.getSocket();
			printerInput = connectThread.getInput();
			printerOutput = connectThread.getOutput();
			setConnectState(3);//connected
		}
		DebugLog.log(LOG_NAME, "preprocess", 1);
	}

	/**
	 * Adopts whatever the connect thread holds, possibly nulls, so connectionFailed can close it.
	 */
	private void assignStreams(ConnectThread connectThread, int port) {
		if (port == 1) {
			statusSocket = connectThread.getSocket();
			statusInput = connectThread.getInput();
			statusOutput = connectThread.getOutput();
		} else {
			printerSocket = connectThread.getSocket();
			printerInput = connectThread.getInput();
			printerOutput = connectThread.getOutput();
		}
	}
	
	/**
	 * Parks on enabledLock while disabled; while enabled, runs passes of at least 100 ms. When the
	 * status channel has no recorded use it pings the host up to twice and stops I/O on failure;
	 * otherwise it reopens the status channel if needed, drains input, queries status and forwards
	 * reply payloads to the ring buffer.
	 */
	private class TcpMonitorThread extends Thread {
		private final Object enabledLock = new Object();
		private final Object dataLock = new Object();
		private boolean enabled = false;
		/**
		 * Two bytes taken from each accepted status reply by checkPrinterResponse and placed at
		 * offsets 9 and 10 of the next poll request.
		 */
		private int[] printerStatus = new int[] { 0, 0 };
		/**
		 * Handshake with setEnabled(false): set there, and while it is true the run loop keeps
		 * notifying remainingTaskLock so the disabling caller can return before its 5000 ms wait
		 * runs out.
		 */
		private boolean waitingForRemainingTasks = false;
		private final Object remainingTaskLock = new Object();
		private long lastCheckTime;
		/**
		 * True while run is parked on enabledLock; close polls it through isWaiting.
		 */
		private boolean waitingForEnable = false;

		private boolean isWaiting() {
			return waitingForEnable;
		}

		private boolean isEnabled() {
			DebugLog.log(LOG_NAME, "getmEnabled", 0);
			synchronized(enabledLock) {
				DebugLog.log(LOG_NAME, "mLockmEnabled", 0);
				boolean ret = enabled;
				DebugLog.log(LOG_NAME, "mLockmEnabled", 1);
				DebugLog.log(LOG_NAME, "getmEnabled", 1);
				return ret;
			}
		}
		/**
		 * Builds a ping command, adding -c, -i and -w only for non-null arguments and the host
		 * last, then polls the process every 100 ms. Returns true only if it exits with 0 within
		 * timeoutMillis; the process is then destroyed. Any exception, such as a missing ping
		 * program, gives false. Example: ("h", "1", null, "1.0", 1000) runs ping -c 1 -w 1.0 h.
		 */
		private boolean ping(String hostname, String count, String intervalSec, String deadlineSec, int timeoutMillis) {	
			boolean ret = false;
			try {
				DebugLog.log(LOG_NAME, "ping()", 0);
				Runtime runtime = Runtime.getRuntime();
				if (runtime == null) {
					DebugLog.log(LOG_NAME, "ping()", 1);
					return false;
				}
				
				List<String> cmdList = new ArrayList<String>();
				cmdList.add("ping");
				if (count != null) {
					cmdList.add("-c");
					cmdList.add(count);
				}
				if (intervalSec != null) {
					cmdList.add("-i");
					cmdList.add(intervalSec);
				}
				if (deadlineSec != null) {
					cmdList.add("-w");
					cmdList.add(deadlineSec);
				}
				if (hostname != null) {
					cmdList.add(hostname);
				}
				
				String[] cmd = cmdList.toArray(new String[cmdList.size()]);
				Process proc = null;
				
				DebugLog.logDetail(LOG_NAME, "runtime.exec", 0, "execute ping");
				proc = runtime.exec(cmd);	
				
				if (proc == null) {
					return false;
				}
				
				long beginTime = new Date().getTime();
				
				while (true) {
					long now = new Date().getTime();
					// Here timeoutMillis is the parameter, not the idle timeout field.
					if (now - beginTime >= timeoutMillis) {
						break;
					}
					
					try {
						// exitValue throws IllegalThreadStateException while the process runs; a
						// non-zero exit is not treated as final, so polling continues until the
						// time limit.
						boolean exit = proc.exitValue() == 0;
						if (exit == true) {
							DebugLog.logDetail(LOG_NAME, "ping()", 2, "proc.exitValue() == 0 success");
							ret = true;
							break;
						}
					} catch (IllegalThreadStateException e) {
						DebugLog.logDetail(LOG_NAME, "ping()", 2, "proc is not end.");
					} catch (Exception e) {
						// ignore
					}

					try {
						Thread.sleep(100);
					} catch (Exception e) {
						// ignore
					}
				}
				
				proc.destroy();
				
			} catch(Exception e){
				// ignore
			}
			DebugLog.log(LOG_NAME, "ping()", 1);
			return ret;
		}
		
		/**
		 * Enabling wakes the parked run loop and returns at once; setting the value it already has
		 * returns immediately. Disabling sets the handshake flag and waits up to 5000 ms on
		 * remainingTaskLock for the run loop to notify it, so the caller returns once the monitor
		 * reaches the start of a pass or its disabled wait, or the time is up.
		 */
		private void setEnabled(boolean enabled) {
			DebugLog.log(LOG_NAME, "setmEnabled", 0);
			
			synchronized(enabledLock) {
				DebugLog.log(LOG_NAME, "mLockmEnabled", 0);
				if(this.enabled == enabled) {
					DebugLog.log(LOG_NAME, "setmEnabled is not changed.", 2);
					DebugLog.log(LOG_NAME, "setmEnabled", 1);
					return;
				}
				this.enabled = enabled;
				if(enabled) {
					try {
						DebugLog.log(LOG_NAME, "mLockmEnabled.notify()", 2);
						// notify reaches the one waiter, since only run waits on enabledLock.
						enabledLock.notify();
					} catch (Exception e) {
						// DO NOTHING
					}   
					DebugLog.log(LOG_NAME, "mLockmEnabled", 1);
					return;
				}
				DebugLog.log(LOG_NAME, "mWaitForRemainingTaskEnd = true", 2);
				waitingForRemainingTasks = true;
				DebugLog.log(LOG_NAME, "mLockmEnabled", 1);
			}
			
			synchronized(remainingTaskLock) {
				DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd", 0);
				try {
					DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd.wait()", 2);
					remainingTaskLock.wait(5000);

					// Clear the flag even if the wait timed out.
					waitingForRemainingTasks = false;
				} catch (InterruptedException e) {
					DebugLog.logDetail(LOG_NAME, "run", 2, "Failed to wait. " + e.getMessage());
				}
				DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd", 1);
			}
			DebugLog.log(LOG_NAME, "setmEnabled", 1);
		}

		/**
		 * Sleeps the rest of targetTime counted from lastCheckTime: a pass that began 30 ms ago
		 * with targetTime 100 sleeps 70 ms, while a pass of 100 ms or more, or a clock that
		 * stepped back, does not sleep.
		 */
		private void waitRemaining(int targetTime) {
			long current = new Date().getTime();
			long diff = (current - lastCheckTime);
			if (0 < diff && diff < targetTime) {
				try { 
					Thread.sleep(targetTime - (int) diff);
				} catch (InterruptedException e) {
					DebugLog.logDetail(LOG_NAME, "run", 2, "Failed to wait. " + e.getMessage());
				}
			}
		}

		public void run() {
			outer:
			while(running) {
				// Keeps notifying until setEnabled(false) wakes and clears the flag.
				while(waitingForRemainingTasks) {
					try{
						synchronized(remainingTaskLock) {
							DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd", 0);
							DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd.notify", 2);
							remainingTaskLock.notify();
							DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd", 1);
						}
					} catch(Exception e) {
						// Prevent the infinite looping.
						if (running == false) {
							break outer;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				
			    synchronized (enabledLock) {
					DebugLog.log(LOG_NAME, "mLockmEnabled", 0);
					// Notifies remainingTaskLock again before each wait, so a disabling caller
					// that began waiting after the loop above still wakes.
					while (!this.enabled) {
						try {
							synchronized (remainingTaskLock) {
								DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd", 0);
								try {
									DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd.notify", 2);
									remainingTaskLock.notify();
								} catch(Exception e) {
									DebugLog.logDetail(LOG_NAME, "run", 2, "mLockToWaitFormWaitForRemainingTaskEnd.notify failed. " + e.getMessage());
								}
								DebugLog.log(LOG_NAME, "mLockToWaitFormWaitForRemainingTaskEnd", 1);
							}
							DebugLog.log(LOG_NAME, "mLockmEnabled.wait()", 2);
							waitingForEnable = true;
							// wait until setEnabled(true)
							enabledLock.wait();
							waitingForEnable = false;
							// disconnect re-enables the monitor to wake it; running is false by
							// then, so the thread ends.
							if (running == false) {
								break outer;
							}
						} catch (InterruptedException e) {
							DebugLog.logDetail(LOG_NAME, "run", 2, "Failed to wait. " + e.getMessage());
						}
					}
					DebugLog.log(LOG_NAME, "mLockmEnabled", 1);
				}
				DebugLog.logDetail(LOG_NAME, "run", 2, "TcpMonitoringThread is enabled.");
				
				// Ping settings for this pass: at most two tries of 1000 ms each.
				int timeout = 1000;
				int timeoutCount = 0;
				int timeoutCountMax = 2;
				lastCheckTime = new Date().getTime();
				
				if (running == false) {
					break outer;	// exiting this thread
				}
				
				boolean keepAliveCheckResult = true;
				// A ping is made only while the status channel has no recorded use; once onEvent
				// stamps it, passes go straight to polling.
				if (lastStatusUse == 0) {
					while(timeoutCount < timeoutCountMax) {
						try	{
							boolean result = ping(address, "1", null, "1.0", timeout);
							if (result) {
								break;
							}
						} catch(Exception e) {
							DebugLog.logDetail(LOG_NAME, "run", 2, "Failed to send ping. " + e.getMessage());
						}
						timeoutCount++;
						if(timeoutCount == timeoutCountMax) {

							keepAliveCheckResult = false;
							break;
						}
					}
				}
				
				if (running == false) {
					break outer;	// exiting this thread
				}
				
				if (keepAliveCheckResult == false) {
					// Communication failure
					DebugLog.logDetail(LOG_NAME, "run", 2, "Offline detected.");
					// Only when stopIo(true) returns true are both channels' idle state reset,
					// which makes the next keepAliveCheck reopen them.
					if (stopIo(true)) {
						synchronized(socketKeepingLock) {
							lastSocketUse = 0;
							socketActive = false;
						}
						synchronized(statusKeepingLock) {
							lastStatusUse = 0;
							statusActive = false;
						}
					}
					waitRemaining(MONITORING_INTERVAL);
				} else {
					try {
						// Reopens the status channel if it is idle and marks it active; with the
						// second argument true a failure does not close both channels.
						// flushReceive then discards unread bytes on both channels before the
						// requests below.
						keepAliveCheck(6, true);
						flushReceive(6);
						// While the status thread still returns Integer.MIN_VALUE, a header frame
						// with argument 0 is exchanged and its reply scanned for status blocks,
						// then one with -128 seeds printerStatus; if a value has appeared by then,
						// a fixed three-byte command goes out on the print channel through id 4.
						if (statusThread.getValue() == Integer.MIN_VALUE) {
							writeData(6, new FrameHeader((byte)0).toBytes(), RECEIVE_TIMEOUT_STATUS);
							byte[] response = receive(6, RECEIVE_TIMEOUT_STATUS);
							if ((response != null && response.length > 0)) {
								checkPrinterResponse(null, response, true);
							}
							
							byte[] request = new FrameHeader((byte)-128).toBytes();
							writeData(6, request, RECEIVE_TIMEOUT_STATUS);
							response = receive(6, RECEIVE_TIMEOUT_STATUS);
							if ((response != null && response.length > 0)) {
								checkPrinterResponse(printerStatus, response, false);
							}
							
							if (statusThread.getValue() != Integer.MIN_VALUE) {
								byte[] command = new byte[] { (byte) 0x12, (byte) 0x53, (byte) 0x01 };
								writeData(4, command, RECEIVE_TIMEOUT_STATUS);
							}
						}
						
						byte[] request2 = new FrameHeader((byte)-128).toBytes();
						// The poll request carries the two status bytes from the previous reply at
						// offsets 9 and 10, 0 at 11 and 0x10 at 12, so the header must be at least
						// 13 bytes long.
						request2[9] = (byte)this.printerStatus[0];
						request2[10] = (byte)this.printerStatus[1];
						request2[11] = (byte)0;
						request2[12] = (byte)0x10;
						boolean isValidResponse = false;
						writeData(6, request2, RECEIVE_TIMEOUT_STATUS);
						byte[] response2 = receive(6, RECEIVE_TIMEOUT_STATUS);
						if ((response2 != null && response2.length > 0)) {
							isValidResponse = checkPrinterResponse(this.printerStatus, response2, false);
							if (isValidResponse) {
								// The payload follows the 13-byte header.
								int printer_length = response2.length - 13;
								byte[] printer_buffer = new byte[printer_length];
								System.arraycopy(response2, 13, printer_buffer, 0, printer_length);

								// Only a non-empty payload is stored, so a 20-byte reply gives 7
								// bytes; the status and callback threads are woken after the write
								// under dataLock.
								if (ringBuffer != null && printer_length > 0) {
									synchronized (dataLock) {
										ringBuffer.write(printer_buffer);
										if (statusThread != null) {
											statusThread.wake();
										}
										if (callbackThread != null) {
											callbackThread.wake();
										}
									}
								}
							}
						}
					} catch(Exception e) {
						// Any failure in the pass marks both channels inactive with last use 0 and
						// skips onEvent, so the next pass starts with a ping.
						synchronized (socketKeepingLock) {
							lastSocketUse = 0;
							socketActive = false;
						}
						synchronized (statusKeepingLock) {
							lastStatusUse = 0;
							statusActive = false;
						}
						waitRemaining(MONITORING_INTERVAL);
						continue outer;
					}
					// Stamps lastStatusUse and clears statusActive, which keeps the next pass from
					// pinging.
					onEvent(6);
					if (running == false) {
						break outer;	// exiting this thread
					}
					
					waitRemaining(MONITORING_INTERVAL);
				}
			}
		}
	}
	
	/**
	 * Polls the print receive worker every 10 ms until it completes or the absolute deadline
	 * passes; on timeout it forces the worker complete and throws -201. A worker error is replaced
	 * by the print send worker's error when that one is set.
	 */
	private byte[] receiveData(long timeoutMilliSec) throws ErrorCodeException {
		byte[] data = null;
		for(;;){
			boolean exitFlag = receiveThread.isComplete();
			if(exitFlag){
				break;
			}
			long nowMilliSec = new Date().getTime();
			
			if(timeoutMilliSec <= nowMilliSec){
				receiveThread.setComplete(true);
				DebugLog.logDetail(LOG_NAME, "getReceiveData", 2, "Receive timeout.");
				throw new ErrorCodeException(-201, "Receive timeout.");
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// DO NOTHING
				}
			}
		}
		ErrorCodeException error = receiveThread.getError();
		if (error != null) {
			ErrorCodeException sendError = sendThread.getError();
			throw sendError != null ? sendError : error;
		}
		data = receiveThread.getData();
		return data;
	}
	
	/**
	 * Same as receiveData, using the status channel's receive and send workers.
	 */
	private byte[] receiveStatusData(long timeoutMilliSec) throws ErrorCodeException {
		byte[] data = null;
		for(;;){
			boolean exitFlag = statusReceiveThread.isComplete();
			if(exitFlag){
				break;
			}
			long nowMilliSec = new Date().getTime();
			
			if(timeoutMilliSec <= nowMilliSec){
				statusReceiveThread.setComplete(true);
				DebugLog.logDetail(LOG_NAME, "getStatusReceiveData", 2, "Receive timeout.");
				throw new ErrorCodeException(-201, "Receive timeout.");
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// DO NOTHING
				}
			}
		}
		ErrorCodeException error = statusReceiveThread.getError();
		if (error != null) {
			ErrorCodeException sendError = statusSendThread.getError();
			throw sendError != null ? sendError : error;
		}
		data = statusReceiveThread.getData();
		return data;
	}
	
	/**
	 * Needs at least 13 bytes. Finds the first 0x53 and checks the bytes after it by position:
	 * 0x49 twice, 0x00 twice, 0xC1, then 0x00 or 0x80. The bytes at positions 9 and 10 go into
	 * printerStatus and the pair at 11 and 12 gives the payload length. Returns false on a
	 * mismatch or when 0x53 never appears, otherwise true, even if the reply ends before position
	 * 12.
	 */
	private boolean checkPrinterResponse(int[] printerStatus, byte[] response, boolean isFirstCall) {
		DebugLog.log(LOG_NAME, "checkPrinterResponse", 0);
		if (response != null && response.length >= 13) {
			int data_length = 0;
			int data_start = 0;
			int step = -1;
			for (int i = 0; i < response.length; i++) {
				if (step == -1) {
					if (response[i] == 0x53) { //'S'
						step++;
					}
				} else {
					step++;
				}
				if (step == 1 || step == 2) {
					if (response[i] != 0x49) { //'I'
						return false;
					}
				} else if (step == 3 || step == 4) { //reserved
					if (response[i] != 0x00) {
						return false;
					}
				} else if (step == 5) {
					if (response[i] != (byte)0xc1) {
						return false;
					}
				} else if (step == 6) {
					if (response[i] != 0x00 && response[i] != (byte)0x80) {
						return false;
					}
				} else if (step == 10) {
					if (printerStatus != null && printerStatus.length >= 2) {
						printerStatus[0] = response[i - 1] & 0xff;
						printerStatus[1] = response[i] & 0xff;
					}
				} else if (step == 12) {
					// Low byte first: 0x05 at position 11 and 0x01 at 12 give 5 + 1*256 = 261,
					// with the payload starting right after position 12.
					data_length = (response[i - 1] & 0xff) + (response[i] & 0xff) * 256;
					data_start = i + 1;
					break;
				}
			}
			if (step == -1) {
				return false;
			}

			byte[] printer_received_data = new byte[8];
			if(isFirstCall == true && data_length > 0) {
				// A status block is one 0xCx byte followed by seven 0xDx bytes.
				int ps = 0;
				int value = 0;
				int index = 0;
				// Scans to the end of the response, not only data_length bytes. A 0xCx byte starts
				// a block with its low nibble; each following 0xDx byte adds its low nibble
				// shifted by 4 times its index. Example: C3 D1 then six D0 bytes give 3 + (1 << 4)
				// = 19. A byte of any other form inside a block drops the block.
				for (int k = data_start; k < response.length; k++) {
					if (ps != 0) {
						if ((response[k] & 0xf0) != 0xd0) {
							ps = 0;
							continue;
						}
						index++;
						value += (response[k] & 0x0f) << (index * 4);
						printer_received_data[index] = response[k];
						if (index != 7) {
							continue;
						}
						synchronized(statusLock) {
							DebugLog.logDetail(LOG_NAME, "run", 2, "Printer status detected.");
							// The eight raw block bytes go to the ring buffer only when value
							// differs from the status thread's current value, so an unchanged
							// repeated block is dropped.
							if (this.statusThread.getValue() != value) {
								DebugLog.logDetail(LOG_NAME, "run", 2, "Printer status changed.");
								
								ringBuffer.write(printer_received_data);
								if (this.statusThread != null) {
									this.statusThread.wake();
								}
							}
							ps = 0;
						}
					} else {
						if ((response[k] & 0xf0) == 0xc0) {
							value = response[k] & 0x0f;
							printer_received_data[0] = response[k];
							ps = 1;
						}
					}
					index = 0;
				}
			}
		} else {
			return false;
		}
		DebugLog.log(LOG_NAME, "checkPrinterResponse", 1);
		return true;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original exception object is thrown
		// unchanged; the RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}
}
