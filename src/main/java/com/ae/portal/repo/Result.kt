/*
 * Outcome of a fetch: data, or a network error message; covariance lets NetworkError, a
 * Result<Nothing>, stand for any Result<T>.
 */
package com.ae.portal.repo

sealed class Result<out T> {
    data class Success<T>(val data: T) : Result<T>()
    data class NetworkError(val msg: String) : Result<Nothing>()
}
