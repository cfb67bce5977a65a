// Stand-in for Cloud Functions for Firebase (firebase-functions is not served): what a server
// function answered.
package com.google.firebase.functions

class HttpsCallableResult internal constructor(val data: Any?)
