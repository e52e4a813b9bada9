/*
 * Copies offline map data files from a source vmp directory tree on external storage into a second
 * vmp tree whose location depends on the API level. It handles the top directory and its "h" and
 * "l" subdirectories in the same way. syncBaiduData acts only for "BAIDU". For each directory pair
 * where both directories and the source DVUserdat.cfg exist, it stores the config files and
 * directory pair in fields and then calls syncDataFiles. syncDataFiles copies those fields into
 * locals and works on its own thread. The thread reads the source config as a GBK JSON array and
 * copies each listed ".dat" file the target config lacks or has older. It then writes or copies
 * the target config and posts 0 (success) or 1 (failure) to messageHandler.
 */
package com.calsalin.app.car.activity;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.calsalin.app.framework.util.PrefUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduMapDataSync {
    private String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String vmpSubPath = "/BaiduMap/vmp";
    private String vmpDataPath = "/Android/data/com.calsalin.app.car/files/BaiduMapSDKNew/vmp";
    /**
     * These derived paths are built from the initial base strings. The constructor rebuilds all of
     * them after choosing vmpDataPath, so any change to a base string must be repeated there.
     */
    private String userDataFile = storageRoot + vmpSubPath + "/DVUserdat.cfg";
    private String androidUserDataFile = storageRoot + vmpDataPath+ "/DVUserdat.cfg";
    private String vmpDir = storageRoot + vmpSubPath + "/";
    private String androidVmpDir = storageRoot + vmpDataPath + "/";

    private String setHDataFile = storageRoot + vmpSubPath + "/h/DVUserdat.cfg";
    private String setHAndroidDataFile = storageRoot + vmpDataPath+ "/h/DVUserdat.cfg";
    private String setHDir = storageRoot + vmpSubPath + "/h/";
    private String setHAndroidDir = storageRoot + vmpDataPath + "/h/";

    private String setLDataFile = storageRoot + vmpSubPath + "/l/DVUserdat.cfg";
    private String setLAndroidDataFile = storageRoot + vmpDataPath+ "/l/DVUserdat.cfg";
    private String setLDir = storageRoot + vmpSubPath + "/l/";
    private String setLAndroidDir = storageRoot + vmpDataPath + "/l/";


    private Context context;
    public String tag = BaiduMapDataSync.class.getSimpleName();

    public BaiduMapDataSync(Context context) {
        this.context = context;

        PrefUtils.init(context);

        // 根据系统版本选择百度地图SDK的vmp目录
        if (Build.VERSION.SDK_INT > 20) {
            // On API 21 and later the target tree lives under the app's own Android/data
            // directory. On older releases it is "/BaiduMapSDKNew/vmp" directly under storageRoot.
            vmpDataPath = "/Android/data/com.calsalin.app.car/files/BaiduMapSDKNew/vmp";
        } else {
            vmpDataPath = "/BaiduMapSDKNew/vmp";
        }

        vmpSubPath = "/BaiduMap/vmp";

        // The rebuild is needed because the field initializers ran with the default vmpDataPath.
        // Without it, devices at API 20 or lower would still sync into the Android/data path.
        userDataFile = storageRoot + vmpSubPath + "/DVUserdat.cfg";
        androidUserDataFile = storageRoot + vmpDataPath+ "/DVUserdat.cfg";
        vmpDir = storageRoot + vmpSubPath + "/";
        androidVmpDir = storageRoot + vmpDataPath + "/";


        setHDataFile = storageRoot + vmpSubPath + "/h/DVUserdat.cfg";
        setHAndroidDataFile = storageRoot + vmpDataPath+ "/h/DVUserdat.cfg";
        setHDir = storageRoot + vmpSubPath + "/h/";
        setHAndroidDir = storageRoot + vmpDataPath + "/h/";

        setLDataFile = storageRoot + vmpSubPath + "/l/DVUserdat.cfg";
        setLAndroidDataFile = storageRoot + vmpDataPath+ "/l/DVUserdat.cfg";
        setLDir = storageRoot + vmpSubPath + "/l/";
        setLAndroidDir = storageRoot + vmpDataPath + "/l/";


    }

    // 设置地图类型，百度地图时同步离线数据
    public void setMapProvider(String mapProvider) {
        // Any provider value other than "BAIDU" leaves the data untouched.
        syncBaiduData(mapProvider);
    }

    /**
     * INIT_LOGIN must be non-null, because equals is called on it. The source directory
     * storageRoot + vmpSubPath must exist. After that, the top, "h" and "l" levels are checked
     * independently, so a missing top pair does not stop the subdirectories. Each qualifying level
     * starts its own worker thread, so up to three syncs can run at once.
     */
    public void syncBaiduData(final String INIT_LOGIN) {
        File dvUserFile, android_dvUserFile;
        File vmpFile, android_vmpFile;

        File h_vmpFile, android_h_vmpFile;
        File l_vmpFile, android_l_vmpFile;

        if (INIT_LOGIN.equals("BAIDU")) {
            File rootl_vmpFile = new File(storageRoot);

            if (rootl_vmpFile.exists() && new File(storageRoot + vmpSubPath).exists()) {
                vmpFile = new File(storageRoot + vmpSubPath);
                android_vmpFile = new File(storageRoot + vmpDataPath);

                h_vmpFile = new File(storageRoot + vmpSubPath + "/h");
                android_h_vmpFile = new File(storageRoot + vmpDataPath + "/h");

                l_vmpFile = new File(storageRoot + vmpSubPath + "/l");
                android_l_vmpFile = new File(storageRoot + vmpDataPath + "/l");

                if (vmpFile.exists() && android_vmpFile.exists()) {
                    dvUserFile = new File(userDataFile);
                    android_dvUserFile = new File(androidUserDataFile);

                    if (dvUserFile.exists()) {
                        // The fields must be set before the call, because syncDataFiles reads
                        // currentDirPath and backupDirPath. It captures them before starting its
                        // thread, so overwriting them for the "h" level does not affect this sync.
                        sourceFile = dvUserFile;
                        targetFile = android_dvUserFile;
                        currentDirPath = vmpDir;
                        backupDirPath =  androidVmpDir;
                        syncDataFiles(sourceFile, targetFile);
                    }
                }
                if (h_vmpFile.exists() && android_h_vmpFile.exists()) {
                    dvUserFile = new File(setHDataFile);
                    android_dvUserFile = new File(setHAndroidDataFile);

                    if (dvUserFile.exists()) {
                        sourceFile = dvUserFile;
                        targetFile = android_dvUserFile;

                        currentDirPath = setHDir;
                        backupDirPath =  setHAndroidDir;
                        syncDataFiles(sourceFile, targetFile);
                    }
                }
                if (l_vmpFile.exists() && android_l_vmpFile.exists()) {
                    dvUserFile = new File(setLDataFile);
                    android_dvUserFile = new File(setLAndroidDataFile);

                    if (dvUserFile.exists()) {
                        sourceFile = dvUserFile;
                        targetFile = android_dvUserFile;

                        currentDirPath = setLDir;
                        backupDirPath =  setLAndroidDir;
                        syncDataFiles(sourceFile, targetFile);
                    }
                }
            }
        }
    }

    // 代表本地文件
    private File sourceFile;
    private File targetFile;

    /**
     * Source directory (ending in "/") for the next syncDataFiles call. backupDirPath is the
     * matching target directory. Both are set by syncBaiduData just before each call.
     */
    private String currentDirPath;

    private String backupDirPath;
    private String lastSyncName;

    private String lastSyncKey;

    private String lastSyncPath;

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds this object. The worker sends 0 after a complete sync and 1 after any exception;
     * neither case does anything further.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    break;
                case 1:

                    break;
            }
        }
    };

    /**
     * Reads the whole file as GBK and joins the lines with no separator before parsing them as one
     * JSON array. Any error, such as a missing file or invalid JSON, returns null. In
     * syncDataFiles a null then fails at length() and ends in the catch that posts 1.
     */
    public JSONArray readJsonArray(File sourceFile) {
        JSONArray jsonDataArray = null;
        try {
            InputStream instream;
            InputStreamReader inputStreamReader;
            BufferedReader bufferedReader;
            instream = new FileInputStream(sourceFile);
            inputStreamReader = new InputStreamReader(instream, "GBK");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            StringBuilder result = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null)
                result.append(line);
            inputStreamReader.close();

            jsonDataArray = new JSONArray(result.toString());

            return jsonDataArray;
        } catch (Throwable e) {
            return jsonDataArray;
        }
    }

    /**
     * 读取配置文件，将需要更新的数据文件复制到目标目录
     *
     * @param sourceFile 源文件
     * @param targetFile 复制到的文件
     */
    public void syncDataFiles(File sourceFile, File targetFile) {
        // These locals fix the call-time file and directory values for the thread. Later
        // syncBaiduData calls overwrite the shared fields.
        final File syncSource = sourceFile;
        final File syncTarget = targetFile;
        final String syncDir = currentDirPath;
        final String syncBackupDir = backupDirPath;
        Thread uploadThread = new Thread() {
            @Override
            public void run() {
                super.run();
                JSONArray jsonArray;
                JSONObject jsonObj;

                new ArrayList<>();

                try {
                    jsonArray = readJsonArray(syncSource);

                    // With no target config yet, every listed data file is copied. The source
                    // config is copied last, becoming the target config as it is.
                    if (!syncTarget.exists()) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObj = jsonArray.getJSONObject(i);
                            // The data file path is the directory plus the entry's "lp" value plus
                            // ".dat". For example, ".../vmp/" with "lp" "abc" gives
                            // ".../vmp/abc.dat".
                            String filepath = syncDir +  jsonObj.optString("lp") + ".dat";
                            String backupFilepath =  syncBackupDir +  jsonObj.optString("lp") + ".dat";
                            // Entries whose path resolves outside either directory are skipped.
                            // For example, "lp" "../x" resolves to ".../BaiduMap/x.dat", which is
                            // not under ".../vmp/".
                            if (isInsideDir(syncDir, filepath) && isInsideDir(syncBackupDir, backupFilepath)) {
                                // With delSrc false, copyFile deletes an existing destination and
                                // overwrites it. If the source is missing, it just returns false.
                                copyFile(filepath, backupFilepath, false);
                            }
                        }

                        copyFile(syncSource, syncTarget, false);
                    } else {

                        // With an existing target config, the two arrays are merged. Entries found
                        // only in the target are kept. Entries from the source are added or
                        // replace older ones.
                        JSONArray targetJsonArray = readJsonArray(syncTarget);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObj = jsonArray.getJSONObject(i);

                            boolean hasExistsItem = false;
                            boolean hasUpdatable = false;
                            for (int j = 0; j < targetJsonArray.length(); j++) {
                                JSONObject targetJsonObj = targetJsonArray.getJSONObject(j);

                                // Entries are matched by the string form of "lp", and the first
                                // matching target entry decides the outcome.
                                if (jsonObj.opt("lp").toString().equals(targetJsonObj.opt("lp").toString())) {
                                    hasExistsItem = true;

                                    // An update happens when the target's "lv" or "lr" is lower
                                    // than the source's. A missing key reads as 0. For example,
                                    // target lv 3, lr 5 against source lv 3, lr 6 is updatable.
                                    if ((targetJsonObj.optInt("lv") < jsonObj.optInt("lv") || targetJsonObj.optInt("lr") < jsonObj.optInt("lr"))) {
                                        hasUpdatable = true;
                                        // removeJsonItem returns a new array without index j. The
                                        // break right after means the shifted indices are never
                                        // revisited. The source entry is appended at the end
                                        // below.
                                        targetJsonArray = removeJsonItem(targetJsonArray, j);

                                        break;
                                    }

                                    break;
                                }
                            }

                            if (!hasExistsItem || hasUpdatable) {
                                String filepath = syncDir  +  jsonObj.optString("lp") + ".dat";
                                String backupFilepath = syncBackupDir  +  jsonObj.optString("lp") + ".dat";
                                if (isInsideDir(syncDir, filepath) && isInsideDir(syncBackupDir, backupFilepath)) {
                                    copyFile(filepath, backupFilepath, false);

                                    // The entry is appended once the path check passes, whatever
                                    // copyFile returned.
                                    targetJsonArray.put(jsonObj);
                                }
                            }
                        }

                        OutputStreamWriter outputStreamWriter;
                        BufferedWriter bufferedWriter;
                        // Rewrites the whole target config in GBK with the merged array.
                        outputStreamWriter = new OutputStreamWriter(new FileOutputStream(syncTarget), "GBK");
                        bufferedWriter = new BufferedWriter(outputStreamWriter);

                        bufferedWriter.write(targetJsonArray.toString());

                        bufferedWriter.close();
                    }

                    // Posts 0 only if every step finished. Any Exception, including JSONException
                    // and IOException, posts 1 instead, and files already copied stay in place.
                    messageHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    messageHandler.sendEmptyMessage(1);
                }
            }
        };
        uploadThread.start();
    }

    /**
     * Builds a new array with every element except the one at index, leaving the input unchanged.
     * For example, [a, b, c] with index 1 gives [a, c]. An out-of-range index gives a full copy.
     */
    public static JSONArray removeJsonItem(JSONArray jsonArray, int index) {
        JSONArray jsonArray1 = new JSONArray();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (i != index)
                    jsonArray1.put(jsonArray.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray1;
    }

    private static boolean isInsideDir(String dirPath, String filePath) throws IOException {
        // Canonical paths resolve ".." and symbolic links. Appending the separator stops
        // "/vmp2/a.dat" from matching the base "/vmp". If canonicalization fails, an IOException
        // is thrown.
        String base = new File(dirPath).getCanonicalPath() + File.separator;
        return new File(filePath).getCanonicalPath().startsWith(base);
    }

    /**
     * 复制文件
     *
     * @param srcFile 源文件
     * @param dstFile 复制到的文件
     * @throws IOException
     */
    public synchronized boolean copyFile(File srcFile, File dstFile, boolean delSrc) throws IOException {
        boolean hasCopied = false;
        if (srcFile.exists()) {
            InputStream is = null;
            OutputStream os = null;
            if (dstFile.exists()) {
                if(delSrc){
                    return hasCopied;
                }else{
                    dstFile.delete();
                }
            }
            try {
                is = new FileInputStream(srcFile);
                os = new FileOutputStream(dstFile);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                hasCopied = true;
            } catch (Throwable e) {
                // Any error during the copy returns false. The finally block still closes both
                // streams, and a failing close throws IOException to the caller.
                return false;
            } finally {
                // 关闭流
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        }

        return hasCopied;
    }

    /**
     * 复制文件
     *
     * @param srcPathname 源文件路径
     * @param dstPathname 复制到的文件
     * @throws IOException
     */
    public boolean copyFile(String srcPathname, String dstPathname, boolean delSrc) throws IOException {
        // Wraps both path strings in File objects and uses the File overload, with the same return
        // rules.
        return copyFile(new File(srcPathname), new File(dstPathname), delSrc);
    }
}
