/*
 * Persists memory snapshots to disk and uploads them. While the app runs, saveTempMemoryLog keeps
 * the latest snapshot in a temp file pair named after Data.BOOT_ID. On a later start,
 * processTempMemoryLog reads an abort footprint to decide whether the earlier run ended
 * abnormally; if so it moves that run's newest snapshot into the memory log directory, otherwise
 * it deletes it. sendStoredData then posts each file there as gzipped JSON on a background thread
 * and deletes it once sent or unusable. Paths are rebuilt from Data.STORAGE_DIR_PATH and
 * Data.BOOT_ID on each call.
 */
package com.lannodor.smartbeatmemoryservice;

import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Formatter;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class DataHandler {
    /**
     * Footprints whose version field differs from this value are never treated as an abort.
     */
    static final Integer K_ABORT_CURRENT_DATA_VERSION = 1;

    static final String K_ABORT_KEY_VERSION = "version";
    static final String K_ABORT_KEY_APP_VERSION_NAME = "app_version_name";
    static final String K_ABORT_KEY_APP_VERSION_CODE = "app_version_code";
    static final String K_ABORT_KEY_OS_VERSION_FP = "os_version_fp";
    static final String K_ABORT_KEY_EXIT = "exit";

    /**
     * 3,600,000 ms; obsoleted uses 24 of these, 86,400,000 ms, as its age limit.
     */
    private static final long ONE_HOUR = 1000l * 60l * 60l;

    private static final String FILE_EXT_DAT = ".dat";
    /**
     * Lets only one upload pass run at a time across the threads sendStoredData starts.
     */
    private final static ReentrantLock storedDataLock = new ReentrantLock();

    /**
     * Primary holds the last complete snapshot; Secondary is the scratch file written before it
     * replaces Primary.
     */
    private enum EMemoryTempFile {
        Primary("pmem"),
        Secondary("smem");

        private static final String DIR = "memory_tmp";

        static File getDir() {
            return new File(Data.STORAGE_DIR_PATH + "/" + DIR);
        }

        /**
         * Files named with the current BOOT_ID prefix are still in use by this run and must not be
         * moved or deleted.
         */
        static boolean isCurrentFile(File file) {
            return file.getName().startsWith(Data.BOOT_ID);
        }

        private String ext;

        EMemoryTempFile(String ext) {
            this.ext = ext;
        }

        File getCurrentFile() {
            return new File(getDir().getAbsolutePath() + "/" + Data.BOOT_ID + "." + ext);
        }

        /**
         * Keeps the path up to its last dot and swaps in this constant's extension, e.g. Secondary
         * turns ".../memory_tmp/abc.pmem" into ".../memory_tmp/abc.smem".
         */
        File convertFrom(File file) {
            String path = file.getAbsolutePath();
            int lastDotIndex = path.lastIndexOf(".");
            return new File(path.substring(0, lastDotIndex) + "." + ext);
        }
    }

    private enum EDataType {
        AbortFootprint("", "last_active", FILE_EXT_DAT, false),
        MemoryLog("memory2", "%s-%s", FILE_EXT_DAT, false);

        private String dir;
        private String pathPattern;
        private String ext;
        private boolean countAsDir;

        EDataType(String dir, String pattern, String ext, boolean countAsDir) {
            this.dir = dir;
            this.pathPattern = pattern;
            this.ext = ext;
            this.countAsDir = countAsDir;
        }

        /**
         * Appends dir straight onto STORAGE_DIR_PATH with no separator between them, e.g. "/s/"
         * gives "/s/memory2/" and, for AbortFootprint, "/s//".
         */
        String getDirPath() {
            return Data.STORAGE_DIR_PATH + this.dir + "/";
        }

        /**
         * MemoryLog fills "%s-%s" with the current millis and a random int, e.g. 1000 and 42 give
         * "memory2/1000-42.dat" after the directory prefix. AbortFootprint's pattern has no
         * specifiers, so the arguments are ignored and its path is always the same
         * "last_active.dat".
         */
        String generateFilePath() {
            Formatter formatter = new Formatter();
            return getDirPath() +
                    formatter.format(this.pathPattern,
                            String.valueOf(System.currentTimeMillis()),
                            String.valueOf(new Random().nextInt())) + ext;
        }

        /**
         * Neither constant sets countAsDir, so both count names ending in their extension; a
         * missing or unreadable directory makes list return null, counted as zero.
         */
        int countSaveData() {
            File dir = new File(this.getDirPath());
            int count;

            if (this.countAsDir) {
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                });
                count = (files != null) ? files.length : 0;
            } else {
                String[] names = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(ext);
                    }
                });
                count = (names != null) ? names.length : 0;
            }

            return count;
        }

    }

    /**
     * Starts a new thread per call. tryLock does not wait, so a call made while another pass is
     * running does nothing and does not queue. A file is deleted only when sendMemoryLog returns
     * true; otherwise it stays for the next pass.
     */
    static void sendStoredData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (storedDataLock.tryLock()) {
                    Log.d("start to send to stored data.");

                    try{
                        File[] files = new File(EDataType.MemoryLog.getDirPath()).listFiles();
                        if(files != null) {
                            for (File file : files) {
                                if (sendMemoryLog(file)) {
                                    file.delete();
                                }
                            }
                        }
                    }finally {
                        storedDataLock.unlock();
                        Log.d("end to send to stored data.");
                    }
                }
            }
        }).start();
    }

    /**
     * Returns a ResponseData whose code is set only once a response arrives and whose data is read
     * only on HTTP 200. A missing API key or any exception leaves the defaults in place, so
     * callers judge the outcome through getResult.
     */
    private static ResponseData sendData(String url, JSONObject info, boolean compress){
        Log.d("Send data. compress=" + (compress ? "true" : "false"));
        Log.v("to: " + url);

        ResponseData responseData = new ResponseData();

        if(Data.APP_KEY.length() <= 0){
            Log.e("Cannot send data due to invalid api key");
            return responseData;
        }

        HttpURLConnection httpURLConnection = null;
        OutputStream os = null;

        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setReadTimeout(20000);
            httpURLConnection.setConnectTimeout(20000);

            httpURLConnection.addRequestProperty("X-SmartBeat-Api-Key", Data.APP_KEY);
            httpURLConnection.addRequestProperty("X-SmartBeat-Device-Time", String.valueOf(System.currentTimeMillis()));
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            if(compress){
                httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
            }

            httpURLConnection.setDoOutput(true);
            // Zero asks for the default chunk size, letting the body stream without a known
            // length.
            httpURLConnection.setChunkedStreamingMode(0);

            os = httpURLConnection.getOutputStream();
            if(compress){
                os = new GZIPOutputStream(os) ;
            }
            os.write(info.toString().getBytes("UTF-8"));
            os.flush();
            // Closing here finishes the gzip trailer before the response is requested; the close
            // in finally is a second, harmless call.
            os.close();

            responseData.code = httpURLConnection.getResponseCode();
            if(responseData.code == HttpURLConnection.HTTP_OK){
                responseData.data = Util.readResponse(httpURLConnection);
            }
        } catch (Exception e) {
            Log.d("failed to send data.", e);
        } finally{
            if (null != httpURLConnection)
                httpURLConnection.disconnect();

            if (null != os) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }

        Log.v(String.format("Sent data. status:%d, data:%s", responseData.code, responseData.data));

        return responseData;
    }

    /************************************************************************************************/
    /* Send Stored Data
    /************************************************************************************************/
    private static boolean sendMemoryLog(File file){
        // Returning true tells sendStoredData to delete the file. Obsolete files and content that
        // does not parse are dropped unsent; readFile yields "" on a read error, which fails JSON
        // parsing and is dropped the same way. A failed upload returns false so the file is kept.
        if(obsoleted(file)){
            return true;
        }else{
            String fileContents = readFile(file);

            try {
                ResponseData responseData = sendData("https://metrics.example/api/beta/2/memory", new JSONObject(fileContents), true);
                return responseData.getResult() == ResponseData.EResult.OK;
            } catch (JSONException e) {
                Log.e("failed to parse memory log as JSON." , e);
                return true;
            }
        }
    }

    /************************************************************************************************/
    /* Temp Data handlers
    /************************************************************************************************/
    private static String readFile(File file){
        // Joins lines without their line breaks, which still yields the JSON text; any Throwable,
        // including a missing file, gives "".
        BufferedReader reader = null;

        try {
            // InputStreamReader here uses the platform default charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 8192);

            StringBuffer buffer = new StringBuffer();
            String line = reader.readLine();

            while (line != null) {
                buffer.append(line);
                line = reader.readLine();
            }

            return buffer.toString();

        } catch (Throwable t) {
            return "";
        } finally {
            if(null != reader){
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }


    /**
     * Creates the parent directories first, ignoring whether mkdirs succeeds; a failure then
     * surfaces as an IOException from createNewFile or FileWriter. FileWriter truncates any
     * existing file, so an old secondary is overwritten.
     */
    private static boolean saveDataSync(JSONObject data, File file){
        File dir = file.getParentFile();
        dir.mkdirs();

        try {
            file.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(file), 8192);
            try {
                writer.write(data.toString());
                writer.flush();
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException ignore) {
            // An incomplete file is not left behind to be taken for a newer snapshot.
            file.delete();
            return false;
        }
    }

    /************************************************************************************************/
    /* Temp Memory Data Handler
    /************************************************************************************************/
    static void saveTempMemoryLog(Map<String, Object> memData){
        Log.v("save temp memory log");

        // Both names carry the current BOOT_ID, so snapshots from different BOOT_ID values never
        // overwrite each other.
        File primaryFile = EMemoryTempFile.Primary.getCurrentFile();
        File secondaryFile = EMemoryTempFile.Secondary.getCurrentFile();

        // A null result from JsonData.createMemoryLog leaves both files untouched.
        JSONObject jsonObject = JsonData.createMemoryLog(memData);
        if(jsonObject != null) {
            // Writes the new snapshot beside the old one before replacing it, so a complete
            // primary exists until the new data is on disk. A leftover secondary is therefore
            // newer than the primary, which processTempMemoryLog relies on. If the write fails,
            // the primary is kept.
            if (saveDataSync(jsonObject, secondaryFile)) {
                primaryFile.delete();
                secondaryFile.renameTo(primaryFile);
            }
        }
    }

    static void processTempMemoryLog(){
        Log.d("process temp memory log");

        // With no .dat file in the storage root the footprint is not read at all and the run
        // counts as not aborted.
        boolean isAbort = (EDataType.AbortFootprint.countSaveData() > 0 && checkIfAbort());

        Log.v("previous termination was " + (isAbort ? "" : "NOT ") + "abort");

        // The memory log directory must exist before files are renamed into it below.
        new File(EDataType.MemoryLog.getDirPath()).mkdirs();
        File[] files = EMemoryTempFile.getDir().listFiles();

        if(files == null){
            return;
        }else{
            for(File file : files) {
                if(EMemoryTempFile.isCurrentFile(file)) {
                   continue;
                }

                // After a normal end, temp files from other BOOT_ID values are just discarded.
                if (!isAbort){
                    file.delete();
                }else{
                    // Both the .pmem and .smem of a pair appear in the listing, so a pair is
                    // visited twice; by the second visit both files are gone and nothing happens.
                    File primaryFile = EMemoryTempFile.Primary.convertFrom(file);
                    File secondaryFile = EMemoryTempFile.Secondary.convertFrom(file);

                    if (secondaryFile.exists()) {
                        primaryFile.delete();
                        if(obsoleted(secondaryFile)){
                            secondaryFile.delete();
                        }else {
                            // A fresh random name in the memory log directory queues the snapshot
                            // for sendStoredData.
                            File newFile = new File(EDataType.MemoryLog.generateFilePath());
                            secondaryFile.renameTo(newFile);
                            Log.v("renamed secondary temp memory log");
                        }
                    } else if (primaryFile.exists()) {
                        if (obsoleted(primaryFile)){
                            primaryFile.delete();
                        }else {
                            File newFile = new File(EDataType.MemoryLog.generateFilePath());
                            primaryFile.renameTo(newFile);
                            Log.v("renamed primary temp memory log");
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing file is never obsolete. The age test also catches a modification time in the
     * future, e.g. a gap of -5000 ms; a file last changed 25 hours ago gives 90,000,000 ms, above
     * 86,400,000, so it is obsolete.
     */
    private static boolean obsoleted(File file) {
        if (file.exists()) {
            long gap = System.currentTimeMillis() - file.lastModified();
            if (gap < 0 || gap > ONE_HOUR * 24) {
                Log.v(String.format("obsoleted file(%s). time gap :%d", file.getName(), gap));
                return true;
            }
        }

        return false;
    }
    /************************************************************************************************/
    /* Abort Data Handlers
    /************************************************************************************************/

    private static JSONObject getAbortFootprint(){
        // Reads "last_active.dat" in the storage root; a missing, empty or invalid file yields
        // null.
        String filePath = EDataType.AbortFootprint.generateFilePath();
        String fileContent = readFile(new File(filePath));

        if(fileContent.length() > 0){
            try {
                return new JSONObject(fileContent);
            } catch (JSONException ignored) {
                // return null if parse error
            }
        }

        return null;
    }

    /**
     * A footprint that is absent or unparsable counts as an abort. One that parses counts as an
     * abort only if its version, app version name, version code and build fingerprint all match
     * this run and exit is not true; any missing or mistyped key is a JSONException and counts as
     * no abort.
     */
    private static boolean checkIfAbort(){
        JSONObject jsonObject = getAbortFootprint();

        if(jsonObject == null){
            return true;
        }

        try {
            // getInt is boxed to Integer, so equals compares values, e.g. 1 against 1 matches.
            if(!K_ABORT_CURRENT_DATA_VERSION.equals(jsonObject.getInt(K_ABORT_KEY_VERSION))){
                Log.v("different abort data version. then not abort");
                return false;
            } else if (!Data.APP_VERSION.equals(jsonObject.getString(K_ABORT_KEY_APP_VERSION_NAME))) {
                Log.v("different app version. then not abort");
                return false;
            } else if (!Data.INTERNAL_VERSION.equals(jsonObject.getString(K_ABORT_KEY_APP_VERSION_CODE))) {
                Log.v("different app version code. then not abort");
                return false;
            } else if (!android.os.Build.FINGERPRINT.equals(jsonObject.getString(K_ABORT_KEY_OS_VERSION_FP))) {
                Log.v("different fingerprint. then not abort");
                return false;
            } else if (Boolean.TRUE.equals(jsonObject.getBoolean(K_ABORT_KEY_EXIT))) {
                Log.v("closed by exit. then not abort");
                return false;
            }
        } catch (JSONException ignored) {
            return false;
        }

        return true;
    }
}
