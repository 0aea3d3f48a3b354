/*
 * The outcome of an auth attempt: either a user or a failure message.
 */
package com.example.humantechnology.data

import com.example.humantechnology.model.User

sealed interface AuthResult {
    data class Success(val user: User) : AuthResult
    data class Failure(val message: String) : AuthResult
}
