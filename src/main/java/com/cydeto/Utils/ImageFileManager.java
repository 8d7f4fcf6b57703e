package com.cydeto.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Manages a temporary photo file on external storage, decodes scaled
 * bitmaps and interacts in limited ways with the MediaStore.
 */
public class ImageFileManager {
    /** An arbitrary name for a common temporary photo. */
    private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";



    /**
     * Returns the common temporary photo file.
     *
     * @return the temporary file, or null if external storage isn't mounted.
     */
    public static File getTempFile() {

        return getTempFile("");
    }

    /**
     * Returns the common temporary photo file with a prefix.
     *
     * @param prefix The prefix to prepend to the temporary file
     *
     * @return the temporary file, or null if external storage isn't mounted.
     */
    public static File getTempFile(String prefix) {

        if ( isSDCARDMounted() ) {
            File f = new File(Environment.getExternalStorageDirectory(),
                    prefix + TEMP_PHOTO_FILE);
            try {
                // An IOException is ignored, so the returned File may not exist on disk.
                f.createNewFile();
            } catch (IOException e) {
                // do nothing. Callers beware
            }
            return f;
        } else
            return null;
    }

    public static Bitmap decodeStream(InputStream f, int REQUIRED_SIZE)
    {
        try {

            // The bounds decode reads the stream, so it is marked first and reset for the second
            // decode.
            if (!f.markSupported())
                f = new BufferedInputStream(f);
            f.mark(Integer.MAX_VALUE);

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(f, null, o);
            f.reset();

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while(true){
                if(width_tmp/scale/2 < REQUIRED_SIZE || height_tmp/scale/2 < REQUIRED_SIZE)
                    break;
                scale*=2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // Any decoding failure ends in null rather than an exception.
            return BitmapFactory.decodeStream(f, null, o2);
        } catch (Exception e) {
            return null;

        }
    }

    /**
     * Returns a scaled bitmap of a given image file.
     *
     * @param f
     *            File of the original image
     * @param REQUIRED_SIZE
     *            Minimum size the scaled image should keep
     * @return Scaled bitmap of the given image, null on failure
     */
    public static Bitmap decodeFile(File f, int REQUIRED_SIZE) {

        try {
            FileInputStream fis = new FileInputStream(f);
            return decodeStream(fis, REQUIRED_SIZE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }


    /**
     * Returns a MediaStore URI for the temporary photo file.
     *
     * @param context
     * @return a URI to the temporary file, or null if external storage isn't mounted.
     */
    public static Uri getTempUri(Context context) {
        File f = getTempFile();
        return f == null ? null : getImageContentUri(context, f);
    }

    private static boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();

        return status.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Tries to delete the file and remove it from the MediaStore.
     *
     * @param f
     * @param context
     */
    public static void deleteFile(File f, Context context) {
        // The MediaStore lookup after the delete finds no row for a file that has no entry, so it
        // returns null and there is nothing to remove.
        f.delete();
        Uri uri = ImageFileManager.getImageContentUri(context, f);
        if (uri != null)
            context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Converts a file to a canonical content URI of the kind used by the
     * MediaStore, and inserts an entry in the MediaStore for the file if one
     * doesn't exist and the file does.
     *
     * @param context
     * @param f
     * @return a URI to the canonical MediaStore entry for this file, null if no
     *         such entry exists and the file doesn't exist
     */
    public static Uri getImageContentUri(Context context, File f) {
        String filePath = f.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        // Only the first matching row is used if the same path has several entries.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor
                    .getInt(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
            // Builds the content URI from the row id under the external images collection.
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            // try to insert this into the MediaStore
            if (f.exists()) {
                ContentValues values = new ContentValues();
                // Inserts only the file path; other columns are left to MediaStore.
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else
                return null;

        }

    }


}
