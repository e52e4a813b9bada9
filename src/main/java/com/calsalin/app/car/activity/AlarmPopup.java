/*
 * Fills the shared alarm popup from an Alarm for the three map screens. bind is the only entry
 * point and leaves the address to its caller.
 */
package com.calsalin.app.car.activity;

import android.view.View;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Alarm;
import com.calsalin.app.framework.util.TimeFormatUtils;

import java.util.Date;

/** The alarm window (popup_layout_alarm) of the Baidu, Google and Tencent alarm screens. */
final class AlarmPopup {

    private AlarmPopup() {
    }

    /**
     * Shows the alarm's device, type and time, and the speed row with its divider only for an
     * overspeed alarm; returns the address view, which the screen fills when the address is known.
     */
    static TextView bind(View popup, Alarm alarm) {
        ((TextView) popup.findViewById(R.id.device_name)).setText(alarm.dev_name);
        ((TextView) popup.findViewById(R.id.alarm_type)).setText(alarm.alarm_type);
        // alarm_time is in seconds.
        ((TextView) popup.findViewById(R.id.alarm_time)).setText(TimeFormatUtils.format(new Date(alarm.alarm_time * 1000L)));
        // The speed row shows only when alarm_type exactly equals the overspeed type text; a null
        // type hides it.
        boolean overspeed = alarm.alarm_type != null && alarm.alarm_type.equals("超速报警");
        popup.findViewById(R.id.alarm_speed_ll).setVisibility(overspeed ? View.VISIBLE : View.GONE);
        popup.findViewById(R.id.line_show2).setVisibility(overspeed ? View.VISIBLE : View.GONE);
        if (overspeed) {
            ((TextView) popup.findViewById(R.id.alarm_speed)).setText(alarm.speed + "km/h");
        }
        // bind never writes to this view, so any earlier text stays until the caller sets the
        // address.
        return (TextView) popup.findViewById(R.id.alarm_address);
    }
}
