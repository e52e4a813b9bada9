/*
 * Stand-in for an Umeng feedback conversation (feedback is an outside service): the replies are
 * kept on the phone, in the preferences file "umeng_feedback", oldest first. sync answers on the
 * main looper, after the call returns: it marks the unsent user replies sent and hands them to
 * onSendUserReply, and hands onReceiveDevReply an empty list, as no developer ever replies.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private static final String PREFS = "umeng_feedback";
    private static final String KEY = "default_conversation";

    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Reply> replies = new ArrayList<Reply>();

    /** The default conversation as kept on the phone. */
    public Conversation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                replies.add(new Reply(o.getString("content"), o.getString("type"), o.getLong("created_at"),
                        o.getBoolean("sent")));
            }
        } catch (JSONException e) {
            replies.clear();
        }
    }

    public List<Reply> getReplyList() {
        return replies;
    }

    public void addUserReply(String content) {
        replies.add(new Reply(content, Reply.TYPE_USER_REPLY, System.currentTimeMillis(), false));
        save();
    }

    /**
     * Nothing leaves the phone here; Umeng's sends the unsent replies to its feedback server and
     * fetches the developer's replies.
     */
    public void sync(final SyncListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Reply> sent = new ArrayList<Reply>();
                for (Reply reply : replies) {
                    if (!reply.sent) {
                        reply.sent = true;
                        sent.add(reply);
                    }
                }
                if (!sent.isEmpty()) {
                    save();
                }
                if (listener != null) {
                    listener.onSendUserReply(sent);
                    listener.onReceiveDevReply(new ArrayList<Reply>());
                }
            }
        });
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : replies) {
                array.put(new JSONObject().put("content", reply.content).put("type", reply.type)
                        .put("created_at", reply.created_at).put("sent", reply.sent));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString(KEY, array.toString()).commit();
    }
}
