package vc.uincubator.uin.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import vc.uincubator.uin.data.repository.PayloadRepository

/**
 * Fetches the payload and secret for a UIChat login. Loading stays on from the fetch until the
 * login ends (resetLoadingState); a failed fetch ends it and keeps the error for the screen.
 */
class LoginViewModel : ViewModel() {

    private val payloadRepository = PayloadRepository()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun fetchPayload(onPayloadReady: (payload: String, secret: String) -> Unit) {
        _isLoading.value = true
        _error.value = null
        viewModelScope.launch {
            payloadRepository.getPayloadAndUuid()
                .onSuccess { (payload, secret) -> onPayloadReady(payload, secret) }
                .onFailure { e ->
                    _error.value = e.message ?: e.toString()
                    _isLoading.value = false
                }
        }
    }

    fun resetLoadingState() {
        _isLoading.value = false
    }
}
