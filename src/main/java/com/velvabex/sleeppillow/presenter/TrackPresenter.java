/*
 * Holds only a log tag and declares no other members or behavior.
 */
package com.velvabex.sleeppillow.presenter;

/**
 * 音轨处理
 */

public class TrackPresenter {
    private static final String TAG = "TrackPresenter";
}
