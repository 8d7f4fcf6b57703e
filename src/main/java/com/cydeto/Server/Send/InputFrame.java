/*
 * Pairs a frame bitmap with its FrameData and makes the pair Parcelable; the write and read
 * methods must keep the same order, picture first and then data.
 */
package com.cydeto.Server.Send;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydeto.Server.SendRecieve.FrameData;

public class InputFrame implements Parcelable {

    public Bitmap picture;
    public FrameData data;

    /**
     * Starts with no picture but a non-null FrameData, so the data can be filled in at once.
     */
    public InputFrame()
    {
        picture = null;
        data = new FrameData();
    }

    public InputFrame(Bitmap picture, FrameData data)
    {
        this.picture = picture;
        this.data = data;
    }

    public InputFrame(Parcel in)
    {
        // Reads in the order writeToParcel wrote, picture first and then data; a null picture that
        // was written comes back null.
        picture = in.readParcelable(Bitmap.class.getClassLoader());
        data = in.readParcelable(FrameData.class.getClassLoader());
    }

    public static final Parcelable.Creator<InputFrame> CREATOR = new Parcelable.Creator<InputFrame>()
    {
        public InputFrame createFromParcel(Parcel source)
        {
            return new InputFrame(source);
        }

        public InputFrame[] newArray(int size)
        {
            return new InputFrame[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(picture, flags);
        dest.writeParcelable(data, flags);
    }
}
