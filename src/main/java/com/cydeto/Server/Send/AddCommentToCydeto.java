package com.cydeto.Server.Send;

import android.graphics.Bitmap;

public class AddCommentToCydeto extends DefaultSend
{
    /**
     * A raw Bitmap, not a URL; CydetoID, Token and UserID come from DefaultSend. Transient: it is
     * sent as its own image part, and Gson cannot read a Bitmap's fields.
     */
    public transient Bitmap Picture;
    public String CommentText;
}
