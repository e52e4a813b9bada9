/*
 * Shows one stop point from a track replay in an osmdroid marker info window: start and end time,
 * time spent there, the address and a position name. The constructor binds the text views once,
 * and showTrackPoint refills them on each call. The formatters are static and need no instance;
 * formatDurationResIds reads its unit strings from the application object rather than from a view.
 */
package com.calsalin.app.car.fragment.omap;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.TrackPoint;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.views.MapView;

/*
 *  轨迹搜索回放结果小弹窗，显示回放停留点信息
 */
public class TrackPointPopupOverlay extends org.osmdroid.views.overlay.infowindow.MarkerInfoWindow {
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView totalTimeText;
    private TextView addressText;
    private TextView namePositionText;

    public TrackPointPopupOverlay(int resId, MapView mapView) {
        super(resId, mapView);
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                }
                return true;
            }
        });
        bindViews(mView);

    }

    protected void bindViews(View view) {
        startTimeText = (TextView)view.findViewById(R.id.pop_start_time);
        endTimeText = (TextView)view.findViewById(R.id.pop_end_time);
        totalTimeText = (TextView)view.findViewById(R.id.pop_total_time);
        addressText = (TextView)view.findViewById(R.id.pop_address);
        namePositionText = (TextView)view.findViewById(R.id.pop_name_position);
    }

    /**
     * Start and end times are seconds, scaled by 1000L to milliseconds. A null point changes
     * nothing, while a null address or name shows the reverse placeholder instead of keeping the
     * old text.
     */
    public void showTrackPoint(TrackPoint point, String address, String name) {
        if (point != null) {
            startTimeText.setText(formatDateTime(point.startTime * 1000L));
            endTimeText.setText(formatDateTime(point.endTime * 1000L));
            totalTimeText.setText(formatDuration(point.stayTime));
            if (address != null) {
                addressText.setText(address);
            } else {
                addressText.setText(R.string.reverse);
            }
            if (name != null) {
                namePositionText.setText(name);
            } else {
                namePositionText.setText(R.string.reverse);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long seconds) {
        String str;
        if (seconds < 60) {
            str = String.format("%dsec", seconds);
        } else if (seconds < 3600) {
            str = String.format("%dmin", seconds / 60);
        } else {
            str = String.format("%.1fh", seconds / 3600f);
        }
        return str;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(long currentTime) {
        Date date = new Date(currentTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    @Override
    public void onOpen(Object obj) {
        super.onOpen(obj);
    }

    /**
     * Breaks the count into days, hours, minutes and seconds and keeps only the non-zero parts.
     * For example, 7265 gives 2, 1 and 5 with the hour, minute and second units, and 0 returns an
     * empty string.
     */
    public static String formatDurationResIds(long seconds) {
        int d = (int)(seconds / (3600 * 24));
        int hh = (int)(seconds % (3600 * 24));
        int h = hh / 3600;
        int mm = hh % 3600;
        int m = mm / 60;
        int s = mm % 60;

        StringBuilder sb = new StringBuilder();
        // Each part is followed by its unit string.
        if (d > 0) sb.append(d).append(CarOnlineApp.getInstance().getString(R.string.unit_day));
        if (h > 0) sb.append(h).append(CarOnlineApp.getInstance().getString(R.string.unit_hour));
        if (m > 0) sb.append(m).append(CarOnlineApp.getInstance().getString(R.string.unit_minute));
        if (s > 0) sb.append(s).append(CarOnlineApp.getInstance().getString(R.string.unit_second));
        return sb.toString();
    }
}
