package com.bosch.measuringmaster;

import android.view.View;
import android.widget.GridView;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToAnEmptyProjectOverview() {
        MainActivity main = AppFlow.start();
        assertSame(main.getApplication(), MeasuringMasterApp.getMMApplication());
        assertNotNull(MeasuringMasterApp.getProjectManager(main));
        assertNotNull(((GridView) main.findViewById(R.id.grid_view_projects)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutCreateProjectListEmpty).getVisibility());
    }
}
