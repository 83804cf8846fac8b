package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermalImageAdapterItem;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.wifi.FTPClientMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class consists of Helper Functions to add and remove the Thermal images from lists
 */
public class ThermalImageUtils {

    public ThermalImageUtils() {
    }

    /**
     * This is a method to remove all the GTC images in the list which have already been imported into the project
     * @param imageNameList Holds all the GTC images in the connected AP
     * @param thermalImageHashMap Holds all the GTC images in the connected AP and their corresponding creation date
     * @param projectModel Details of the current project
     * @return Filtered List of images to be imported into the project
     */
    public static List<String> checkForRemainingThermalImages(List<String> imageNameList, HashMap<String, Date> thermalImageHashMap, ProjectModel projectModel){
        //Fetches the date and Version number of the last GTC image added to the project earlier
        long projectLastImportedImageCreatedDate = projectModel.getThermalImageImportedDate();
        String projectLastImportedImageName = projectModel.getThermalImageImportedName();
        // When no image has been imported yet, the name is null or empty, so the number is 0.
        int projectLastImportedImageNumber = ThermalImageUtils.getLastImportedImageNumber(projectLastImportedImageName);
        //Iterates through the list of images and deleted them if they have already been imported into the project
        for (Map.Entry<String, Date> mapElement : thermalImageHashMap.entrySet()) {
            long currentImageCreatedDate = mapElement.getValue().getTime();
            String currentImageName  = mapElement.getKey();
            int currentImageVersion = ThermalImageUtils.getLastImportedImageNumber(currentImageName);
            // An image is dropped only when both its date and its number are at or below the last
            // import. An older-dated image with a higher number is kept.
            if (currentImageCreatedDate <= projectLastImportedImageCreatedDate && currentImageVersion <= projectLastImportedImageNumber) {
                // Removes by name from the caller's list, so the list passed in is changed and
                // also returned.
                imageNameList.remove(mapElement.getKey());
            }
        }
        return imageNameList;

    }

    /**
     * This method Retrieves the Version number of the GTC image
     * @param projectLastImportedImageName - filename GTC e.g RBXXXXX000xx.JPG
     * @return - Version number of the GTC
     */
    public static int getLastImportedImageNumber(String projectLastImportedImageName) {
        int projectLastImportedImageNumber = 0;
        if (!(projectLastImportedImageName == null || projectLastImportedImageName.isEmpty() ||
                projectLastImportedImageName.equals(""))) {
            // Takes characters 2 to 6 of the name as the number. For "RB12345000xx.JPG" this gives
            // 12345. Names shorter than 7 characters, or with non-digits there, throw an
            // exception. Null or empty gives 0.
            projectLastImportedImageNumber = Integer.parseInt(projectLastImportedImageName.substring(2, 7));
        }
        return projectLastImportedImageNumber;
    }

    /**
     * This method saves the name and date of the GTC image which has been imported into the project
     * @param pModel Details of the current project
     * @param thermalImageTreeMap - TreeMap of GTC images which have been copied to the temp directory
     * @param projectsManager Interface for calling database methods
     */
    public static void saveDownloadDateAndName(ProjectModel pModel,TreeMap<Date,String> thermalImageTreeMap, IProjectManager projectsManager) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".GTC_TEMP");
        File[] fileOfLastDownload = file.listFiles();
        // Saves only if the temp folder can be listed and a project is present. An empty temp
        // folder still counts as listable.
        if (!(fileOfLastDownload == null) && !(pModel == null)) {
            // lastKey and lastEntry give the newest date in the map. An empty map makes lastKey
            // throw, so callers must pass at least one image.
            pModel.setThermalImageImportedDate(thermalImageTreeMap.lastKey().getTime());
            pModel.setThermalImageImportedName(thermalImageTreeMap.lastEntry().getValue());
            pModel.setModified(true);
            projectsManager.savePictureProject(pModel);
        }
    }

    /**
     * This method forms the hashmap of the images in the AP along with their creation dates
     * @param items The Object containing the list of images inside a particular group title and
     *              their selection status
     * @param ftpClientMgr FTP Client for sending and receiving data messages to the AP
     * @param context The Registered Application Context
     * @return LinkedHashMap of the formatted creation dates and the images created on each date
     */
    public static LinkedHashMap<String, List<ThermalImageAdapterItem>> formThermalImageMap(List<ThermalImageAdapterItem> items, FTPClientMgr ftpClientMgr, Context context) {
        HashMap<String, Date> thermalFileListHashMap = ftpClientMgr.getFileListHashMap();
        for (ThermalImageAdapterItem thermalImageAdapterItem : items) {
            // Items missing from the FTP file map get a null date, and the sort below then fails
            // with a NullPointerException.
            thermalImageAdapterItem.setDate(thermalFileListHashMap.get(thermalImageAdapterItem.getName()));
        }

        Collections.sort(items, new Comparator<ThermalImageAdapterItem>() {
            @Override
            public int compare(ThermalImageAdapterItem fileOne, ThermalImageAdapterItem fileTwo) {
                // Compares fileTwo with fileOne, so the newest items come first. The groups built
                // later follow this order because the map keeps insertion order.
                return fileTwo.getDate().compareTo(fileOne.getDate());
            }
        });
        return createThermalImageMap(items, context);
    }

    /**
     * This method checks if all the checkboxes in a particular group title have been checked
     * @param itemChild The Object containing the list of images inside a particular group title and
     *                  their selection status
     * @return Boolean value whether all of the checkboxes are checked
     */
    public static boolean isAllItemInGroupSelected(List<ThermalImageAdapterItem> itemChild) {
        for (int i = 0; i < itemChild.size(); i++) {
            // An empty group counts as fully selected.
            if (!itemChild.get(i).isSelected())
                return false;
        }
        return true;
    }

    /**
     * This method forms the list of images in the AP along with their creation dates
     * @param items The Object containing the list of images inside a particular group title and
     *                  their selection status
     * @param context The Registered Application Context used in extracting Language settings
     * @return LinkedHashMap of the formatted creation dates and the images created on each date
     */
    public static LinkedHashMap<String, List<ThermalImageAdapterItem>> createThermalImageMap(List<ThermalImageAdapterItem> items, Context context) {
        LinkedHashMap<String, List<ThermalImageAdapterItem>> linkedHashMap = new LinkedHashMap<>();
        String timestamp = "";
        for (int i = 0; i < items.size(); i++) {
            timestamp = formatTimestamp(context, items.get(i).getDate());
            // Putting the same day key again replaces the value but keeps the key's first
            // position. Every item rebuilds its whole group, so the work grows with the square of
            // the item count.
            linkedHashMap.put(timestamp, addToThermalList(items, items.get(i).getDate(), context));
        }
        return linkedHashMap;
    }

    /**
     * This method groups a GTC image file into groups based on its creation date
     * @param items The Object containing the list of images inside a particular group title and
     *                  their selection status
     * @param date Creation Date of the GTC image file
     * @param context The Registered Application Context used in extracting Language settings
     * @return List consisting of GTC images created on the same date
     */
    public static List<ThermalImageAdapterItem> addToThermalList(List<ThermalImageAdapterItem> items, Date date, Context context) {
        List<ThermalImageAdapterItem> mArray = new ArrayList<>();
        for (ThermalImageAdapterItem object : items) {
            String timeStampForItem = formatTimestamp(context, object.getDate());
            // Depends only on the date, so it gives the same result on every pass of the loop.
            String timeStampForSubtitle = formatTimestamp(context, date);
            // Items are grouped by the formatted dd/MM/yy text, so all images from the same
            // calendar day share one group.
            if (timeStampForItem.equals(timeStampForSubtitle)) {
                mArray.add(object);
            }
        }
        return mArray;
    }

    /**
     * This method builds a map of all group titles with their selection status set to false
     * @param allItems - Object containing list of GTC images along with their selection status in the activity
     * @return LinkedHashMap - The group titles, each mapped to false
     */
    public static LinkedHashMap<String, Boolean> getListOfTitle(LinkedHashMap<String, List<ThermalImageAdapterItem>> allItems) {
        LinkedHashMap<String, Boolean> allList = new LinkedHashMap<>();

        Set set = allItems.keySet();
        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {
            String mapValue = (String) iterator.next();
            // Every group title starts as unselected, and the titles keep the order of the source
            // map.
            allList.put(mapValue, false);
        }
        return allList;
    }

    /**
     * This method compares the Name of the GTC Image with the List of images
     * @param itemName The Filename of the current GTC Image
     * @param itemTitle List of GTC Images
     * @return Boolean value if the Filename matches any of the items in the List
     */
    public static boolean ifSelectedThermalItemExists(String itemName, ArrayList<String> itemTitle) {
        for (int i = 0; i < itemTitle.size(); i++) {
            if (itemTitle.get(i).equals(itemName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method formats the Timestamp of the GTC Image using the Language from the settings, if present
     * @param context The Registered Application Context
     * @param timestamp Timestamp of the GTC Image
     * @return Formatted timestamp - based on the language details in the settings, if available
     */
    public static String formatTimestamp(Context context, Date timestamp){
        // Uses only the language of the current configuration locale. The dd/MM/yy pattern has
        // only digits, so the language does not change the output.
        String selectedLanguage = context.getResources().getConfiguration().locale.getLanguage();
        Locale locale;
        if(!(selectedLanguage == null || selectedLanguage.equals("")))
            locale = new Locale(selectedLanguage);
        else
            locale = new Locale("en");
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", locale);
        return sdf.format(timestamp);
    }

    /**
     * This method checking by Header and Footer JPEG bytes
     * @param source - File of the source GTC
     * @return - Boolean value that validates if the GTC file is a valid one
     */
    public static boolean validGTCFile(File source) {
        // Rejects null, files under two bytes, and names not shaped like RB....JPG before any
        // read. The suffix test is case-sensitive, so ".jpg" fails. The two-byte minimum keeps the
        // header and footer indexes below inside the buffer.
        if (source == null || source.length() < 2 || (!source.getName().startsWith("RB") || !source.getName().endsWith(".JPG"))) {
            return false;
        }
        // JPEG format always starts with FF D8
        long length = source.length();
        InputStream in = null;
        // If opening fails, in stays null. The read below then throws a NullPointerException,
        // which the general catch turns into false.
        try {
            in = new FileInputStream(source);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        boolean flag = true;
        ByteArrayOutputStream buf = null;
        try {
            buf = new ByteArrayOutputStream();
            int b = 0;
            byte[] buffer = new byte[1024];
            // Reads the whole file into memory in 1024-byte chunks, so memory use grows with the
            // image size.
            while ((b = in.read(buffer)) != -1)
                buf.write(buffer, 0, b);
            buffer = buf.toByteArray();

            // JPEG check (omit frame size check)
            if (!String.format("%02X", buffer[0]).equals("FF") ||
                    !String.format("%02X", buffer[1]).equals("D8") ||
                    !String.format("%02X", buffer[(int) (length - 2)]).equals("FF") ||
                    !String.format("%02X", buffer[(int) (length - 1)]).equals("D9")) {
                // A valid file starts with FF D8 and ends with FF D9. For a 5000-byte file, the
                // footer bytes checked are at indexes 4998 and 4999.
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or index failure, including a file shorter than its recorded length, turns
            // into false rather than an exception.
            flag = false;
        } finally {
            // Catch to clean up
            try {
                // Each stream is closed in its own try, so a failure closing one does not stop the
                // other from closing.
                if (buf != null) {
                    buf.close();
                }
            } catch (Exception e1) {
                Log.e("Thermal Activity ", " Exception in closing the Byte Array Output stream ", e1);
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                Log.e("Thermal Activity ", " Exception in closing the Input stream ", e2);
            }
        }
        return flag;
    }

    public static Bundle populateProjectDetailsForPlan(Bundle b, ProjectModel project) {
        // A null project leaves the bundle unchanged. The picture path is added only when it is
        // present, so readers must allow for the key being absent.
        if (project != null) {
            b.putString("project_identifier", project.getIdentifier());
            b.putString("project_name", project.getName());
            b.putString("street", project.getStreet());
            b.putString("street_num", project.getStreetNo());
            b.putString("city", project.getCity());
            b.putString("zip_code", project.getZipCode());
            b.putString("country", project.getCountry());
            b.putString("customer_name", project.getCustomerName());
            b.putString("phone", project.getPhone());
            b.putString("email", project.getEmail());
            b.putString("modified_date", JsonUtils.formatPlanDate(project.getModifiedDate()));
            if (project.getPathToPicture() != null) {
                b.putString("project_image", project.getPathToPicture());
            }
        }
        return b;
    }
}
