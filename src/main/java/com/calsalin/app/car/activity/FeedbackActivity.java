/*
 * Shows a feedback chat backed by the feedback library's default conversation and lets the user
 * send new messages into it. ReplyAdapter reads the conversation's reply list on every call and
 * keeps no copy, so changes appear only after notifyDataSetChanged. That call happens after a
 * local send and from the SyncListener when sent or received replies come back. Any exception
 * during setup finishes the activity.
 */
package com.calsalin.app.car.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.NetworkUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class FeedbackActivity extends BaseActivity {
	private FeedbackAgent agent;

	private Conversation conversation;

	private ReplyAdapter replyAdapter;

	private ListView replyList;

	EditText contentEdit;

	private SyncListener syncListener;

	int unreadCount;

	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (isRestored()) {
			return;
		}

		// Records one analytics event naming this function each time the screen is created, except
		// for restored instances, which return earlier.
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("ev_function", "意见反馈");
		MobclickAgent.onEvent(this, "ev_function", event);

		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_feedback);

		try {
			agent = new FeedbackAgent(this);
			conversation = agent.getDefaultConversation();

			replyAdapter = new ReplyAdapter(this);
			replyList = (ListView) findViewById(R.id.fb_reply_list);

			// The empty view is shown while getCount returns 0, which includes the case where the
			// conversation has no reply list yet.
			replyList.setEmptyView(findViewById(R.id.empty));

			syncListener = new SyncListener() {

				@Override
				public void onSendUserReply(List<Reply> reply) {
					// A null or empty list means nothing new arrived, so the list is not
					// refreshed.
					if (reply != null && reply.size() > 0) {
						replyAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onReceiveDevReply(List<Reply> reply) {
					if (reply != null && reply.size() > 0) {
						Toast.makeText(
								FeedbackActivity.this,
								FeedbackActivity.this
										.getString(R.string.umeng_fb_notification_ticker_text),
								Toast.LENGTH_SHORT).show();
						replyAdapter.notifyDataSetChanged();
					}
				}

			};

			conversation.sync(syncListener);

			replyList.setAdapter(replyAdapter);

			backButton = (ImageButton) this.findViewById(R.id.left_button);
			backButton.setBackgroundResource(R.drawable.icon_back);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					finish();
				}
			});

			TextView titleText = (TextView) findViewById(R.id.title_text);
			titleText.setText(getString(R.string.umeng_fb_title));

			contentEdit = (EditText) this.findViewById(R.id.fb_reply_content);

			this.findViewById(R.id.fb_send).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							String content = contentEdit.getEditableText()
									.toString().trim();
							// Input that is only whitespace trims to empty and is ignored.
							if (!TextUtils.isEmpty(content)) {

								// With no network the text stays in the box and nothing is added,
								// so the user can retry.
								if (!NetworkUtils.isNetworkAvailable(FeedbackActivity.this)) {
									Toast.makeText(
											FeedbackActivity.this,
											FeedbackActivity.this
													.getString(R.string.network_error),
											Toast.LENGTH_SHORT).show();
									return;
								}

								// The reply is added and the list refreshed before sync is called,
								// so the new message shows up and is part of the sync.
								contentEdit.getEditableText().clear();
								conversation.addUserReply(content);
								replyAdapter.notifyDataSetChanged();
								conversation.sync(syncListener);

								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.hideSoftInputFromWindow(
											contentEdit.getWindowToken(), 0);
								}
							}
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ReplyAdapter extends BaseAdapter {

		LayoutInflater inflater;

		Context context;

		public ReplyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Re-read on every call so the count follows the conversation; a null list counts as
			// zero rows.
			List<Reply>replyList=conversation.getReplyList();
			if(replyList==null)
			{
				return 0;
			}
			return replyList.size();
		}

		@Override
		public Object getItem(int position) {
			return conversation.getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ReplyHolder holder;
			// Rows are inflated once and reused, and the holder stored in the tag avoids repeated
			// findViewById calls.
			if (view == null) {
				view = inflater.inflate(R.layout.feedback_item, null);
				holder = new ReplyHolder();
				holder.nameView = (TextView) view.findViewById(R.id.name);
				holder.timeView = (TextView) view.findViewById(R.id.time);
				holder.contentView = (TextView) view.findViewById(R.id.content);
				view.setTag(holder);
			} else {
				holder = (ReplyHolder) view.getTag();
			}

			Reply reply = conversation.getReplyList().get(position);
			// Replies of type "dev_reply" are labelled with the app name and the reply background;
			// every other type is labelled as the user, with the talk background.
			if (reply.type.equals("dev_reply")) {
				holder.nameView
						.setText(FeedbackActivity.this
								.getString(R.string.app_name));
				holder.contentView.setBackgroundResource(R.drawable.reply);
			} else {
				holder.nameView.setText(FeedbackActivity.this
						.getString(R.string.me));
				holder.contentView.setBackgroundResource(R.drawable.talk);
			}
			// created_at is formatted in the default locale's date-time style.
			holder.timeView.setText(SimpleDateFormat.getDateTimeInstance()
					.format(reply.created_at));
			holder.contentView.setText(reply.content);
			
			return view;
		}

		class ReplyHolder {
			TextView nameView;

			TextView timeView;

			TextView contentView;
		}

	}

}
