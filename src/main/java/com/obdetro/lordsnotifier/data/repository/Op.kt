/*
 * Holds an operation's result or its failure.
 */
package com.obdetro.lordsnotifier.data.repository

/**
 * The covariant out T lets Fail, typed Op<Nothing>, stand in for any Op<T>.
 */
sealed class Op<out T> {
    data class Ok<T>(val value: T) : Op<T>()
    data class Fail(
        val message: String,
        val unauthorized: Boolean = false,
        val uncertain: Boolean = false,
    ) : Op<Nothing>()
}
