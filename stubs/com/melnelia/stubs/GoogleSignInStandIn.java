package com.melnelia.stubs;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands for Google's sign-in screen and Google's token service (both in Google Play services,
 * which the host lacks). answer/refuse give the Activity result the sign-in screen hands back for
 * the app's sign-in intent, read by GoogleSignIn.getSignedInAccountFromIntent. As a Robolectric
 * shadow of GoogleAuthUtil.getToken it issues the access tokens GoogleAccountCredential asks for;
 * DriveServer accepts only those. Use with
 * {@code @Config(shadows = GoogleSignInStandIn.class, instrumentedPackages = "com.google.android.gms.auth")}.
 */
@Implements(GoogleAuthUtil.class)
public class GoogleSignInStandIn {
    private static final Map<String, String> sTokens = new ConcurrentHashMap<>();

    /**
     * The user picked the account {@code email}: it is granted the scopes the intent asks for and
     * saved the way the library's sign-in activity saves it, so getLastSignedInAccount finds it.
     */
    public static Intent answer(Context context, Intent signInIntent, String email) {
        SignInConfiguration config = signInIntent.getBundleExtra("config").getParcelable("config");
        GoogleSignInOptions options = config.zba();
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"))
                .requestExtraScopes(options.getScopeArray());
        zbn.zbc(context).zbe(options, account);
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** Sign-in failed with a CommonStatusCodes code (sent with RESULT_CANCELED). */
    public static Intent refuse(int statusCode) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        String token = UUID.randomUUID().toString();
        sTokens.put(token, accountName + " " + scope);
        return token;
    }

    /** The account and scope a token was issued for, or null. */
    static String grantOf(String token) {
        return token == null ? null : sTokens.get(token);
    }
}
