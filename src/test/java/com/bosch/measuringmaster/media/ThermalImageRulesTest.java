/*
 * Tests three thermal-import helpers. The first groups camera file names into per-day lists, using
 * the dates that the FTP client's file map holds for each name. The second keeps only the camera
 * files that are not yet imported, judged by the project's last imported name and date. The third
 * decides whether a file on disk is a complete camera JPEG. Every date comes from at(), so the
 * expected groups and cut-offs depend only on day and hour.
 */
package com.bosch.measuringmaster.media;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermalImageAdapterItem;
import com.bosch.measuringmaster.utils.ThermalImageUtils;
import com.bosch.measuringmaster.wifi.impl.FTPClientMgrImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import remote.thermalcamera.ThermalImageFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the import screen groups, filters and checks the camera's files. */
@RunWith(RobolectricTestRunner.class)
public class ThermalImageRulesTest {

    /**
     * clear() zeroes every field, including minutes, seconds and milliseconds, so two calls with
     * the same arguments give equal dates in the default time zone.
     */
    static Date at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, 0);
        return c.getTime();
    }

    /**
     * The grouping reads each item's date from the camera's map by name, so the items themselves
     * carry only names.
     */
    @Test
    public void imagesAreGroupedByDayNewestFirst() {
        FTPClientMgrImpl camera = new FTPClientMgrImpl();
        List<ThermalImageAdapterItem> items = new ArrayList<>();
        String[] names = {"RB000010000X.JPG", "RB000020000X.JPG", "RB000030000X.JPG"};
        // Files 1 and 3 fall on day 5 at 9:00 and 23:00, and file 2 falls on day 6 at 8:00, so day
        // 6 must come first and file 3 must lead day 5.
        Date[] dates = {at(5, 9), at(6, 8), at(5, 23)};
        for (int i = 0; i < names.length; i++) {
            camera.getFileListHashMap().put(names[i], dates[i]);
            ThermalImageAdapterItem item = new ThermalImageAdapterItem();
            item.setName(names[i]);
            items.add(item);
        }
        LinkedHashMap<String, List<ThermalImageAdapterItem>> groups = ThermalImageUtils.formThermalImageMap(items, camera, AppFlow.app());
        assertEquals(Arrays.asList("06/03/24", "05/03/24"), new ArrayList<>(groups.keySet()));
        assertEquals("RB000020000X.JPG", groups.get("06/03/24").get(0).getName());
        List<ThermalImageAdapterItem> fifth = groups.get("05/03/24");
        assertEquals(Arrays.asList("RB000030000X.JPG", "RB000010000X.JPG"), Arrays.asList(fifth.get(0).getName(), fifth.get(1).getName()));
        // getListOfTitle gives one flag per day key, in the same order, and each starts out false.
        assertEquals(Arrays.asList(false, false), new ArrayList<>(ThermalImageUtils.getListOfTitle(groups).values()));
    }

    @Test
    public void imagesUpToTheLastImportAreNotOfferedAgain() {
        ProjectModel project = ProjectModel.newInstance("Heating");
        // The last import is file 5 at 12:00 on day 5; each entry below tests the name rule and
        // the date rule against it.
        project.setThermalImageImportedDate(at(5, 12).getTime());
        project.setThermalImageImportedName("RB000050000X.JPG");
        HashMap<String, Date> onCamera = new HashMap<>();
        onCamera.put("RB000040000X.JPG", at(5, 10));   // imported before
        onCamera.put("RB000050000X.JPG", at(5, 12));   // the last one imported
        onCamera.put("RB000060000X.JPG", at(5, 11));   // higher number: camera clock was off
        onCamera.put("RB000030000X.JPG", at(5, 14));   // newer date: counter was reset
        // Files 4 and 5 are dropped, while 6 and 3 are offered. The result's order follows the
        // HashMap keys, so it is sorted before comparing.
        List<String> offered = ThermalImageUtils.checkForRemainingThermalImages(new ArrayList<>(onCamera.keySet()), onCamera, project);
        offered.sort(null);
        assertEquals(Arrays.asList("RB000030000X.JPG", "RB000060000X.JPG"), offered);
        // With no project, the last imported number is 0.
        assertEquals(0, ThermalImageUtils.getLastImportedImageNumber(null));
    }

    @Test
    public void onlyCompleteCameraJpegsCountAsImages() throws Exception {
        byte[] image = ThermalImageFiles.thermalJpeg(ThermalImageFiles.temperatureFrame(18f, 30f),
                ThermalImageFiles.metaData("IRCAM_GTC_TEST", 1, ThermalImageFiles.temperatureFrame(18f, 30f), 0.95f, 20f));
        File dir = Files.createTempDirectory("gtc").toFile();
        assertTrue(ThermalImageUtils.validGTCFile(write(dir, "RB000010000X.JPG", image)));
        // The same image cut short by 100 bytes, the same bytes under a non-camera name, and an
        // empty file are each rejected.
        assertFalse("cut off", ThermalImageUtils.validGTCFile(write(dir, "RB000020000X.JPG", Arrays.copyOf(image, image.length - 100))));
        assertFalse("not a camera name", ThermalImageUtils.validGTCFile(write(dir, "IMG_0001.JPG", image)));
        assertFalse("empty", ThermalImageUtils.validGTCFile(write(dir, "RB000030000X.JPG", new byte[0])));
    }

    /**
     * Files.write replaces an existing file of the same name.
     */
    static File write(File dir, String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }
}
