/*
 * Lets the user crop an image read from the path in the intent's texturePath extra, writes the
 * crop as logo.jpeg in the data directory and reports the result by broadcast. onCreate decodes
 * the image and, only when the storage permission check passes, inflates the layout and routes the
 * save, cancel and rotate buttons to onClick. Saving goes through saveBitmap and then announces
 * LOGO_IMPORT_OK or LOGO_IMPORT_ERROR. Save and cancel both leave through onBackPressed, which
 * deletes Templogo.jpeg from the data directory.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.crop.CropImageView;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogoCropActivity extends AbstractBaseActivity implements View.OnClickListener {
    private Button cancelButton;
    private Button cropButton;
    private CropImageView cropImageView;
    private ImageButton fullImage;
    private String path;
    private String fileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        path = extras.getString("texturePath");
        fileName = extras.getString("picture.jpeg");

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null is
        // what the crop view then receives.
        Bitmap decodeFile = BitmapFactory.decodeFile(path);

        super.onCreate(savedInstanceState);
        // Without storage permission the activity is restarted and no layout or listeners are set
        // up.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
        } else {
            setContentView(R.layout.crop_logo);

            cropImageView = (CropImageView) findViewById(R.id.cropImageView);
            cropImageView.setImageBitmap(decodeFile);
            this.cropButton = (Button) findViewById(R.id.btn_save);
            this.cropButton.setOnClickListener(this);
            this.fullImage = (ImageButton) findViewById(R.id.buttonCropOriginal);
            this.fullImage.setOnClickListener(this);
            this.cancelButton = (Button) findViewById(R.id.btn_cancel_crop);
            this.cancelButton.setOnClickListener(this);
            // The crop frame uses the RATIO_26_7 mode with a minimum frame size of 20 dp.
            cropImageView.setCropMode(CropImageView.CropMode.RATIO_26_7);
            cropImageView.setMinFrameSizeInDp(20);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                cropButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));
                // The output always has the fixed name logo.jpeg, so each save replaces the
                // previous logo file.
                File logoImg = new File(FileUtils.getDataDir().toString(), "logo.jpeg");
                saveBitmap(cropImageView.getCroppedBitmap(), logoImg);
                // saveBitmap returns nothing, so success is judged by whether the file now exists.
                if (!logoImg.exists()) {
                    broadcastIntent("LOGO_IMPORT_ERROR", null);
                    break;
                } else {
                    BitmapUtils.deleteImageFiles(new File(FileUtils.getDataDir().toString(), "Templogo.jpeg"));
                    // ORIENTATION_FLAG is true only when the crop is wider than tall: a 260x70
                    // crop gives true, while a 70x70 or 70x260 crop gives false.
                    broadcastIntentWithOrientation("LOGO_IMPORT_OK", null,
                        cropImageView.getCroppedBitmap().getWidth() > cropImageView.getCroppedBitmap().getHeight());
                    onBackPressed();
                    break;
                }
            case R.id.btn_cancel_crop:
                cancelButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));
                File dir = FileUtils.getDirectory("projects");
                File pictureDir = new File(dir, "wallPictures");

                if (!pictureDir.exists()) {
                    pictureDir.mkdir();
                }

                // If mkdir did not create the folder, mkdirs is tried, which also creates missing
                // parent directories.
                if (!pictureDir.exists()) {
                    pictureDir.mkdirs();
                }
                BitmapUtils.deleteImageFiles(new File(FileUtils.getDataDir().toString(), "Templogo.jpeg"));
                onBackPressed();
                break;
            case R.id.buttonCropOriginal:
                cropOriginal();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The temporary Templogo.jpeg is removed on every back exit, including the ones taken
        // after save and cancel.
        BitmapUtils.deleteImageFiles(new File(FileUtils.getDataDir().toString(), "Templogo.jpeg"));
        super.onBackPressed();
    }

    private void cropOriginal() {
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
        cropImageView.setPrevPointsNull();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * Same as broadcastIntent, plus a boolean ORIENTATION_FLAG extra that receivers can read.
     */
    private void broadcastIntentWithOrientation(String action, String picturePath, boolean isLandscapeOrientation) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (picturePath != null) {
            intent.putExtra("PICTURE_PATH", picturePath);
        }
        intent.putExtra("ORIENTATION_FLAG", isLandscapeOrientation);
        sendBroadcast(intent);
    }

    private void saveBitmap(Bitmap bitmap, File target) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            // Compresses at JPEG quality 70. OutOfMemoryError is caught separately because it is
            // an Error, not an Exception, and every failure broadcasts LOGO_IMPORT_ERROR with the
            // target path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        } catch (FileNotFoundException e) {
            broadcastIntent("LOGO_IMPORT_ERROR", target.toString());
        } catch (OutOfMemoryError e2) {
            broadcastIntent("LOGO_IMPORT_ERROR", target.toString());
        } catch (Exception e3) {
            broadcastIntent("LOGO_IMPORT_ERROR", target.toString());
        } finally {
            // The stream is closed whether or not compression succeeded, and a failure while
            // closing is ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e4) {
                }
            }
        }
    }

    private void broadcastIntent(String action, String picturePath) {
        Intent intent = new Intent();
        intent.setAction(action);
        // PICTURE_PATH is added only for a non-null path, so the error sent from onClick carries
        // no path.
        if (picturePath != null) {
            intent.putExtra("PICTURE_PATH", picturePath);
        }
        sendBroadcast(intent);
    }
}
