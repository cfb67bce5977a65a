// Stand-in for Firebase Authentication (firebase-auth is not served): email and password accounts
// held in memory for this process; nothing is sent anywhere.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

/** Emails match without regard to case; the returned Tasks are already complete. */
class FirebaseAuth private constructor() {
    private class Account(val uid: String, val email: String, val password: String)

    private val accounts = HashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Creates the account and signs it in. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        // Any email string is accepted here, even an empty or malformed one, unlike Firebase,
        // which fails a badly formatted address with FirebaseAuthInvalidCredentialsException.
        val key = email.lowercase()
        when {
            key in accounts -> Tasks.forException(FirebaseAuthUserCollisionException("An account already exists for this email."))
            password.length < MIN_PASSWORD_LENGTH ->
                Tasks.forException(FirebaseAuthWeakPasswordException("The password must be at least $MIN_PASSWORD_LENGTH characters."))
            else -> {
                val account = Account(randomId(UID_LENGTH), email, password)
                accounts[key] = account
                signIn(account)
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val account = accounts[email.lowercase()]
        when {
            account == null -> Tasks.forException(FirebaseAuthInvalidUserException("No account exists for this email."))
            account.password != password -> Tasks.forException(FirebaseAuthInvalidCredentialsException("The password is wrong."))
            else -> signIn(account)
        }
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(account: Account): Task<AuthResult> {
        val user = FirebaseUser(account.uid, account.email)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private const val MIN_PASSWORD_LENGTH = 6
        private const val UID_LENGTH = 28
        private const val ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()
        private val instance = FirebaseAuth()

        internal fun randomId(length: Int): String =
            String(CharArray(length) { ID_CHARACTERS[random.nextInt(ID_CHARACTERS.length)] })

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
