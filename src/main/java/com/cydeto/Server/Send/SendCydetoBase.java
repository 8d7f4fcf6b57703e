/*
 * Holds the fields of a new Cydeto upload and makes them Parcelable. The parcel constructor reads
 * values in exactly the order writeToParcel writes them, so a field added to one must be added at
 * the same position in the other. The subclass SendCydetoPlusBitmaps appends its own data after
 * these fields and relies on that order too.
 */
package com.cydeto.Server.Send;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeto.Server.SendRecieve.FrameData;

import java.util.ArrayList;

/**
 * An object that will be send to the server when uploading a new Cydeto
 */
public class SendCydetoBase implements Parcelable
{

    /**
	 * The Cydeto's opening caption
	 */
	public String Caption;

    /**
     * The phone numbers of the user's contacts
     */
    public String[] ContactsPhoneNumbers;

    /**
     * The user's friends
     */
    public String[] Friends;

    /**
     * The user's latitude
     */
    public Float Latitude;

    /**
	 * The user's location name
	 */
	public String LocationName;

    /**
     * The user's longitude
     */
    public Float Longitude;

    /**
     * The names of the networks used for sharing
     */
    public String NetworksNames;
	/**
	 * The user's Token we got upon registration
	 */
	public String Token;

	/**
	 * The current user ID
	 */
	public String UserID;

    /**
     * The data of each frame
     */
    public ArrayList<FrameData> FramesData;

    /**
     * Stores the given references as they are; the arrays and the frame list are shared with the
     * caller, not copied.
     */
    public SendCydetoBase( String UserID,
                            String Token,
                            String Caption,
                            String[] Friends,
                            String[] ContactsPhoneNumbers,
                            String NetworksNames,
                            String LocationName,
                            Float Latitude,
                            Float Longitude,
                            ArrayList<FrameData>FramesData)
    {
        this.UserID = UserID;
        this.Token = Token;
        this.Caption = Caption;
        this.Friends = Friends;
        this.ContactsPhoneNumbers = ContactsPhoneNumbers;
        this.NetworksNames = NetworksNames;
        this.LocationName = LocationName;
        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.FramesData = FramesData;
    }

    public SendCydetoBase(Parcel in)
    {
        this.UserID = in.readString();
        this.Token = in.readString();
        this.Caption = in.readString();
        // createStringArray builds a new array from the written one; since writeToParcel replaces
        // null with an empty array, readers get an empty array, never null.
        Friends = in.createStringArray();
        ContactsPhoneNumbers = in.createStringArray();
        this.NetworksNames = in.readString();
        this.LocationName = in.readString();
        this.Latitude = in.readFloat();
        this.Longitude = in.readFloat();
        // Rebuilds each FrameData through its CREATOR, matching writeTypedList below.
        FramesData = in.createTypedArrayList(FrameData.CREATOR);
    }


    @Override
    public int describeContents()
    {
        // No special contents such as file descriptors are written.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(UserID);
        dest.writeString(Token);
        dest.writeString(Caption);

        // Replaces a null array with an empty one on this object itself before writing, so after a
        // write the field holds an empty array instead of null.
        Friends = Friends==null? new String[0]:Friends;
        dest.writeStringArray(Friends);
        ContactsPhoneNumbers = ContactsPhoneNumbers==null? new String[0]:ContactsPhoneNumbers;
        dest.writeStringArray(ContactsPhoneNumbers);
        dest.writeString(NetworksNames);
        dest.writeString(LocationName);
        dest.writeFloat(Latitude);
        dest.writeFloat(Longitude);
        // writeTypedList writes each FrameData through its own writeToParcel, in list order.
        dest.writeTypedList(FramesData);
    }

    public static final Parcelable.Creator<SendCydetoBase> CREATOR = new Parcelable.Creator<SendCydetoBase>()
    {
        public SendCydetoBase createFromParcel(Parcel source)
        {
            return new SendCydetoBase(source);
        }

        public SendCydetoBase[] newArray(int size)
        {
            return new SendCydetoBase[size];
        }
    };
}
