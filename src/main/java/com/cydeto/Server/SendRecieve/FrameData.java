/*
 * Carries a frame's title, source URL and input-source code between Android components as a
 * Parcelable, with CREATOR rebuilding objects through the Parcel constructor.
 */
package com.cydeto.Server.SendRecieve;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameData implements Parcelable{
	public String Title;
	public String SourceUrl;
	public int FrameInputSource;
	
	
	public FrameData(){}
	
	/**
	 * Reads must follow writeToParcel's order of string, string, int; reordering either side
	 * shifts values into the wrong fields.
	 */
	public FrameData(Parcel in) {
        Title = in.readString();
        SourceUrl = in.readString();
        FrameInputSource = in.readInt();
    }
	
	 public static final Parcelable.Creator<FrameData> CREATOR = new Parcelable.Creator<FrameData>() {

        public FrameData createFromParcel(Parcel in) {
            return new FrameData(in);
        }

        public FrameData[] newArray(int size) {
            return new FrameData[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Title);
		dest.writeString(SourceUrl);
		dest.writeInt(FrameInputSource);
		
	}
}
