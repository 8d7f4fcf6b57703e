/*
 * Builds file paths inside a Cydeto folder at the root of external storage and writes bitmaps
 * there as PNG. saveIamge gets its path from getImagePathName, which also creates the folder.
 * isFileExistInCydetoPath looks up a name in the same folder without creating it.
 */
package com.cydeto.Utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class HandleImagePathName {

    private static String device_root;

    public static String getImagePathName( int size, String name)
    {
        // Creates the Cydeto folder under external storage on every call, so the returned path's
        // parent exists.
        device_root = Environment.getExternalStorageDirectory().toString();

        String imageFolderName = "/Cydeto/";

        File mImageFolder = new File(device_root + imageFolderName);
        mImageFolder.mkdirs();

        // A null name becomes a time stamp in the yyMMdd_hhmmss pattern (12-hour clock) followed
        // by the size and ".png". With size 200 that is "<stamp>200.png".
        if (name == null) {
            CharSequence dateFormat = DateFormat.format("yyMMdd_hhmmss", new Date().getTime());
            name = dateFormat.toString() + size + ".png";
        }

        return mImageFolder.getPath() + '/' + name;
    }

    public static File saveIamge(Bitmap inputBitmap, int size, String fileName, boolean delete_prev) {
        File mFile = new File(getImagePathName(size, fileName));

        // FileOutputStream truncates an existing file anyway, so the file is overwritten whether
        // or not delete_prev is set.
        if (delete_prev && mFile.exists())
            mFile.delete();

        try {
            FileOutputStream outputStream = new FileOutputStream(mFile);
            // PNG is lossless, so the quality value of 100 has no effect.
            inputBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // The File is returned even when writing failed, so its existence does not prove the
            // bitmap was saved.
            e.printStackTrace();
        }
        return mFile;
    }

    public static File isFileExistInCydetoPath(String name)
    {
        device_root = Environment.getExternalStorageDirectory().toString();

        String imageFolderName = "/Cydeto/";

        File mImageFolder = new File(device_root + imageFolderName);
        String file_path = mImageFolder.getPath() + '/' + name;
        File mFile = new File(file_path);
        // Returns null rather than a File when nothing exists at that path.
        return mFile.exists() ? mFile : null;
    }

}
