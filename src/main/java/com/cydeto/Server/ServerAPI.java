/*
 * Wraps the app's backend Retrofit services and a Google nearby-places service behind one lazily
 * created instance. Most methods forward a request object to a synchronous service call, print any
 * exception and return null, so callers must treat null as failure. Picture uploads first turn
 * each Bitmap into a JPEG TypedFile part through HandleImagePathName.saveIamge. Activity reports,
 * the heartbeat and the category subscriptions run in the background, with callbacks that only log
 * or ignore the outcome, and failed category changes are kept in SharedPreferences for a later
 * sync. sendWhichitsViewed and sendCydetoShared read the credentials stored earlier through
 * setUserId and setToken.
 */
package com.cydeto.Server;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.cydeto.Server.Recieve.Category;
import com.cydeto.Server.Recieve.CreateUserResult;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Recieve.DownloadAdvanceSettings;
import com.cydeto.Server.Recieve.ForgetResult;
import com.cydeto.Server.Recieve.FriendsAndRecentsResult;
import com.cydeto.Server.Recieve.ProfileRecieved;
import com.cydeto.Server.Recieve.StatusBetweenUsersResult;
import com.cydeto.Server.Recieve.UsersListResult;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.Server.Recieve.Cydeto.SendCydetoResponse;
import com.cydeto.Server.Recieve.Cydeto.CydetoDetails;
import com.cydeto.Server.Recieve.Cydeto.WhichitsForUser;
import com.cydeto.Server.Send.ActionOnCategory;
import com.cydeto.Server.Send.AddCommentToCydeto;
import com.cydeto.Server.Send.BasicSend;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.Send.EmailObj;
import com.cydeto.Server.Send.GetProfileObj;
import com.cydeto.Server.Send.GetUsersListByType;
import com.cydeto.Server.Send.GetWhichitsListForUser;
import com.cydeto.Server.Send.LogOut;
import com.cydeto.Server.Send.LoginObj;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Server.Send.RegistrationObj;
import com.cydeto.Server.Send.SendProfilePictureObj;
import com.cydeto.Server.Send.SendCydetoBase;
import com.cydeto.Server.Send.SendCydetoPlusBitmaps;
import com.cydeto.Server.Send.UploadAdvanceSettings;
import com.cydeto.Server.Send.CydetoUserActivitySend;
import com.cydeto.Server.SendRecieve.GoogleNearbyService;
import com.cydeto.Server.SendRecieve.ProfileHolder;
import com.cydeto.Server.SendRecieve.ProfileHolderUpload;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Utils.HandleImagePathName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ServerAPI {
	
	
	public static final String base_URL = "http://clients.service.example";
	/**
	 * The system property "cydeto.server" (e.g. "http://localhost:8080") points both services at
	 * another host, such as a local stand-in.
	 */
	private static final String server = System.getProperty("cydeto.server");
	public static final String nearbyServer_URL = server == null ? "https://maps.googleapis.com/maps" : server + "/maps";
	/**
	 * Unlike the nearby URL, the property value itself becomes the endpoint, with no path added.
	 */
	public static final String secureBase_URL = server == null ? "https://clients.service.example" : server;
	/**
	 * Pending views keyed by cydeto ID, with the origin URL as the value. sendWhichitsViewed
	 * sends one activity per entry and then clears the map.
	 */
	public static HashMap<String, String> cydetoViewed;

	/**
	 * Read only by sendWhichitsViewed and sendCydetoShared, and null until setUserId and setToken
	 * have been called.
	 */
	private String userId;
	private String token;
	
	private static ServerAPI mInstance = null;
    public final CydetoService cydetoService,secureCydetoService;
    /**
     * Sent as ActionOnCategory.Action: subscribing sends 0 and unsubscribing sends 1.
     */
    private final static int SUBSCRIBE = 0;
    private final static int UNSUBSCRIBE = 1;
    /**
     * Read only in the constructor, so it must be set before the first getInstance call to affect
     * logging.
     */
    public static RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.NONE;
    public final GoogleNearbyService nearbyService;
    
    Gson gson = new Gson();
    /**
     * Period of the heartbeat in milliseconds, 10,000; the first beat goes out with no delay.
     */
    private final static long CLOCK = 1000 * 10;	//10sec
    private Timer heartBeat;
    /**
     * Guards heartBeat: it is true exactly while a Timer is scheduled, which keeps
     * executeHeartbeat from starting a second Timer.
     */
    private boolean isHeartBeatRunning;

	public static int SENT_LIST = 0;
	public static int RECEIVED_LIST = 1;
	
    /**
     * Each construction replaces the static cydetoViewed map, so building another instance
     * directly throws away views that have not been sent yet.
     */
    public ServerAPI(){
    	cydetoViewed = new HashMap<String, String>();
    	final RestAdapter restAdapter = new RestAdapter.Builder()
        .setEndpoint(secureBase_URL)
        .setLogLevel(LOG_LEVEL)
        .setLog(new AndroidLog("SERVER_API"))
        .build();
    	
        final RestAdapter secureRestAdapter = new RestAdapter.Builder()
        .setEndpoint(secureBase_URL)
        .setLogLevel(LOG_LEVEL)
        .setLog(new AndroidLog("SERVER_API"))
        .build();

		final RestAdapter nearbyRestAdapter = new RestAdapter.Builder()
				.setEndpoint(nearbyServer_URL)
				.setLogLevel(LOG_LEVEL)
				.setLog(new AndroidLog("SERVER_API_NEARBY"))
				.build();
        
        isHeartBeatRunning  = false;

		// Both adapters use secureBase_URL, so cydetoService and secureCydetoService reach the
		// same host.
		cydetoService = restAdapter.create(CydetoService.class);
        secureCydetoService = secureRestAdapter.create(CydetoService.class);
        nearbyService = nearbyRestAdapter.create(GoogleNearbyService.class);

    }	
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ServerAPI getInstance(){
    	if (mInstance == null){
    		mInstance = new ServerAPI();
    	}
    	return mInstance;
    }
    
    


    
    public void setUserId(String userId){
    	this.userId = userId;
    }
    public void setToken(String token){
    	this.token = token;
    }
    
    /**
     * A RetrofitError from a network or HTTP failure is caught here as well, so null covers both a
     * failed call and a server that sends no body.
     */
    public CreateUserResult createUser(EmailObj obj){
    	CreateUserResult res = null;
    	try{
    		res = cydetoService.createUser(obj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return res;
    }


	/**
	 * Registration and login both go through secureCydetoService and return null when the call
	 * throws.
	 */
	public UserHolder regRequest(RegistrationObj obj) {
		UserHolder res = null;
		try {
			res = secureCydetoService.regRequest(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public UserHolder loginRequest(LoginObj obj) {
		UserHolder res = null;
		try {
			res = secureCydetoService.loginRequest(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;

	}
    
    public DefaultResult logOut(LogOut send){
    	DefaultResult res = null;

		try{
    		res = cydetoService.logOut(send);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return res;
    }
   
    
    public ForgetResult forgotPasswordRequest(EmailObj obj){
    	try{
    		return secureCydetoService.forgotPasswordRequest(obj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    
    
    public CydetoDetails getComments(DefaultSend send){

		CydetoDetails res = null;
		
		try{
    		res = cydetoService.getComments(send);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return res;
	    }
    
   
    /**
     * The text fields are copied into SendCydetoBase, and every picture becomes a JPEG part.
     * Pictures 0 and 1 are converted before the null check, so a null array or an array shorter
     * than two throws; the exception is caught and the method returns null.
     */
    public SendCydetoResponse sendCydeto(SendCydetoPlusBitmaps send){
    	SendCydetoResponse res = null;
    	try{
    		SendCydetoBase base = new SendCydetoBase(send.UserID, send.Token, send.Caption, send.Friends, 
    				send.ContactsPhoneNumbers, send.NetworksNames, send.LocationName, send.Latitude, send.Longitude, send.FramesData);
    		TypedFile[] files = new TypedFile[4];
    		files[0] =  new TypedFile("image/jpeg", HandleImagePathName.saveIamge(send.Pictures[0], 0, null, true));
    		files[1] =  new TypedFile("image/jpeg", HandleImagePathName.saveIamge(send.Pictures[1], 1, null, true));
    		
    		if (send.Pictures != null){
    			// The array length picks the service overload: 2, 3 or 4 pictures send that many
    			// parts. Any other length makes no request and returns null.
    			switch(send.Pictures.length){
    			case 2:
    				res = cydetoService.sendCydeto(base, files[0],files[1]);
    				break;
    			case 3:
    				files[2] =  new TypedFile("image/jpeg",  HandleImagePathName.saveIamge(send.Pictures[2], 2, null, true));
    				res = cydetoService.sendCydeto(base, files[0],files[1],files[2]);
    				break;
    			case 4:
    				files[2] =  new TypedFile("image/jpeg",  HandleImagePathName.saveIamge(send.Pictures[2], 2, null, true));
    				files[3] =  new TypedFile("image/jpeg",  HandleImagePathName.saveIamge(send.Pictures[3], 3, null, true));

    				res = cydetoService.sendCydeto(base, files[0],files[1],files[2],files[3]);

    				break;
    			}
    			
    		}
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return res;
    	}
    
    public ProfileRecieved getUserProfile(GetProfileObj obj){
		ProfileRecieved res = null;
	try{
		res = cydetoService.getUserProfile(obj);	
	}catch(Exception e){
		e.printStackTrace();
	}
    	return res;
    	
    }
    
    /**
     * Fetches the list over secureCydetoService, with the same null-on-error contract as the calls
     * above.
     */
    public WhichitsForUser getWhichitsListForUser(GetWhichitsListForUser obj){

		WhichitsForUser res = null;
		try{
    		res = secureCydetoService.getWhichitsListForUser(obj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return res;
    }
    
    
    /**
     * The caller's object is changed: Picture is set to null before sending, so the bitmap never
     * reaches the serialized request body. Without a picture the overload with no file part is
     * used.
     */
    public DefaultResult sendComment(AddCommentToCydeto send){
		TypedFile typedFile;
		DefaultResult res = null;
		try{
    		Bitmap picture = send.Picture;
    		send.Picture = null;
    		if (picture == null){
    			res = cydetoService.addCommentToWichit(send);
    		}else{
	    			typedFile = new TypedFile("image/jpeg", HandleImagePathName.saveIamge(picture, 0,null, true));
	    			res = cydetoService.addCommentToWichit(send, typedFile);	    	    		    					

    	    	}
    		
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return res;
    	
    }
   
    
    public DefaultResult uploadEditProfile(ProfileHolderUpload obj){
    	DefaultResult res = null;
    	try{
    		res = secureCydetoService.uploadEditProfile(obj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return res;
    }
    
    /**
     * getEditProfile and uploadEditProfile share the secure service; a null result means the fetch
     * or the upload failed.
     */
    public ProfileHolder getEditProfile(DefaultSend send){
    	ProfileHolder res = null;
    	try{
    		res = secureCydetoService.getEditProfile(send);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return res;
    }
    
   
    /**
     * The result is returned from inside the try, so only an exception reaches the final return
     * null. The settings, user-action and user-list methods below work the same way.
     */
    public DownloadAdvanceSettings downloadAdvanceSettings(DefaultSend obj){ 
    	try{
			return secureCydetoService.downloadAdvanceSettings(obj);
		}catch(Exception e){
			e.printStackTrace();
		}
    	return null;
    }
    
    public DefaultResult uploadAdvanceSettings(UploadAdvanceSettings obj){
    	try{
    	return secureCydetoService.uploadAdvanceSettings(obj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    
    public StatusBetweenUsersResult performActionOnUser(PerformActionOnUserObj obj){
    	try{
    	return secureCydetoService.performActionOnUser(obj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    
    public UsersListResult getUsersListByType(GetUsersListByType obj){
    	try{
    	return secureCydetoService.getUsersListByType(obj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    
   
    
    /**
     * Not wrapped in try, so exceptions from saving or sending reach the caller. A null Picture is
     * sent without its image part, which removes the picture.
     */
    public DefaultResult sendProfilePicture(SendProfilePictureObj obj){
    	
    	TypedFile typedFile;

		BasicSend send = new BasicSend();
		send.Token = obj.Token;
		send.UserID = obj.UserID;
    		typedFile = null;
    		if (obj.Picture != null)
    			typedFile = new TypedFile("image/jpeg", HandleImagePathName.saveIamge(obj.Picture, 0,null, true));
    		return cydetoService.sendProfilePicture(send, typedFile);
    	}

    /**
     * Same steps as sendProfilePicture, but the request goes to the cover-picture call; exceptions
     * also reach the caller, and a null Picture sends no image part.
     */
    public DefaultResult sendCoverPicture(SendProfilePictureObj obj){
    	
    	TypedFile typedFile;
		BasicSend send = new BasicSend();
		send.Token = obj.Token;
		send.UserID = obj.UserID;
    		typedFile = null;
    		if (obj.Picture != null)
    			typedFile = new TypedFile("image/jpeg", HandleImagePathName.saveIamge(obj.Picture, 0,null, true));
    		return cydetoService.sendCoverPicture(send, typedFile);
    	}

	/**
	 * Fetches friends and recent contacts over secureCydetoService and returns null on any
	 * exception.
	 */
	public FriendsAndRecentsResult getFriendsAndRecents(DefaultSend send){
		FriendsAndRecentsResult res = null;
		try{
			res = secureCydetoService.getFriendsAndRecents(send);
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
    
    /**
     * Queues the request and returns at once. The outcome is only logged under the tag "ACTION
     * <n>", so callers get no feedback on success or failure.
     */
    public void sendCydetoUserActivity(String userID, String token, int action, String wichitID ,String originUrL){
    	
		final CydetoUserActivitySend request = new CydetoUserActivitySend();
    	
    	request.Action = action;
    	request.Token = token;
    	request.UserID = userID;
    	request.CydetoID= wichitID;
    	request.OriginUrL = originUrL;

    	secureCydetoService.updateCydetoActivity(request, new Callback<DefaultResult>() {

			@Override
			public void failure(RetrofitError error) {
				Log.d("ACTION " + request.Action, "FAILURE");
				return;				
				
			}

			@Override
			public void success(DefaultResult result, Response response) {

				Log.d("ACTION " + request.Action, "SUCCESS");
				return;				
				
			}
    	});
	    	
    	 }
    
    /**
     * The user ID and token are captured when the heartbeat starts. A call made while it runs does
     * nothing, even for another user, so stopHeartBeat must come first to switch credentials.
     */
    public void executeHeartbeat(final String userID, final String token){
    	if (isHeartBeatRunning)
    		return;
    	isHeartBeatRunning = true;
    	heartBeat = new Timer();
    	// Each tick only queues an asynchronous request, so the timer thread never waits on the
    	// network.
    	heartBeat.scheduleAtFixedRate(new TimerTask() {
		    @Override
		    public void run() {
		       BasicSend basic = new BasicSend();
		       basic.Token = token;
		       basic.UserID = userID;

		       // An exception that escaped run would end the Timer's thread and stop every later
		       // beat, so it is swallowed here.
		       try{
		    	cydetoService.heartbeat(basic,new  Callback<DefaultResult>() {

					@Override
					public void failure(RetrofitError error) {
						
					}

					@Override
					public void success(DefaultResult DefaultResult,
							Response response) {
						

					}

				});
		     }catch(Exception e){
				
			}
		    
			}
		}, 0, CLOCK);
    }
    
    /**
     * A cancelled Timer cannot be scheduled again, which is why executeHeartbeat always creates a
     * new one.
     */
    public void stopHeartBeat(){
    	if (!isHeartBeatRunning)
    		return;
    	isHeartBeatRunning = false;
    	heartBeat.cancel();
    }
    
    /**
     * Shortcut with no callback; note that it passes subscribe and prefs to the full method in a
     * different order.
     */
    public void actionOnCategories(ArrayList<Category_> list, String UserId, String Token, final SharedPreferences prefs, boolean subscribe) {

		actionOnCategories(list,UserId, Token, subscribe, prefs,  null);
	}

	/**
	 * Returns at once; the work runs on a new thread that sends one blocking request per category,
	 * in list order, reusing a single ActionOnCategory.
	 */
	public void actionOnCategories(final ArrayList<Category_> categories, final String UserId, final String Token, final boolean subscribe, final SharedPreferences prefs,final Callback<Category> callback) {

		new Thread(){
			@Override
			public void run() {
				super.run();
				ActionOnCategory category = new ActionOnCategory();
				category.UserID = UserId;
				category.Token = Token;
				category.Action = (subscribe) ? SUBSCRIBE : UNSUBSCRIBE;
				Gson gson = new Gson();
				SharedPreferences.Editor edit = prefs.edit();
				boolean failed = false;
				// Descriptions are mapped to server names: "Tech" becomes "technology", and any
				// other name is lower-cased, so "Sports" becomes "sports".
				for (final Category_ cat : categories) {
					if (cat.Description.equals("Tech"))
						category.Category = "technology";
					else
						category.Category = cat.Description.toLowerCase();
					try {
						cydetoService.performActionOnCategory(category);
						// A success removes the stored pending list, unless an earlier request of
						// this list failed. A failure stores the whole categories list, not just
						// the failed entry, under SYNCCAT and sets TOSYNC.
						if (!failed) {
							edit.remove("SYNCCAT");
							edit.apply();
						}
					} catch (Exception e) {
						// From here on, later successes in this list no longer remove SYNCCAT. The
						// caller's Category_ objects are changed in place, because IsSelected is
						// overwritten on every entry.
						failed = true;
						// keep the categories, marked as asked, so they can be synced later
						for (Category_ asked : categories)
							asked.IsSelected = subscribe;
						edit.putBoolean("TOSYNC", true);
						edit.putString("SYNCCAT", gson.toJson(categories));
						edit.apply();
					}
				}
				// Runs after every category has been tried, whether or not any failed; the
				// category list is then fetched asynchronously and handed to the callback.
				if (callback != null){
					BasicSend basicSend = new BasicSend();
					basicSend.UserID= UserId;
					basicSend.Token = Token;
					cydetoService.getCategoriesForUser(basicSend,callback);
				}
			}

		}.start();
	}

	/**
	 * Uses the userId and token set through setUserId and setToken, with Action 8. The map is
	 * cleared right after the requests are queued, whatever their outcome. Each request gets its
	 * own object, because Retrofit reads it only when the request goes out.
	 */
	public void sendWhichitsViewed() {
		Callback<DefaultResult> callback = new Callback<DefaultResult>() {
			@Override
			public void success(DefaultResult DefaultResult, Response response) {
				
			}

			@Override
			public void failure(RetrofitError error) {
				
			}
		};
		// Runs on the calling thread. An empty map sends nothing and is only cleared.
		for (Map.Entry<String, String> entry : cydetoViewed.entrySet()) {
			CydetoUserActivitySend s = new CydetoUserActivitySend();
			s.Action = Actions.CYDETO_VIEWED.getVal();
			s.UserID = userId;
			s.Token = token;
		    s.CydetoID = entry.getKey();;
		    s.OriginUrL = entry.getValue();
			cydetoService.updateCydetoActivity(s,callback);
		   
		}
		cydetoViewed.clear();
		
	}
	
	/**
	 * Reports a share with Action 9; the comment argument goes into CommentID, and OriginUrL is
	 * left unset.
	 */
	public void sendCydetoShared(String cydetoID, String comment) {
		CydetoUserActivitySend s = new CydetoUserActivitySend();
		s.Action = Actions.CYDETO_SHARED.getVal();
		s.UserID = userId;
		s.Token = token;
		s.CydetoID = cydetoID;
		s.CommentID = comment;
		
		// Success and failure are both ignored, so a share that fails is not retried or reported.
		Callback<DefaultResult> callback = new Callback<DefaultResult>() {
			@Override
			public void success(DefaultResult DefaultResult, Response response) {
				
			}

			@Override
			public void failure(RetrofitError error) {
				
			}
		};
		
		cydetoService.updateCydetoActivity(s,callback);
		
	}
		



    
    /**
     * getVal gives the number sent in CydetoUserActivitySend.Action, e.g. CYDETO_VIEWED gives 8.
     */
    public static enum Actions
    {
    	FOLLOW_FROM_CYDETO(6), VIEW_USER_PROFILE_FROM_CYDETO(7), CYDETO_VIEWED(8), CYDETO_SHARED(9);
    	private final int val;
		
		Actions(int val) {
			this.val = val;
		}
		
		public int getVal(){
			return this.val;
		}
    }

    /**
     * getVal gives the numbers 2 to 5: WEB is 2, INSTAGRAM 3, COUPON 4 and COMPETITION 5.
     */
    public static enum InputSource
    {
    	WEB(2), INSTAGRAM(3), COUPON(4), COMPETITION(5);
    	private final int val;
		
		InputSource(int val) {
			this.val = val;
		}
		
		public int getVal(){
			return this.val;
		}
    }
 }
