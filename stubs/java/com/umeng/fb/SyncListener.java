/*
 * Stand-in for Umeng feedback's sync listener (feedback is an outside service; the stand-in keeps
 * the conversation on the phone). After a sync: the user's replies it sent, and the developer's
 * new replies, which the stand-in never has.
 */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {
    void onSendUserReply(List<Reply> replies);

    void onReceiveDevReply(List<Reply> replies);
}
