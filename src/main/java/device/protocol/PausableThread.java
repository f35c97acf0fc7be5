package device.protocol;

/**
 * Worker thread that sleeps in pause() until wake() or requestStop(). Locks are taken as waitLock
 * then pauseLock, never the reverse.
 */
abstract class PausableThread extends Thread
{
  /* Flag to determine if the pauseable thread is currently running */
  private boolean running = true;
  
  /* Sync object for running flag access */
  private final Object runningLock = new Object();
  
  /* Sync object for paused flag access */
  private final Object pauseLock = new Object();
  
  /* Sync object for pause */
  private final Object waitLock = new Object();
  
  /* Flag to determine if the pauseable thread is currently paused */
  private boolean paused = false;
  
  /* New data content to parse */
  protected app.manager.ManagerBase.RingBuffer request = null;

  /* Flag to determine if new data is available for parsing */
  protected boolean requestPending = false;

  /* Input data buffer */
  protected byte[] buffer = new byte[8];

  /* Setter method to update the current pause state for synchronized threads */
  private void setPaused(boolean paused) {
    synchronized(pauseLock) {
      this.paused = paused;
    }
  }
  
  /* Boolean accessor method to determine the current running state of the
   * pauseable thread
   */
  public boolean isRunning()
  {
    synchronized (runningLock) {
      return running;
    }
  }
  
  /* Boolean accessor method to determine the current pause state of the
   * pauseable thread
   */
  public boolean isPaused()
  {
    synchronized (pauseLock) {
      return paused;
    }
  }

  /* Setter method to add a new request content to the parser */
  public void setRequest(app.manager.ManagerBase.RingBuffer request) {
    this.request = request;
    // buffer takes the request's header, and its length sets how many leading bytes of each delta
    // are skipped.
    buffer = request.getHeader();
  }

    
  public void wake()
  {
    synchronized (waitLock) {
      // requestPending is set before the paused flag is cleared so the woken loop sees the new
      // request.
      requestPending = true;
      setPaused(false);
      waitLock.notify();
    }
  }
  
  public void pause()
  {
    synchronized (waitLock) {
      // A request that wake() set before this lock was taken keeps the thread from waiting.
      setPaused(!requestPending);
      try {
        while(isPaused()) { // use while-loop to avoid premature wakings!
          waitLock.wait();
        }
      } catch (InterruptedException e) {
        // An interrupt ends the wait with paused still true, and the thread goes back to its loop.
        e.printStackTrace();
      }
    }
  }
  
  public void requestStop()
  {
    synchronized (runningLock) {
      running = false;
    }
    // The wake lets a paused thread see running as false and leave its loop.
    wake();
  }
}
