package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectModel {

    /**
     * Each new instance starts with a value from JsonUtils.createIdentifier(); fromJSON overwrites
     * it with the stored "identifier", and the add methods copy it into every child they accept.
     */
    private String identifier = JsonUtils.createIdentifier();
    private Date createdDate;
    private Date modifiedDate;
    /**
     * name, street, streetNo, zipCode, city and phone start as empty strings, while customerName,
     * country and email start null. toJSON skips null fields, so a fresh project writes the
     * empty-string fields but omits the null ones; fromJSON reads absent keys with optString,
     * which yields "", so a null field comes back as "" after a round trip.
     */
    private String name = "";
    private String customerName;
    private String street = "";
    private String streetNo = "";
    private String zipCode = "";
    private String city = "";
    private String country;
    private String phone = "";
    private String email;

    /**
     * Feature flags persisted by toJSON and read by fromJSON; two JSON keys differ from the field
     * names: checkboxDetaieldPlan is stored as "checkboxDetailedPlan" and checkboxPictures as
     * "checkboxPicture". Absent keys load as false through optBoolean, and an absent userRole
     * loads as 0.
     */
    private boolean checkboxWall;
    private boolean checkboxDetaieldPlan;
    private boolean checkboxThermoMeasuring;
    private boolean checkboxAreaCalulator;
    private boolean checkboxPictures;
    private boolean checkboxThermalImages;
    private boolean checkboxQuickSketch;
    private int userRole;

    /**
     * The lists are final, so the set methods replace their contents in place and any reference
     * obtained from a getter keeps seeing later changes. Object lists and identifier lists are
     * only kept in step by the add and remove methods; editing a list returned by a getter
     * bypasses that pairing.
     */
    private final List<PlanModel> plans = new ArrayList<PlanModel>();
    private final List<PictureModel> pictureList = new ArrayList<PictureModel>();
    private final List<String> planIdentifiers = new ArrayList<String>();
    /**
     * Receives a plan's identifier only when isQuickSketch() is false at the time it is added, so
     * it is a subset of planIdentifiers that leaves quick sketches out; it is persisted under the
     * key "planCounter".
     */
    private final List<String> planCount = new ArrayList<String>();
    private final List<String> pictureIdentifiers = new ArrayList<String>();
    private final List<WallModel> wallList = new ArrayList<WallModel>();
    private final List<String> wallIdentifiers = new ArrayList<String>();
    private final List<ThermoModel> thermoList = new ArrayList<ThermoModel>();
    private final List<String> thermoIdentifiers = new ArrayList<String>();
    private final List<CalculatorModel> calculatorList = new ArrayList<CalculatorModel>();
    private final List<String> calculatorIdentifiers = new ArrayList<String>();
    private final List<NoteModel> todoList = new ArrayList<NoteModel>();
    private final List<String> todoIdentifiers = new ArrayList<String>();
    private final List<NoteModel> noteList = new ArrayList<NoteModel>();
    private final List<String> noteIdentifiers = new ArrayList<String>();
    /**
     * Holds identifiers of pictures whose isThermalPicture() was true when added. addPictureModel
     * puts those identifiers into pictureIdentifiers as well, and hasPictures subtracts this
     * list's size from that one on the assumption that it is a subset.
     */
    private final List<String> thermalIdentifiers = new ArrayList<String>();

    /**
     * Neither flag is written by toJSON, so both start false on a project loaded by fromJSON.
     */
    private boolean isDeleted;
    private boolean modified;

    /**
     * Runtime-only locations set from outside; toJSON does not write them and fromJSON does not
     * restore them, so they stay null on a loaded project until set again.
     */
    private File mImagesFolder;
    private File mAudioFolder;
    private String mPathToPicture;
    private Date dataImportedDate;
    /**
     * Kept as a raw long rather than a Date; fromJSON defaults it to 0 and the name to "" when the
     * keys are absent.
     */
    private long thermalImageImportedDate;
    private String thermalImageImportedName;

    public long getThermalImageImportedDate() {
        return thermalImageImportedDate;
    }

    public void setThermalImageImportedDate(long thermalImageImportedDate) {
        this.thermalImageImportedDate = thermalImageImportedDate;
    }

    public String getThermalImageImportedName() {
        return thermalImageImportedName;
    }

    public void setThermalImageImportedName(String thermalImageImportedName) {
        this.thermalImageImportedName = thermalImageImportedName;
    }

    /**
     * setModified(true) stamps modifiedDate with the current time, and createdDate is then given
     * that same Date object, so a new project starts with both dates referring to one instance
     * holding an identical timestamp.
     */
    public static ProjectModel newInstance(String name) {
        ProjectModel project = new ProjectModel();
        project.setName(name);
        project.setModified(true);
        project.setCreatedDate(project.getModifiedDate());

        return project;
    }

    /**
     * Returns null for null input and also when "identifier" is missing, because getString throws
     * and the catch below turns that into null. All other keys are optional and fall back to the
     * opt defaults: "" for strings, false for flags, 0 for numbers. Only identifier lists are
     * restored; the object lists stay empty.
     */
    public static ProjectModel fromJSON(JSONObject json) {

        if (json == null) {
            return null;
        }

        try {
            ProjectModel project = new ProjectModel();

            project.identifier = json.getString("identifier");
            project.name = json.optString("name");
            project.createdDate = JsonUtils.dateFromRfc3339(json.optString("createdDate"));
            project.modifiedDate = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));

            project.checkboxDetaieldPlan = json.optBoolean("checkboxDetailedPlan");
            project.checkboxWall = json.optBoolean("checkboxWall");
            project.checkboxThermoMeasuring = json.optBoolean("checkboxThermoMeasuring");
            project.checkboxThermalImages = json.optBoolean("checkboxThermalImages");
            project.checkboxAreaCalulator = json.optBoolean("checkboxAreaCalulator");
            project.checkboxPictures = json.optBoolean("checkboxPicture");
            project.checkboxQuickSketch = json.optBoolean("checkboxQuickSketch");
            project.userRole = json.optInt("userRole");

            project.customerName = json.optString("customerName");
            project.street = json.optString("street");
            project.streetNo = json.optString("streetNo");
            project.zipCode = json.optString("zipCode");
            project.city = json.optString("city");
            project.country = json.optString("country");
            project.phone = json.optString("phone");
            project.email = json.optString("email");

            // Every identifier array follows the same pattern: a missing key gives null from
            // optJSONArray and leaves the list empty, otherwise each element is appended in order
            // through optString, which turns non-string entries such as numbers into their string
            // form. Duplicates in the JSON are kept as they are.
            JSONArray planReferences = json.optJSONArray("planIdentifiers");

            if (planReferences != null) {

                for (int i = 0; i < planReferences.length(); i++) {
                    String reference = planReferences.optString(i);

                    if (reference != null) {
                        project.planIdentifiers.add(reference);
                    }
                }
            }

            // The JSON key is "planCounter" while the field is planCount; toJSON writes the same
            // key, so both sides must change together.
            JSONArray planCount = json.optJSONArray("planCounter");

            if (planCount != null) {

                for (int i = 0; i < planCount.length(); i++) {
                    String reference = planCount.optString(i);

                    if (reference != null) {
                        project.planCount.add(reference);
                    }
                }
            }

            JSONArray pictureList = json.optJSONArray("pictureIdentifiers");

            if (pictureList != null) {

                for (int i = 0; i < pictureList.length(); i++) {
                    String reference = pictureList.optString(i);

                    if (reference != null) {
                        project.pictureIdentifiers.add(reference);
                    }
                }
            }

            JSONArray wallIdentifiers = json.optJSONArray("wallIdentifiers");

            if (wallIdentifiers != null) {

                for (int i = 0; i < wallIdentifiers.length(); i++) {
                    String reference = wallIdentifiers.optString(i);

                    if (reference != null) {
                        project.wallIdentifiers.add(reference);
                    }
                }
            }

            JSONArray thermoIdentifiers = json.optJSONArray("thermoIdentifiers");
            if (thermoIdentifiers != null) {

                for (int i = 0; i < thermoIdentifiers.length(); i++) {
                    String reference = thermoIdentifiers.optString(i);

                    if (reference != null) {
                        // getThermoIdentifiers() returns the field itself, so this appends to the
                        // same list the other loops fill directly.
                        project.getThermoIdentifiers().add(reference);
                    }
                }
            }

            JSONArray calculatorIdentifiers = json.optJSONArray("calculatorIdentifiers");

            if (calculatorIdentifiers != null) {

                for (int i = 0; i < calculatorIdentifiers.length(); i++) {
                    String reference = calculatorIdentifiers.optString(i);

                    if (reference != null) {
                        project.calculatorIdentifiers.add(reference);
                    }
                }
            }

            JSONArray todoIdentifiers = json.optJSONArray("todoIdentifiers");
            if (todoIdentifiers != null) {

                for (int i = 0; i < todoIdentifiers.length(); i++) {
                    String reference = todoIdentifiers.optString(i);

                    if (reference != null) {
                        project.todoIdentifiers.add(reference);
                    }
                }
            }

            JSONArray noteIdentifiers = json.optJSONArray("noteIdentifiers");
            if (noteIdentifiers != null) {

                for (int i = 0; i < noteIdentifiers.length(); i++) {
                    String reference = noteIdentifiers.optString(i);

                    if (reference != null) {
                        project.noteIdentifiers.add(reference);
                    }
                }
            }

            JSONArray thermalIdentifiers = json.optJSONArray("thermalIdentifiers");
            if (thermalIdentifiers != null) {

                for (int i = 0; i < thermalIdentifiers.length(); i++) {

                    String reference = thermalIdentifiers.optString(i);

                    if (reference != null) {
                        project.thermalIdentifiers.add(reference);
                    }
                }
            }

            // An absent or empty "dataImportedDate" leaves the field null and skips the date
            // parser entirely; only a non-empty string is handed to JsonUtils.dateFromRfc3339.
            if(!json.optString("dataImportedDate").isEmpty() || !json.optString("dataImportedDate").equals("")) {
                project.dataImportedDate = JsonUtils.dateFromRfc3339(json.optString("dataImportedDate"));
            }

            project.thermalImageImportedDate = json.optLong("thermalImageImportedDate", 0);
            project.thermalImageImportedName = json.optString("thermalImageImportedName", "");

            return project;

        } catch (JSONException e) {

            Log.e("ProjectModel ", "JSONException ", e);
            return null;
        }
    }

    /**
     * The magnitude of the value passed to getComparator picks one of these keys and its sign
     * picks the direction.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;

    /**
     * Returns a comparator for sorting projects.
     *
     * @param sortRandomOrder The sort criterion. Positive values invert the comparison
     *                        result, negative values keep it.
     * @return A comparator.
     */
    public static Comparator<ProjectModel> getComparator(final int sortRandomOrder) {

        return new Comparator<ProjectModel>() {

            @Override
            public int compare(ProjectModel lhs, ProjectModel rhs) {

                int result = 0;

                // Example with two projects created at 10:00 (lhs) and 11:00 (rhs): key 2 computes
                // rhs.createdDate.compareTo(lhs.createdDate), which is positive, so the base order
                // is newest first; passing -2 keeps that, passing 2 negates it to oldest first.
                // Modified dates and names compare lhs to rhs, so their base order is oldest first
                // and alphabetical. A magnitude matching no case leaves every result 0, and a null
                // date or name on either side throws NullPointerException from compareTo.
                switch (Math.abs(sortRandomOrder)) {

                    case SORT_BY_CREATED: {
                        result = rhs.createdDate.compareTo(lhs.createdDate);
                        break;
                    }
                    case SORT_BY_MODIFIED: {
                        result = lhs.modifiedDate.compareTo(rhs.modifiedDate);
                        break;
                    }
                    case SORT_BY_NAME: {
                        result = lhs.name.compareTo(rhs.name);
                        break;
                    }
                }

                // Negation happens after the switch, so it applies to every key in the same way; a
                // negative argument passes the base result through unchanged.
                if (sortRandomOrder > 0) {
                    result *= -1;
                }

                return result;
            }
        };
    }

    /**
     * These getters return the live lists, not copies; adding to them directly skips the
     * identifier bookkeeping that addCalculator, addTodo and addWall perform.
     */
    public List<CalculatorModel> getCalculator() {
        return calculatorList;
    }

    public List<NoteModel> getTodo() {
        return todoList;
    }

    public List<String> getCalculatorIdentifiers() {
        return calculatorIdentifiers;
    }

    public List<WallModel> getWalls() {
        return wallList;
    }

    public List<String> getWallIdentifiers() {
        return wallIdentifiers;
    }



    /**
     * Duplicates are detected through List.contains, so the object's equals decides. The project
     * identifier is stamped before the plan is stored; the plan's identifier goes into
     * planIdentifiers if absent, and into planCount only for non-quick-sketch plans. Example:
     * adding a quick sketch with id a leaves plans holding it, planIdentifiers holding a and
     * planCount unchanged.
     */
    public void addPlan(PlanModel plan) {

        if ((plan != null) && (!plans.contains(plan))) {

            plan.setProjectIdentifier(this.identifier);

            this.plans.add(plan);

            String pictureId = plan.getIdentifier();

            if (!planIdentifiers.contains(pictureId)) {
                planIdentifiers.add(pictureId);
            }

            if (!plan.isQuickSketch()) {
                if (!planCount.contains(pictureId)) {
                    planCount.add(pictureId);
                }
            }
        }
    }

    /**
     * Unlike addPlan, this stamps the project identifier but stores nothing in plans or
     * planIdentifiers; the only list it can change is planCount, and only for a plan whose
     * isQuickSketch() returns false. For a plan that reports itself as a quick sketch, stamping
     * the identifier is the whole effect.
     */
    public void addQuickSketchAsPlan(PlanModel plan) {

        if (plan != null) {
            plan.setProjectIdentifier(this.identifier);

            String pictureId = plan.getIdentifier();

            if (!plan.isQuickSketch()) {
                if (!planCount.contains(pictureId)) {
                    planCount.add(pictureId);
                }
            }
        }
    }

    /**
     * The identifier is added to pictureIdentifiers for every picture and additionally to
     * thermalIdentifiers for thermal ones, which is the layout that hasPictures and
     * removePictureModel expect.
     */
    public void addPictureModel(PictureModel image) {

        if ((image != null) && (!pictureList.contains(image))) {

            image.setProjectIdentifier(this.identifier);

            this.pictureList.add(image);

            String pictureId = image.getIdentifier();

            if (!pictureIdentifiers.contains(pictureId)) {
                this.pictureIdentifiers.add(pictureId);
            }

            if (!thermalIdentifiers.contains(pictureId) && image.isThermalPicture()) {
                thermalIdentifiers.add(pictureId);
            }

        }
    }

    /**
     * Same pattern as addPlan without the quick-sketch split: null or already-contained objects
     * are ignored, otherwise the project identifier is stamped, the object is appended and its
     * identifier is appended if absent. addWall, addCalculator, addTodo and addNote below follow
     * the same steps for their own pair of lists.
     */
    public void addThermoModel(ThermoModel thermoModel) {

        if ((thermoModel != null) && (!thermoList.contains(thermoModel))) {

            thermoModel.setProjectIdentifier(this.identifier);

            this.thermoList.add(thermoModel);
            String pictureId = thermoModel.getIdentifier();
            if (!getThermoIdentifiers().contains(pictureId)) {
                getThermoIdentifiers().add(pictureId);
            }
        }
    }

    public void addWall(WallModel wallModel) {

        if ((wallModel != null) && (!wallList.contains(wallModel))) {

            wallModel.setProjectIdentifier(this.identifier);
            wallList.add(wallModel);

            String pictureId = wallModel.getIdentifier();

            if (!wallIdentifiers.contains(pictureId)) {
                wallIdentifiers.add(pictureId);
            }
        }
    }

    public void addCalculator(CalculatorModel calculatorModel) {

        if ((calculatorModel != null) && (!calculatorList.contains(calculatorModel))) {

            calculatorModel.setProjectIdentifier(this.identifier);
            calculatorList.add(calculatorModel);

            String pictureId = calculatorModel.getIdentifier();

            if (!calculatorIdentifiers.contains(pictureId)) {
                calculatorIdentifiers.add(pictureId);
            }
        }
    }

    public void addTodo(NoteModel todoModel) {

        if ((todoModel != null) && (!todoList.contains(todoModel))) {

            todoModel.setProjectIdentifier(this.identifier);
            todoList.add(todoModel);

            String pictureId = todoModel.getIdentifier();

            if (!todoIdentifiers.contains(pictureId)) {
                todoIdentifiers.add(pictureId);
            }
        }
    }

    public void addNote(NoteModel noteModel) {

        if ((noteModel != null) && (!noteList.contains(noteModel))) {

            noteModel.setProjectIdentifier(this.identifier);
            noteList.add(noteModel);

            String pictureId = noteModel.getIdentifier();

            if (!noteIdentifiers.contains(pictureId)) {
                noteIdentifiers.add(pictureId);
            }
        }
    }

    public String getCountry() {
        return country;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdentifier() {
        return identifier;
    }

    public File getImagesFolder() {
        return mImagesFolder;
    }

    public File getAudioFolder() {
        return mAudioFolder;
    }

    public String getPathToPicture() {
        return mPathToPicture;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public List<String> getPlanIdentifiers() {
        return planIdentifiers;
    }

    public List<String> getPlanCount() {
        return planCount;
    }

    public List<String> getTodoIdentifiers() {
        return todoIdentifiers;
    }

    public List<String> getNoteIdentifiers() {
        return noteIdentifiers;
    }

    public List<String> getThermalIdentifiers() {
        return thermalIdentifiers;
    }

    public List<PlanModel> getPlans() {
        return plans;
    }

    public List<NoteModel> getNote() {
        return noteList;
    }

    public List<PictureModel> getPictures() {
        return pictureList;
    }

    public List<String> getPictureIdentifiers() {
        return pictureIdentifiers;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNo() {
        return streetNo;
    }

    /**
     * hasPlans, hasCalculators, hasPictureList, hasWalls, hasThermoMeasuring, hasTodo and hasNote
     * test the object lists, so they return false on a freshly loaded project until the lists are
     * set, whereas hasPictures and hasThermalList test identifier lists that fromJSON fills.
     */
    public boolean hasPlans() {
        return plans.size() > 0;
    }

    public boolean hasCalculators() {
        return calculatorList.size() > 0;
    }

    public boolean hasPictureList() {
        return pictureList.size() > 0;
    }

    /**
     * True when at least one picture identifier is not also counted as thermal. Example: 3 picture
     * ids with 1 thermal gives 3 - 1 = 2, so true; 3 ids all thermal gives 0, so false; no ids
     * fails the first test and gives false.
     */
    public boolean hasPictures() {

        if (pictureIdentifiers.size() > 0 &&
                (pictureIdentifiers.size() - getThermalIdentifiers().size()) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasThermalList() {
        return thermalIdentifiers.size() > 0;
    }

    public boolean hasWalls() {
        return wallList.size() > 0;
    }

    public boolean hasThermoMeasuring() {
        return thermoList.size() > 0;
    }

    public boolean hasTodo() {
        return todoList.size() > 0;
    }

    public boolean hasNote() {
        return noteList.size() > 0;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public boolean isModified() {
        return modified;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public void setCreatedDate(Date value) {
        this.createdDate = value;
    }

    public void setCustomerName(String value) {
        this.customerName = value;
    }

    public void setDeleted(boolean value) {
        this.isDeleted = value;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Passing true records the current time in modifiedDate; passing false clears only the flag
     * and leaves the previous modifiedDate in place.
     */
    public void setModified(final boolean modified) {
        this.modified = modified;

        if (this.modified) {
            this.modifiedDate = new Date();
        }
    }

    public void setModifiedDate(Date value) {
        this.modifiedDate = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setPhone(String value) {
        this.phone = value;
    }

    /**
     * These replace the contents of an object list only; the matching identifier list is left as
     * it is, and the project identifier is not stamped on the new items. Passing null makes addAll
     * throw NullPointerException after the list has already been cleared.
     */
    public void setPlans(List<PlanModel> value) {
        this.plans.clear();
        this.plans.addAll(value);
    }

    public void setCalculatorList(List<CalculatorModel> value) {
        this.calculatorList.clear();
        this.calculatorList.addAll(value);
    }

    public void setPictureList(List<PictureModel> value) {
        this.pictureList.clear();
        this.pictureList.addAll(value);
    }

    public void setWalls(List<WallModel> value) {
        this.wallList.clear();
        this.wallList.addAll(value);
    }

    public void setTodo(List<? extends NoteModel> value) {
        this.todoList.clear();
        this.todoList.addAll(value);
    }

    public void setNote(List<? extends NoteModel> value) {
        this.noteList.clear();
        this.noteList.addAll(value);
    }

    /**
     * Linear scan returning the first object whose identifier equals the argument, or null when
     * none does; a null argument never matches, while an element with a null identifier throws
     * NullPointerException. The other lookups below use the same scan on their own list.
     */
    public PlanModel getPlanById(String identifier) {

        for (PlanModel current : plans) {

            if (current.getIdentifier().equals(identifier)) {
                return current;
            }
        }

        return null;
    }

    public PictureModel getPictureModelById(String identifier) {

        for (PictureModel current : pictureList) {

            if (current.getIdentifier().equals(identifier)) {
                return current;
            }
        }

        return null;
    }

    public WallModel getWallById(String identifier) {

        for (WallModel current : wallList) {

            if (current.getIdentifier().equals(identifier)) {
                return current;
            }
        }

        return null;
    }

    public CalculatorModel getCalculatorById(String identifier) {

        for (CalculatorModel current : calculatorList) {

            if (current.getIdentifier().equals(identifier)) {
                return current;
            }
        }

        return null;
    }

    public NoteModel getTodoById(String identifier) {

        for (NoteModel current : todoList) {

            if (current.getIdentifier().equals(identifier)) {
                return current;
            }
        }

        return null;
    }

    public NoteModel getNoteById(String identifier) {

        for (NoteModel current : noteList) {

            if (current.getIdentifier().equals(identifier)) {
                return current;
            }
        }

        return null;
    }

    public ThermoModel getThermoById(String identifier) {

        for (ThermoModel current : thermoList) {

            if (current.getIdentifier().equals(identifier)) {
                return current;
            }
        }

        return null;
    }

    /**
     * Searches the whole pictureList without checking isThermalPicture, so it returns the same
     * match as getPictureModelById for any picture identifier.
     */
    public PictureModel getThermalImageById(String id) {

        for (PictureModel current : pictureList) {

            if (current.getIdentifier().equals(id)) {
                return current;
            }
        }

        return null;
    }

    public void setStreet(String value) {
        this.street = value;
    }

    public void setStreetNo(String value) {
        this.streetNo = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setImagesFolder(File imagesFolder) {
        mImagesFolder = imagesFolder;
    }

    public void setAudioFolder(File audioFolder) {
        mAudioFolder = audioFolder;
    }

    public void setPathToPicture(String pathToPicture) {
        mPathToPicture = pathToPicture;
    }

    public boolean isCheckboxWall() {
        return checkboxWall;
    }

    public void setCheckboxWall(boolean checkboxWall) {
        this.checkboxWall = checkboxWall;
    }

    public boolean isCheckboxDetailedPlan() {
        return checkboxDetaieldPlan;
    }

    public void setCheckboxDetailedPlan(boolean checkboxDetaieldPlan) {
        this.checkboxDetaieldPlan = checkboxDetaieldPlan;
    }

    public boolean isCheckboxPicture() {
        return checkboxPictures;
    }

    public void setCheckboxPicture(boolean checkboxPictures) {
        this.checkboxPictures = checkboxPictures;
    }

    public boolean isCheckboxAreaCalulator() {
        return checkboxAreaCalulator;
    }

    public void setCheckboxAreaCalulator(boolean checkboxAreaCalulator) {
        this.checkboxAreaCalulator = checkboxAreaCalulator;
    }

    public boolean isCheckboxThermoMeasuring() {
        return checkboxThermoMeasuring;
    }

    public void setCheckboxThermoMeasuring(boolean checkboxThermoMeasuring) {
        this.checkboxThermoMeasuring = checkboxThermoMeasuring;
    }

    public boolean isCheckboxThermalImages() {
        return checkboxThermalImages;
    }

    public void setCheckboxThermalImages(boolean checkboxThermalImages) {
        this.checkboxThermalImages = checkboxThermalImages;
    }

    public boolean isCheckboxQuickSketch() {
        return checkboxQuickSketch;
    }

    public void setCheckboxQuickSketch(boolean checkboxQuickSketch) {
        this.checkboxQuickSketch = checkboxQuickSketch;
    }

    public void setUserRole(int role) {
        this.userRole = role;
    }

    public int getUserRole() {
        return userRole;
    }

    /**
     * identifier, both dates, every flag, userRole, each identifier list and
     * thermalImageImportedDate are written unconditionally, while null string fields are left out.
     * If a put throws, the exception is logged and the partly filled object is returned rather
     * than null, unlike fromJSON.
     */
    public JSONObject toJSON() {

        JSONObject json = new JSONObject();

        try {
            json.put("identifier", identifier);
            json.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            json.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));

            if (name != null) {
                json.put("name", name);
            }
            if (customerName != null) {
                json.put("customerName", customerName);
            }
            if (street != null) {
                json.put("street", street);
            }
            if (streetNo != null) {
                json.put("streetNo", streetNo);
            }
            if (zipCode != null) {
                json.put("zipCode", zipCode);
            }
            if (city != null) {
                json.put("city", city);
            }
            if (country != null) {
                json.put("country", country);
            }
            if (phone != null) {
                json.put("phone", phone);
            }
            if (email != null) {
                json.put("email", email);
            }


            json.put("checkboxDetailedPlan", checkboxDetaieldPlan);
            json.put("checkboxAreaCalulator", checkboxAreaCalulator);
            json.put("checkboxThermoMeasuring", checkboxThermoMeasuring);
            json.put("checkboxThermalImages", checkboxThermalImages);
            json.put("checkboxWall", checkboxWall);
            json.put("checkboxPicture", checkboxPictures);
            json.put("checkboxQuickSketch", checkboxQuickSketch);
            json.put("userRole", userRole);

            // Each identifier list is copied element by element into a new JSONArray, so later
            // changes to the lists do not alter the returned object.
            JSONArray planArray = new JSONArray();

            for (String reference : this.planIdentifiers) {
                planArray.put(reference);
            }

            json.put("planIdentifiers", planArray);

            JSONArray planArray2 = new JSONArray();

            for (String reference : this.planCount) {
                planArray2.put(reference);
            }

            // Written under "planCounter", the key fromJSON reads back into planCount.
            json.put("planCounter", planArray2);

            JSONArray pictureArray = new JSONArray();

            for (String reference : this.pictureIdentifiers) {
                pictureArray.put(reference);
            }

            json.put("pictureIdentifiers", pictureArray);

            JSONArray wallArray = new JSONArray();

            for (String reference : this.wallIdentifiers) {
                wallArray.put(reference);
            }

            json.put("wallIdentifiers", wallArray);


            JSONArray thermoArray = new JSONArray();

            for (String reference : this.thermoIdentifiers) {
                thermoArray.put(reference);
            }

            json.put("thermoIdentifiers", thermoArray);

            JSONArray calculatorArray = new JSONArray();

            for (String reference : this.calculatorIdentifiers) {
                calculatorArray.put(reference);
            }

            json.put("calculatorIdentifiers", calculatorArray);

            JSONArray todoIdentifiers = new JSONArray();

            for (String reference : this.todoIdentifiers) {
                todoIdentifiers.put(reference);
            }

            json.put("todoIdentifiers", todoIdentifiers);

            JSONArray noteIdentifiers = new JSONArray();

            for (String reference : this.noteIdentifiers) {
                noteIdentifiers.put(reference);
            }

            json.put("noteIdentifiers", noteIdentifiers);

            JSONArray thermalIdentifiers = new JSONArray();

            for (String reference : this.thermalIdentifiers) {
                thermalIdentifiers.put(reference);
            }

            json.put("thermalIdentifiers", thermalIdentifiers);

            // Written even when dataImportedDate is null; fromJSON parses it back only if the
            // stored string is non-empty.
            json.put("dataImportedDate", JsonUtils.dateToRfc3339(dataImportedDate));

            if (thermalImageImportedName != null) {
                json.put("thermalImageImportedName", thermalImageImportedName);
            }
            json.put("thermalImageImportedDate", thermalImageImportedDate);

        } catch (JSONException e) {
            Log.e("ProjectModel ", "JSONException ", e);
        }

        return json;
    }

    /**
     * Only acts on a plan that plans.contains reports. List.remove(Object) on the identifier lists
     * drops the first matching string. planCount is touched only for non-quick-sketch plans,
     * mirroring addPlan, and the result is that of removing the object itself.
     */
    public boolean removePlan(PlanModel plan) {

        if ((plan != null) && (plans.contains(plan))) {
            String id = plan.getIdentifier();
            planIdentifiers.remove(id);

            if (!plan.isQuickSketch()) {

                planCount.remove(id);
            }

            return plans.remove(plan);
        }

        return false;
    }

    /**
     * Removes the identifier first and then the object; returns false for null or for an object
     * not in the list, leaving the identifier list untouched in that case. removeWall,
     * removeThermoModel, removeTodo and removeNote below work the same way on their own pairs.
     */
    public boolean removeCalculator(CalculatorModel calculator) {

        if ((calculator != null) && (calculatorList.contains(calculator))) {

            String id = calculator.getIdentifier();
            calculatorIdentifiers.remove(id);

            return calculatorList.remove(calculator);
        }

        return false;
    }

    /**
     * Every picture's id is taken out of pictureIdentifiers, and a thermal picture's id out of
     * thermalIdentifiers as well, as addPictureModel listed it in both.
     */
    public boolean removePictureModel(PictureModel image) {

        if ((image != null) && (pictureList.contains(image))) {

            String id = image.getIdentifier();

            if (image.isThermalPicture()){
                thermalIdentifiers.remove(id);
            }
            pictureIdentifiers.remove(id);
            return pictureList.remove(image);
        }

        return false;
    }

    public boolean removeWall(WallModel wall) {

        if ((wall != null) && (wallList.contains(wall))) {

            String id = wall.getIdentifier();
            wallIdentifiers.remove(id);

            return wallList.remove(wall);
        }

        return false;
    }

    public boolean removeThermoModel(ThermoModel thermo) {

        if ((thermo != null) && (thermoList.contains(thermo))) {

            String id = thermo.getIdentifier();
            thermoIdentifiers.remove(id);

            return thermoList.remove(thermo);
        }

        return false;
    }

    public boolean removeTodo(NoteModel todo) {

        if ((todo != null) && (todoList.contains(todo))) {

            String id = todo.getIdentifier();
            todoIdentifiers.remove(id);

            return todoList.remove(todo);
        }

        return false;
    }

    public boolean removeNote(NoteModel note) {

        if ((note != null) && (noteList.contains(note))) {

            String id = note.getIdentifier();
            noteIdentifiers.remove(id);

            return noteList.remove(note);
        }

        return false;
    }

    public Date getDataImportedDate() {
        return dataImportedDate;
    }

    public void setDataImportedDate(Date dataImportedDate) {
        this.dataImportedDate = dataImportedDate;
    }

    public List<ThermoModel> getThermoList() {
        return thermoList;
    }

    public List<String> getThermoIdentifiers() {
        return thermoIdentifiers;
    }

    /**
     * Like the other list setters, this swaps the object contents only; thermoIdentifiers is not
     * rebuilt from the new items.
     */
    public void setThermoList(List<ThermoModel> value) {
        this.thermoList.clear();
        this.thermoList.addAll(value);
    }

    /**
     * Adds one identifier to thermoIdentifiers, only if it is not already present, so repeated
     * calls keep a single copy; no object is added to thermoList.
     */
    public void setThermoIdentifiers(String id) {

        if (!thermoIdentifiers.contains(id)) {
            thermoIdentifiers.add(id);
        }
    }

    /**
     * Appends a single plan identifier if absent; unlike addPlan it adds nothing to plans or
     * planCount.
     */
    public void setPlanIdentifiers(String identifier) {

        if (!planIdentifiers.contains(identifier)) {
            planIdentifiers.add(identifier);
        }
    }

    /**
     * Appends a single picture identifier if absent without touching pictureList or
     * thermalIdentifiers, so hasPictures counts such an identifier as a non-thermal picture.
     */
    public void setPictureIdentifiers(String identifier) {

        if (!pictureIdentifiers.contains(identifier)) {
            pictureIdentifiers.add(identifier);
        }
    }
}
