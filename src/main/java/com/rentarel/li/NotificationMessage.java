package com.rentarel.li;

import java.util.Date;

/**
 * Simple structure to hold the contents of the text of a notification message.
 */
public final class NotificationMessage {

    public String author;
    public String content;
    public Date date;
    public int position = -1;
    public Boolean deleted = false;

    public NotificationMessage() {

    }

    /**
     * The timestamp is in milliseconds. All shown callers pass the current time, so date records
     * when the notification was parsed, not when the message was sent.
     */
    public NotificationMessage(String author, String content, long timestamp) {
        this.author = author;
        this.content = content;
        this.date = new Date(timestamp);
    }
}
