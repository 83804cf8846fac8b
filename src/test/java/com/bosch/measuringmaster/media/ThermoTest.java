package com.bosch.measuringmaster.media;

import android.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ThermoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThermoTest {

    /** A new thermo measurement of a new project, its photo taken. */
    static ThermoActivity openWithPhoto() throws Exception {
        RetrieveCustomerData project = MediaFlow.newProject("Cellar").get();
        AppFlow.click(project, R.id.lyt_thermo_measuring);
        AppFlow.click(project, R.id.imageCreateIcon);
        DialogFragment dialog = (DialogFragment) project.getFragmentManager().findFragmentByTag("thermoDialog");
        ((EditText) dialog.getView().findViewById(R.id.thermo_edit_text)).setText("North wall");
        dialog.getView().findViewById(R.id.saveButton_thermo).performClick();
        AppFlow.idle();
        ThermoActivity thermo = AppFlow.follow(project, ThermoActivity.class);
        MediaFlow.takePhoto(thermo);
        return thermo;
    }

    @Test
    public void photoGetsACrossHairWithTheDetectorMeasurement() throws Exception {
        ThermoActivity thermo = openWithPhoto();
        thermo.findViewById(R.id.thermo_bootomLLView).findViewById(R.id.menu_create).performClick();
        AppFlow.idle();
        View canvas = thermo.findViewById(R.id.thermo_draw_view);
        tap(canvas, 160, 200);
        assertEquals(1, thermo.currentThermo.getAllCrossHairs().size());
        // the thermo detector's reading (no device protocol for it exists; it arrives through the Bluetooth listener)
        thermo.didReceiveGISMeasurement(reading(21.5f, 19f, 55f));
        AppFlow.idle();
        thermo.onBackPressed();
        AppFlow.idle();

        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel saved = fresh.getProjectById(MeasuringMasterApp.getSelectedprojID(), 20f);
        fresh.loadProjectThermo(saved, 20f);
        ThermoModel model = saved.getThermoList().get(0);
        assertEquals("North wall", model.getName());
        assertTrue(new File(model.getPathToPicture()).length() > 0);
        CrossHairModel crossHair = model.getAllCrossHairs().get(0);
        assertEquals(21.5f, crossHair.getThermoMeasurement().getTempIR(), 0.001f);
        assertEquals(55f, crossHair.getThermoMeasurement().getHumidity(), 0.001f);
    }

    @Test
    public void detectorReadingsGoToTheRightCrossHair() throws Exception {
        ThermoActivity thermo = openWithPhoto();
        View canvas = thermo.findViewById(R.id.thermo_draw_view);
        ThermoMeasurement first = reading(21.5f, 19f, 55f), second = reading(16f, 19f, 60f), third = reading(24f, 20f, 50f);
        // without a cross hair the reading waits for the next one placed (the cross-hair tool is taken up)
        thermo.findViewById(R.id.thermo_bootomLLView).findViewById(R.id.menu_select).performClick();
        thermo.didReceiveGISMeasurement(first);
        AppFlow.idle();
        assertTrue(thermo.currentThermo.getAllCrossHairs().isEmpty());
        tap(canvas, 100, 150);
        CrossHairModel a = thermo.currentThermo.getAllCrossHairs().get(0);
        assertSame(first, a.getThermoMeasurement());
        // a measured cross hair keeps its value even while selected
        thermo.didReceiveGISMeasurement(second);
        AppFlow.idle();
        assertSame(first, a.getThermoMeasurement());
        tap(canvas, 220, 300);
        CrossHairModel b = thermo.currentThermo.getAllCrossHairs().get(1);
        assertSame(second, b.getThermoMeasurement());
        // unless the user chose to edit it (long press, first option)
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        AppFlow.idle(Duration.ofMillis(800));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 150, 0));
        AppFlow.idle();
        DialogFragment options = (DialogFragment) thermo.getFragmentManager().findFragmentByTag("crossHairOptions");
        ((ListView) options.getView().findViewById(R.id.thermo_option_list_view)).performItemClick(null, 0, 0);
        AppFlow.idle();
        thermo.didReceiveGISMeasurement(third);
        AppFlow.idle();
        assertSame(third, a.getThermoMeasurement());
        assertSame(second, b.getThermoMeasurement());
    }

    static ThermoMeasurement reading(float surface, float ambient, float humidity) {
        ThermoMeasurement m = new ThermoMeasurement();
        m.setTempIR(surface);
        m.setTempAmb(ambient);
        m.setHumidity(humidity);
        m.setTempIRAvg(surface);
        m.setTempDewPoint(9.8f);
        m.setEmissionDegree(0.95f);
        return m;
    }

    static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppFlow.idle();
    }
}
