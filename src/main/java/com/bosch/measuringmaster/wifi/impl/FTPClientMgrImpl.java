/*
 * Connects to the camera over FTP, lists the regular files of the login directory with their
 * timestamps, and downloads chosen files into the temp folder while reporting progress.
 * createFtpConnection has to succeed before listing or downloading does anything, and the listing
 * has to run before a download for the date map to fill, because ftpDownload looks up each file's
 * time in fileListHashMap. The monitor of this object guards ftpClient. ftpDownload does not hold
 * it for the whole transfer; it only reads the client under it before each file. A lost connection
 * clears the client and asks the listener to drop Wi-Fi.
 */
package com.bosch.measuringmaster.wifi.impl;

import android.util.Log;

import com.bosch.measuringmaster.wifi.FTPClientMgr;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FTP client for the thermal camera. The camera keeps its images as pairs of files in the
 * directory the login starts in: the thermal image ending in "X.JPG" and the visual image ending
 * in "Y.JPG". Downloads go to the folder ".GTC_TEMP" below the given path, where the import
 * screens and the import service pick them up.
 */
public class FTPClientMgrImpl implements FTPClientMgr {

    private static final String TAG = "FTPClientMgrImpl";
    private static final String TEMP_FOLDER = ".GTC_TEMP";
    /**
     * Connect timeout bounds opening the socket, the default timeout bounds waits on the control
     * connection, and the data timeout bounds stalls within a transfer; all are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int CONTROL_TIMEOUT_MS = 15000;
    private static final int DATA_TIMEOUT_MS = 30000;

    /**
     * Receives the progress of {@link #ftpDownload(List, String)}.
     */
    public interface DownloadProgress {
        /**
         * Number of image pairs downloaded so far.
         */
        void setDownloadCount(int count);

        /**
         * The connection to the camera broke during a transfer; the Wi-Fi link is to be dropped so
         * that it is set up again before the download is retried.
         */
        void disconnectWifi();
    }

    /**
     * Null whenever there is no usable session; it is set only after login and setup succeed, and
     * cleared by closeConnection and onConnectionLost.
     */
    private FTPClient ftpClient;
    private DownloadProgress downloadProgress;
    /**
     * Not reset by ftpDownload, so progress keeps counting across retried runs unless the caller
     * resets it with setDownloadingCount.
     */
    private int downloadingCount;
    /**
     * Copy-on-write so a caller iterating the list returned by getAlreadyDownloadedItems works on
     * a snapshot while a download appends to it.
     */
    private final List<String> alreadyDownloadedItems = new CopyOnWriteArrayList<>();
    /**
     * Name to remote timestamp, rebuilt by each successful listing.
     */
    private final HashMap<String, Date> fileListHashMap = new HashMap<>();
    /**
     * Ordered by ascending date; for each date it holds the lexicographically greatest downloaded
     * name.
     */
    private final TreeMap<Date, String> thermalImageDateMap = new TreeMap<>();

    @Override
    public synchronized boolean createFtpConnection(String host, String user, String password, int port) {
        // a new login always starts on a fresh connection
        closeConnection();
        // The new client is kept local until setup finishes, so other methods never see a
        // half-configured session.
        FTPClient client = new FTPClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_MS);
        client.setDefaultTimeout(CONTROL_TIMEOUT_MS);
        client.setDataTimeout(DATA_TIMEOUT_MS);
        try {
            client.connect(host, port);
            // A connected socket can still carry a refusal reply; only a 2xx reply counts as
            // accepted.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                Log.e(TAG, "FTP server refused connection: " + client.getReplyString());
                client.disconnect();
                return false;
            }
            if (!client.login(user, password)) {
                Log.e(TAG, "FTP login failed: " + client.getReplyString());
                client.logout();
                client.disconnect();
                return false;
            }
            // In passive mode the client opens each data connection to the server instead of the
            // server connecting back. Binary type keeps JPEG bytes from being changed by ASCII
            // line-ending conversion.
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient = client;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "FTP connection failed", e);
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    @Override
    public synchronized void disconnectFtpConnection() {
        closeConnection();
    }

    /**
     * Called only from synchronized methods, so it runs under the monitor. Logout is attempted
     * first, but disconnect and the reset to null happen even if logout throws.
     */
    private void closeConnection() {
        if (ftpClient == null) {
            return;
        }
        try {
            if (ftpClient.isConnected()) {
                ftpClient.logout();
            }
        } catch (IOException e) {
            Log.e(TAG, "FTP logout failed", e);
        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, "FTP disconnect failed", e);
            }
            ftpClient = null;
        }
    }

    /**
     * Returns null when not connected or when listing fails, and an empty array when the directory
     * holds no regular files.
     */
    @Override
    public synchronized String[] ftpPrintFilesList() {
        if (ftpClient == null || !ftpClient.isConnected()) {
            return null;
        }
        try {
            // MLSD gives exact file times; cameras that do not know it answer LIST only.
            FTPFile[] files = null;
            try {
                files = ftpClient.mlistDir();
            } catch (IOException e) {
                Log.d(TAG, "MLSD not available: " + e.getMessage());
            }
            // An empty MLSD answer also falls back to LIST.
            if (files == null || files.length == 0) {
                files = ftpClient.listFiles();
            }
            if (files == null) {
                return null;
            }
            List<String> names = new ArrayList<>();
            // Cleared only once a listing has been obtained, so a failed listing leaves the
            // previous map intact.
            fileListHashMap.clear();
            for (FTPFile file : files) {
                if (file == null || !file.isFile()) {
                    continue;
                }
                names.add(file.getName());
                // A file without a timestamp gets the current time.
                Date date = file.getTimestamp() != null ? file.getTimestamp().getTime() : new Date();
                fileListHashMap.put(file.getName(), date);
            }
            return names.toArray(new String[names.size()]);
        } catch (IOException e) {
            Log.e(TAG, "FTP listing failed", e);
            return null;
        }
    }

    /**
     * Returns true only if every file was stored. A lost connection stops the loop; any other
     * failed file is skipped and the loop moves on to the next.
     */
    @Override
    public boolean ftpDownload(List<String> files, String downloadPath) {
        if (files == null) {
            return false;
        }
        File targetFolder = new File(downloadPath, TEMP_FOLDER);
        if (!targetFolder.exists() && !targetFolder.mkdirs()) {
            Log.e(TAG, "Cannot create " + targetFolder);
            return false;
        }
        boolean allDownloaded = true;
        int downloadedInThisRun = 0;
        for (String fileName : files) {
            FTPClient client;
            synchronized (this) {
                client = ftpClient;
            }
            // The session may have been closed by a disconnect or a connection loss since the
            // previous file.
            if (client == null || !client.isConnected()) {
                allDownloaded = false;
                break;
            }
            File target = new File(targetFolder, fileName);
            boolean stored = false;
            OutputStream out = null;
            try {
                // An existing local file of the same name is overwritten.
                out = new FileOutputStream(target);
                stored = client.retrieveFile(fileName, out);
            } catch (FTPConnectionClosedException e) {
                Log.e(TAG, "FTP connection closed while downloading " + fileName, e);
                target.delete();
                onConnectionLost();
                allDownloaded = false;
                break;
            } catch (IOException e) {
                Log.e(TAG, "FTP download of " + fileName + " failed", e);
                // With the connection still open, only this file has failed; stored stays false,
                // so the partial file is deleted below.
                if (!client.isConnected()) {
                    target.delete();
                    onConnectionLost();
                    allDownloaded = false;
                    break;
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (!stored) {
                // a broken file must not be taken for an image
                if (target.exists() && !target.delete()) {
                    Log.e(TAG, "Cannot delete " + target);
                }
                allDownloaded = false;
                continue;
            }
            // A retried download does not add the name twice.
            if (!alreadyDownloadedItems.contains(fileName)) {
                alreadyDownloadedItems.add(fileName);
            }
            Date date = fileListHashMap.get(fileName);
            // images of the same listed time keep the later name, the one with the higher number
            String sameDateName = date != null ? thermalImageDateMap.get(date) : null;
            // Example: with "A1X.JPG" stored under date D, a later "A1Y.JPG" of the same date
            // replaces it because 'Y' sorts after 'X'.
            if (date != null && (sameDateName == null || sameDateName.compareTo(fileName) < 0)) {
                thermalImageDateMap.put(date, fileName);
            }
            downloadedInThisRun++;
            // progress is counted in X/Y pairs
            if (downloadedInThisRun % 2 == 0) {
                // Counts stored files, not matched names. Example: five stored files bump the
                // count at the second and fourth, so the count rises by two and the fifth file
                // goes uncounted.
                downloadingCount++;
                if (downloadProgress != null) {
                    downloadProgress.setDownloadCount(downloadingCount);
                }
            }
        }
        return allDownloaded;
    }

    /**
     * Drops the reference without logout or disconnect, because the link is already gone. The
     * listener is called outside the lock.
     */
    private void onConnectionLost() {
        synchronized (this) {
            ftpClient = null;
        }
        if (downloadProgress != null) {
            downloadProgress.disconnectWifi();
        }
    }

    /**
     * Returns the live collection that downloads keep updating, not a copy; the two map getters
     * below do the same.
     */
    @Override
    public List<String> getAlreadyDownloadedItems() {
        return alreadyDownloadedItems;
    }

    @Override
    public HashMap<String, Date> getFileListHashMap() {
        return fileListHashMap;
    }

    @Override
    public TreeMap<Date, String> getThermalImageDateMap() {
        return thermalImageDateMap;
    }

    @Override
    public void setDownloadProgressDialog(DownloadProgress downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    /**
     * Sets the starting value for progress; each later run adds one for every two stored files.
     */
    @Override
    public void setDownloadingCount(int count) {
        downloadingCount = count;
    }
}
