/*
 * Decodes 32-bit values from the shared ring buffer on a background thread and keeps the latest
 * one in the volatile value field. getValue, setValue and reset read or overwrite that field from
 * other threads. Each wake-up parses only the bytes past the kept header: a byte with high nibble
 * 0xC starts a value, and seven 0xD bytes supply its remaining nibbles. run also creates the
 * single-thread executor that submitUpdate uses and shuts it down when the loop stops.
 */
package device.protocol;

import binary.ByteUtil;
import app.events.AppEventListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ValueParser extends PausableThread
{
  private boolean parsing = true;
  private volatile int value = Integer.MIN_VALUE;
  private ExecutorService executor = null;
    
  public synchronized void updateState(int code, int newValue) 
  {
  }

  public int getValue() 
  {
    return value;
  }
    
  /**
   * Waits up to 5 seconds for queued tasks, then cancels them and waits up to 10 more; an
   * interrupt cancels at once and restores the thread's interrupt status.
   */
  private void shutdownExecutor(ExecutorService service) 
  {
    service.shutdown();

    try {
      if(!service.awaitTermination(5L, TimeUnit.SECONDS)) {
        service.shutdownNow();
        if(!service.awaitTermination(10L, TimeUnit.SECONDS)) {
          System.err.println("Pool did not terminate");
        }
      }
    } catch (InterruptedException e) {
      service.shutdownNow();
            Thread.currentThread().interrupt();
    }

  }

  private class ValueTask implements Runnable 
  {
    private int code;
    private int value;
           
    public ValueTask(AppEventListener listener, int code, int value) 
    {
      this.code = code;
      this.value = value;
    }

    @Override
    public void run() 
    {
    }
  }
  
  
  /**
   * Queues a task only after run has created the executor; before that, or with a null listener,
   * it does nothing.
   */
  public void submitUpdate(AppEventListener listener) 
  {
    if(listener != null && executor != null) 
    {
      executor.submit(new ValueTask(null, 0, value));

    }
  }

  public void reset() 
  {
    value = Integer.MIN_VALUE;

  }

  public void setValue(int val) 
  {
    value = val;

  }

  @Override
  public void run() 
  {
    ByteUtil byteUtil = new ByteUtil();
    executor = Executors.newFixedThreadPool(1);
    boolean started = false;   // first nibble of a value read
    boolean complete = false;  // all nibbles of a value read
    int nibbleCount = 0;
    // Parse state survives across wake-ups, so a value split between two deltas still assembles.
    int accumulated = 0;

    while(isRunning()) {
      if(!requestPending) 
      {
        pause();
      }
      else
      {
        requestPending = false;
        if (request != null)
        {
          byte[] delta = request.computeDelta(buffer);
          if (delta != null && delta.length >= buffer.length)
          {
            System.arraycopy(delta, 0, buffer, 0, buffer.length);
            for (int j = buffer.length; j < delta.length; ++j)
            {
              if (parsing)
              {
                // A 0xC? byte always restarts the value, discarding any partial one.
                if (byteUtil.and(delta[j], (byte)240) == -64)
                {
                  // lowest nibble starts a new value
                  accumulated = byteUtil.and(delta[j], (byte)15);
                  started = true;
                  complete = false;
                  nibbleCount = 0;
                }
                else
                {
                  if (started && !complete && byteUtil.and(delta[j], (byte)240) == -48)
                  {
                    nibbleCount++;
                    // The n-th 0xD? nibble lands at bit 4n. For C1 then D2, accumulated becomes 1
                    // + (2 << 4) = 0x21; the seventh fills bits 28 to 31, so a top nibble of 8 or
                    // more gives a negative int.
                    accumulated += (byteUtil.and(delta[j], (byte)15) << nibbleCount * 4);
                    if (nibbleCount == 7) {
                      complete = true;
                    }
                    if (!complete) {
                      continue;
                    }
                  }
                  // Bytes that are neither 0xC? nor a needed 0xD? fall through here and change
                  // nothing.
                  if (complete)
                  {
                    if (this.value != accumulated) {
                      this.value = accumulated;
                    }
                    started = false;
                    complete = false;
                  }
                }
              }
            }
          }
        }
      }
    }
    
    this.shutdownExecutor(executor);

  }
}
