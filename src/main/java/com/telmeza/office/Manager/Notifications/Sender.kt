package com.telmeza.office.Manager.Notifications

/**
 * The body posted to fcm/send: the payload and the receiver's token.
 */
class Sender(var data: Data, var to: String)
