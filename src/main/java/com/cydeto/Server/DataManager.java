/*
 * Caches server results by request ID and delivers them, cached or fresh, over EventBus. The
 * constructor loads the saved cache from SharedPreferences and registers for events; EventBus runs
 * each onEventAsync handler on a background thread, and most of them give handleEvent a connector
 * that makes one server call. handleEvent posts any cached result at once and, unless a
 * prefetch-get was already served from cache, starts a thread running getDataFromServerRunnable,
 * which calls the connector, stores and saves non-null results, and posts the result.
 * requestsQueue is read and written under this instance's lock.
 */
package com.cydeto.Server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydeto.Server.Events.BaseEvent;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetCouponsForUserEvent;
import com.cydeto.Server.Events.GetCouponsForCydetoEvent;
import com.cydeto.Server.Events.GetFriendsAndRecentsEvent;
import com.cydeto.Server.Events.GetUserInfoEvent;
import com.cydeto.Server.Events.GetVotesEvent;
import com.cydeto.Server.Recieve.CouponsForEntity;
import com.cydeto.Server.Recieve.GetVotesResult;
import com.cydeto.Server.Send.CouponActionRequest;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.Send.GetUserHashTags;
import com.cydeto.Server.Send.GetUsersListByType;
import com.cydeto.Server.Send.PreVoteUserDetails;
import com.cydeto.UI.events.UpdateUserDetailsEvent;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.LruLinkedHashMap;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataManager {


    /**
     * Passed to the LruLinkedHashMap constructor as its size when the queue is built.
     */
    private static final int maxQueueSize= 50;
    HashMap<String,DataRecivedEvent> requests =new HashMap<String,DataRecivedEvent>();
    private Context context;
    /**
     * Keyed by each event's requestID; holds the latest non-null result for that ID.
     */
    LruLinkedHashMap<String,DataRecivedEvent> requestsQueue;

    public DataManager(Context context)
    {
        this.context=context;
        initRequestsQueueFromFile();
        // Registering only after the queue is loaded means no handler can run against a queue that
        // has not been loaded.
        EventBus.getDefault().register(this);

    }
    /**
     * Writes the cache back to SharedPreferences once more; each fetched result is already saved
     * as it is cached.
     */
    @Override
    protected void finalize() throws Throwable {
        writeToFile();
        super.finalize();
    }

    private void initRequestsQueueFromFile()
    {
        Gson gson=new Gson();
        String string="";
        SharedPreferences pref=context.getSharedPreferences(
                "com.cydeto", Context.MODE_PRIVATE);
        if(pref !=null)
            string=pref.getString("com.cydeto.requestQueue","");
        requestsQueue =new LruLinkedHashMap<String, DataRecivedEvent>(maxQueueSize);
        // Anything of two characters or fewer, such as "" or "{}" from an empty map, leaves the
        // queue empty.
        if(string.length() > 2)
        {
            // writeToFile keeps each result as its class name and JSON, so it is rebuilt with its
            // own type. A saved queue that cannot be read is dropped.
            Type type=new TypeToken<LinkedHashMap<String,String[]>>() {}.getType();
            try {
                LinkedHashMap<String,String[]> saved=gson.fromJson(string, type);
                for (Map.Entry<String,String[]> entry : saved.entrySet())
                    requestsQueue.put(entry.getKey(), new DataRecivedEvent(gson.fromJson(entry.getValue()[1], Class.forName(entry.getValue()[0])), entry.getKey(), false));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("data manager",""+requestsQueue.size());
        }
    }

    private synchronized void writeToFile()
    {
        if(requestsQueue !=null)
        {
            Gson gson=new Gson();
            // Results that are null are not kept.
            LinkedHashMap<String,String[]> saved=new LinkedHashMap<String,String[]>();
            for (Map.Entry<String,DataRecivedEvent> entry : requestsQueue.entrySet())
                if (entry.getValue().data != null)
                    saved.put(entry.getKey(), new String[]{entry.getValue().data.getClass().getName(), gson.toJson(entry.getValue().data)});
            String string=gson.toJson(saved);
            SharedPreferences pref=context.getSharedPreferences(
                    "com.cydeto", Context.MODE_PRIVATE);
            // commit writes synchronously on the calling thread, which here is one of the fetch
            // threads or the finalizer.
            pref.edit().putString("com.cydeto.requestQueue", string).commit();
        }


    }

    /**
     * Each handler supplies one of these; obj is the handled event itself, and a null return means
     * no result, which is then not cached.
     */
    interface IAccessToServer
    {
        public Object getDataFromServer(Object obj,String userID,String userToken);
    }

    /**
     * Sends only the caller's ID and token, with nothing taken from the event.
     */
    public void onEventAsync(GetFriendsAndRecentsEvent event)
    {
        handleEvent(event, new IAccessToServer() {
            @Override
            public Object getDataFromServer(Object obj,String userID,String userToken) {
                DefaultSend defaultSend =new DefaultSend();
                defaultSend.Token=userToken;
                defaultSend.UserID=userID;
                return ServerAPI.getInstance().getFriendsAndRecents(defaultSend);
            }
        });

    }
    public void onEventAsync(GetCouponsForCydetoEvent event)
    {
        handleEvent(event, new IAccessToServer() {
            @Override
            public Object getDataFromServer(Object obj,String userID,String userToken) {
                DefaultSend defaultSend =new DefaultSend();
                defaultSend.Token=userToken;
                defaultSend.UserID=userID;
                // The cast holds because getDataFromServerRunnable passes back the same event that
                // was handled. Any exception is swallowed and null returned, so nothing is cached.
                defaultSend.CydetoID=((GetCouponsForCydetoEvent)obj).cydetoID;
                CouponsForEntity result =null;
                try{
                    result=ServerAPI.getInstance().cydetoService.getCouponsForCydeto(defaultSend);
                }
                catch (Exception e){}
                return result;
            }
        });

    }

    /**
     * Not cached and nothing is posted back. The request is sent from its own thread and its
     * result, or its failure, is ignored.
     */
    public void onEventAsync(final UpdateUserDetailsEvent event)
    {
        final PreVoteUserDetails request=new PreVoteUserDetails();
        // Credentials are read from the application when the event is handled, not when the thread
        // runs.
        request.Token=((ApplicationHolder) context.getApplicationContext()).getUserToken();
        request.UserID=((ApplicationHolder) context.getApplicationContext()).getUserID();
        request.Birthday=event.date;
        request.Gender=event.gender;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    ServerAPI.getInstance().cydetoService.updateUserDetailsPreVote(request);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void onEventAsync(GetUserInfoEvent event)
    {
        handleEvent(event,new IAccessToServer() {
            @Override
            public Object getDataFromServer(Object obj,String userID,String userToken) {
                return getUserListFromServer((GetUserInfoEvent) obj,userID,userToken);
            }
        });
    }

    public void onEventAsync(GetCouponsForUserEvent event){
        handleEvent(event,new IAccessToServer() {
            @Override
            public Object getDataFromServer(Object obj,String userID,String userToken) {
                CouponActionRequest couponActionRequest = new CouponActionRequest();
                couponActionRequest.UserID = userID;
                couponActionRequest.Token = userToken;
                // Only the coupon ID is taken from the event; a failed call returns null and
                // leaves the cache unchanged.
                couponActionRequest.CouponID = ((GetCouponsForUserEvent) obj).CouponID;

                CouponsForEntity result = null;
                try{
                    result = ServerAPI.getInstance().cydetoService.getCouponsForUser(couponActionRequest);
                }
                catch (Exception e){}
                return  result;
            }
        });
    }

    /**
     * Reloads the queue if it is null, then looks up event.requestID. On a hit it marks the stored
     * entry as not an update and posts that same instance, so the stored object itself keeps
     * isUpdateToData false afterwards. Returns whether a cached result was posted.
     */
    private synchronized boolean tryGetDataFromCache(BaseEvent event)
    {
        boolean flag=false;
        if(requestsQueue == null)
        {
            Log.d("data manager","requesut queue null");
            initRequestsQueueFromFile();
            Log.d("data manager","queue size is "+requestsQueue.size());
        }
        DataRecivedEvent cacheEvent=requestsQueue.get(event.requestID);
        if(cacheEvent != null)
        {
            flag=true;
            cacheEvent.isUpdateToData =false;
            EventBus.getDefault().post(cacheEvent);
        }
        return flag;
    }

    /**
     * context must itself be the ApplicationHolder, since it is cast directly. A cache hit with
     * PREFETCH_GET ends here; otherwise a fetch thread starts with isUpdate equal to gotCache. For
     * example, a hit in any other mode posts the cached result now with isUpdateToData false and
     * the fresh result later with true, so subscribers can treat the second post as a refresh.
     */
    private void handleEvent(final BaseEvent event, final IAccessToServer connector) {
        final String userID =((ApplicationHolder) context).getUserID();
        final String userToken =((ApplicationHolder) context).getUserToken();
        boolean gotCache=tryGetDataFromCache(event);
        if(gotCache && event.prefetchMode == BaseEvent.PREFETCH_GET)
        {
            Log.d("data manager", "no server needed , data prefetched");
        }
        else new Thread(new getDataFromServerRunnable
                 (gotCache,event,userID,userToken,connector)).start();
    }

    public void onEventAsync(GetVotesEvent event) {
        handleEvent(event,new IAccessToServer() {
            @Override
            public Object getDataFromServer(Object obj,String userID,String userToken) {
                return getVotesFromServer((GetVotesEvent)obj,userID,userToken);
            }
        });

    }

    /**
     * Any exception is printed and null returned, so the result is not cached but is still posted
     * unless the event is PREFETCH_PUT.
     */
    protected Object getVotesFromServer(GetVotesEvent event,String userID,String userToken) {
        DefaultSend defaultSend =new DefaultSend();
        defaultSend.Token=userToken;
        defaultSend.UserID=userID;
        defaultSend.CydetoID= event.cydetoID;
        GetVotesResult result=null;
        try{

            result= ServerAPI.getInstance().cydetoService.getVotesForCydeto(defaultSend);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Followers and Following share one request type, and HashTags uses its own call. Any other
     * list type, or any exception, returns null.
     */
    private Object getUserListFromServer(GetUserInfoEvent event,String userID,String userToken)
    {

        Object result=null;

                        try{
                            switch (event.evenType)
                            {
                                case Followers:
                                case Following:
                                    GetUsersListByType req=new GetUsersListByType();
                                    req.UserID=userID;
                                    req.Token=userToken;
                                    req.UserIDToPerformActionOn=event.userId;
                                    // The enum's ordinal is what the server receives, so
                                    // reordering that enum's constants changes the list requested.
                                    req.TypeOfList= event.evenType.ordinal();

                                    result= ServerAPI.getInstance().
                                        getUsersListByType(req);
                                    break;
                                case HashTags:
                                    GetUserHashTags getUserHashTags=new GetUserHashTags();
                                    getUserHashTags.Token=userToken;
                                    getUserHashTags.UserID=userID;
                                    getUserHashTags.UserIDToPerformActionOn=event.userId;
                                    result=ServerAPI.getInstance().
                                            cydetoService.getHashTagsForUser(getUserHashTags);
                                    break;
                            }

                        }
                        catch(Exception e) {
                        }

        return result;
    }
    /**
     * Fetches, caches and posts one request. Its result replaces the cache entry for requestID and
     * is saved; a failed call (null) leaves the entry of an earlier success in place.
     */
    private class getDataFromServerRunnable implements Runnable
    {
        /**
         * True when a cached result for the same requestID was already posted before this fetch.
         */
        private boolean isUpdate;
        private BaseEvent event;
        private String userID;
        private String userToken;
        private IAccessToServer connector;
        public getDataFromServerRunnable(boolean isUpdate, BaseEvent event,
                                         String userID, String userToken,IAccessToServer connector)
        {
            this.isUpdate=isUpdate;
            this.event=event;
            this.userID=userID;
            this.userToken=userToken;
            this.connector=connector;
        }
        @Override
        public void run() {
            // Runs on this thread, off the EventBus handler thread that started it.
            Object res= connector.getDataFromServer(event, userID, userToken);
            DataRecivedEvent recivedEvent=new DataRecivedEvent(res,event.requestID,isUpdate);
            // The queue is read and written from many threads, so only under this lock.
            if(res != null)
                synchronized (DataManager.this)
                {
                    requestsQueue.put(event.requestID, recivedEvent);
                    writeToFile();
                }
            // PREFETCH_PUT fills the cache without posting; every other mode posts the result,
            // null included.
            if(event.prefetchMode != BaseEvent.PREFETCH_PUT)
                EventBus.getDefault().post(recivedEvent);
            else
                Log.d("data manager", "data prefetched");

        }
    }
}
