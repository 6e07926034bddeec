/*
 * Routes the Credential Manager result of a Google Sign-In. A non-blank Google ID token goes to
 * completeGoogleSignInAsync. Any other credential type, a blank token, a parse error or a
 * non-cancel error opens the browser sign-in instead.
 */
package app.ui2

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.cysarel.MainActivity

/** Callback cho CredentialManager.getCredential của Google Sign-In: đăng nhập native lấy idToken → completeGoogleSignInAsync; idToken rỗng/lỗi → fallback trình duyệt; hủy → báo qua PairingDialogs.session. */
class GoogleSignInCallback(
    private val activity: MainActivity,
) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    override fun onResult(result: GetCredentialResponse) {
        val credential = result.credential
        // Only a custom credential of the Google ID token type is parsed; every other credential
        // skips straight to the browser fallback.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            try {
                // The token is trimmed, so a token of only whitespace counts as empty and falls
                // through.
                val idToken = GoogleIdTokenCredential.createFrom(credential.data)
                    .idToken.trim()
                if (idToken.isNotEmpty()) {
                    activity.completeGoogleSignInAsync(DeferredAction3(activity, idToken, 8))
                    return
                }
            } catch (th: Throwable) {
                // Fall through to browser sign-in
            }
        }
        // Reached for a wrong credential type, an empty token or any exception thrown while
        // parsing it.
        activity.launchGoogleSignInBrowserFallback()
    }

    override fun onError(e: GetCredentialException) {
        // A user cancel does not open the browser; it reports failure with a localized message
        // instead.
        if (e is GetCredentialCancellationException) {
            val msg = Localizer.localized(activity, "\u0110\u00e3 h\u1ee7y \u0111\u0103ng nh\u1eadp Google.", "Google Sign-In cancelled.")
            // If no session callback is set, the cancel message is dropped.
            PairingDialogs.session?.invoke(false, false, msg)
        } else {
            activity.launchGoogleSignInBrowserFallback()
        }
    }
}
