/*
 * Lists four connection attempt outcomes, from no connection through OK.
 */
package com.selravel.visu

enum class ConnectionResult { NO_CONNECTION, INVALID_CREDENTIALS, UNEXPECTED_ERROR, OK }
