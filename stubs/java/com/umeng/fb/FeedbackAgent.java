/*
 * Stand-in for Umeng's feedback agent (feedback is an outside service): the conversation is kept
 * on the phone, in the app's preferences, and no developer ever replies.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public Conversation getDefaultConversation() {
        return new Conversation(context);
    }

    /** Syncs the default conversation with nobody listening. */
    public void sync() {
        // Umeng's agent syncs with its server; here no listener is passed.
        getDefaultConversation().sync(null);
    }
}
