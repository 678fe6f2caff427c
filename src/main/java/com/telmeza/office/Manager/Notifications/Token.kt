package com.telmeza.office.Manager.Notifications

/**
 * A device's push token, stored under Tokens/<uid>.
 */
class Token(var token: String? = "")
