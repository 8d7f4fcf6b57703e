/*
 * Carries one comment with its author and text; it is Serializable, and the transient bitmap is
 * dropped when serialized, so a restored comment has no picture.
 */
package com.cydeto.Server.Recieve.Cydeto;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Comment implements Serializable
{
    public String CommentID;
    public String CommentPictureUrl;
    public String CommentPublishDate;
    public String CommentText;
    public String SmallCommentPictureUrl;
    public Creator Author;
    public boolean CommentWithIcons;
    public transient Bitmap CommentPicture;

    /**
     * SmallCommentPictureUrl is not set here and stays null.
     */
    public Comment(String commentid,Creator auth,String commenttext,String commentpictureurl,String commentpublishdate,boolean commentwithicons)
    {
        this.CommentID=commentid;
        this.Author=auth;
        this.CommentText=commenttext;
        this.CommentPictureUrl=commentpictureurl;
        this.CommentPublishDate=commentpublishdate;
        this.CommentWithIcons=commentwithicons;
    }

}
