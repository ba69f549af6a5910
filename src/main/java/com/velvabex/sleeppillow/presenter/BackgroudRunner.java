/*
 * Runs a BackgroundTask's call off the main thread through an AsyncTask, then hands the result to
 * its onResult on the main thread. Construction starts the work at once, so no further call is
 * needed.
 */
package com.velvabex.sleeppillow.presenter;

import android.os.AsyncTask;

/** 后台执行runner,返回结果，到控制层线程<br>
 *
 */

public class BackgroudRunner<T> {
    /**
     * Uses AsyncTask.execute with the default executor. Any flag other than this or THREAD_POOL
     * starts nothing.
     */
    public static final int SINGLE_THREAD = 3;

    public static final int THREAD_POOL = 1;
    /**
     * 任务执行模式
     */
    private int mThreadFlag;
    /**
     * 后台任务
     */
    private BackgroundTask<T> mBackgroundTask;

    /**
     * One shared empty argument array, because doInBackground ignores its parameters.
     */
    private static Void[] params = new Void[] {};

    public BackgroudRunner(BackgroundTask<T> backgroundTask) {
        this(backgroundTask, THREAD_POOL);
    }

    public BackgroudRunner(BackgroundTask<T> backgroundTask, int threadFlag) {
        this.mBackgroundTask = backgroundTask;
        this.mThreadFlag = threadFlag;
        work();
    }

    public void work() {
        AsyncTask<Void, Void, T> mAsyncTask = new AsyncTask<Void, Void, T>() {

            @Override
            protected T doInBackground(Void... params) {
                // A null task gives a null result, and onResult is then skipped.
                return mBackgroundTask != null ? mBackgroundTask.call() : null;
            }

            @Override
            protected void onPostExecute(T result) {
                if (mBackgroundTask != null) {
                    mBackgroundTask.onResult(result);
                }
            }
        };
        if (mThreadFlag == SINGLE_THREAD) {// 串行执行模式
            mAsyncTask.execute(params);
        } else if (mThreadFlag == THREAD_POOL) {// 线程池并行模式
            mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

}
