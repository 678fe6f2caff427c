/*
 * Reads a chat-list entry whose only field is the partner's id.
 */
package com.telmeza.office.Manager.ModelClasses

/**
 * A record under ChatLists/<uid>/<partnerUid>: id is the chat partner's uid.
 */
class ChatLists {
    private var id: String? = ""

    fun getid(): String? = id
}
