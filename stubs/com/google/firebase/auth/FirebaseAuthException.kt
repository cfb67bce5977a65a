// Stand-in for Firebase Authentication (firebase-auth is not served): the errors account creation
// and sign-in fail with; each message is fit to show on the sign-in screen.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(message: String) : FirebaseException(message)

/** Wrong password. */
open class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

/** No account for the email. */
class FirebaseAuthInvalidUserException(message: String) : FirebaseAuthException(message)

/** An account already exists for the email. */
class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)

/** A password of fewer than six characters. */
class FirebaseAuthWeakPasswordException(message: String) : FirebaseAuthInvalidCredentialsException(message)
