/*
 * Shows a tracked device's live status in an osmdroid marker info window. bindViews looks up the
 * views once and forces the distance, divider and two layout groups visible. showDevice then
 * rewrites them from a Device whose state must be non-null, and formatDuration turns second counts
 * into day, hour, minute and second text using the popup's resources. Several views are written
 * only on some paths, so text from an earlier device can remain when the popup is reused.
 */
package com.calsalin.app.car.fragment.omap;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.framework.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.views.MapView;

/*
 *  设备信息小气泡类
 */
public class DevicePopupOverlay extends org.osmdroid.views.overlay.infowindow.MarkerInfoWindow {
    private TextView nameText;
    private TextView stateText;
    private TextView addressText;
    private TextView speedText;
    private TextView distanceText;
    private TextView accStateText;
    private TextView accSecondsText;
    private TextView locationText;
    private TextView powerText;
    private TextView nowTimeText;
    private TextView numberText;

    private View lineView;
    private View distanceView;
    private LinearLayout accLayout;
    private View locationLayout;
    private View powerLayout;
    private LinearLayout pldaLayout;
    private LinearLayout plLayout;

    public DevicePopupOverlay(int resId, MapView mapView) {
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
        nameText = (TextView) view.findViewById(R.id.pop_name);
        numberText = (TextView) view.findViewById(R.id.pop_number);

        stateText = (TextView) view.findViewById(R.id.pop_state);
        addressText = (TextView) view.findViewById(R.id.pop_address);
        speedText = (TextView) view.findViewById(R.id.pop_speed);
        distanceView = view.findViewById(R.id.distance);
        distanceView.setVisibility(View.VISIBLE);
        distanceText = (TextView) view.findViewById(R.id.pop_distance);
        accLayout = (LinearLayout) view.findViewById(R.id.acc_ll);
        accStateText = (TextView) view.findViewById(R.id.pop_acc_state);
        accSecondsText = (TextView) view.findViewById(R.id.pop_acc_seconcds);
        lineView = view.findViewById(R.id.line_show2);
        lineView.setVisibility(View.VISIBLE);
        pldaLayout = (LinearLayout) view.findViewById(R.id.plda_layout);
        plLayout = (LinearLayout) view.findViewById(R.id.pl_layout);
        pldaLayout.setVisibility(View.VISIBLE);
        plLayout.setVisibility(View.VISIBLE);
        powerLayout = view.findViewById(R.id.power_ll);
        locationLayout = view.findViewById(R.id.location_ll);
        locationText = (TextView) view.findViewById(R.id.pop_acc_state_location);
        powerText = (TextView) view.findViewById(R.id.pop_acc_state_power);
        nowTimeText = (TextView) view.findViewById(R.id.nowTimeTv);
    }

    /**
     * A null device or a null state returns before any view is touched.
     */
    public void showDevice(Device device, double distance) {
        if (device == null || device.state == null) {
            return;
        }
        // The calculating placeholder is written only while the distance text is empty. Once a
        // distance has been shown, it stays through later calls that pass 0.
        if (StringUtils.isEmpty(distanceText.getText().toString())) {
            distanceText.setText(R.string.cacu_distance);
        }
        // The ignition row is hidden when acc is -1 or acc_seconds is not positive.
        if (device == null || device.state == null || device.state.acc == -1 || device.state.acc_seconds <= 0) {
            accLayout.setVisibility(View.GONE);
        } else {
            accLayout.setVisibility(View.VISIBLE);
        }
        nameText.setText(device.name);


        if (TextUtils.isEmpty(device.number)) {
            numberText.setText("");
        } else {
            numberText.setText((device.number));
        }
        // acc 1 and acc 0 pick the open and closed labels, and both append the formatted duration
        // in parentheses. For example, acc_seconds 3700 gives 1, 1 and 40 followed by the hour,
        // minute and second unit strings. Any other acc value leaves the previous label and
        // duration text.
        if (device.state.acc == 1) {
            accStateText.setText(mView.getContext().getResources().getString(R.string.acc_open));
            String str = formatDuration(device.state.acc_seconds);
            accSecondsText.setText(String.format("(%1$s)", str));
        } else if (device.state.acc == 0) {
            accStateText.setText(mView.getContext().getResources().getString(R.string.acc_close));
            String str = formatDuration(device.state.acc_seconds);
            accSecondsText.setText(String.format("(%1$s)", str));
        }
        // The location row appears only when a location type string is present.
        if (StringUtils.isEmpty(device.state.locationType)) {
            locationLayout.setVisibility(View.GONE);
        } else {
            locationLayout.setVisibility(View.VISIBLE);
            locationText.setText(device.state.locationType);
        }
        // Power is hidden when its value is empty, and also for the one device type named here
        // even when a value exists. The emptiness check runs first, so equals is never called on a
        // null dev_type.
        if (StringUtils.isEmpty(device.state.power) || (!StringUtils.isEmpty(device.dev_type) && device.dev_type.equals("GM08A"))) {
            powerLayout.setVisibility(View.GONE);
        } else {
            powerLayout.setVisibility(View.VISIBLE);
            this.powerText.setText(device.state.power);
        }

        // heart_time is in seconds; multiplying by 1000L gives milliseconds for the Date.
        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(device.state.heart_time * 1000L));
        nowTimeText.setText(timeStr);
        // State 3 sets only the label, so speedText keeps whatever visibility and text the
        // previous device left. An unknown state changes neither view. State 0 shows the speed in
        // km/h; states 1, 2 and 4 show the formatted seconds count instead.
        switch (device.state.getState()) {
            case 0: // running
                speedText.setVisibility(View.VISIBLE);
                speedText.setText(device.state.speed + "km/h");
                stateText.setText(mView.getContext().getResources().getString(R.string.car_state_runing2));
                break;
            case 1: // stopped
                speedText.setVisibility(View.VISIBLE);
                speedText.setText(formatDuration(device.state.seconds));
                stateText.setText(mView.getContext().getResources().getString(R.string.car_state_stop2));
                break;
            case 2: // offline
                speedText.setVisibility(View.VISIBLE);
                speedText.setText(formatDuration(device.state.seconds));
                stateText.setText(mView.getContext().getResources().getString(R.string.car_state_offline2));
                break;
            case 3: // disabled
                stateText.setText(mView.getContext().getResources().getString(R.string.car_state_disable2));
                break;
            case 4: // expired
                speedText.setVisibility(View.VISIBLE);
                speedText.setText(formatDuration(device.state.seconds));
                stateText.setText(mView.getContext().getResources().getString(R.string.car_state_expire2));
                break;
            default:
                break;
        }
        // The raw address is written first and then may be replaced. A position of exactly 0,0
        // shows the not-positioned text; otherwise an empty address shows the reverse placeholder.
        addressText.setText(device.state.address);
        if (device.state.lat == 0 && device.state.lng == 0) {
            addressText.setText(mView.getContext().getResources().getString(R.string.not_positioned));
        } else if (TextUtils.isEmpty(device.state.address)) {
            addressText.setText(mView.getContext().getResources().getString(R.string.reverse));
        }
        // A distance of 0 leaves the distance text unchanged. Values above 1000 are divided by
        // 1000 and shown with one decimal, so 1500 gives "1.5" plus unit_meter_km. Exactly 1000
        // stays in the small unit as "1000.0" plus unit_meter.
        if (distance != 0) {
            if (distance > 1000) {
                distanceText.setText(String.format("%1$.1f%2$s", distance / 1000, mView.getContext().getString(
                        R.string.unit_meter_km)));
            } else {
                distanceText.setText(String.format("%1$.1f%2$s", distance, mView.getContext().getString(
                        R.string.unit_meter)));
            }
        }

    }

    @Override
    public void onOpen(Object obj) {
        super.onOpen(obj);
    }

    /**
     * Splits the count into whole days, then splits the remainder into hours, minutes and seconds,
     * appending each non-zero part followed by its unit string. For 90061: d=1, hh=3661, h=1,
     * mm=61, m=1, s=1. Zero or negative input returns an empty string because no part is positive.
     */
    private String formatDuration(long seconds) {

        int d = (int) (seconds / (3600 * 24));
        int hh = (int) (seconds % (3600 * 24));
        int h = hh / 3600;
        int mm = hh % 3600;
        int m = mm / 60;
        int s = mm % 60;

        StringBuilder sb = new StringBuilder();
        if (d > 0)
            sb.append(d + mView.getContext().getResources().getString(R.string.unit_day));
        if (h > 0)
            sb.append(h + mView.getContext().getResources().getString(R.string.unit_hour));
        if (m > 0)
            sb.append(m + mView.getContext().getResources().getString(R.string.unit_minute));
        if (s > 0)
            sb.append(s + mView.getContext().getResources().getString(R.string.unit_second));
        return sb.toString();
    }


}
