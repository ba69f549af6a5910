/*
 * Scrambles and restores audio files in place with a DES cipher whose key comes from an asset
 * file. Encryption turns the 104 bytes at offset 100 into 112 cipher bytes. The first 104 are
 * written back at offset 100 and the last 8 over the file's final 8 bytes. Decryption reads that
 * same 112-byte layout, writes the 104 plain bytes back at offset 100 and marks the tail with
 * eight 0xFF bytes. statuMap records each path's last known state for the process, and
 * encryptAllAudioFile re-encrypts every path recorded as decrypted.
 */
package com.velvabex.sleeppillow.utils;

import android.text.TextUtils;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.MyApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class OggUtil {
    
    public static final String TAG = "FileUtil";
    
    /**
     * 采用DES 加密模式
     */
    public static final String KEY_MODE = "DES";
    
    /**
     * 表示需要跳过100个
     */
    public static final int OFFSET = 100;
    
    /**
     * 解密加密状态缓存
     */
    public static final Map<String, Statu> statuMap = new HashMap<String, Statu>();
    
    public static enum Statu {
        DECRYPED,
        ENCRYPED
    }
    
    /**
     * 生成得到固定的Cipher，密钥取自 assets 中的文件
     * @param mode Cipher 的工作模式
     * @return 失败时返回 null
     */
    public static Cipher getCipher(int mode) {
        // Any exception leaves cipher null, and that null is returned.
        Cipher cipher = null;
        SecureRandom sr = new SecureRandom();
        try {
            InputStream is = MyApp.getInstance().getAssets().open("icon.apk");
            // available() is taken as the asset's full length, and DESKeySpec uses only the first
            // 8 bytes of the key array.
            byte[] key = new byte[is.available()];
            is.read(key);
            is.close();
            // 相邻两个字节互换位置
            for (int i = 0; i < key.length - 1; i+=2) {
                byte swap = key[i + 1];
                key[i + 1] = key[i];
                key[i] = swap;
            }
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            cipher = Cipher.getInstance("DES");
            cipher.init(mode, securekey, sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipher;
    }
    
    /**
     * 解密指定文件
     * @param path
     * @return 是否成功
     */
    public static boolean decryptAudioFile(String path) {
        XLog.d(TAG, "==== 请求解密 :" + path + " ===");
        boolean flag = true;
        // A cache hit returns true without opening the file.
        if (statuMap.get(path) == Statu.DECRYPED) {
            XLog.d(TAG, "=== 从加解密状态缓存中得知 曲目已经解密过 ===");
        } else {
            // In "rwd" mode each write to the file's content is written to the device before the
            // call returns.
            try (RandomAccessFile rf = new RandomAccessFile(path, "rwd")) {
                // The buffer holds 104 bytes from offset 100 followed by the file's last 8 bytes,
                // the same layout that encryptAudioFile writes.
                byte[] bytes = new byte[112];
                rf.seek(OFFSET);
                // 读取从第100个字节开始的104个字节
                rf.read(bytes, 0, 104);

                rf.seek(rf.length() - 8);
                rf.read(bytes, 104, 8);
                // 末尾8个字节全为0xFF表示已解密
                boolean isDecrypted = true;
                // For i from 1 to 8 the loop checks bytes[111] down to bytes[104]. One byte that
                // is not 0xFF means the file is treated as still encrypted.
                for (int i = 1; i < 9; i++) {
                    System.out.println(bytes[bytes.length - i]);
                    if (bytes[bytes.length - i] != (byte) 0xFF) {
                        isDecrypted = false;
                    }
                }
                // This branch does not add the path to statuMap, so later calls repeat the file
                // check.
                if (isDecrypted) {
                    XLog.w(TAG, "=== 上次已经解密 ===");
                } else {
                    Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
                    // doFinal removes the padding, so the 112 cipher bytes become 104 and fit back
                    // at offset 100.
                    byte[] last = cipher.doFinal(bytes);
                    rf.seek(OFFSET);
                    rf.write(last);
                    rf.seek(rf.length() - 8);
                    rf.write(new byte[] { (byte) 0xFF,
                            (byte) 0xFF,
                            (byte) 0xFF,
                            (byte) 0xFF,
                            (byte) 0xFF,
                            (byte) 0xFF,
                            (byte) 0xFF,
                            (byte) 0xFF });
                    synchronized (OggUtil.class) {
                        statuMap.put(path, Statu.DECRYPED);
                    }
                    XLog.d(TAG, "=== 解密成功 ===");
                }
            } catch (Exception e) {
                flag = false;
                XLog.e(TAG, "=== 解密失败 ===", e);
                XLog.d(TAG, "=== 解密失败 ,未知原因 ===");
            }
        }
        return flag;
    }

    /**
     * 加密指定文件
     * @param path
     * @return 是否成功
     */
    public static boolean encryptAudioFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        
        // Paths containing calm_down are never scrambled; they report success and are not cached.
        if (path.contains("calm_down")) {
            return true;
        }
        
        // Only a recorded ENCRYPED skips the work. A DECRYPED or missing entry goes on to encrypt
        // the file.
        if (statuMap.get(path) == Statu.ENCRYPED) {
            XLog.d(TAG, "=== 从加解密状态缓存中得知 曲目已经加密过 ===");
            return true;
        }
        
        boolean flag = false;
        XLog.d(TAG, "==== 请求加密 :" + path + " ===");
        try (RandomAccessFile rf = new RandomAccessFile(path, "rwd")) {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            // Under the cipher's padding, 104 plain bytes become 112 cipher bytes, which the
            // writes below split 104 and 8.
            byte[] last = new byte[104];
            // 跳到第100个字节位
            rf.seek(OFFSET);
            rf.read(last);
            last = cipher.doFinal(last);
            rf.seek(OFFSET);
            rf.write(last, 0, 104);
            // 跳到倒数8个字节位
            rf.seek(rf.length() - 8);
            rf.write(last, 104, 8);
            synchronized (OggUtil.class) {
                statuMap.put(path, Statu.ENCRYPED);
            }
            XLog.d(TAG, "=== 加密成功 ===");
            flag = true;
        } catch (FileNotFoundException e) {
            XLog.e(TAG, "=== 加密失败 ===", e);
        } catch (IOException e) {
            XLog.e(TAG, "=== 加密失败 ===", e);
        } catch (IllegalBlockSizeException e) {
            XLog.e(TAG, "=== 加密失败 ===", e);
        } catch (BadPaddingException e) {
            XLog.e(TAG, "=== 加密失败 ===", e);
        }
        if (!flag) {
            XLog.d(TAG, "=== 加密失败 ===");
        }
        
        return flag;
    }
    
    /**
     * 加密所有未加密的文件文件
     */
    public static void encryptAllAudioFile(String exclude) {
        XLog.d(TAG, "=== 播放器服务released 尝试加密所有未加密的曲目 ===");
        // encryptAudioFile takes this same lock again, which Java allows because the lock is
        // reentrant. Its put replaces the value of a key that already exists, which does not
        // change the map's structure, so this keySet iteration can continue.
        synchronized (OggUtil.class) {
            if (statuMap.isEmpty()) {
                XLog.d(TAG, "=== 状态缓存中没有任何曲目信息 ===");
            } else {
                Iterator<String> iterator = statuMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (statuMap.get(key) == Statu.DECRYPED) {
                        // 跳过 exclude 指定的曲目
                        if (!key.equals(exclude)) {
                            XLog.d(TAG, "=== 状态缓存中 " + key + " ，处于未加密状态，进行加密 ===");
                            encryptAudioFile(key);
                        }
                    }
                }
            }
        }
    }

}
