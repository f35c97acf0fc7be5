package app.devices.printing;

import android.os.AsyncTask;

import app.core.AppLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BaseAsyncTask is the root of custom AsyncTasks in the application
 * 
 */
public abstract class BaseAsyncTask<R> {
  private static final Executor executor;

  private static final RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {

    private final AtomicReference<ThreadPoolExecutor> fallbackExecutor = new AtomicReference<ThreadPoolExecutor>(null);

    public void rejectedExecution(Runnable task, ThreadPoolExecutor originalExecutor) {
      AppLog.warn("BaseAsyncTask: Exceeded executor pool size, falling back to unbounded executor.");

      if (fallbackExecutor.get() == null) {
        // The fallback pool runs at most 5 threads with an unbounded queue. Idle threads end after
        // 5 seconds because core timeout is allowed.
        ThreadPoolExecutor delegate = new ThreadPoolExecutor(
          5,
          5, 
          5,
          TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>());
        delegate.allowCoreThreadTimeOut(true);
        // Two racing rejections may both build a pool, but compareAndSet keeps only the first. The
        // other one never gets a task and so starts no threads.
        fallbackExecutor.compareAndSet(null, delegate);
      }
      
      fallbackExecutor.get().execute(task);
    }
  };
  
  static {
    // A SynchronousQueue holds no tasks, so each task needs an idle or new thread, up to 20. The
    // 21st concurrent task is rejected and goes to rejectionHandler.
    ThreadPoolExecutor exec = new ThreadPoolExecutor(
      1, 
      20, 
      5,
      TimeUnit.SECONDS, 
      new SynchronousQueue<Runnable>());
    exec.setRejectedExecutionHandler(rejectionHandler);
    executor = exec;
  }
  
  public interface TaskCallback<R> {
    void onResult(boolean cancelled, R result);
  }

  public interface ProgressListener<P> {
    void onProgress(P progress);
  }

  /**
   * Copy-on-write lists let callbacks be added while a delivery loop iterates over a snapshot.
   */
  private final List callbacks = new CopyOnWriteArrayList();
  private final List progressListeners = new CopyOnWriteArrayList();
  private final AsyncWorker worker = new AsyncWorker();

  /*
   * Return the callback list
   */
  static List getCallbacks(BaseAsyncTask task) {
    return task.callbacks;
  }
  
  /*
   * Return the progress listener list
   */
  static List getProgressListeners(BaseAsyncTask task) {
    return task.progressListeners;
  }

  /**
   * Add a task callback.
   * 
   * @param callback callback to add
   */
  public final void addCallback(TaskCallback<R> callback) {
    callbacks.add(callback);
  }

  /**
   * Add a task progress listener.
   * 
   * @param listener the {@link ProgressListener} listener to add
   */
  public final <P> void addProgressListener(ProgressListener<P> listener) {
    progressListeners.add(listener);
  }

  /**
   * Cancel the task.
   */
  public final void cancel() {
    // With true, a running worker thread is interrupted; callbacks then get cancelled=true.
    worker.cancel(true);
  }

  /**
   * Just like
   * {@link android.os.AsyncTask#publishProgress(Progress...)} do publish
   * progress updates to the calling thread.
   * 
   * @param progress the progress data to publish
   */
  protected final void publishProgress(Object progress) {
    worker.publish(progress);
  }

  /**
   * Run the task on the shared executor.
   * 
   * @return this task
   */
  public final BaseAsyncTask<R> execute() {
    // An AsyncTask runs only once, so a second execute on the same task throws
    // IllegalStateException.
    worker.executeOnExecutor(executor, new Void[0]);
    return this;
  }

  /**
   * Check whether the task was canceled.
   * 
   * @return true if the task was cancelled
   */
  public final boolean isCancelled() {
    return worker.isCancelled();
  }

  private class AsyncWorker extends AsyncTask {

    private void clearLists() {
      BaseAsyncTask.getProgressListeners(BaseAsyncTask.this).clear();
      BaseAsyncTask.getCallbacks(BaseAsyncTask.this).clear();
    }

    public void publish(Object progress) {
      publishProgress(progress);
    }

    protected Object doInBackground(Object[] unused) {
      return computeResult((Void[]) unused);
    }

    final protected void onProgressUpdate(Object... progress) {
      for (ProgressListener progressListener : (List<ProgressListener>) getProgressListeners(BaseAsyncTask.this)) {
        // Only the first value is delivered; publishProgress always passes exactly one.
        progressListener.onProgress(progress[0]);
      }
    }

    protected final Object computeResult(Void... params) {
      return compute();
    }

    final protected void onPostExecute(Object result) {
      for (TaskCallback callback : (List<TaskCallback>) getCallbacks(BaseAsyncTask.this)) {
        callback.onResult(false, result);
      }
      // Clearing after delivery makes callbacks fire once and drops the references to listeners.
      clearLists();
    }

    final protected void onCancelled() {
      for (TaskCallback callback : (List<TaskCallback>) getCallbacks(BaseAsyncTask.this)) {
        callback.onResult(true, null);
      }
      clearLists();
    }

    final protected void onCancelled(Object result) {
      for (TaskCallback callback : (List<TaskCallback>) getCallbacks(BaseAsyncTask.this)) {
        callback.onResult(true, result);
      }
      clearLists();
    }

    final protected void onPreExecute() {
      super.onPreExecute();
    }

    
  }

  /**
   * Compute the task result, the actual work.
   * 
   * @return the result/task status
   */
  protected abstract R compute();
}
