package com.cydeto.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.cydeto.Server.Send.InputFrame;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ImageFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Handles images shared from other apps. Each image goes through a square crop, the results are
 * collected in SendCydetoActivity.imagesStack, and then InputActivity is opened.
 */
public class CameraFromShareActivity extends Activity {


    /**
     * Set once any crop returns data. Once all crops are done it decides between opening
     * InputActivity and just finishing.
     */
    boolean wasDataRecived = false;
    ArrayList<Bitmap> bitmaps;
    private static final int CROP_INTENT_CODE = 123;
    private static final int CAMERA_INTENT_CODE = 223;
    /**
     * Crops are capped at 300 by 300 pixels.
     */
    private static final int IMAGE_SIZE = 300;

    Context context;
    /*
    * each time we get a uri to an image we push it to a LinkedList, when it is "finished" it pops itself from the satck and calls
    * start on the next if it's not empty
    * */
    LinkedList<Crop> intentsCrop;
    ArrayList<String> uriList = new ArrayList<String>();

    public static final int MAX_COUNT_IMAGES = 4;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmaps = new ArrayList<Bitmap>();
        intentsCrop = new LinkedList<Crop>();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        context = this;
        AnalyticTracking.getInstance().sendEvent("ui_action","enter_app", "gallery", null );
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle("Working...");
        dialog.setMessage("We're loading your pic's :)");
        dialog.show();
        // Only image MIME types are accepted. Any other action or type closes the activity at
        // once.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/")) {
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                // With more than MAX_COUNT_IMAGES images nothing is queued, so the activity
                // finishes without starting a crop.
                if (imageUris.size() > MAX_COUNT_IMAGES){
                    Toast.makeText(getApplicationContext(), "can't select more then " + MAX_COUNT_IMAGES + " pic's",Toast.LENGTH_SHORT).show();
                    finish();
                }
                else
                {
                    // imagesStack is static and shared, so it is emptied first to keep frames from
                    // an earlier share out of this batch.
                    if (SendCydetoActivity.imagesStack != null)
                        SendCydetoActivity.imagesStack.clear();
                    else
                        SendCydetoActivity.imagesStack = new ArrayList<InputFrame>();
                    // push adds to the front of the list and pop takes from the front, so the last
                    // shared image is cropped first.
                    for (int i = 0; i < imageUris.size(); i++) {
                            buildCropIntent(imageUris.get(i), i);
                        }
                    }
                // store imageUris in lits and start croper on the first then pop it and start croper on the next
            }
            dialog.dismiss();
        } else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A single image joins the pictures already taken, so there must be room for it.
            if (SendCydetoActivity.imagesStack.size() >= MAX_COUNT_IMAGES) {
                Toast.makeText(getApplicationContext(), "can't select more then " + MAX_COUNT_IMAGES + " pic's",Toast.LENGTH_SHORT).show();
                finish();
            } else if (imageUri != null) {
                buildCropIntent(imageUri, 0);
            }
            dialog.dismiss();
        } else {
            dialog.dismiss();
            finish();
        }

        if (!intentsCrop.isEmpty()) {
            // Cleared on the intent itself (getExtras() is a copy), so a recreated activity does
            // not queue the crops again.
            intent.replaceExtras((Bundle) null);
            saveUriList();
            // Only the first crop starts here. Each following one is started from onActivityResult
            // when the previous crop returns.
            intentsCrop.pop().start(this);
        }
    }


    @Override
       protected void onStart() {
           super.onStart();
           AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
       }

       @Override
       protected void onStop() {
           super.onStop();
           AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
       }

    /**
     * Save Uri's to SharedPreferences.
     */
    private void saveUriList() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int noOfUris = uriList.size();
        editor.putInt("URI_LIST_SIZE", noOfUris);
        for( int i = 0; i < noOfUris; i++) {
            editor.remove("URI_" + i); // only if changing list size
            editor.putString("URI_" + i, uriList.get(i));
        }

        // commit writes synchronously, so the list is stored before the crop screen takes over and
        // this process may be killed.
        editor.commit();
    }


    /**
     * Retrieve Uri's from SharedPreferences.
     */
    private void loadUriList() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (uriList == null) {
            uriList = new ArrayList<String>();
        }
        else {
            uriList.clear();
        }

        // When nothing was saved the size defaults to 0 and the list stays empty.
        int noOfUris = preferences.getInt("URI_LIST_SIZE", 0);
        for( int i = 0; i < noOfUris; i++) {
            uriList.add(preferences.getString("URI_" + i, null));
        }

    }

    /* create a crop instance with max image size and asSquare
    * name the output by its index and put it in temporary storage */
    private void buildCropIntent(Uri uri,int idx){
        // Naming the output by index gives each image in one batch its own temp file.
        Uri out = Uri.fromFile(ImageFileManager.getTempFile("OUT_IDX_" + idx));
        intentsCrop.push(new Crop(uri).asSquare().output(out).withMaxSize(IMAGE_SIZE, IMAGE_SIZE));
    }

    //decode the image and save it as PNG to a temp file, returns its path or "" on failure
    private String trySaveImage(Uri imageUri,int idx) {
        try {
            String filePath = ImageFileManager.getTempFile(idx + "_").getAbsolutePath();
            InputStream is;
            is = context.getContentResolver().openInputStream(imageUri);
            Bitmap b = BitmapFactory.decodeStream(is);

            FileOutputStream out = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 90 is ignored.
            b.compress(Bitmap.CompressFormat.PNG, 90, out);

            out.close();
            return filePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    private void buildCropIntent(String uriString) {
        // Crops rebuilt from saved strings have no original index and use -1.
        buildCropIntent(Uri.parse(uriString), -1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case CROP_INTENT_CODE:
            // Crop.start(this) uses the crop library's default request code, so it is handled
            // the same as CROP_INTENT_CODE.
            case Crop.REQUEST_CROP: {
                if (resultCode == RESULT_OK && result != null && result.getExtras() != null) {
                        if (intentsCrop == null) {
                            // the activity was recreated after its process died, so the pending
                            // crops are rebuilt from the uri list saved in SharedPreferences
                            intentsCrop = new LinkedList<Crop>();
                            loadUriList();
                            // The first saved entry is dropped here so it is not queued again.
                            if (uriList.size() > 0) {
                                uriList.remove(0);
                            }
                            for (int i = 0; i < uriList.size(); i++) {
                                buildCropIntent(uriList.get(i));
                            }
                            saveUriList();
                        }

                            Bitmap cropImage = null;
                            try {
                                // If loading throws, cropImage stays null and the frame is still
                                // added without a picture.
                                cropImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Crop.getOutput(result));
                            } catch (IOException e) {

                            }
                           InputFrame tempInputFrame = new InputFrame();
                            tempInputFrame.data.FrameInputSource = 0;
                            tempInputFrame.picture = cropImage;

                            SendCydetoActivity.imagesStack.add(tempInputFrame);
                            wasDataRecived =true;


                    }
                        // This also runs when a crop is cancelled or fails, so the remaining
                        // crops still proceed.
                        if (!intentsCrop.isEmpty()) {
                            intentsCrop.pop().start(this);
                        } else if (wasDataRecived) {
                                                    // InputActivity's result comes back under
                                                    // CAMERA_INTENT_CODE, which then leads to
                                                    // MainActivity.
                                                    startActivityForResult(new Intent(this, InputActivity.class), CAMERA_INTENT_CODE);

                        } else {
                           finish();
                        }
                    break;
                }

            // Any result from InputActivity, including cancel, leads to MainActivity and closes
            // this screen.
            case CAMERA_INTENT_CODE:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
        }
    }


    public String getRealPathFromURI(Uri contentUri) {
        String res;

        try {
            String[] proj = null;
            // Any URI whose text contains "file" anywhere returns its path directly, not only
            // file: scheme URIs.
            if (contentUri.toString().contains("file")) {
                res = contentUri.getPath();
                return res;
            }
            proj = new String[]{MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
            return res;
        } catch (Exception e) {
            res = ImageFileManager.getImageContentUri(this, new File(contentUri.getPath())).getPath();
            return res;
        }

    }
}
