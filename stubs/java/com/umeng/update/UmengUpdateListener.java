/*
 * Stand-in for Umeng's update listener (an outside update service): what the code implements to
 * hear how an update check ended. The stand-in only ever reports UmengUpdateAgent.NO_UPDATE.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
