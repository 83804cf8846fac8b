/*
 * Stand-in for the thermal camera's Wi-Fi FTP server, for tests that run the app under
 * Robolectric; it is not part of the app. It runs on this machine (Apache FtpServer on 127.0.0.1,
 * a free port). The camera keeps its shots as X/Y image pairs (see ThermalImageFiles) in the
 * directory a login starts in; the app lists that directory and downloads the pairs in binary
 * passive mode. Only the user given here may log in, and it may only read.
 * pointAppAt(Context) sets the app's camera address setting (preferences "WifiFTP", keys
 * "camera_host" and "camera_port") to this server.
 */
package remote.thermalcamera;

import android.content.Context;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ThermalCamera {

    public static final String HOST = "127.0.0.1";
    public static final String PREFERENCES = "WifiFTP";
    public static final String KEY_HOST = "camera_host";
    public static final String KEY_PORT = "camera_port";

    private final String deviceName;
    private final String user;
    private final String password;
    private final File storage;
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

    /** Names of the files on the camera. */
    public List<String> getStoredFiles() {
        return Arrays.asList(storage.list());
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
        Files.write(file.toPath(), content);
        file.setLastModified(taken.getTime());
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
        userManager.save(cameraUser);
        serverFactory.setUserManager(userManager);

        server = serverFactory.createServer();
        server.start();
        port = serverFactory.getListener("default").getPort();
        return port;
    }

    public int getPort() {
        return port;
    }

    /** Points the app's camera address setting at this server. */
    public void pointAppAt(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_HOST, HOST).putInt(KEY_PORT, port).commit();
    }

    /** Stops serving and deletes the camera's storage. */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        for (File file : storage.listFiles()) {
            file.delete();
        }
        storage.delete();
    }
}
