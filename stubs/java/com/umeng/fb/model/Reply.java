/*
 * Stand-in for one message of an Umeng feedback conversation (feedback is an outside service; the
 * stand-in keeps the conversation on the phone): its text, who wrote it ("user_reply" or
 * "dev_reply") and when, in milliseconds.
 */
package com.umeng.fb.model;

public class Reply {
    static final String TYPE_USER_REPLY = "user_reply";

    public final String content;
    public final String type;
    public final long created_at;
    /** Whether a sync has sent it; a user's reply starts unsent. */
    boolean sent;

    Reply(String content, String type, long createdAt, boolean sent) {
        this.content = content;
        this.type = type;
        this.created_at = createdAt;
        this.sent = sent;
    }
}
