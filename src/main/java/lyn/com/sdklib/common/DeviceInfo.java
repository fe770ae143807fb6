/*
 * Produces a device identifier that persists across calls and, through a file, across loss of the
 * app's key store. build() reads the id stored under KEY_DEVICE_ID through SDCard, then falls back
 * to a file at the external storage root. Only when both are empty does it create a new id. A
 * value found in the file is copied back into the key store, and a new id is written to both
 * places, so later calls return at the first lookup. All storage goes through the Context given at
 * construction and the fixed key and file name.
 */
package lyn.com.sdklib.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import lyn.com.sdklib.SDCard;

import org.apache.commons.codec.digest.DigestUtils;

public class DeviceInfo {

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String build() {
        String devId = SDCard.getString(KEY_DEVICE_ID, context);
        // A stored "0" counts the same as a missing value, so either one leads to the fallback
        // lookups.
        if ("0".equals(devId) || TextUtils.isEmpty(devId)) {
            // The "" argument is the fallback result, so an empty string comes back when the file
            // is absent, storage is unavailable or reading fails.
            devId = getDevIdFromRootDir("");
            if (!TextUtils.isEmpty(devId)) {
                SDCard.putString(KEY_DEVICE_ID, devId, context);
            } else {
                // Reached only when neither store holds an id. The new id is saved to both, so the
                // file can restore it if the key store is later cleared.
                devId = createId();
                SDCard.putString(KEY_DEVICE_ID, devId, context);
                saveDevIdToRootDir(devId);
            }
        }
        return devId;
    }

    /**
     * Hashes Build.PRODUCT, the release string and a random UUID into a 32-character lowercase hex
     * MD5. Because of the UUID, two calls on the same device give different ids, so the result
     * must be stored, not recomputed.
     */
    private String createId() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(Build.PRODUCT);
        stringBuffer.append(Build.VERSION.RELEASE);
        stringBuffer.append(UUID.randomUUID().toString());
        return DigestUtils.md5Hex(stringBuffer.toString());
    }

    private final String KEY_DEVICE_ID = "KEY_DEVICE_ID";

    private final String FILE_NAME = "/boanDevInfo.lyn";

    /**
     * Returns the argument unchanged when the API level is below Gingerbread, storage is neither
     * mounted nor built in, the file does not exist, or an IOException occurs.
     */
    private String getDevIdFromRootDir(String devId) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Accepts either mounted storage or non-removable storage. The FROYO test always
                // holds inside the GINGERBREAD branch.
                if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        || !Environment.isExternalStorageRemovable())
                        && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    String path = Environment.getExternalStorageDirectory() + FILE_NAME;
                    File file = new File(path);
                    if (!file.exists()) {
                        return devId;
                    }
                    fileReader = new FileReader(file);
                    bufferedReader = new BufferedReader(fileReader);
                    StringBuffer stringBuffer = new StringBuffer();
                    String buffer;
                    while ((buffer = bufferedReader.readLine()) != null) {
                        // Each line is trimmed and joined with no separator, so a file holding
                        // "ab\ncd" yields "abcd". An empty file yields "".
                        stringBuffer.append(buffer.trim());
                    }
                    Log.i("Device", "getDevIdFromRootDir");
                    return stringBuffer.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close failures are ignored. The id already read is still returned.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
            }
        }
        return devId;
    }

    /**
     * Replaces the file contents with the id alone, with no trailing newline. Any failure is only
     * printed, so build() still returns the id kept in the key store.
     */
    private void saveDevIdToRootDir(String devId) {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        || !Environment.isExternalStorageRemovable())
                        && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    String path = Environment.getExternalStorageDirectory() + FILE_NAME;
                    File file = new File(path);
                    Log.i("Device", "saveDevIdToRootDir:" + file.getPath());
                    if (!file.exists()) {
                        // The result of createNewFile is not checked. The FileWriter below opens
                        // the path either way.
                        file.createNewFile();
                    }
                    fileWriter = new FileWriter(file, false);
                    bufferedWriter = new BufferedWriter(fileWriter);
                    bufferedWriter.write(devId);
                    bufferedWriter.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
