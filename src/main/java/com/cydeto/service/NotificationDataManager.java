/*
 * Keeps a set of distinct message strings for each notification id, and mirrors the whole map to a
 * serialized file named map in the app's private data directory. A single instance, created under
 * a lock, loads the file once. Each public method is synchronized, reloads the map if it is still
 * null, changes it and rewrites the entire file. getNotificationCount reports how many distinct
 * messages an id holds. addNotification adds one message, cancelNotification empties an id and
 * removes its shown notification, and clearData empties everything and cancels every shown
 * notification.
 */
package com.cydeto.service;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.HashSet;

public class NotificationDataManager {
    private static NotificationDataManager mInstance;
    /**
     * Null until a load succeeds or finds no file. A corrupt or unreadable file leaves it null, so
     * each later call tries the load again.
     */
    private HashMap<Integer, HashSet<String>> notificationData;
    /**
     * Assigned inside getNotificationFile, before any file access.
     */
    private Context ctx;


    public static synchronized NotificationDataManager getInstance(Context ctx)
    {
        if(mInstance == null)
        {
            // The first Context is kept; Context arguments passed to later calls are ignored.
            mInstance = new NotificationDataManager(ctx);
        }
        return mInstance;
    }

    public synchronized int getNotificationCount(Integer id)
    {
        int count = 0;
        if(this.notificationData == null)
        {
            getNotificationFile(this.ctx);
        }

        // A missing id, or a map that is still null, yields 0. Example: id 5 holding {"a","b"}
        // gives 2; adding "a" again still gives 2, because the set drops duplicates.
        if(this.notificationData != null && this.notificationData.containsKey(id))
        {
            count = this.notificationData.get(id).size();
        }
        return count;
    }

    public synchronized void clearData()
    {
        // clear keeps the same map object, so the write below stores an empty map. When the map is
        // null, cancelAll still runs and the write stores nothing.
        if(this.notificationData != null) {
            this.notificationData.clear();
        }
        NotificationManager mNotificationManager =(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        try {
            writeToFIle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void cancelNotification(Integer id)
    {

        try {
            NotificationManager mNotificationManager =(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if(this.notificationData == null)
            {
                getNotificationFile(this.ctx);
            }
            // Cancels the shown notification whose id is id.hashCode(), which for an Integer is
            // its own int value.
            mNotificationManager.cancel(id.hashCode());
            // If the load failed, the map is still null and this throws into the catch below,
            // after the cancel above has already run.
            if(this.notificationData.containsKey(id))
            {
                // The set is emptied but the key stays, so the count for this id becomes 0.
                this.notificationData.get(id).clear();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try {
            writeToFIle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void addNotification(Integer id, String message)
    {
        if(this.notificationData == null)
        {
            getNotificationFile(this.ctx);
        }

        try {
            // A map that is still null throws here. The error is only printed, and the write below
            // skips a null map.
            if (notificationData.containsKey(id)) {
                // A duplicate message leaves the set unchanged, but the file is still rewritten.
                notificationData.get(id).add(message);

            } else {
                HashSet<String> values = new HashSet<String>();
                values.add(message);
                notificationData.put(id, values);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try {
            writeToFIle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private NotificationDataManager(Context ctx)
    {
        getNotificationFile(ctx);
    }

    private void getNotificationFile(Context ctx)
    {
        try
        {
            // ctx is set first, so writeToFIle in the missing-file branch below has a Context to
            // use.
            this.ctx = ctx;
            // getDir creates the data directory if it does not exist yet.
            File file =  new File(ctx.getDir("data", Context.MODE_PRIVATE), "map");
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
            // An unchecked cast: a file holding another type throws ClassCastException, which the
            // last catch swallows without printing, leaving the map null.
            this.notificationData = (HashMap<Integer, HashSet<String>>)ois.readObject();
            // A null read from the file is replaced by an empty map.
            if(this.notificationData == null)
                this.notificationData = new HashMap<Integer, HashSet<String>>();
            ois.close();
        }
        catch (StreamCorruptedException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            // No file yet: start with an empty map and create the file right away.
            this.notificationData = new HashMap<Integer, HashSet<String>>();
            try {
                writeToFIle();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        writeToFIle();
    }

    private void writeToFIle() throws IOException, FileNotFoundException
    {
        // A null map writes nothing, so a failed load never overwrites the existing file with an
        // empty map.
        if(this.notificationData != null) {
            File dir = ctx.getDir("data", Context.MODE_PRIVATE);
            File file = new File(dir, "map");
            // Opening the stream truncates the file, so every change rewrites the whole map.
            FileOutputStream outputStream = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(outputStream);
            oos.writeObject(this.notificationData);
            oos.flush();
            oos.close();
        }
    }
}
