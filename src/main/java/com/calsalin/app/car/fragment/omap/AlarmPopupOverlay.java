/*
 * Fills an osmdroid marker info window with one alarm's details. The constructor builds the popup
 * through the superclass and binds the row views once, and showAlarm rewrites them each time the
 * popup is reused for another alarm. The touch listener returns true, so touches on the popup are
 * consumed and don't reach the map beneath.
 */
package com.calsalin.app.car.fragment.omap;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Alarm;
import com.calsalin.app.framework.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.views.MapView;

/*
 *  报警信息小弹窗
 */
public class AlarmPopupOverlay extends org.osmdroid.views.overlay.infowindow.MarkerInfoWindow {
    private TextView deviceNameText;
    private TextView alarmTypeText;
    private TextView alarmTimeText;
    private TextView alarmAddressText;
    private TextView alarmSpeedText;
    private LinearLayout alarmSpeedLayout;
    private View lineView;

    /**
     * Builds the popup from the layout resource resId on the given map; field binding must follow
     * the super call, which sets up mView as the popup view.
     */
    public AlarmPopupOverlay(int resId, MapView mapView) {
        super(resId, mapView);
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                }
                return true;
            }
        });
        bindViews(mView);

    }

    protected void bindViews(View view) {
        deviceNameText = (TextView) view.findViewById(R.id.device_name);
        alarmTypeText = (TextView) view.findViewById(R.id.alarm_type);
        alarmTimeText = (TextView) view.findViewById(R.id.alarm_time);
        alarmAddressText = (TextView) view.findViewById(R.id.alarm_address);
        alarmSpeedText = (TextView) view.findViewById(R.id.alarm_speed);
        alarmSpeedLayout = (LinearLayout) view
                .findViewById(R.id.alarm_speed_ll);
        lineView = view.findViewById(R.id.line_show2);
    }

    /**
     * A null alarm leaves every field as it was last shown. alarm_time is in seconds; the L suffix
     * makes the multiplication by 1000 produce a long of milliseconds for the Date.
     */
    public void showAlarm(Alarm alarm, String address) {
        if (alarm != null) {
            deviceNameText.setText(alarm.dev_name);
            alarmTypeText.setText(alarm.alarm_type);
            alarmTimeText.setText(formatTime(new Date(alarm.alarm_time * 1000L)));
            // The speed row and its divider are shown only for the one alarm type matched here,
            // with speed followed by "km/h". Every other type hides both, so a speed left from an
            // earlier alarm is never visible.
            if (alarm.alarm_type != null
                    && alarm.alarm_type.equals("超速报警")) {
                alarmSpeedLayout.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
                alarmSpeedText.setText(alarm.speed + "km/h");
            } else {
                alarmSpeedLayout.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            }

            // An empty or null address keeps the text from the previous call instead of clearing
            // it.
            if (!StringUtils.isEmpty(address)) {
                alarmAddressText.setText(address);
            }

        }
    }

    @Override
    public void onOpen(Object obj) {
        super.onOpen(obj);
    }

    /**
     * Creates a new SimpleDateFormat on every call rather than sharing that non-thread-safe class.
     * The time is rendered in the device's default time zone.
     */
    public String formatTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }
}
