/*
 * Shows a dialog for entering an activation code. Its button sends a non-empty code to TrackImpl's
 * restore call. The dialog stays open on a nonzero error code and shows the returned message as a
 * toast. It is dismissed only after a zero error code.
 */
package com.velvabex.sleeppillow.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.Order;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;
import com.velvabex.sleeppillow.model.impl.TrackImpl;

import java.util.List;

public class DialogUtil {

    private static final String TAG = "DialogUtil";

    public static Dialog showRestoreDialog(final Context context) {
        XLog.d(TAG, "=== 显示一个激活曲目对话框 ===");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.window_resotre_track);
        // builder.show() creates and displays the dialog first, so the views from the layout given
        // to setView can be found on it right after.
        final Dialog dialog = builder.show();
        final EditText editText = dialog.findViewById(R.id.restore_code);
        dialog.findViewById(R.id.restore).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String restoreCode = editText.getText().toString();
                // Blank input is rejected here with a toast and never reaches restore.
                if (TextUtils.isEmpty(restoreCode)) {
                    Toast.makeText(context, "激活码不能为空", Toast.LENGTH_LONG).show();
                } else {
                    TrackImpl.getInstance().restore(restoreCode, new BaseLoadCallback.ViewCallback<List<Order>>() {

                        @Override
                        public void onResult(List<Order> result, int errorCode, String errorMsg) {
                            // Any nonzero errorCode counts as failure. The returned order list is
                            // not read here.
                            if (errorCode != 0) {
                                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, "恢复成功", Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });

        // The dialog is already showing when returned, so callers only keep it to dismiss it
        // themselves.
        return dialog;
    }

}
