package com.bosch.measuringmaster.wifi;

import com.bosch.measuringmaster.wifi.impl.FTPClientMgrImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Connection to the thermal camera's FTP server over its Wi-Fi access point: login, listing of the
 * images stored on the camera and their download into a local folder.
 */
public interface FTPClientMgr {

    /**
     * Opens the control connection and logs in. Returns true when the camera accepted the login.
     */
    boolean createFtpConnection(String host, String user, String password, int port);

    /**
     * Logs out and closes the connection; safe to call when not connected.
     */
    void disconnectFtpConnection();

    /**
     * Names of the files stored on the camera, or null when the listing failed. The names are also
     * entered with their dates in {@link #getFileListHashMap()}.
     */
    String[] ftpPrintFilesList();

    /**
     * Downloads the given files into the folder ".GTC_TEMP" below downloadPath. Every file that
     * arrives is added to {@link #getAlreadyDownloadedItems()}. Returns true when all arrived.
     */
    boolean ftpDownload(List<String> files, String downloadPath);

    /**
     * Names of the files downloaded so far, across reconnections of this manager.
     */
    List<String> getAlreadyDownloadedItems();

    /**
     * File name to file date of every file listed on the camera.
     */
    HashMap<String, Date> getFileListHashMap();

    /**
     * File date to file name of the downloaded files, oldest first.
     */
    TreeMap<Date, String> getThermalImageDateMap();

    /**
     * Receiver of the download progress (in X/Y image pairs) and of the request to drop the
     * Wi-Fi link after a broken transfer.
     */
    void setDownloadProgressDialog(FTPClientMgrImpl.DownloadProgress downloadProgress);

    /**
     * Number of image pairs counted as downloaded before the next {@link #ftpDownload} starts.
     */
    void setDownloadingCount(int count);
}
