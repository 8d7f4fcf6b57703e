/*
 * Extends the upload object with the Cydeto's bitmaps but keeps their pixels out of the Parcel.
 * writeToParcel stores each bitmap as a JPEG temp file named by its index and writes only the
 * count. The parcel constructor decodes those files back and deletes them. Writing must come
 * before reading, each written set can be restored once, and a later write reuses the same file
 * names.
 */
package com.cydeto.Server.Send;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydeto.Server.SendRecieve.FrameData;
import com.cydeto.UI.activity.InputActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SendCydetoPlusBitmaps extends SendCydetoBase implements Parcelable
{
    /**
     * The pictures for the cydeto.
     */
    public Bitmap Pictures[];

    public SendCydetoPlusBitmaps(String UserID,
                                  String Token,
                                  String Caption,
                                  String[] Friends,
                                  String[] ContactsPhoneNumbers,
                                  String NetworksNames,
                                  String LocationName,
                                  Float Latitude,
                                  Float Longitude,
                                  Bitmap[] Pictures,
                                  ArrayList<FrameData> FramesData)
    {
       super(UserID, Token, Caption, Friends, ContactsPhoneNumbers, NetworksNames, LocationName, Latitude, Longitude, FramesData);
       this.Pictures = Pictures;
    }

    public SendCydetoPlusBitmaps(Parcel data)
    {
       // The base fields are read first, so the count is read at the same position writeToParcel
       // put it, right after them.
       super(data);
       int length = data.readInt();
       this.Pictures = new Bitmap[length];
       restoreImagesFromFile(length);
    }

    private void restoreImagesFromFile(int length)
    {
        for (int i = 0; i < length; i++)
        {
            // The name must match the one used in storeImagesOnFile; e.g. index 2 reads
            // sentCydetoImage_2.
            File f = InputActivity.getTempFile("sentCydetoImage_" + i);
            try
            {
                FileInputStream is = new FileInputStream(f);
                this.Pictures[i] = BitmapFactory.decodeStream(is);
                is.close();
                // Deleting the file after decoding leaves nothing for a second read, which then
                // gets FileNotFoundException and keeps that slot null.
                f.delete();
            }
            catch (FileNotFoundException ex)
            {
                ex.printStackTrace();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
       super.writeToParcel(dest, flags);
       // Writes only the count; with three pictures the parcel holds 3, and the files
       // sentCydetoImage_0 to sentCydetoImage_2 hold the images.
       dest.writeInt(this.Pictures.length);
       storeImagesOnFile();
    }

    private void storeImagesOnFile()
    {
        for (int i = 0; i < this.Pictures.length; i++)
        {
            try
            {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting, but the image is still re-encoded, so a
                // restored bitmap is the decoded JPEG rather than the original pixels.
                this.Pictures[i].compress(Bitmap.CompressFormat.JPEG, 100, bs);

                //store bitmap to file. and pass the file instead.
                File f = InputActivity.getTempFile("sentCydetoImage_" + i);
                FileOutputStream fos;
                // false means overwrite: an existing file of the same name is replaced rather than
                // appended to.
                fos = new FileOutputStream(f, false);
                fos.write(bs.toByteArray());
                fos.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<SendCydetoPlusBitmaps> CREATOR = new Parcelable.Creator<SendCydetoPlusBitmaps>()
    {
        public SendCydetoPlusBitmaps createFromParcel(Parcel source)
        {
            return new SendCydetoPlusBitmaps(source);
        }

        public SendCydetoPlusBitmaps[] newArray(int size)
        {
            return new SendCydetoPlusBitmaps[size];
        }
    };

}
