/*
 * Declares the app's HTTP API as a Retrofit interface. Each method posts one request object,
 * either as the body or as multipart parts, to a fixed path and parses the reply into a result
 * type. Retrofit's adapter converter serializes the Send objects and fills the Recieve objects, so
 * their field names must match the server's. Several endpoints are declared twice, once blocking
 * and once with a callback, so each call site can choose how it waits. Picture and comment uploads
 * use multipart forms that pair a serialized data part with file parts.
 */
package com.cydeto.Server;

import com.cydeto.Server.Recieve.Category;
import com.cydeto.Server.Recieve.CouponsForEntity;
import com.cydeto.Server.Recieve.CreateUserResult;
import com.cydeto.Server.Recieve.DefaultEnumResult;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Recieve.DownloadAdvanceSettings;
import com.cydeto.Server.Recieve.FacebookFriendsResponse;
import com.cydeto.Server.Recieve.ForgetResult;
import com.cydeto.Server.Recieve.FriendsAndRecentsResult;
import com.cydeto.Server.Recieve.GetIconsRsult;
import com.cydeto.Server.Recieve.GetVotesResult;
import com.cydeto.Server.Recieve.HashTagSearchResult;
import com.cydeto.Server.Recieve.ProfileRecieved;
import com.cydeto.Server.Recieve.StatusBetweenUsersResult;
import com.cydeto.Server.Recieve.UserHashTags;
import com.cydeto.Server.Recieve.UserSearchResponse;
import com.cydeto.Server.Recieve.UsersListResult;
import com.cydeto.Server.Recieve.Cydeto.SendCydetoResponse;
import com.cydeto.Server.Recieve.Cydeto.CydetoById;
import com.cydeto.Server.Recieve.Cydeto.CydetoDetails;
import com.cydeto.Server.Recieve.Cydeto.Whichits;
import com.cydeto.Server.Recieve.Cydeto.WhichitsForUser;
import com.cydeto.Server.Send.ActionOnCategory;
import com.cydeto.Server.Send.AddCommentToCydeto;
import com.cydeto.Server.Send.BasicSend;
import com.cydeto.Server.Send.CouponActionRequest;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.Send.DeleteAcount;
import com.cydeto.Server.Send.DeleteComment;
import com.cydeto.Server.Send.EmailObj;
import com.cydeto.Server.Send.FindFacebookFriendsRequest;
import com.cydeto.Server.Send.GetIcons;
import com.cydeto.Server.Send.GetProfileObj;
import com.cydeto.Server.Send.GetUserHashTags;
import com.cydeto.Server.Send.GetUsersListByType;
import com.cydeto.Server.Send.GetWhichitsListForUser;
import com.cydeto.Server.Send.GetWhichitsObj;
import com.cydeto.Server.Send.LogOut;
import com.cydeto.Server.Send.LoginObj;
import com.cydeto.Server.Send.MarkIconsAsRead;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Server.Send.PreVoteUserDetails;
import com.cydeto.Server.Send.PushTokenToServer;
import com.cydeto.Server.Send.RegistrationObj;
import com.cydeto.Server.Send.SearchRequest;
import com.cydeto.Server.Send.SendCydetoBase;
import com.cydeto.Server.Send.SubmitIconsObject;
import com.cydeto.Server.Send.UpdateUserCountryRequest;
import com.cydeto.Server.Send.UploadAdvanceSettings;
import com.cydeto.Server.Send.ViewRelatedRequest;
import com.cydeto.Server.Send.VoteObj;
import com.cydeto.Server.Send.CydetoUserActivitySend;
import com.cydeto.Server.SendRecieve.ProfileHolder;
import com.cydeto.Server.SendRecieve.ProfileHolderUpload;
import com.cydeto.Server.SendRecieve.UserHolder;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * Retrofit requires each method either to return its result or to return void and take a Callback
 * as its last parameter. A returning method blocks the calling thread and throws on network or
 * HTTP failure, so on Android it must run off the main thread. A Callback method runs the request
 * elsewhere and reports success or failure through the callback.
 */
public interface CydetoService {


    /**
     * Takes the same EmailObj request type as forgotPasswordRequest, but posts to a different
     * endpoint and parses a different result.
     */
    @POST("/api/user/CreateUser")
    public CreateUserResult createUser(@Body final EmailObj email);

    @POST("/api/User/DeleteUser")
    public DefaultResult deleteAcount(@Body final DeleteAcount defaultSend);

    /**
     * The download returns a ProfileHolder while the matching upload sends a ProfileHolderUpload,
     * so the two directions use different types.
     */
    @POST("/api/User/DownloadEditProfile")
    public ProfileHolder getEditProfile(@Body final DefaultSend defaultSend);

    @POST("/api/User/UploadEditProfile")
    public DefaultResult uploadEditProfile(@Body final ProfileHolderUpload profileHolderUpload);

    /**
     * The same pattern applies here: settings come back as DownloadAdvanceSettings and go up as
     * UploadAdvanceSettings.
     */
    @POST("/api/User/DownloadAdvanceSettings")
    public DownloadAdvanceSettings downloadAdvanceSettings(@Body final DefaultSend defaultSend);

    @POST("/api/User/UploadAdvanceSettings")
    public DefaultResult uploadAdvanceSettings(@Body final UploadAdvanceSettings uploadAdvanceSettings);

    /**
     * Blocking registration; the overload below posts to the same path and is told apart only by
     * its trailing Callback.
     */
    @POST("/api/User/RegisterUser")
    public UserHolder regRequest(@Body final RegistrationObj registrationObj);

    /**
     * Async registration; the UserHolder arrives in the callback's success method, and failures
     * arrive in failure instead of being thrown.
     */
    @POST("/api/User/RegisterUser")
    public void regRequest(@Body final RegistrationObj registrationObj, final Callback<UserHolder> cb);


    /**
     * Login also has async and blocking forms on one path, mirroring regRequest.
     */
    @POST("/api/User/LoginUser")
    public void loginRequest(@Body final LoginObj loginObj, final Callback<UserHolder> cb);

    @POST("/api/User/LoginUser")
    public UserHolder loginRequest(@Body final LoginObj loginObj);

    /**
     * The parameters named image1 and image2 are sent as parts image0 and image1, so part names
     * are zero-based while parameter names start at one. Uploading three images goes through the
     * next overload, which sends parts image0, image1 and image2.
     */
    @Multipart
    @POST("/api/Cydeto/TestSendCydeto")
    public SendCydetoResponse sendCydeto(@Part("whdata") final SendCydetoBase cydeto, @Part("image0") TypedFile image1, @Part("image1") TypedFile image2);

    @Multipart
    @POST("/api/Cydeto/TestSendCydeto")
    public SendCydetoResponse sendCydeto(@Part("whdata") final SendCydetoBase cydeto, @Part("image0") TypedFile image1, @Part("image1") TypedFile image2, @Part("image2") TypedFile image3);

    /**
     * This is the largest overload, taking four files as image0 to image3; the shown overloads go
     * no higher.
     */
    @Multipart
    @POST("/api/Cydeto/TestSendCydeto")
    public SendCydetoResponse sendCydeto(@Part("whdata") final SendCydetoBase cydeto, @Part("image0") TypedFile image1, @Part("image1") TypedFile image2, @Part("image2") TypedFile image3, @Part("image3") TypedFile image4);

    /**
     * Both searches take a SearchRequest, but they post to different controllers and parse into
     * different result types.
     */
    @POST("/api/Cydeto/SearchForHashTags")
    public void searchHashTag(@Body final SearchRequest searchRequest, final Callback<HashTagSearchResult> cb);

    @POST("/api/User/SearchUsersByUserNameOrName")
    public void searchUser(@Body final SearchRequest searchRequest, final Callback<UserSearchResponse> cb);

    @POST("/api/Cydeto/GetIconsForCydeto")
    public void getIcons(@Body final GetIcons getIcons, final Callback<GetIconsRsult> cb);

    @POST("/api/Cydeto/ReportOnCydeto")
    public void reportCydeto(@Body final DefaultSend defaultSend, final Callback<DefaultResult> cb);

    /**
     * submitIcons and markIcons answer with DefaultEnumResult, not DefaultResult, so their
     * callbacks read a different result shape.
     */
    @POST("/api/Cydeto/SubmitIconsToCydeto")
    public void submitIcons(@Body final SubmitIconsObject myIconsObject, final Callback<DefaultEnumResult> cb);

    @POST("/api/Cydeto/MarkIconsAsSeen")
    public void markIcons(@Body final MarkIconsAsRead markIconsAsRead, final Callback<DefaultEnumResult> cb);

    /**
     * VoteObj is also the request body for viewFrameLink.
     */
    @POST("/api/Cydeto/VoteOnCydeto")
    public void voteOnCydeto(@Body final VoteObj voteObj, final Callback<DefaultResult> cb);

    /**
     * Comment with an attached image. The overload below posts to the same path with only the data
     * part, and it is still multipart, so the server gets the same content type either way.
     */
    @Multipart
    @POST("/api/Cydeto/AddCommentToCydeto")
    public DefaultResult addCommentToWichit(@Part("data") final AddCommentToCydeto post, @Part("image") TypedFile image1);

    /**
     * Profile and cover pictures send the same BasicSend data part and image part name; only the
     * path differs.
     */
    @Multipart
    @POST("/api/Cydeto/UploadProfilePicture")
    public DefaultResult sendProfilePicture(@Part("data") final BasicSend post, @Part("image") TypedFile image1);

    @Multipart
    @POST("/api/Cydeto/UploadCoverPhoto")
    public DefaultResult sendCoverPicture(@Part("data") final BasicSend post, @Part("image") TypedFile image1);

    @Multipart
    @POST("/api/Cydeto/AddCommentToCydeto")
    public DefaultResult addCommentToWichit(@Part("data") final AddCommentToCydeto post);

    /**
     * Delete and remove-from-explore both take a bare DefaultSend and differ only by path.
     */
    @POST("/api/Cydeto/DeleteCydeto")
    public void deleteCydeto(@Body final DefaultSend defaultSend, final Callback<DefaultResult> cb);

    @POST("/api/Cydeto/RemoveCydetoFromExplore")
    public void removeCydetoFromExplore(@Body final DefaultSend defaultSend, final Callback<DefaultResult> cb);

    @POST("/api/Cydeto/RemoveCommentFromCydeto")
    public void deleteComment(@Body final DeleteComment deleteComment, final Callback<DefaultResult> cb);

    @POST("/api/Cydeto/GetFriendsAndRecents")
    public FriendsAndRecentsResult getFriendsAndRecents(@Body final DefaultSend defaultSend);

    /**
     * The same endpoint is exposed in blocking and callback forms; both parse into
     * UsersListResult.
     */
    @POST("/api/User/GetUsersListByType2")
    public UsersListResult getUsersListByType(@Body final GetUsersListByType getUsersListByType);

    @POST("/api/User/GetUsersListByType2")
    public void getUsersListByType(@Body final GetUsersListByType getUsersListByType, Callback<UsersListResult> cb);

    @POST("/api/User/GetUserProfile2")
    public ProfileRecieved getUserProfile(@Body final GetProfileObj getProfileObj);

    /**
     * Both forms of the user action parse into a StatusBetweenUsersResult.
     */
    @POST("/api/User/PerformAction")
    public StatusBetweenUsersResult performActionOnUser(@Body final PerformActionOnUserObj performActionOnUserObj);

    @POST("/api/User/PerformAction")
    public void performActionOnUser(@Body final PerformActionOnUserObj performActionOnUserObj, final Callback<StatusBetweenUsersResult> cb);

    /**
     * Blocking. It shares the CydetoDetails result type with the async getCydetoDetails, but
     * posts to a different endpoint.
     */
    @POST("/api/Cydeto/GetCommentsForCydeto")
    public CydetoDetails getComments(@Body final DefaultSend defaultSend);

    @POST("/api/Cydeto/GetVotesForCydeto")
    public GetVotesResult getVotesForCydeto(@Body final DefaultSend defaultSend);


    @POST("/api/Cydeto/GetCydetoDetails")
    public void getCydetoDetails(@Body final DefaultSend defaultSend, final Callback<CydetoDetails> cb);

    @POST("/api//Cydeto/GetCydetoByID")
    public void getCydetoByID(@Body final DefaultSend defaultSend, final Callback<CydetoById> cb);

    /**
     * Filtered lists and related lists both parse into Whichits, so both feeds share one result
     * shape.
     */
    @POST("/api/Cydeto/GetWhichitsByFilter")
    public void getWhichits(@Body final GetWhichitsObj getWhichitsObj, final Callback<Whichits> cb);

    /**
     * Blocking, like sendPushTokenToServer below; callers must keep both off the main thread.
     */
    @POST("/api/User/LogOut")
    public DefaultResult logOut(@Body final LogOut logOut);


    @POST("/api/User/SendUserPushToken")
    public DefaultResult sendPushTokenToServer(@Body final PushTokenToServer pushTokenToServer);

    //PreVoteUserDetails
    @POST("/api/User/UpdateUserDetails")
    public DefaultEnumResult updateUserDetailsPreVote(@Body final PreVoteUserDetails preVoteUserDetails);

    @POST("/api//Cydeto/ViewRelatedCydeto")
    public void viewRelatedCydeto(@Body final ViewRelatedRequest viewRelatedRequest, final Callback<DefaultResult> cb);

    @POST("/api/Cydeto/CydetoUserActivity")
    public void updateCydetoActivity(@Body final CydetoUserActivitySend cydetoUserActivitySend, final Callback<DefaultResult> cb);

    @POST("/api//Cydeto/GetRelatedWhichits")
    public void getRelatedWhichits(@Body final DefaultSend defaultSend, final Callback<Whichits> cb);

    //UserHashTags GetUserHashTags getHashTagsForUser

    @POST("/api/User/GetHashTagsForUser")
    public UserHashTags getHashTagsForUser(@Body final GetUserHashTags hashTags);

    @POST("/api/user/ForgotPassword")
    public ForgetResult forgotPasswordRequest(@Body final EmailObj emailObj);

    /**
     * Both coupon queries parse into CouponsForEntity. The per-cydeto query takes a DefaultSend,
     * while the per-user one takes the CouponActionRequest that is also used to save and remove
     * coupons.
     */
    @POST("/api/cydeto/GetCouponsForCydeto")
    public CouponsForEntity getCouponsForCydeto(@Body final DefaultSend defaultSend);

    @POST("/api/cydeto/GetCouponsForUser")
    public CouponsForEntity getCouponsForUser(@Body final CouponActionRequest couponActionRequest);

    /**
     * Removing and saving take the same request type and differ only by path.
     */
    @POST("/api/cydeto/RemoveCouponFromUser")
    public void removeCouponFromUser(@Body final CouponActionRequest couponActionRequest, final Callback<DefaultResult> cb);

    @POST("/api/cydeto/SaveCouponForUser")
    public void saveCouponFromUser(@Body final CouponActionRequest couponActionRequest, final Callback<DefaultResult> cb);
//ViewFrameLink

    @POST("/api/cydeto/ViewFrameLink")
    public void viewFrameLink(@Body final VoteObj voteObj, final Callback<DefaultResult> cb);

    //GetCategoriesForUser

    @POST("/api/user/GetCategoriesForUser")
    public void getCategoriesForUser(@Body final BasicSend basicSend, final Callback<Category> res);

    //PerformActionOnCategory
    @POST("/api/user/PerformActionOnCategory")
    public DefaultResult performActionOnCategory(@Body final ActionOnCategory actionOnCategory);

    /**
     * Blocking; unlike getWhichits, it parses into WhichitsForUser.
     */
    @POST("/api/User/GetWhichitsListForUser")
    public WhichitsForUser getWhichitsListForUser(@Body final GetWhichitsListForUser getWhichitsListForUser);

    @POST("/api/user/UpdateUserCountry")
    public void updateUserCountry(@Body final UpdateUserCountryRequest updateUserCountryRequest, final Callback<DefaultResult> cb);

    @POST("/api/User/GetFacebookFriendsForUser")
    public void getFacebookFriendsForUser(@Body final FindFacebookFriendsRequest findFacebookFriendsRequest, final Callback<FacebookFriendsResponse> cb);

    /**
     * Async and fire-and-forget in shape: the only reply is a DefaultResult.
     */
    @POST("/api/User/Heartbeat")
    public void heartbeat(@Body final BasicSend basicSend, final Callback<DefaultResult> cb);

}
