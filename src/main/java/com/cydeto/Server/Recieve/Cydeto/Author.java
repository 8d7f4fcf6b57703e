/*
 * Holds a user's profile text fields and picture URLs, with optional in-memory profile bitmaps at
 * two sizes.
 */
package com.cydeto.Server.Recieve.Cydeto;

import android.graphics.Bitmap;

public class Author
{
    public String FullName;
    public String PhoneNumber;
    public String ProfilePictureUrl;
    public String SmallProfilePictureUrl;
    public String UserID; 
    public String UserName;
    
    public Bitmap ProfilePicture;
    public Bitmap SmallProfilePicture;

}
