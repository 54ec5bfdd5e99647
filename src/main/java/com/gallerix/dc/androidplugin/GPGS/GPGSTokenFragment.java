/*
 * Connects Unity to Google Sign-In for Play Games, gets a server auth code and account id, and
 * reports outcomes to a Unity object as JSON strings through UnitySendMessage. The static entry
 * points Init, Auth, SignOut and CustomResume each look up a headless fragment by tag in the
 * current Unity activity, add one if none exists, and forward to its instance methods. Init should
 * run first, because it sets the callback object name and webClientId in static fields that later
 * messages and the sign-in client read. The static flag clearLastLoginInfo is set by sign-out or a
 * failed silent sign-in, and makes the next signIn use the interactive intent, whose result
 * arrives in onActivityResult.
 */
package com.gallerix.dc.androidplugin.GPGS;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GPGSTokenFragment extends Fragment {
    /**
     * Sent as Result, with Message "FRAGMENT_IS_NULL", when Auth or SignOut ends up with no
     * fragment.
     */
    private static int FRAGMENT_IS_NULL = -3;
    /**
     * Built on the first signIn (or signOut) and then reused, so a later webClientId change does
     * not reach it.
     */
    private GoogleSignInClient signInClient = null;
    /**
     * onActivityResult matches this code to recognise the sign-in intent's result.
     */
    private static int RC_SIGN_IN = 100;
    /**
     * Every static entry point finds the fragment by this tag, so repeated calls reuse the same
     * fragment instead of adding another.
     */
    private final static String FRAGMENT_TAG = "gpg.AuthTokenSupport";
    private static String TAG = "GPGS";
    private static String CALLBACK_PARAM_RESULT = "Result";
    private static String CALLBACK_PARAM_MESSAGE = "Message";
    private static String CALLBACK_PARAM_AUTH_CODE = "AuthCode";
    private static String CALLBACK_PARAM_USER_ID = "UserID";

    /**
     * Set by Init. It is read only when signInClient is first built.
     */
    private static String webClientId = "";

    private static String INIT_CALLBACK_NAME = "HandleOnInit";
    private static String AUTH_CALLBACK_NAME = "HandleOnAuth";

    /**
     * Null until Init runs. Every callback message in this class goes to this object.
     */
    private static String gpgs_callback_obj_name = null;

    /**
     * Holds the latest server auth code, which is also sent to Unity as soon as it is received.
     */
    private String mServerAuthCode;
    /**
     * Static, so it outlives fragment instances. While it is true, isSignedIn reports false even
     * if an account is cached.
     */
    private static boolean clearLastLoginInfo = false;

    public static void Auth() {
        GPGSTokenFragment fragment = (GPGSTokenFragment) UnityPlayer.currentActivity.getFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);
        // FragmentTransaction.commit is asynchronous, so a fragment created here may not be added
        // yet when signIn runs. Its interactive path then reports "Fragment not added".
        if (fragment == null) {
            try {
                fragment = new GPGSTokenFragment();
                FragmentTransaction fragTransaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
                fragTransaction.add(fragment, FRAGMENT_TAG);
                fragTransaction.commit();
            } catch (Throwable th) {
                Log.e(TAG, "Cannot launch token fragment:" + th.getMessage(), th);
            }
        }

        // fragment is null only if the constructor threw. If add or commit failed, fragment is
        // non-null but not attached.
        if(null == fragment) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(CALLBACK_PARAM_RESULT, FRAGMENT_IS_NULL);
                jsonObject.put(CALLBACK_PARAM_MESSAGE, "FRAGMENT_IS_NULL");
                UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, jsonObject.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
                // If building the JSON fails, an empty string is sent instead. The same fallback
                // appears on each reporting path below.
                UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, "");
            }
        }else {
            fragment.signIn();
        }
    }

    public static void CustomResume() {
        GPGSTokenFragment fragment = (GPGSTokenFragment) UnityPlayer.currentActivity.getFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            try {
                fragment = new GPGSTokenFragment();
                FragmentTransaction fragTransaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
                fragTransaction.add(fragment, FRAGMENT_TAG);
                fragTransaction.commit();
            } catch (Throwable th) {
                Log.e(TAG, "Cannot launch token fragment:" + th.getMessage(), th);
            }
        }

        // This only acts when this fragment instance already has a sign-in client. A newly created
        // fragment has none, so the call does nothing.
        fragment._OnCustomResume();
    }

    public static void Init(String webClientId, String gpgs_callback_obj_name) {
        // The callback name is stored before the fragment lookup, so a later failure report from
        // Auth or SignOut already has a target.
        GPGSTokenFragment.gpgs_callback_obj_name = gpgs_callback_obj_name;
        GPGSTokenFragment fragment = (GPGSTokenFragment) UnityPlayer.currentActivity.getFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            try {
                fragment = new GPGSTokenFragment();
                FragmentTransaction fragTransaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
                fragTransaction.add(fragment, FRAGMENT_TAG);
                fragTransaction.commit();
            } catch (Throwable th) {
                Log.e(TAG, "Cannot launch token fragment:" + th.getMessage(), th);
            }
        }

        // Takes effect only for a client not yet built, because signIn and signOut build
        // signInClient once per fragment instance.
        GPGSTokenFragment.webClientId = webClientId;
        // HandleOnInit receives an empty string whether or not the fragment could be added.
        UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, INIT_CALLBACK_NAME, "");
    }

    public static void SignOut() {
        GPGSTokenFragment fragment = (GPGSTokenFragment) UnityPlayer.currentActivity.getFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);

        // Unlike Auth, a failure to create or add the fragment here is not logged.
        if (fragment == null) {
            try {
                fragment = new GPGSTokenFragment();
                FragmentTransaction fragTransaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
                fragTransaction.add(fragment, FRAGMENT_TAG);
                fragTransaction.commit();
            } catch (Throwable th) {
            }
        }

        if(null == fragment) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(CALLBACK_PARAM_RESULT, FRAGMENT_IS_NULL);
                jsonObject.put(CALLBACK_PARAM_MESSAGE, "FRAGMENT_IS_NULL");
                // A missing fragment during sign-out is reported on the auth callback name, so
                // Unity sees it as an auth result.
                UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, jsonObject.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
                UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, "");
            }
        }else {
            fragment.signOut();
        }
    }

    private void _OnCustomResume() {
        signInSilentlyUseResume();
    }

    private void signIn() {
        if (signInClient == null) {
            // The options start from the games default sign-in, ask for a server auth code for
            // webClientId, and ask for the account id.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode(webClientId)
                    .requestId().build();

            signInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, gso);
        }
        // If an account is cached and the flag is clear, silent sign-in is tried. Otherwise the
        // interactive intent is used.
        if (isSignedIn()) {
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            // silentSignIn can finish at once, for example from a valid cached token. In that case
            // the result is read and reported right away instead of through a listener.
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();
                mServerAuthCode = account.getServerAuthCode();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(CALLBACK_PARAM_RESULT, 0);
                    jsonObject.put(CALLBACK_PARAM_AUTH_CODE, mServerAuthCode);
                    jsonObject.put(CALLBACK_PARAM_USER_ID, account.getId());
                    UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, jsonObject.toString());
                }catch (JSONException ex) {
                    ex.printStackTrace();
                    UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, "");
                }
            } else {
                task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        try {
                            // getResult with ApiException.class rethrows a sign-in failure as
                            // ApiException, which is caught below.
                            GoogleSignInAccount account = task.getResult(ApiException.class);

                            mServerAuthCode = account.getServerAuthCode();
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(CALLBACK_PARAM_RESULT, 0);
                                jsonObject.put(CALLBACK_PARAM_AUTH_CODE, mServerAuthCode);
                                jsonObject.put(CALLBACK_PARAM_USER_ID, account.getId());
                                UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, jsonObject.toString());
                            }catch (JSONException ex) {
                                ex.printStackTrace();
                                UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, "");
                            }
                        } catch (ApiException e) {
                            // Setting the flag makes isSignedIn return false, so the recursive
                            // signIn goes to the interactive intent instead of retrying silent
                            // sign-in again.
                            clearLastLoginInfo = true;
                            signIn();
                        }
                    }
                });
            }
        } else {
            Intent intent = signInClient.getSignInIntent();
            // startActivityForResult needs an attached fragment; otherwise Unity gets result ERROR.
            if (isAdded()) {
                // The result comes back to onActivityResult under RC_SIGN_IN.
                startActivityForResult(intent, RC_SIGN_IN);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Unity receives CommonStatusCodes.ERROR as Result with the text "Fragment not
                    // added".
                    jsonObject.put(CALLBACK_PARAM_RESULT, CommonStatusCodes.ERROR);
                    jsonObject.put(CALLBACK_PARAM_MESSAGE, "Fragment not added");
                    UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, jsonObject.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, "");
                }
            }
        }
    }

    private void signInSilentlyUseResume()
    {
        if(signInClient != null) {
            // The listener is tied to the Unity activity, so the Task API drops it when that
            // activity stops.
            signInClient.silentSignIn().addOnCompleteListener(UnityPlayer.currentActivity,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            // Both success and failure are ignored. The silent attempt sends
                            // nothing to Unity.
                            if(task.isSuccessful()) {
                            }
                        }
                    });
        }
    }

    public boolean isSignedIn() {
        // clearLastLoginInfo이 true 일때는 항상 false를 리턴해야 함.
        return !clearLastLoginInfo && null != GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            // A null result sends CANCELED as both Result and Message, with Message as a number.
            if (result == null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(CALLBACK_PARAM_RESULT, CommonStatusCodes.CANCELED);
                    jsonObject.put(CALLBACK_PARAM_MESSAGE, CommonStatusCodes.CANCELED);
                    UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, jsonObject.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, "");
                }
            } else {
                // On success, Result carries the status code from the sign-in result rather than a
                // fixed 0.
                if (result.isSuccess()) {
                    mServerAuthCode = result.getSignInAccount().getServerAuthCode();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(CALLBACK_PARAM_RESULT, result.getStatus().getStatusCode());
                        jsonObject.put(CALLBACK_PARAM_AUTH_CODE, mServerAuthCode);
                        jsonObject.put(CALLBACK_PARAM_USER_ID, result.getSignInAccount().getId());
                        UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, jsonObject.toString());

                        // After reporting to Unity, Play Games popups are anchored at the top
                        // centre over the activity's content view.
                        GamesClient client = Games.getGamesClient(UnityPlayer.currentActivity, result.getSignInAccount());
                        client.setGravityForPopups(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        View vg = UnityPlayer.currentActivity.getWindow().getDecorView()
                                .findViewById(android.R.id.content);
                        client.setViewForPopups(vg);

                    }catch (JSONException ex) {
                        ex.printStackTrace();
                        UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, "");
                    }
                    // This reset runs even when building the JSON failed, because it comes after
                    // the try block.
                    clearLastLoginInfo = false; // 로그인 성공하면 앞으로는 Silent Sign on시도시 마지막 로그인 정보를 사용하도록 함
                } else {
                    // For SIGN_IN_CURRENTLY_IN_PROGRESS the flow restarts through Auth, which finds
                    // the tagged fragment and calls signIn again. No message is sent for this attempt.
                    if (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                        Auth();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // org.json's put removes the key when the value is null, so a failure
                            // with no status message reaches Unity without a Message field.
                            jsonObject.put(CALLBACK_PARAM_RESULT, result.getStatus().getStatusCode());
                            jsonObject.put(CALLBACK_PARAM_MESSAGE, result.getStatus().getStatusMessage());
                            UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, jsonObject.toString());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            UnityPlayer.UnitySendMessage(gpgs_callback_obj_name, AUTH_CALLBACK_NAME, "");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void signOut() {
        // With no client yet (a new process or fragment) one is built as signIn builds it, so a
        // cached account is signed out too. The flag is set without waiting for sign-out to finish.
        if (signInClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode(webClientId)
                    .requestId().build();

            signInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, gso);
        }
        // The completion listener is empty, so sign-out success or failure is never reported to
        // Unity.
        signInClient.signOut().addOnCompleteListener(UnityPlayer.currentActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
        /* 로그 아웃 시도후 무조건 마지막 로그인 정보를 이용하지 않도록 함.
         * */
        clearLastLoginInfo = true;
    }
}
