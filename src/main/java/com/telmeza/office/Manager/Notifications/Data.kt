package com.telmeza.office.Manager.Notifications

/**
 * The payload of a push notification: who sent it, its icon, text and title, and its receiver.
 */
class Data(var user: String?, var icon: Int, var body: String?, var title: String?, var sent: String?)
