/*
 * Builds error text as the message, then the exception's simple class name in parentheses.
 */
package com.lemon.download.core

object ExceptionMessages {

    fun buildMessage(message: String?, exception: Exception): String {
        return message.formatMessage(exception)
    }

    private fun String?.formatMessage(exception: Exception): String {
        return "${this ?: ""}(${exception.javaClass.simpleName})"
    }
}
