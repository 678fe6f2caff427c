/*
 * Holds a user read from the database. Every field starts as empty text so that absent children
 * read as empty. Adapters and the map read it through the lower-case getters.
 */
package com.telmeza.office.Manager.ModelClasses

/**
 * A record under users/<uid>. Latitude and longitude are stored as text; share is "ON" or "OFF".
 */
class users {
    private var uid: String? = ""
    private var username: String? = ""
    private var name: String? = ""
    private var phone: String? = ""
    private var latitudes: String? = ""
    private var longitudes: String? = ""
    private var share: String? = ""
    /**
     * There is no getter for companyname; Historypath still filters on it by its database key in
     * the query.
     */
    private var companyname: String? = ""

    fun getuid(): String? = uid
    fun getusername(): String? = username
    fun getname(): String? = name
    fun getphone(): String? = phone
    fun getlatitudes(): String? = latitudes
    fun getlongitudes(): String? = longitudes
    fun getshare(): String? = share
}
