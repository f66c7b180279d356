/*
 * Wraps the Facebook SDK for login, logout, the friends list and the game request dialog, and
 * reports each outcome through callbacks supplied by the caller. Initialize must run first: it
 * creates the CallbackManager, registers the login and dialog result handlers on it, and builds
 * the dialog. onActivityResult must forward activity results into that manager for those handlers
 * to fire. Each asynchronous operation parks its callback in an AtomicReference, and the SDK
 * handlers take it back with getAndSet(null), so each callback is answered at most once. A
 * friends-list request without the friends permission goes through login first and resumes when
 * the login handler sees the permission granted.
 */
package com.mz.jix;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPartner implements IPartner
{
    public interface LoginCallback
    {
        public void onLoginSuccess(String userName, String userId, String userEmail, String accessToken);
        public void onLoginFailed(String errorMessage);
    }
    
    public interface FriendsListCallback
    {
        public void onFriendsListSuccess(FriendInfo[] friends);
        public void onFriendsListFailed(String errorMessage);
    }

    public interface InviteDialogCallback
    {
        public void onInviteDialogComplete(String[] invitees);
    }

    /**
     * Plain id and name pair, built from each entry of the Graph friends array.
     */
    public static class FriendInfo
    {
        protected String _id;
        protected String _name;
        public FriendInfo(String id, String name)
        {
            _id = id;
            _name = name;
        }

        public String getId()
        {
            return _id;
        }

        public String getName()
        {
            return _name;
        }
    }

    /**
     * Set lazily on the first getInstance call.
     */
    protected static FacebookPartner _instance = null;

    public static String getFacebookSDKVersion()
    {
        return FacebookSdk.getSdkVersion();
    }
    
    public static FacebookPartner getInstance()
    {
        if( _instance == null )
        {
            _instance = new FacebookPartner();
        }
        
        return _instance;
    }
    
    /**
     * Registers with FacebookController before its own fields are assigned; the observers call
     * into this instance only when an event is delivered. The default permission list starts with
     * user_friends, and each AtomicReference starts empty, meaning no request is pending.
     * Constructing another instance directly makes that instance the controller's partner in place
     * of this one.
     */
    public FacebookPartner()
    {
        Core.logd("FacebookPartner");
        FacebookController.instance().SetPartner( this );

        _defaultPermissions = new ArrayList<String>();
        _defaultPermissions.add("user_friends");

        _currFriendsListCallback = new AtomicReference<FriendsListCallback>(null);
        _currLoginCallback = new AtomicReference<LoginCallback>(null);
        _currInviteCallback = new AtomicReference<InviteDialogCallback>(null);
    }
    
    /**
     * Returns true at once when already initialized. Otherwise initializeSession sets the flag
     * first, so the result is true after the first call.
     */
    public boolean Initialize()
    {
        if (IsInitialized())
        {
            // Session already exists.
            return true;
        }

        initializeSession();

        return IsInitialized();
    }
    
    public boolean IsInitialized()
    {
        return _initialized;
    }
    
    /**
     * The null check on _callbackManager stops the SDK handlers and the dialog from being
     * registered twice if this runs again. The token refresh runs on every call.
     */
    protected void initializeSession()
    {
        _initialized = true;

        if (_callbackManager == null)
        {
            _callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(_callbackManager,
                    new FacebookCallback<LoginResult>()
                    {
                        @Override
                        public void onSuccess(LoginResult loginResult)
                        {
                            AccessToken accessToken = loginResult.getAccessToken();

                            // Takes and clears both pending callbacks, so a late or repeated SDK
                            // result finds nothing to answer. A pending login caller takes
                            // precedence over a pending friends request.
                            LoginCallback loginCallback = _currLoginCallback.getAndSet(null);
                            FriendsListCallback friendsCallback = _currFriendsListCallback.getAndSet(null);

                            if (loginCallback != null)
                            {
                                // Only the user id and token come from AccessToken; name and email
                                // are reported as empty strings.
                                loginCallback.onLoginSuccess("", accessToken.getUserId(), "", accessToken.getToken());
                            }
                            else if (friendsCallback != null)
                            {
                                // Fetch friends list, unless the friends permission was declined again.
                                if (accessToken.getPermissions().contains(kFriendListsPermissionName))
                                    _getInstalledFriendsList(friendsCallback);
                                else
                                    friendsCallback.onFriendsListFailed("User denied permissions.");
                            }
                        }

                        @Override
                        public void onCancel()
                        {
                            LoginCallback loginCallback = _currLoginCallback.getAndSet(null);
                            FriendsListCallback friendsCallback = _currFriendsListCallback.getAndSet(null);

                            // A cancelled login is reported as a failure to whichever caller was
                            // pending.
                            if (loginCallback != null)
                            {
                                loginCallback.onLoginFailed("User cancelled login flow");
                            }
                            else if (friendsCallback != null)
                            {
                                friendsCallback.onFriendsListFailed("User denied permissions.");
                            }
                        }

                        @Override
                        public void onError(FacebookException exception)
                        {
                            LoginCallback loginCallback = _currLoginCallback.getAndSet(null);
                            FriendsListCallback friendsCallback = _currFriendsListCallback.getAndSet(null);

                            if (loginCallback != null)
                            {
                                loginCallback.onLoginFailed(exception.getLocalizedMessage());
                            }
                            else if (friendsCallback != null)
                            {
                                // TODO differentiate between user denial and other errors.
                                friendsCallback.onFriendsListFailed("User denied permissions.");
                            }
                        }
                    }
            );

            // The dialog is bound to the activity that Core returns at initialization time, and it
            // shares the same CallbackManager as login.
            _gameRequestDialog = new GameRequestDialog(Core.getActivity());
            _gameRequestDialog.registerCallback(_callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>()
                    {
                        @Override
                        public void onCancel()
                        {
                            InviteDialogCallback callback = _currInviteCallback.getAndSet(null);
                            if (callback != null)
                            {
                                // Cancel and error both complete with an empty invitee array
                                // rather than a separate failure, so the invite callback always
                                // receives an array.
                                callback.onInviteDialogComplete(new String[0]);
                            }
                        }

                        @Override
                        public void onError(FacebookException exception)
                        {
                            InviteDialogCallback callback = _currInviteCallback.getAndSet(null);
                            if (callback != null)
                            {
                                callback.onInviteDialogComplete(new String[0]);
                            }
                        }

                        @Override
                        public void onSuccess(GameRequestDialog.Result result)
                        {
                            List<String> invitees = result.getRequestRecipients();
                            // Copies the recipient list into an array sized to fit; for example,
                            // two recipient ids give a String[2].
                            String[] arrInvitees = invitees.toArray(new String[invitees.size()]);

                            InviteDialogCallback callback = _currInviteCallback.getAndSet(null);
                            if (callback != null)
                            {
                                callback.onInviteDialogComplete(arrInvitees);
                            }
                        }
                    }
            );
        }

        AccessToken.refreshCurrentAccessTokenAsync();
    }
    
    /**
     * Adds each permission not already present, keeping the existing order and never removing any.
     * For example, defaults [user_friends] merged with [email, user_friends] become [user_friends,
     * email]. Later logins request this merged list.
     */
    public void init( List<String> permissions )
    {
        Core.logd("FACEBOOK FacebookPartner.init: " + permissions.toString());
        
        for(String permission : permissions)
        {
            if (_defaultPermissions.contains(permission) == false)
            {
                _defaultPermissions.add(permission);
            }
        }
    }

    public void login( LoginCallback loginCallback )
    {
        Core.logd("FACEBOOK FacebookPartner.login");
        
        // With a current token, the callback fires synchronously with that cached token and no
        // login UI is shown. Only the no-token case goes through the SDK and answers later.
        if( AccessToken.getCurrentAccessToken() == null )
        {
            _attemptLogin(loginCallback);
        }
        else
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            loginCallback.onLoginSuccess( "", accessToken.getUserId(), "", accessToken.getToken() );
        }
    }

    /**
     * The callback is stored before the login flow starts so the LoginManager handler can find it.
     * That handler exists only after Initialize has run.
     */
    protected void _attemptLogin(LoginCallback loginCallback)
    {
        Core.logd("FACEBOOK FacebookPartner._attemptLogin: Session is not open, re-opening");

        // Store it in member variable for later use.
        _currLoginCallback.set(loginCallback);
        LoginManager.getInstance().logInWithReadPermissions(Core.getActivity(), _defaultPermissions);
    }

    /**
     * Clears the SDK login state; no callback or note reports completion.
     */
    public void logout()
    {
        Core.logd("FACEBOOK FacebookPartner.logout");
        
        LoginManager.getInstance().logOut();
    }

    public void getInstalledFriendsList( FriendsListCallback callback )
    {
        Core.logd("FACEBOOK FacebookPartner.getInstalledFriendsList");
        _getInstalledFriendsList(callback);
    }

    // Helper
    private void _getInstalledFriendsList( FriendsListCallback callback )
    {
        Core.logd("FACEBOOK FacebookPartner._getInstalledFriendsList");

        // Store callback instance in member for the login or graph request result.
        _currFriendsListCallback.set( callback );

        // Without a token or the user_friends permission, the request stays parked and a login
        // starts instead, passing any pending login caller through unchanged. The login handler
        // calls this method again if the permission was granted, or fails the request otherwise.
        AccessToken currAccessToken = AccessToken.getCurrentAccessToken();
        if( currAccessToken == null || currAccessToken.getPermissions().contains(kFriendListsPermissionName) == false )
        {
            // No active session or session does not have necessary permissions.
            // Re-open session with friend permissions on.
            _attemptLogin( _currLoginCallback.get() );   // try login again, keeping a pending login caller.
            return;
        }

        // The Graph callback takes the pending callback with getAndSet(null), so it answers
        // nothing if another path has already consumed it.
        GraphRequest request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken(),
            new GraphRequest.GraphJSONObjectCallback()
            {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response)
                {
                    // If the response is successful
                    FacebookRequestError error = response.getError();
                    FriendsListCallback callback = _currFriendsListCallback.getAndSet(null);
                    if (callback == null)
                    {
                        return;
                    }
                        
                    if( error != null )
                    {
                        callback.onFriendsListFailed( error.getErrorMessage() );
                    }
                    else
                    {
                        try {
                            // Reads friends.data from the response. For example,
                            // {friends:{data:[{id:1,name:A}]}} yields one FriendInfo with id 1 and
                            // name A. A missing friends key or a missing id or name throws
                            // JSONException, which is reported as a failure.
                            JSONArray friendsJSON = object.getJSONObject("friends").getJSONArray("data");
                            final int friendCount = friendsJSON.length();
                            FriendInfo[] friends = new FriendInfo[friendCount];
                            for( int i = 0; i < friendCount; ++ i )
                            {
                                JSONObject friendJSON = friendsJSON.optJSONObject(i);

                                String id = friendJSON.getString("id");
                                String name = friendJSON.getString("name");
                                friends[i] = new FriendInfo(id, name);
                            }

                            callback.onFriendsListSuccess(friends);
                        }
                        catch (JSONException ex) {
                            callback.onFriendsListFailed("Error parsing JSON response: " + ex.getMessage());
                        }
                    }
                }
            });
        // fields=friends limits the me request to the friends edge that the parser reads.
        Bundle friendsParams = new Bundle();
        friendsParams.putString("fields", "friends");
        request.setParameters(friendsParams);
        request.executeAsync();
    }

    public void launchInvitableFriendsDialog( String title, String message, HashMap<String,Object> params, InviteDialogCallback callback )
    {
        // Replaces any invite callback still pending. The result arrives through the dialog
        // handlers registered in initializeSession.
        _currInviteCallback.set(callback);

        GameRequestContent.Builder requestBuilder = new GameRequestContent.Builder();
        requestBuilder.setTitle(title);
        requestBuilder.setMessage(message);
        // APP_NON_USERS limits the dialog to people who do not use the app yet.
        requestBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        GameRequestContent content = requestBuilder.build();
        // Requires Initialize to have created _gameRequestDialog.
        _gameRequestDialog.show(Core.getActivity(), content);
    }

    /**
     * Must be called from the activity's result path for login and dialog results to reach their
     * handlers. Requires Initialize to have created _callbackManager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        _callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    protected List<String> _defaultPermissions;

    protected GameRequestDialog _gameRequestDialog;
    protected CallbackManager _callbackManager;

    /**
     * Each reference holds at most one pending callback, and setting a new one replaces the
     * previous one.
     */
    protected AtomicReference<FriendsListCallback> _currFriendsListCallback;
    protected AtomicReference<LoginCallback> _currLoginCallback;
    protected AtomicReference<InviteDialogCallback> _currInviteCallback;

    /**
     * Set by initializeSession and never cleared.
     */
    protected boolean _initialized;
    
    // Event names posted to native code.
    public static final String kJavaFacebookIsAvailable = "FacebookIsAvailable";
    public static final String kJavaFacebookLoginSuccess = "FacebookLoginSuccess";
    public static final String kJavaFacebookLoginFailure = "FacebookLoginFailure";
    public static final String kJavaFacebookFriendsListSuccess = "FacebookFriendsListSuccess";
    public static final String kJavaFacebookFriendsListFailure = "FacebookFriendsListFailure";
    public static final String kJavaFacebookInviteDialogComplete = "FacebookInviteDialogComplete";

    public static final String TAG = "jix";

    /**
     * Same string as the default permission added in the constructor. It is checked on the token
     * before the friends request is sent.
     */
    public static final String kFriendListsPermissionName = "user_friends";
}
