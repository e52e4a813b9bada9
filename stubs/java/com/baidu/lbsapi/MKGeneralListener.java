/*
 * Stand-in for the Baidu panorama SDK (not served; the vendor's imagery cloud): hears the key
 * check of BMapManager, which the stand-in does not make.
 */
package com.baidu.lbsapi;

public interface MKGeneralListener {
    void onGetPermissionState(int state);
}
