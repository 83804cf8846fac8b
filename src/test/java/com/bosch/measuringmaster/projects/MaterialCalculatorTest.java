package com.bosch.measuringmaster.projects;

import android.view.View;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorActivity;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorListActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaterialCalculatorTest {

    @Test
    public void chosenWallIsListedWithItsAreas() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat", "Alice");
        assertFalse(project.findViewById(R.id.btn_Material_Calculator).isEnabled());
        AppFlow.addWall(project, "North", null);
        assertTrue(project.findViewById(R.id.btn_Material_Calculator).isEnabled());
        AppFlow.click(project, R.id.btn_Material_Calculator);
        MaterialCalculatorActivity choose = AppFlow.follow(project, MaterialCalculatorActivity.class);
        assertFalse(choose.findViewById(R.id.btn_calculate).isEnabled());
        AppFlow.click(choose, R.id.btn_choose);
        assertTrue(choose.findViewById(R.id.btn_calculate).isEnabled());
        AppFlow.click(choose, R.id.btn_calculate);
        MaterialCalculatorListActivity list = AppFlow.follow(choose, MaterialCalculatorListActivity.class);

        // an unmeasured wall counts 2450 mm by 2450 mm on each side: 6.0025 m2 = 64.61 ft2 per side,
        // shown in the unit's feet-inch notation
        View page = list.findViewById(R.id.wall_screen);
        assertEquals("North", AppFlow.text(page, R.id.unattachedWalls_wall));
        assertEquals("64′7″ 5/16²", AppFlow.text(page, R.id.value_wall_area1_wall));
        assertEquals("64′7″ 5/16²", AppFlow.text(page, R.id.value_wall_area2_wall));
        assertEquals("129′2″ 21/32²", AppFlow.text(page, R.id.value_total_wall_area_wall));
    }
}
