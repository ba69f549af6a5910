package com.velvabex.sleeppillow.presenter;

/**
 * 后台操作任务，并返回结果
 *
 */

public interface BackgroundTask<T> {
    /**
     * 后台耗时处理
     */
    T call();

    /**
     * 返回到界面线程处理结果
     *
     * @param result
     */
    void onResult(T result);
}
