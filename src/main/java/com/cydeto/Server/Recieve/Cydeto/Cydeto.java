package com.cydeto.Server.Recieve.Cydeto;

import android.content.Context;
import android.graphics.Bitmap;

import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.TheardWorkEndEventListener;

import java.io.IOException;
import java.io.Serializable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A server Cydeto plus client state: loaded bitmaps, vote percentages and the selected frame.
 */
public class Cydeto extends CydetoServerBase {

    /**
     * Fixed so earlier serialized instances still read; change it only with the field layout.
     */
    private static final long serialVersionUID = 1L;

    public String[] images_url;
    /**
     * Transient because Bitmap is not Serializable, so this is null after deserialization.
     */
    public transient Bitmap[] bitmaps;

    public int[] frame_percent;
    /**
     * Stays -1 until a frame index is chosen.
     */
    public int frame_selected = -1;

    public boolean cydeto_ready = false;
    public boolean displayMoreWhichits = false;

    /**
     * No-arg constructor lets Gson create it with field defaults in place.
     */
    public Cydeto()
    {
        super();
    }

    public Cydeto(CydetoServerBase cydeto, boolean fillBitmaps, Context context)
    {

        super(cydeto);
        // fillBitmaps blocks on network loads, and Picasso's get() throws on the main thread, so
        // pass true only from a background thread.
        if(fillBitmaps)
            fillBitmaps(context);

    }


    /**
     * Fetches the Cydeto from the server and passes it to the listener (without loading its bitmaps).
     */
    public static void getCydetoFromServer(String CydetoID, String TokenRegistration, String MyUserID, final TheardWorkEndEventListener listener, final boolean fillBitmaps, final Context context)
    {
        DefaultSend send = new DefaultSend();
        send.CydetoID = CydetoID;
        send.Token = TokenRegistration;
        send.UserID = MyUserID;
        // On failure the listener gets null.
        ServerAPI.getInstance().cydetoService.getCydetoByID(send, new Callback<CydetoById>() {
            @Override
            public void success(CydetoById cydetoById, Response response) {
                listener.OnWorkEnd(new Cydeto(cydetoById.Cydeto, false, context));
            }

            @Override
            public void failure(RetrofitError error) {
                listener.OnWorkEnd(null);
            }
        });
    }

    /**
     * loading to memory the bitmaps of the frames.
     * @param context
     */
    private void fillBitmaps(Context context)
    {
        // Frames must be non-null; there is one slot per frame. A failed load is logged and leaves
        // that slot null.
        bitmaps = new Bitmap[Frames.length];
        for (int i = 0; i < Frames.length; i++)
            try {
                // Uses the CDN small URL only, with no fallback like Frame.GetImageUrl.
                bitmaps[i] = ((ApplicationHolder)context.getApplicationContext()).picasso.load(Frames[i].CdnSmallPictureUrl).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * An inner, not static, class: serializing it also serializes the enclosing Cydeto.
     */
    protected class BitmapDataObject implements Serializable
    {
        private static final long serialVersionUID = 111696345129311948L;
        public byte[] imageByteArray;
    }



}
