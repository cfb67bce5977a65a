// Stand-in for Firebase Authentication (firebase-auth is not served): an ID token of the signed-in
// account.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
