/*
 * Starts a one-shot audio session: each start call builds a fresh SessionRunner from the inherited
 * context and params and reports through the given AudioListener.
 */
package com.iflytek.cloud.speech;

import android.content.Context;

public class OneShotSession extends com.iflytek.cloud.core.base.BaseModule{

	public OneShotSession(Context context) {
		super(context);
	}

	public void start(AudioListener listener ){
		session = new com.iflytek.cloud.core.session.SessionRunner(context,params);
		((com.iflytek.cloud.core.session.SessionRunner)session).start(new com.iflytek.cloud.core.base.BaseModule.ListenerProxy(listener));
	}

	@Override
	protected boolean onDestroy() {
		return true;
	}

}
