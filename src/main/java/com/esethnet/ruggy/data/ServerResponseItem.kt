package com.esethnet.ruggy.data

/**
 * The purchase server's answer: result is "0" when the purchase was stored.
 */
data class ServerResponseItem(val result: String)
