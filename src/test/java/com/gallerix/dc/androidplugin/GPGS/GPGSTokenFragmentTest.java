/*
 * Checks the Play Games sign-in that MainProxy drives through GPGSTokenFragment. InitGPGS adds the
 * fragment and reports to the callback object. AuthGPGS either signs in silently with a saved
 * account or opens the sign-in screen, and it reports the outcome as JSON to Login.HandleOnAuth.
 * GoogleSignIn and Games are replaced by Mockito static mocks, and the sign-in screen is answered
 * by handing a result Intent back to the activity. Fragment work and task callbacks run only when
 * the main looper is idled.
 */
package com.gallerix.dc.androidplugin.GPGS;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import com.gallerix.dc.androidplugin.MainProxy;
import com.gallerix.dc.androidplugin.UnityTestCase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

public class GPGSTokenFragmentTest extends UnityTestCase {
    private static final String AUTH = "Login.HandleOnAuth";

    private GoogleSignInAccount account;
    private MockedStatic<GoogleSignIn> signIn;
    private GoogleSignInClient client;

    @Before
    public void freshLogin() throws Exception {
        // clearLastLoginInfo is static and survives between tests, so it is set back to false
        // before each one.
        ReflectionHelpers.setStaticField(GPGSTokenFragment.class, "clearLastLoginInfo", false);
        // The id and server auth code here, player-1 and code-9, are the values the success
        // messages below expect.
        account = GoogleSignInAccount.zaa("{\"id\":\"player-1\",\"serverAuthCode\":\"code-9\","
                + "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
    }

    @After
    public void closeMocks() {
        if (signIn != null) {
            signIn.close();
        }
    }

    /** Google's client, whose tasks never complete on this host, with a saved account. */
    private void savedAccount() {
        client = mock(GoogleSignInClient.class);
        when(client.getSignInIntent()).thenReturn(new Intent("sign-in"));
        when(client.signOut()).thenReturn(Tasks.<Void>forResult(null));
        when(client.silentSignIn()).thenReturn(Tasks.forResult(account));
        signIn = mockStatic(GoogleSignIn.class);
        // With these stubs the fragment gets the mocked client and sees an account as already
        // signed in. closeMocks() releases the static mock after the test.
        signIn.when(() -> GoogleSignIn.getClient(any(Activity.class), any(GoogleSignInOptions.class))).thenReturn(client);
        signIn.when(() -> GoogleSignIn.getLastSignedInAccount(any())).thenReturn(account);
    }

    private void init() {
        MainProxy.InitGPGS("web-client", "Login");
        // Idling runs the fragment transaction and sends the init message; fragmentNotYetAdded
        // shows what happens without it.
        idle();
    }

    private Intent result(Status status) {
        // Result data in the form the sign-in screen returns it: a status plus the account, which
        // is added even when the status is a failure.
        return new Intent().putExtra("googleSignInStatus", status).putExtra("googleSignInAccount", account);
    }

    private void answer(Intent data) {
        // Takes the oldest sign-in request still pending and answers it with RESULT_OK. The
        // request is used up, so a later lookup sees only newer ones.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * Throws when nothing has been sent to Unity.
     */
    private static String lastMessage() {
        List<String> messages = unityMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void initAddsTheFragment() {
        init();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("gpg.AuthTokenSupport"));
        assertEquals("Login.HandleOnInit()", lastMessage());
    }

    @Test
    public void signInThroughGooglesScreen() {
        init();
        GamesClient games = mock(GamesClient.class);
        try (MockedStatic<Games> service = mockStatic(Games.class)) {
            // Games is stubbed so the pop-up setup that follows sign-in can be checked: centred at
            // the top, over the activity's content view.
            service.when(() -> Games.getGamesClient(any(), any())).thenReturn(games);
            MainProxy.AuthGPGS();
            answer(result(Status.RESULT_SUCCESS));
        }
        assertEquals(AUTH + "({\"Result\":0,\"AuthCode\":\"code-9\",\"UserID\":\"player-1\"})", lastMessage());
        verify(games).setGravityForPopups(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        verify(games).setViewForPopups(activity.findViewById(android.R.id.content));
    }

    @Test
    public void signInScreenFailures() {
        init();
        MainProxy.AuthGPGS();
        answer(new Intent().putExtra("googleSignInStatus", new Status(7, "Network error")));
        assertEquals(AUTH + "({\"Result\":7,\"Message\":\"Network error\"})", lastMessage());

        MainProxy.AuthGPGS();
        answer(null);
        // Missing result data is reported as code 16 in both fields, with the message a number
        // here rather than text.
        assertEquals(AUTH + "({\"Result\":16,\"Message\":16})", lastMessage());

        int sent = unityMessages().size();
        MainProxy.AuthGPGS();
        // This status is not reported to Unity. Instead a new sign-in request is started, which
        // the last line finds.
        answer(new Intent().putExtra("googleSignInStatus", new Status(12502)));
        assertEquals(sent, unityMessages().size());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void fragmentNotYetAdded() {
        MainProxy.InitGPGS("web-client", "Login");
        MainProxy.AuthGPGS();
        // Without the idle() that init() runs, the fragment transaction has not happened yet, so
        // AuthGPGS reports code 13 at once.
        assertEquals(AUTH + "({\"Result\":13,\"Message\":\"Fragment not added\"})", lastMessage());
    }

    @Test
    public void savedAccountSignsInSilently() {
        savedAccount();
        init();
        MainProxy.AuthGPGS();
        assertEquals(AUTH + "({\"Result\":0,\"AuthCode\":\"code-9\",\"UserID\":\"player-1\"})", lastMessage());
        // The silent sign-in answers at once, so no sign-in screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // When the silent sign-in fails, the fragment falls back to the sign-in screen, whose
        // intent is the mocked one with action "sign-in". idle() lets the failure be handled
        // first.
        when(client.silentSignIn()).thenReturn(Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR)));
        MainProxy.AuthGPGS();
        idle();
        assertEquals("sign-in", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void signOutMakesTheNextSignInUseGooglesScreen() {
        savedAccount();
        init();
        // A saved account, but no sign-in yet in this process.
        MainProxy.SignOutGPGS();
        verify(client).signOut();

        // getLastSignedInAccount still returns the account, yet after SignOutGPGS the next
        // AuthGPGS goes to the sign-in screen.
        MainProxy.AuthGPGS();
        assertEquals("sign-in", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void customResumeSignsInSilently() {
        savedAccount();
        init();
        MainProxy.AuthGPGS();
        MainProxy.CustomResumeGPGS();
        // One silent sign-in comes from AuthGPGS and one from CustomResumeGPGS.
        verify(client, times(2)).silentSignIn();
    }
}
