/*
 * Robolectric tests of the picture screen, where shapes drawn on a photo take measurements from a
 * laser meter. openWithPhoto creates a picture named "Window" in a new project and takes its
 * photo, and each test starts from there. The tests cover a measured, recoloured line with a note
 * that is saved and read back, which measurement types a rectangle accepts and how they are
 * converted, highlighter dates, selecting a circle by its outline, a volume field that survives a
 * settings change, and process death while a delete question is open. Shapes are read back through
 * the static PictureActivity.getPlan(), and the result helper builds the measurements handed
 * straight to didReceiveGLMMeasurement.
 */
package com.bosch.measuringmaster.media;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.popover.MenuValueField;
import com.bosch.measuringmaster.ui.fragment.PictureListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import remote.lasermeter.LaserMeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /**
     * Only the first test attaches a meter; detach runs after each test and skips when none was
     * made.
     */
    private LaserMeterStandIn meter;

    @After
    public void detach() {
        if (meter != null) meter.detach();
    }

    /** A new picture of a new project, its photo taken. */
    static PictureActivity openWithPhoto(RetrieveCustomerData project) throws Exception {
        // Creates the picture through the new-picture dialog found by its tag and saves it under
        // the name "Window".
        AppFlow.saveNew(project, R.id.lyt_pictures, R.id.imageCreateIcon, "pictureDialog", R.id.picture_edit_text,
                R.id.saveButton_picture, "Window");
        PictureActivity picture = AppFlow.follow(project, PictureActivity.class);
        MediaFlow.takePhoto(picture);
        return picture;
    }

    @Test
    public void photoGetsAMeasuredLine() throws Exception {
        meter = LaserMeterStandIn.syncMeter();
        // The meter is attached, and connected through the main screen, before the project opens
        // so that its results reach the picture.
        meter.attach();
        MainActivity main = AppFlow.start();
        AppFlow.connect(main);
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(main, "Kitchen", "Bob");
        PictureActivity picture = openWithPhoto(project.get());
        View menu = picture.findViewById(R.id.picture_bootomLLView);
        menu.findViewById(R.id.menu_create).performClick();
        menu.findViewById(R.id.menu_create_line).performClick();
        AppFlow.idle();
        View canvas = picture.findViewById(R.id.glm_picture_draw_view);
        // A horizontal drag of 200 px draws one wall line, which is then read from the static
        // plan.
        AppFlow.drag(canvas, 100, 200, 300, 200);
        WallLineModel line = PictureActivity.getPlan().getAllWallLines().get(0);
        // The target is 1.234 m; the saved line later reads 1234.0, so the length is stored in
        // millimetres.
        meter.setTarget(1.234f);
        meter.pressMeasureButton();
        meter.pressMeasureButton();
        // The result arrives asynchronously, so the test waits until the line has a length.
        AppFlow.await("the measurement", () -> line.getMeasureLength1() > 0);
        // the select tool opens its popover; a tap on a colour recolours it
        menu.findViewById(R.id.menu_select).performClick();
        AppFlow.idle();
        ((ViewGroup) picture.findViewById(R.id.menuItemList)).getChildAt(1).findViewById(R.id.menu_item_name).performClick();
        AppFlow.idle();
        GridView colours = picture.findViewById(R.id.wall_color);
        View swatch = colours.getChildAt(2);
        // Taps the centre of the third swatch, so the line should take colour index 2.
        AppFlow.tap(colours, swatch.getX() + swatch.getWidth() / 2f, swatch.getY() + swatch.getHeight() / 2f);
        assertEquals(WallLineModel.wallColors[2], line.getWallColor());
        // a text beside it
        AppFlow.click(picture, R.id.menu_text);
        AppFlow.tap(canvas, 150, 350);
        EditText text = ((DialogFragment) picture.getFragmentManager().findFragmentByTag("noteDialog")).getView().findViewById(R.id.txt_edit_note);
        text.setText("Cracked sill");
        // The done action of the keyboard commits the note text.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
        // Leaving the screen saves the picture, which the read below depends on.
        picture.onBackPressed();
        AppFlow.idle();

        // saved: a fresh start reads the photo and its measured line back
        ProjectModel saved = ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(MeasuringMasterApp.getSelectedprojID(), 20f);
        PictureModel photo = saved.getPictures().get(0);
        assertEquals("Window", photo.getName());
        assertTrue(new File(photo.getPathToPicture()).length() > 0);
        assertEquals(1, photo.getAllWallLines().size());
        assertEquals(1234.0, photo.getAllWallLines().get(0).getMeasureLength1(), 0.01);
        assertEquals("Cracked sill", photo.getAllNotes().get(0).getNoteTextBoxElements().get(0).getText());
        // and listed on the project screen
        project.pause().resume();
        AppFlow.idle();
        GridView pictures = project.get().findViewById(R.id.grid_view_plans);
        assertEquals("Window", AppFlow.text(pictures.getAdapter().getView(1, null, pictures), R.id.label_plan_name));
    }

    @Test
    public void meterResultsGoOnlyToAMatchingShape() throws Exception {
        PictureActivity picture = openWithPhoto(AppFlow.createProject(AppFlow.start(), "Kitchen", "Bob"));
        View menu = picture.findViewById(R.id.picture_bootomLLView);
        menu.findViewById(R.id.menu_create).performClick();
        menu.findViewById(R.id.menu_create_rectangle).performClick();
        AppFlow.idle();
        AppFlow.drag(picture.findViewById(R.id.glm_picture_draw_view), 80, 150, 240, 300);
        WallRectModel rect = PictureActivity.getPlan().getAllWallRects().get(0);
        // a distance does not fit a rectangle
        picture.didReceiveGLMMeasurement(result(1, 2.5f), false);
        AppFlow.idle();
        assertEquals(picture.getString(R.string.invalid_measurement_assignment), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rect.getMeasureLength1(), 0);
        // an area in square metres is kept in square millimetres
        picture.didReceiveGLMMeasurement(result(2, 1.5f), false);
        AppFlow.idle();
        // Type 2 is an area: 1.5 m² times 1,000,000 gives 1,500,000 mm².
        assertEquals(1500000, rect.getMeasureLength1(), 1);
    }

    @Test
    public void aNewHighlighterStrokeIsCreatedWhenItIsDrawn() throws Exception {
        PictureActivity picture = openWithPhoto(AppFlow.createProject(AppFlow.start(), "Kitchen", "Bob"));
        View menu = picture.findViewById(R.id.picture_bootomLLView);
        menu.findViewById(R.id.menu_create).performClick();
        menu.findViewById(R.id.menu_highlighter).performClick();
        AppFlow.idle();
        AppFlow.drag(picture.findViewById(R.id.glm_picture_draw_view), 80, 150, 240, 300);
        HighlighterModel stroke = PictureActivity.getPlan().getAllHighlighters().get(0);
        // A stroke that was just drawn has never been edited, so its created and modified dates
        // are equal.
        assertEquals(stroke.getModifiedDate(), stroke.getCreatedDate());
    }

    /** A tap on a circle marker's outline, 20 degrees round from its right-hand end, selects it. */
    @Test
    public void aTapOnACircleMarkersOutlineSelectsIt() throws Exception {
        PictureActivity picture = openWithPhoto(AppFlow.createProject(AppFlow.start(), "Kitchen", "Bob"));
        View menu = picture.findViewById(R.id.picture_bootomLLView);
        menu.findViewById(R.id.menu_create).performClick();
        menu.findViewById(R.id.menu_create_circle).performClick();
        AppFlow.idle();
        View canvas = picture.findViewById(R.id.glm_picture_draw_view);
        AppFlow.drag(canvas, 60, 100, 260, 300); // centre (160, 200), radius 100
        WallRectModel circle = PictureActivity.getPlan().getAllCircleMarkers().get(0);
        menu.findViewById(R.id.menu_select).performClick();
        AppFlow.idle();
        // Point (300, 400) lies about 244 px from the centre (√(140²+200²)), far outside the
        // circle, so nothing is selected.
        AppFlow.tap(canvas, 300, 400);
        assertFalse(circle.isSelected());
        // The point at 20° is about (253.97, 234.20), which lies on the circle's outline at radius
        // 100.
        AppFlow.tap(canvas, 160 + (float) (100 * Math.cos(Math.toRadians(20))),
                200 + (float) (100 * Math.sin(Math.toRadians(20))));
        assertTrue(circle.isSelected());
    }

    /** A volume in the Taiwanese unit keeps its value in the open popover when the settings change. */
    @Test
    public void taiwaneseVolumeKeepsItsValueWhenTheSettingsChange() throws Exception {
        PictureActivity picture = openWithPhoto(AppFlow.createProject(AppFlow.start(), "Kitchen", "Bob"));
        AppSettings settings = MeasuringMasterApp.getSettingsManager(picture).getAppSettings();
        // The unit is set before the rectangle is drawn, so the volume is shown in that unit from
        // the start.
        settings.setUnit(Unit.尺);
        View menu = picture.findViewById(R.id.picture_bootomLLView);
        menu.findViewById(R.id.menu_create).performClick();
        menu.findViewById(R.id.menu_create_rectangle).performClick();
        AppFlow.idle();
        View canvas = picture.findViewById(R.id.glm_picture_draw_view);
        AppFlow.drag(canvas, 80, 150, 240, 300);
        picture.didReceiveGLMMeasurement(result(3, 2.5f), false); // 2.5 m3
        AppFlow.idle();
        menu.findViewById(R.id.menu_select).performClick();
        AppFlow.idle();
        // (160, 220) lies inside the rectangle drawn from (80, 150) to (240, 300); tapping it
        // selects the rectangle and opens its popover.
        AppFlow.tap(canvas, 160, 220);
        MenuValueField volume = volumeField(picture.getWindow().getDecorView());
        double shown = volume.getValueInMM();
        // Changing the decimal places twice sends two settings changes and ends at 2 places. The
        // field's millimetre value must not drift by more than 0.001.
        settings.setDecimalPlaces(3);
        settings.setDecimalPlaces(2);
        AppFlow.idle();
        assertEquals(shown, volume.getValueInMM(), 0.001);
    }

    /**
     * Searches the view tree depth-first and returns the first MenuValueField that holds a volume,
     * or null. A view that is not a ViewGroup fails the loop test at once.
     */
    private static MenuValueField volumeField(View view) {
        if (view instanceof MenuValueField && ((MenuValueField) view).isVolumeMeasurement()) {
            return (MenuValueField) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MenuValueField found = volumeField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The process dies while the delete question for a picture is open: the list comes back, the picture stays. */
    @Test
    public void deleteQuestionOpenWhenTheProcessDies() throws Exception {
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(AppFlow.start(), "Kitchen", "Bob");
        // Going back from the picture saves it, so the project screen lists it after the resume
        // below.
        openWithPhoto(project.get()).onBackPressed();
        project.pause().resume();
        AppFlow.idle();
        GridView pictures = project.get().findViewById(R.id.grid_view_plans);
        // The delete icon at grid position 1 opens the delete question for the saved picture.
        pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.icon_delete_plan).performClick();
        AppFlow.idle();
        PictureListFragment.currentPlan = null; // the statics die with the process
        RetrieveCustomerData back = AppFlow.recreateAfterProcessDeath(project);
        // After the restart the delete question is not restored, and the grid still has both of
        // its entries, so the picture was not deleted.
        assertNull(back.getFragmentManager().findFragmentByTag("MyDialog"));
        assertEquals(2, ((GridView) back.findViewById(R.id.grid_view_plans)).getCount());
    }

    /**
     * Builds a meter result from a type code and a value. In these tests 1 is a distance, 2 an
     * area in m² and 3 a volume in m³.
     */
    static DistanceMeasurement result(int type, float value) {
        DistanceMeasurement m = new DistanceMeasurement();
        m.setResultType(type);
        m.setResultValue(value);
        return m;
    }
}
