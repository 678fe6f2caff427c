/*
 * Holds a chat message as read from the database, with empty-text defaults for absent fields. Its
 * getters supply the adapters with sender, receiver, text, image url, time and seen flag.
 */
package com.telmeza.office.Manager.ModelClasses;

/**
 * A message under chatbox/<messageId>. A message stored without isSeen or time reads as not seen
 * and with an empty time.
 */
public class chatbox {
    private String sender = "";
    private String receiver = "";
    private String message = "";
    private String messageId = "";
    private String url = "";
    private String time = "";
    private boolean isSeen = false;

    public String getSender() {
        return sender;
    }

    public String getreceiver() {
        return receiver;
    }

    public String getmessage() {
        return message;
    }

    public String geturl() {
        return url;
    }

    public String gettime() {
        return time;
    }

    /**
     * A stored value under the key isSeen fills this flag; when it is absent, the flag keeps the
     * default false.
     */
    public boolean getisSeen() {
        return isSeen;
    }
}
