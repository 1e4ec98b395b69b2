/*
 * Lets the user crop the image given as the intent's data Uri to a fixed 1:1 area and returns the
 * stored crop's Uri as the activity result. Save requests the crop asynchronously and finishes
 * from the completion callback. Cancel finishes at once with RESULT_CANCELED.
 */
package me.brivira.sendeeapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImageView;

import me.brivira.sendeeapp.R;
import me.brivira.sendeeapp.util.ImageUtil;
import me.brivira.sendeeapp.widget.FontButton;

public class ImageCropActivity extends BaseActivity implements View.OnClickListener{

    private CropImageView cropImageView;
    private FontButton btnCancel;
    private FontButton btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        cropImageView = this.findViewById(R.id.cropImageView);
        btnCancel = findViewById(R.id.btnCancel);
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        cropImageView.setImageUriAsync(getIntent().getData());
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setGuidelines(CropImageView.Guidelines.ON);
        // From API 28 the crop outline is a rectangle, below that an oval; either way the fixed
        // 1:1 ratio set above keeps it square or circular.
        cropImageView.setCropShape(Build.VERSION.SDK_INT >= 28 ? CropImageView.CropShape.RECTANGLE : CropImageView.CropShape.OVAL);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setAutoZoomEnabled(true);
        cropImageView.setShowProgressBar(true);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btnSave:
                // The listener is set before getCroppedImageAsync, so it is in place when the
                // result arrives.
                cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
                    @Override
                    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                        Uri imageUri = ImageUtil.storeImage(ImageCropActivity.this, result.getBitmap());
                        // If storeImage returns null, the outcome is RESULT_CANCELED, so the
                        // caller sees the same result as for Cancel.
                        if(imageUri != null){
                            Intent i = new Intent();
                            i.setData(imageUri);
                            setResult(RESULT_OK, i);
                        }else {
                            setResult(RESULT_CANCELED);
                        }
                        // For Save, finish runs only here, after the asynchronous crop completes,
                        // and not from the click itself.
                        finish();
                    }
                });
                cropImageView.getCroppedImageAsync();
                break;
            case R.id.btnCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
