// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.util.Try (written from this
// project's call sites).
package org.readium.r2.shared.util

/**
 * The result of an operation: a [Success] value or a [Failure] exception.
 */
sealed class Try<out S, out F : Throwable> {

    class Success<S>(val value: S) : Try<S, Nothing>() {
        override fun toString(): String = "Success($value)"
    }

    class Failure<F : Throwable>(val exception: F) : Try<Nothing, F>() {
        override fun toString(): String = "Failure($exception)"
    }

    companion object {
        fun <S> success(success: S): Try<S, Nothing> = Success(success)
        fun <F : Throwable> failure(failure: F): Try<Nothing, F> = Failure(failure)
    }

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    /**
     * The library's Try also offers helpers such as getOrElse, fold, flatMap and mapFailure, which
     * this stub lacks.
     */
    fun getOrNull(): S? = when (this) {
        is Success -> value
        is Failure -> null
    }

    fun exceptionOrNull(): F? = when (this) {
        is Success -> null
        is Failure -> exception
    }

    fun getOrThrow(): S = when (this) {
        is Success -> value
        is Failure -> throw exception
    }

    inline fun <R> map(transform: (S) -> R): Try<R, F> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }

    inline fun onSuccess(action: (S) -> Unit): Try<S, F> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (F) -> Unit): Try<S, F> {
        if (this is Failure) action(exception)
        return this
    }
}
