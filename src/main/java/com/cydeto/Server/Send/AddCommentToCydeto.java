package com.cydeto.Server.Send;

import android.graphics.Bitmap;

public class AddCommentToCydeto extends DefaultSend
{
    /**
     * A raw Bitmap, not a URL; CydetoID, Token and UserID come from DefaultSend.
     */
    public Bitmap Picture;
    public String CommentText;
}
