/*
 * Tests FacebookController requests and FacebookPartner's answers. Each request posts a note and
 * idles the main thread, and the answers come back as engine notes that carry the request's
 * callbackId. Login either succeeds at once from the current access token or starts
 * FacebookActivity for a result. The tests complete that flow by calling the activity's
 * onActivityResult with a chosen result code and data. The friends-list request first needs the
 * user_friends permission and only then asks the Graph API, off the main thread.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.mz.ixnative.Engine;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The engine's Facebook requests and their answers. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Builds the data map from alternating key and value arguments, so ("callbackId", 3) gives
     * {callbackId=3}. An odd count throws, because the last key has no value.
     */
    private static void request(String name, Object... keyValues) {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        EventManager.instance().post(name, data, null);
        Host.idle();
    }

    /**
     * Replaces the SDK's current token with one for user1 that holds only the given permissions;
     * its token string is "tok".
     */
    private static void token(String... permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", FacebookSdk.getApplicationId(), "user1",
                Arrays.asList(permissions), null, null, null, null, null, null));
    }

    private static void answer(MainActivity activity, ShadowActivity.IntentForResult started, int resultCode) throws Exception {
        answer(activity, started, resultCode, null);
    }

    /**
     * onActivityResult is called by reflection with the request code the activity was started
     * with, so the SDK routes the result to the waiting flow. The idle lets notes posted to the
     * main thread arrive.
     */
    private static void answer(MainActivity activity, ShadowActivity.IntentForResult started, int resultCode, android.content.Intent data) throws Exception {
        java.lang.reflect.Method result = MainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, android.content.Intent.class);
        result.setAccessible(true);
        result.invoke(activity, started.requestCode, resultCode, data);
        Host.idle();
    }

    /** The login flow's answer: a token with these permissions for the request the flow was started with. */
    private static Intent loginResult(Intent started, String... permissions) throws Exception {
        // The result must reference the same request the login flow started with, which is read
        // back from the started intent. LoginClient$Result's factory is not public, so it is
        // reached by reflection.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        token(permissions);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, AccessToken.getCurrentAccessToken()));
    }

    @Test
    public void loginWithCachedTokenOrLoginFlowAndLogout() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        // Starting the host posts exactly one availability note.
        assertEquals(1, Engine.notes(FacebookPartner.kJavaFacebookIsAvailable).size());
        request(FacebookController.kInitRequest, "permissions", new String[] {"email"});
        // The init permissions are added to the defaults, which include user_friends.
        assertTrue(FacebookPartner.getInstance()._defaultPermissions.containsAll(List.of("user_friends", "email")));

        token("user_friends");
        // With a token already present, login answers at once with the token's user and string,
        // and no flow is started.
        request(FacebookController.kLoginRequest, "callbackId", 3);
        HashMap<?, ?> success = Engine.notes(FacebookPartner.kJavaFacebookLoginSuccess).get(0);
        assertEquals(3, success.get("callbackId"));
        assertEquals("user1", success.get("userId"));
        assertEquals("tok", success.get("accessToken"));

        request(FacebookController.kLogoutRequest);
        assertNull(AccessToken.getCurrentAccessToken());
        request(FacebookController.kLoginRequest, "callbackId", 4);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        // Cancelling the flow gives a failure note with the callbackId and the cancel message.
        answer(activity, login, Activity.RESULT_CANCELED);
        HashMap<?, ?> failure = Engine.notes(FacebookPartner.kJavaFacebookLoginFailure).get(0);
        assertEquals(4, failure.get("callbackId"));
        assertEquals("User cancelled login flow", failure.get("error"));

        // A second init request is expected to end in a crashData call tagged
        // EventManager:JavaException.
        request(FacebookController.kInitRequest);
        assertTrue(Engine.calls("crashData").stream().anyMatch(c -> "EventManager:JavaException".equals(c.arg(0))));
    }

    @Test
    public void friendsListNeedsThePermissionThenAsksTheGraph() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        token("email");
        // The token lacks user_friends, so the request starts the login flow instead of querying.
        request(FacebookController.kInstalledFriendList, "callbackId", 5);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        answer(activity, login, Activity.RESULT_CANCELED);
        assertEquals("User denied permissions.", Engine.notes(FacebookPartner.kJavaFacebookFriendsListFailure).get(0).get("error"));
        // The login flow grants email but the friends permission is declined again.
        request(FacebookController.kInitRequest, "permissions", new String[] {"email"});
        request(FacebookController.kInstalledFriendList, "callbackId", 7);
        login = shadowOf(activity).getNextStartedActivityForResult();
        // The flow grants only email, so the request fails with callbackId 7 and no further flow
        // is started.
        answer(activity, login, Activity.RESULT_OK, loginResult(login.intent, "email"));
        assertEquals(7, Engine.notes(FacebookPartner.kJavaFacebookFriendsListFailure).get(1).get("callbackId"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Engine.clear empties the recorded notes, so index 0 below is this request's answer.
        Engine.clear();
        token("user_friends");
        request(FacebookController.kInstalledFriendList, "callbackId", 6);
        // The Graph request runs off the main thread, so this polls for up to 300 rounds of 20 ms,
        // about 6 seconds, idling each round. Any error text is accepted.
        for (int i = 0; i < 300 && Engine.notes(FacebookPartner.kJavaFacebookFriendsListFailure).isEmpty(); i++) {
            Thread.sleep(20);
            Host.idle();
        }
        HashMap<?, ?> failure = Engine.notes(FacebookPartner.kJavaFacebookFriendsListFailure).get(0);
        assertEquals(6, failure.get("callbackId"));
        assertTrue(failure.get("error") != null);
    }

    @Test
    public void inviteDialogCancelAnswersNoInvitees() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        token("user_friends");
        request(FacebookController.kLaunchInvitableFriendsDialog, "callbackId", 8, "title", "Join", "message", "Play with me");
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // A result intent with no results stands for the cancelled dialog. The answer is a
        // completion note with an empty invitees array, not a failure.
        answer(activity, dialog, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog.intent, null, null));
        HashMap<?, ?> complete = Engine.notes(FacebookPartner.kJavaFacebookInviteDialogComplete).get(0);
        assertEquals(8, complete.get("callbackId"));
        assertEquals(0, ((String[]) complete.get("invitees")).length);
    }
}
