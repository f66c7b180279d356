/*
 * Connects EventManager request events to a FacebookPartner and posts each outcome back as a
 * native note. SetPartner creates one observer per request event, each bound to the given partner.
 * It registers them under a null target, then posts the availability note. Each observer reads its
 * payload map and calls the partner. For requests that carry a callbackId, the observer wraps the
 * partner's asynchronous result in a callback that posts a success or failure note carrying that
 * same callbackId. The observer fields hold the current registrations so that a later SetPartner
 * can remove them first.
 */
package com.mz.jix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FacebookController
{
    /**
     * Event ids this controller listens for. Payloads posted under them must hold the keys that
     * the matching observer reads.
     */
    public static final String kInitRequest = "FacebookInitRequest";
    public static final String kLoginRequest = "FacebookLoginRequest";
    public static final String kLogoutRequest = "FacebookLogoutRequest";
    public static final String kInstalledFriendList = "InstalledFrendsList";
    public static final String kLaunchInvitableFriendsDialog = "LaunchInvitableFriendsDialog";

    /**
     * Created at class load. The partner stays null and no observers are registered until
     * SetPartner runs.
     */
    private static FacebookController _instance = new FacebookController();
    private FacebookPartner _facebookPartner;

    public static FacebookController instance()
    {
        return _instance;
    }

    private FacebookController()
    {
        Core.logd("FacebookController");
        _facebookPartner = null;
        
    }
    
    /**
     * Unregisters the previous observers before creating new ones, so a repeat call swaps partners
     * without leaving two handlers per event; otherwise both partners would act on every request.
     * Unregister uses the same null target that the two-argument registerObserver uses. The
     * availability note is posted only after all five registrations, so requests sent in response
     * to it already have handlers.
     */
    public void SetPartner( FacebookPartner facebookPartner )
    {
        _facebookPartner = facebookPartner;
        
        if( _initObserver != null )
        {
            EventManager.instance().unregister( kInitRequest, _initObserver, null );
            _initObserver = null;
        }
        if( _loginObserver != null )
        {
            EventManager.instance().unregister( kLoginRequest, _loginObserver, null );
            _loginObserver = null;
        }
        if( _logoutObserver != null )
        {
            EventManager.instance().unregister( kLogoutRequest, _logoutObserver, null );
            _logoutObserver = null;
        }
        if( _installedFriendListObserver != null )
        {
            EventManager.instance().unregister( kInstalledFriendList, _installedFriendListObserver, null );
            _installedFriendListObserver = null;
        }
        if( _invitableFriendsObserver != null )
        {
            EventManager.instance().unregister( kLaunchInvitableFriendsDialog, _invitableFriendsObserver, null );
            _invitableFriendsObserver = null;
        }
        
        _initObserver = new InitRequestObserver(_facebookPartner);
        _loginObserver = new LoginRequestObserver(_facebookPartner);
        _logoutObserver = new LogoutRequestObserver(_facebookPartner);
        _installedFriendListObserver = new InstalledFriendListRequestObserver(_facebookPartner);
        _invitableFriendsObserver = new InvitableFriendsDialogObserver(_facebookPartner);
        
        EventManager.instance().registerObserver( kInitRequest, _initObserver );
        EventManager.instance().registerObserver( kLoginRequest, _loginObserver );
        EventManager.instance().registerObserver( kLogoutRequest, _logoutObserver );
        EventManager.instance().registerObserver( kInstalledFriendList, _installedFriendListObserver );
        EventManager.instance().registerObserver( kLaunchInvitableFriendsDialog, _invitableFriendsObserver );

        EventManager.instance().postIxNote( FacebookPartner.kJavaFacebookIsAvailable );
    }

    public class InitRequestObserver implements EventObserver
    {
        private FacebookPartner _partner;
        public InitRequestObserver(FacebookPartner partner)
        {
            _partner = partner;
        }
        
        /**
         * Expects a String array under the key permissions. Arrays.asList wraps it as a fixed-size
         * list, which the partner merges into its default permissions.
         */
        public void onIxEvent(String eventName, HashMap<String, Object> data)
        {
            String[] initPermissions = (String[])data.get("permissions");
            
            List<String> permissions = Arrays.asList(initPermissions);
            
            Core.logd("InitObserver.onIxEvent: " + permissions.toString());
            _partner.init(permissions);
        }
    }

    public class LoginRequestObserver implements EventObserver
    {
        private FacebookPartner _partner;
        public LoginRequestObserver(FacebookPartner partner)
        {
            _partner = partner;
        }
        
        public void onIxEvent(String eventName, HashMap<String, Object> data)
        {
            // callbackId is captured as final so the later, asynchronous login result can echo it.
            // It is unboxed into the int parameter of the post methods when the result arrives, so
            // the request must include it.
            final Integer callbackId = (Integer) data.get("callbackId");

            Core.logd("FACEBOOK loginFacebook: callbackId=" + callbackId);
            
            _partner.login(
                    new FacebookPartner.LoginCallback()
                    {
                        public void onLoginSuccess(String userName, String userId, String userEmail, String accessToken)
                        {
                            postLoginSuccess(callbackId, userName, userId, userEmail, accessToken);
                        }

                        public void onLoginFailed(String errorMessage)
                        {
                            postLoginFailure(callbackId, errorMessage);
                        }
                    }
            );
        }
    }

    public class LogoutRequestObserver implements EventObserver
    {
        private FacebookPartner _partner;
        public LogoutRequestObserver(FacebookPartner partner)
        {
            _partner = partner;
        }
        
        /**
         * Ignores the payload. Logout reports no result, so nothing is posted back.
         */
        public void onIxEvent(String eventName, HashMap<String, Object> data)
        {
            Core.logd("FACEBOOK logoutFacebook");
            _partner.logout();
        }
    }

    public class InstalledFriendListRequestObserver implements EventObserver
    {
        private FacebookPartner _partner;
        public InstalledFriendListRequestObserver(FacebookPartner partner)
        {
            _partner = partner;
        }
        
        public void onIxEvent(String eventName, HashMap<String, Object> data)
        {
            // Follows the login pattern: the result is posted later as a success or failure note
            // that carries this request's callbackId.
            final Integer callbackId = (Integer) data.get("callbackId");
            Core.logd("FACEBOOK getFacebookInstalledFriendList : " + callbackId );
            
            _partner.getInstalledFriendsList(
                    new FacebookPartner.FriendsListCallback()
                    {
                        public void onFriendsListSuccess(FacebookPartner.FriendInfo[] friends)
                        {
                            postFriendsListSuccess(callbackId, friends);
                        }

                        public void onFriendsListFailed(String errorMessage)
                        {
                            postFriendsListFailure(callbackId, errorMessage);
                        }
                    }
            );
        }
    }

    public class InvitableFriendsDialogObserver implements EventObserver
    {
        private FacebookPartner _partner;
        public InvitableFriendsDialogObserver(FacebookPartner partner)
        {
            _partner = partner;
        }
        
        public void onIxEvent(String eventName, HashMap<String, Object> data)
        {
            // callbackId is unboxed into an int here, before the partner is called, so a payload
            // without it fails at this line rather than later.
            final int callbackId = (Integer) data.get("callbackId");

            String title = (String) data.get("title");
            String message = (String) data.get("message");
            HashMap<String,Object> params = (HashMap<String,Object>) data.get("params");

            _partner.launchInvitableFriendsDialog(title, message, params,
                    new FacebookPartner.InviteDialogCallback()
                    {
                        // The partner sends cancel, error and success all through this one method,
                        // with an empty array for the first two. Native code therefore gets one
                        // completion note in every case.
                        public void onInviteDialogComplete(String[] invitees)
                        {
                            postInviteDialogResult(callbackId, invitees);
                        }
                    }
            );
        }
    }


    /**
     * Builds a fresh HashMap each time because postIxNote casts its map to HashMap for the native
     * call. The key names here make up the payload of the login success note.
     */
    private static void postLoginSuccess(int callbackId, String userName, String userId, String userEmail, String accessToken)
    {
        HashMap<String, Object> msg = new HashMap<String, Object>();
        msg.put("callbackId", callbackId);
        msg.put("userName", userName);
        msg.put("userId", userId);
        msg.put("userEmail", userEmail);
        msg.put("accessToken", accessToken);
        EventManager.instance().postIxNote( FacebookPartner.kJavaFacebookLoginSuccess, msg);
    }

    /**
     * The login and friends-list failure notes both carry the message under the key error.
     */
    private static void postLoginFailure(int callbackId, String errorMessage)
    {
        HashMap<String, Object> msg = new HashMap<String, Object>();
        msg.put("callbackId", callbackId);
        msg.put("error", errorMessage);
        EventManager.instance().postIxNote( FacebookPartner.kJavaFacebookLoginFailure, msg);
    }

    /**
     * Stores the FriendInfo array itself, without conversion, under the key list.
     */
    private static void postFriendsListSuccess(int callbackId, FacebookPartner.FriendInfo[] friends)
    {
        HashMap<String, Object> msg = new HashMap<String, Object>();
        msg.put("callbackId", callbackId);
        msg.put("list", friends);
        EventManager.instance().postIxNote( FacebookPartner.kJavaFacebookFriendsListSuccess, msg);
    }
    private static void postFriendsListFailure(int callbackId, String errorMessage)
    {
        HashMap<String, Object> msg = new HashMap<String, Object>();
        msg.put("callbackId", callbackId);
        msg.put("error", errorMessage);
        EventManager.instance().postIxNote( FacebookPartner.kJavaFacebookFriendsListFailure, msg);
    }

    /**
     * invitees is an empty array when the dialog was cancelled or failed.
     */
    private static void postInviteDialogResult(int callbackId, String[] invitees)
    {
        HashMap<String, Object> msg = new HashMap<String, Object>();
        msg.put("callbackId", callbackId);
        msg.put("invitees", invitees);
        EventManager.instance().postIxNote( FacebookPartner.kJavaFacebookInviteDialogComplete, msg);
    }

    public static final String TAG = "jix";

    /**
     * Null until the first SetPartner, then kept so the next SetPartner can unregister exactly
     * these instances.
     */
    InitRequestObserver _initObserver = null;
    LoginRequestObserver _loginObserver = null;
    LogoutRequestObserver _logoutObserver = null;
    InstalledFriendListRequestObserver _installedFriendListObserver = null;
    InvitableFriendsDialogObserver _invitableFriendsObserver = null;
}
