/*
 * Receives the answer from fcm/send; success counts the delivered messages.
 */
package com.telmeza.office.Manager.Notifications

/**
 * FCM's answer to fcm/send: success counts the delivered messages.
 */
class Response {
    var success = 0
}
