/*
 * Lets shared code show messages and progress dialogs and reach the host Activity, whatever view
 * implements it.
 */
package com.velvabex.sleeppillow.ui;

import android.app.Activity;
import android.app.ProgressDialog;

public interface IBaseView {
    Activity getActivity();

    void showToastMsg(String msg);

    void showToastMsg(int resId);

    ProgressDialog showProgressDialog(String message, boolean opened);

    void hideProgressDialog();
}
