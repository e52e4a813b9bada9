/*
 * Uploads a block of user data to the server in a session whose replies and errors come back
 * through an AudioListener.
 */
package com.iflytek.cloud.speech;

import android.content.Context;

/**
 * 服务器数据上传会话类。<br/>
 * 用于用户上传自己的数据到服务器端。
 */
public class UploadSession  extends com.iflytek.cloud.core.base.BaseModule{

	public UploadSession(Context context) {
		super(context);
	}

	/**
	 * 上传数据到服务器端。
	 * 
	 * @param listener AudioListener回调，用于监听服务器返回的数据和错误。
	 * @param ids 暂存数据对应的用户ID
	 * @param data 需要上传到服务器的数据
	 */
	public void upload(AudioListener listener, String ids, byte[] data){
		// Each upload builds a new runner from the inherited context and params and stores it in
		// the session field.
		session = new com.iflytek.cloud.core.session.SessionRunner(context,params);
		((com.iflytek.cloud.core.session.SessionRunner)session).upload(new com.iflytek.cloud.core.base.BaseModule.ListenerProxy(listener), ids, data);
	}

	@Override
	protected boolean onDestroy() {
		return true;
	}

}
