/*
 * Sets the shared static flag sRemoveImage to true and closes itself at once, without showing any
 * layout.
 */
package com.bosch.measuringmaster.ui.activity;

import android.os.Bundle;

public class RemoveProjectPhotoActivity extends AbstractBaseActivity {

    /**
     * Public and static, so other code can read and reset it after this activity has finished.
     */
    public static boolean sRemoveImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sRemoveImage = true;
        finish();
    }
}
