package com.galmelix.qrtaggame.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Email and password sign-in over Firebase Auth. The user always comes from Firebase Auth's
 * current user: the state starts from it, so a player still signed in from before skips the
 * sign-in screen, and it is read again after every request.
 */
class AuthViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val _state = MutableStateFlow(AuthUiState(user = auth.currentUser))
    val state: StateFlow<AuthUiState> = _state

    fun signIn(email: String, password: String) {
        runAuthRequest { auth.signInWithEmailAndPassword(email, password) }
    }

    /**
     * A created account is signed in at once.
     */
    fun createAccount(email: String, password: String) {
        runAuthRequest { auth.createUserWithEmailAndPassword(email, password) }
    }

    fun signOut() {
        auth.signOut()
        _state.value = AuthUiState(user = auth.currentUser)
    }

    // A request started while another is loading is dropped. The previous error is cleared when
    // a request starts, and a failure shows Firebase's own message.
    private fun runAuthRequest(request: () -> Task<AuthResult>) {
        if (_state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val error = try {
                request().await()
                null
            } catch (failure: Exception) {
                failure.message ?: "Sign-in failed."
            }
            _state.value = AuthUiState(user = auth.currentUser, loading = false, error = error)
        }
    }
}
