/*
 * Static helpers for null-safe emptiness checks, copying an asset to disk once, measuring free
 * space under the download root, and checking for a connected active network.
 */
package com.velvabex.sleeppillow.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Config;
import com.velvabex.sleeppillow.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    private static final String TAG = "CommonUtils";

    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isListEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 把assets中的文件复制到指定路径, 文件已存在则不复制
     *
     * @return 文件是否就位
     */
    public static boolean copyAssetsFile(String assetName, String path) {
        File file = new File(path);
        // Any existing file at the path counts as done; its contents are never compared with the
        // asset.
        if (file.exists()) {
            return true;
        }
        // The result of mkdirs is not checked; if the directory cannot be created,
        // FileOutputStream throws and the method returns false.
        file.getParentFile().mkdirs();
        try (InputStream in = MyApp.getInstance().getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; data is copied in
            // chunks of up to 8 KB.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            XLog.e(TAG, "=== 复制文件失败 %s ===", e, assetName);
            // Deletes the partly written file so the exists check above does not accept it on the
            // next call.
            file.delete();
            return false;
        }
    }

    /**
     * 下载目录所在存储的可用空间(字节)
     */
    public static long getAvailSize() {
        return new File(Config.DownloadConfig.getDownLoadRootPath()).getUsableSpace();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null and the result is false.
        return info != null && info.isConnected();
    }
}
