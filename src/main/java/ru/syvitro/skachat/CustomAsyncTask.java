package ru.syvitro.skachat;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CustomAsyncTask {

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 20;
    private static final int KEEP_ALIVE_SECONDS = 5;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * A SynchronousQueue holds nothing, so each task goes to an idle thread or a new one, up to
     * 20. A 21st concurrent task is rejected with an exception. Idle threads stop after 5 s.
     */
    private final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new SynchronousQueue<>(), sThreadFactory);
    /**
     * Runs the tasks started by execute one at a time, in order. Its idle thread stops after 5 s.
     */
    private final ThreadPoolExecutor singleThreadExecutor = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    {
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        singleThreadExecutor.allowCoreThreadTimeOut(true);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile AsyncTask.Status status = AsyncTask.Status.PENDING;

    public void execute() {
        onPreExecute();
        singleThreadExecutor.execute(() -> {
            Object result = doInBackground();
            handler.post(() -> onPostExecute(result));
            // This is set after the post, so isFinished can return true before onPostExecute has
            // run.
            status = AsyncTask.Status.FINISHED;
        });
    }

    public void executeOnThreadPool() {
        onPreExecute();
        threadPoolExecutor.execute(() -> {
            Object result = doInBackground();
            handler.post(() -> onPostExecute(result));
            status = AsyncTask.Status.FINISHED;
        });
    }

    protected void onPreExecute() {

    }

    abstract protected Object doInBackground();

    protected void onPostExecute(Object result) {

    }

    public boolean isFinished() {
        return status == AsyncTask.Status.FINISHED;
    }

    /**
     * shutdown lets work that is already running finish, and its onPostExecute is still posted.
     */
    public void cancel() {
        singleThreadExecutor.shutdown();
        threadPoolExecutor.shutdown();
    }
}
