/*
 * Describes one frame of a Cydeto, with its picture URLs at two sizes and its vote total.
 */
package com.cydeto.Server.Recieve.Cydeto;

import com.cydeto.Constant;

import java.io.Serializable;

public class Frame implements Serializable
{
    public String CdnPictureUrl;
    public String CdnSmallPictureUrl;
    public String FrameID;
    public int  FrameInputSource;
    public String PictureUrl; 
    public String SmallPictureUrl; 
    public String SourceUrl;
    public String Title;
    public double TotalVotesForFrame; 


    /**
     * Prefers the CDN URL and falls back to the plain one; e.g. small with CdnSmallPictureUrl null
     * returns SmallPictureUrl, and a size matched by neither case returns null.
     */
    public String GetImageUrl(Constant.ImageSize size)
    {
        String url = null;
        switch (size)
        {
            case small:
                url = this.CdnSmallPictureUrl != null ? this.CdnSmallPictureUrl : this.SmallPictureUrl;
                break;

            case large:
                url = this.CdnPictureUrl != null ? this.CdnPictureUrl : this.PictureUrl;
                break;
        }

        return url;
    }
}
