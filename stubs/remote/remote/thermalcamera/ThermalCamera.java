package remote.thermalcamera;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the thermal camera's Wi-Fi FTP server, running on this machine (Apache FtpServer on
 * 127.0.0.1, a free port). The camera keeps its shots as X/Y image pairs (see
 * {@link ThermalImageFiles}) in the directory a login starts in; the app lists that directory and
 * downloads the pairs in binary passive mode. Only the user given here may log in, and it may
 * only read.
 * <p>
 * {@link #pointAppAt(Context)} sets the app's camera address setting (preferences "WifiFTP", keys
 * "camera_host" and "camera_port") to this server.
 */
public class ThermalCamera {

    public static final String HOST = "127.0.0.1";
    public static final String PREFERENCES = "WifiFTP";
    public static final String KEY_HOST = "camera_host";
    public static final String KEY_PORT = "camera_port";

    private final String deviceName;
    private final String user;
    private final String password;
    private final File storage;
    private final List<String> storedFiles = new ArrayList<>();
    private FtpServer server;
    private int port;

    /**
     * A camera with the given device name (the SSID of its access point holds it as well), whose
     * FTP login is user/password. Its storage is a new temporary directory.
     */
    public ThermalCamera(String deviceName, String user, String password) throws IOException {
        this.deviceName = deviceName;
        this.user = user;
        this.password = password;
        this.storage = Files.createTempDirectory("thermal-camera").toFile();
    }

    public File getStorage() {
        return storage;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** Names of the files on the camera, in the order they were taken. */
    public List<String> getStoredFiles() {
        return Collections.unmodifiableList(storedFiles);
    }

    /**
     * Takes a shot: stores its thermal and visual image with the given file time. The temperatures
     * run from baseTemp at the edges to centreTemp in the middle.
     */
    public void takeShot(int imageNumber, Date taken, float baseTemp, float centreTemp) throws IOException {
        float[][] frame = ThermalImageFiles.temperatureFrame(baseTemp, centreTemp);
        byte[] metaData = ThermalImageFiles.metaData(deviceName, 400000 + imageNumber, frame, 0.95f, 20.0f);
        store(ThermalImageFiles.thermalName(imageNumber), ThermalImageFiles.thermalJpeg(frame, metaData), taken);
        store(ThermalImageFiles.visualName(imageNumber), ThermalImageFiles.visualJpeg(metaData), taken);
    }

    private void store(String name, byte[] content, Date taken) throws IOException {
        File file = new File(storage, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
        if (!file.setLastModified(taken.getTime())) {
            throw new IOException("cannot set the time of " + file);
        }
        if (!storedFiles.contains(name)) {
            storedFiles.add(name);
        }
    }

    /** Starts serving; returns the port. */
    public int start() throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();

        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(HOST);
        listenerFactory.setPort(0);
        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassiveAddress(HOST);
        dataConnection.setPassiveExternalAddress(HOST);
        listenerFactory.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());

        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = userManagerFactory.createUserManager();
        BaseUser cameraUser = new BaseUser();
        cameraUser.setName(user);
        cameraUser.setPassword(password);
        cameraUser.setHomeDirectory(storage.getAbsolutePath());
        cameraUser.setEnabled(true);
        userManager.save(cameraUser);
        serverFactory.setUserManager(userManager);

        server = serverFactory.createServer();
        server.start();
        Listener listener = serverFactory.getListener("default");
        port = listener.getPort();
        return port;
    }

    public int getPort() {
        return port;
    }

    /** Points the app's camera address setting at this server. */
    public void pointAppAt(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_HOST, HOST).putInt(KEY_PORT, port).commit();
    }

    /** Stops serving and deletes the camera's storage. */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        File[] files = storage.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        storage.delete();
    }
}
