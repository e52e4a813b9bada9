package com.calsalin.app.car.fragment.omap;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.TrackPoint;
import com.calsalin.app.car.c.LoadingDialog;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The history tab of the OpenStreetMap device tab host, as on the Baidu and Tencent hosts: the
 * current device's track over a chosen time range (today, yesterday, or a start and an end picked
 * by date and time), drawn on the map and played back by the car marker at 1, 2 or 4 times the base
 * pace, or moved along by the seek bar. Stops of at least CarOnlineApp.historyLimit seconds are
 * marked; a tapped stop opens a TrackPointPopupOverlay with when the car arrived and left, how long
 * it stayed, the address and the device's name. Opened from the map's history button
 * (OMapMainActivityFragment.sHistoryMode), it shows today's track at once.
 */
public class OMapHistoryFragment extends Fragment implements View.OnClickListener, MapEventsReceiver,
        Marker.OnMarkerClickListener, SeekBar.OnSeekBarChangeListener, DeviceService.FenceCallback {

    private static final int MSG_PLAY = 1;
    // time between two points of the playback at 1x, milliseconds
    private static final long PLAY_STEP_MS = 800;

    private FragmentActivity activity;
    private Device device;
    protected DeviceService historyService;
    private LoadingDialog loadingDialog;
    private int historyRequestId = -1;
    private int addressRequestId = -1;
    private SparseArray<GeoPoint> pendingAddresses = new SparseArray<GeoPoint>();

    private View rootView;
    private MapView mapView;
    private ImageButton leftButton;
    private Button todayButton;
    private Button yesterdayButton;
    private Button queryButton;
    private Button playButton;
    private Button speedButton;
    private TextView startText;
    private TextView endText;
    private TextView pointInfoText;
    private SeekBar seekBar;
    private TrackPointPopupOverlay stopPopup;

    // the chosen range
    private Calendar startTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();

    // the track's points, oldest first, and its stops with their markers and the index of each
    // stop's first point
    private ArrayList<DeviceState> points = new ArrayList<DeviceState>();
    private ArrayList<TrackPoint> stops = new ArrayList<TrackPoint>();
    private ArrayList<Integer> stopIndexes = new ArrayList<Integer>();
    private ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
    // the track's line and markers, removed when another track is shown
    private ArrayList<org.osmdroid.views.overlay.Overlay> trackOverlays =
            new ArrayList<org.osmdroid.views.overlay.Overlay>();
    private Marker carMarker;
    private int playIndex = 0;
    private int speed = 1;
    private boolean playing = false;
    private int shownStop = -1;
    private Handler handler;
    private final Point screenPoint = new Point();

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat rangeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat pointFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static class PlayHandler extends Handler {
        WeakReference<OMapHistoryFragment> fragmentRef;

        PlayHandler(OMapHistoryFragment fragment) {
            fragmentRef = new WeakReference<OMapHistoryFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            OMapHistoryFragment fragment = fragmentRef.get();
            if (fragment != null && msg.what == MSG_PLAY) {
                fragment.playStep();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (savedInstanceState == null) {
            historyService = new DeviceService(activity.getApplicationContext(), this);
            historyService.start();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored fragment shows nothing: its host goes back to the start screen.
        if (savedInstanceState != null) {
            return null;
        }
        device = AppUtils.currentDevice;
        if (device == null || device.state == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_history_omap, container, false);
        handler = new PlayHandler(this);
        initViews(rootView);
        selectDay(0);

        mapView.setTileSource(AppUtils.MAPNIK_TILE_SOURCE);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setCentred(true);
        scaleBarOverlay.setScaleBarOffset(activity.getResources().getDisplayMetrics().widthPixels / 2, 10);
        mapView.getOverlays().add(scaleBarOverlay);
        // Taps reach the markers first; the events overlay at the bottom gets the rest.
        mapView.getOverlays().add(0, new MapEventsOverlay(activity, this));
        mapView.getController().setZoom(15);
        mapView.getController().setCenter(new GeoPoint(device.state.lat, device.state.lng));
        return rootView;
    }

    private void initViews(View v) {
        leftButton = (ImageButton) v.findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);
        TextView titleText = (TextView) v.findViewById(R.id.title_text);
        titleText.setText(device.name);

        todayButton = (Button) v.findViewById(R.id.history_today);
        yesterdayButton = (Button) v.findViewById(R.id.history_yesterday);
        queryButton = (Button) v.findViewById(R.id.history_query);
        startText = (TextView) v.findViewById(R.id.history_start);
        endText = (TextView) v.findViewById(R.id.history_end);
        playButton = (Button) v.findViewById(R.id.history_play);
        speedButton = (Button) v.findViewById(R.id.history_speed);
        seekBar = (SeekBar) v.findViewById(R.id.history_seek);
        pointInfoText = (TextView) v.findViewById(R.id.history_point_info);
        todayButton.setOnClickListener(this);
        yesterdayButton.setOnClickListener(this);
        queryButton.setOnClickListener(this);
        startText.setOnClickListener(this);
        endText.setOnClickListener(this);
        playButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        speedButton.setText(getString(R.string.osm_history_speed, speed));
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(0);
        playButton.setEnabled(false);

        mapView = (MapView) v.findViewById(R.id.map_view);
        ZoomControlView zoomControlView = (ZoomControlView) v.findViewById(R.id.zoomControl);
        zoomControlView.setMap(mapView);

        stopPopup = new TrackPointPopupOverlay(R.layout.popup_history_stop_omap, mapView);
    }

    /** The range of a whole day: 0 today (up to now), 1 yesterday. */
    private void selectDay(int daysAgo) {
        Calendar dayStart = Calendar.getInstance();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        dayStart.add(Calendar.DAY_OF_MONTH, -daysAgo);
        startTime = dayStart;
        if (daysAgo == 0) {
            endTime = Calendar.getInstance();
        } else {
            endTime = (Calendar) dayStart.clone();
            endTime.add(Calendar.DAY_OF_MONTH, 1);
            endTime.add(Calendar.SECOND, -1);
        }
        showRange();
    }

    private void showRange() {
        startText.setText(getString(R.string.osm_history_start, rangeFormat.format(startTime.getTime())));
        endText.setText(getString(R.string.osm_history_end, rangeFormat.format(endTime.getTime())));
    }

    /** Asks for a date and then a time, and puts them in target. */
    private void pickTime(final Calendar target) {
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                target.set(year, month, day);
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        target.set(Calendar.HOUR_OF_DAY, hour);
                        target.set(Calendar.MINUTE, minute);
                        target.set(Calendar.SECOND, 0);
                        target.set(Calendar.MILLISECOND, 0);
                        showRange();
                    }
                }, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), true).show();
            }
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH),
                target.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void queryHistory() {
        if (!startTime.before(endTime)) {
            Toast.makeText(activity, R.string.osm_history_bad_range, Toast.LENGTH_SHORT).show();
            return;
        }
        stopPlayback();
        historyRequestId = historyService.requestTrackHistory(CarOnlineApp.token.access_token,
                CarOnlineApp.account, device.imei, startTime.getTimeInMillis() / 1000,
                endTime.getTimeInMillis() / 1000, CarOnlineApp.getMapType());
        if (historyRequestId == -1) {
            Toast.makeText(activity, R.string.request_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Cancel and timeout both clear the request id, so a late answer is dropped.
        loadingDialog = LoadingDialog.create(activity, "", getString(R.string.loading), true, 30000,
                new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        historyRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        historyRequestId = -1;
                        Toast.makeText(activity, R.string.request_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onServiceReady() {
        if (OMapMainActivityFragment.sHistoryMode && device != null && rootView != null) {
            queryHistory();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(int requestId, Result result) {
        if (requestId == historyRequestId) {
            historyRequestId = -1;
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (result.statusCode == 1) {
                showHistory((ArrayList<DeviceState>) result.mResult);
            } else if (result.statusCode == -10) {
                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, TextUtils.isEmpty(result.errorMessage)
                        ? getString(R.string.request_fail) : result.errorMessage,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestId == addressRequestId) {
            addressRequestId = -1;
            GeoPoint place = pendingAddresses.get(requestId);
            pendingAddresses.remove(requestId);
            if (result.statusCode == 1 && result.mResult != null && place != null) {
                String address = result.mResult.toString();
                CarOnlineApp.cacheAddress(place.getLongitude(), place.getLatitude(), address);
                if (shownStop != -1) {
                    showStop(shownStop);
                }
            }
        }
    }

    private Marker addMarker(GeoPoint position, int iconId) {
        Marker marker = new Marker(mapView);
        marker.setPosition(position);
        marker.setIcon(getResources().getDrawable(iconId));
        marker.setAnchor(0.5f, 0.5f);
        marker.setInfoWindow((MarkerInfoWindow) null);
        marker.setOnMarkerClickListener(this);
        mapView.getOverlays().add(marker);
        trackOverlays.add(marker);
        return marker;
    }

    /** Draws the track: its line, start, end and stop markers, and the car at the first point. */
    private void showHistory(ArrayList<DeviceState> states) {
        hideStop();
        for (org.osmdroid.views.overlay.Overlay overlay : trackOverlays) {
            mapView.getOverlays().remove(overlay);
        }
        trackOverlays = new ArrayList<org.osmdroid.views.overlay.Overlay>();
        carMarker = null;
        stopMarkers = new ArrayList<Marker>();
        points = new ArrayList<DeviceState>();
        if (states != null) {
            for (DeviceState s : states) {
                // 0,0 is no fix
                if (s != null && (s.lat != 0 || s.lng != 0)) {
                    points.add(s);
                }
            }
        }
        stops = new ArrayList<TrackPoint>();
        stopIndexes = new ArrayList<Integer>();
        TrackPoint.findStops(points, CarOnlineApp.historyLimit, stops, stopIndexes);
        playIndex = 0;
        seekBar.setProgress(0);
        seekBar.setMax(Math.max(0, points.size() - 1));
        playButton.setEnabled(points.size() > 1);
        if (points.isEmpty()) {
            pointInfoText.setText("");
            mapView.invalidate();
            Toast.makeText(activity, R.string.osm_history_no_data, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<GeoPoint> line = new ArrayList<GeoPoint>();
        for (DeviceState s : points) {
            line.add(new GeoPoint(s.lat, s.lng));
        }
        // Overlays are drawn in the order of adding, so the car, added last, is on top.
        if (line.size() > 1) {
            Polyline polyline = new Polyline(activity);
            polyline.setWidth(7.0f);
            polyline.setColor(Color.argb(255, 30, 136, 229));
            polyline.setPoints(line);
            mapView.getOverlays().add(polyline);
            trackOverlays.add(polyline);
            addMarker(line.get(line.size() - 1), R.drawable.osm_history_end);
        }
        addMarker(line.get(0), R.drawable.osm_history_start);
        for (int i = 0; i < stops.size(); i++) {
            Bundle info = new Bundle();
            info.putString("type", "overlay_stop");
            info.putInt("index", i);
            Marker stopMarker = addMarker(line.get(stopIndexes.get(i)), R.drawable.osm_history_stop);
            stopMarker.setRelatedObject(info);
            stopMarker.setInfoWindow(stopPopup);
            stopMarkers.add(stopMarker);
        }
        carMarker = addMarker(line.get(0), R.drawable.icons_gz4);
        showPoint(0);
        if (line.size() > 1) {
            BoundingBoxE6 bounds = BoundingBoxE6.fromGeoPoints(line);
            mapView.getController().zoomToSpan(bounds.getLatitudeSpanE6(), bounds.getLongitudeSpanE6());
            mapView.getController().setCenter(bounds.getCenter());
        } else {
            mapView.getController().setZoom(16);
            mapView.getController().setCenter(line.get(0));
        }
        mapView.invalidate();
        Toast.makeText(activity, getString(R.string.osm_history_points, points.size(), stops.size()),
                Toast.LENGTH_SHORT).show();
    }

    /** Puts the car at point index, turned to its course, and shows the point's time and speed. */
    private void showPoint(int index) {
        if (carMarker == null || index < 0 || index >= points.size()) {
            return;
        }
        DeviceState s = points.get(index);
        GeoPoint position = new GeoPoint(s.lat, s.lng);
        carMarker.setPosition(position);
        carMarker.setRotation(s.course);
        pointInfoText.setText(getString(R.string.osm_history_point_info,
                pointFormat.format(new Date(s.gps_time * 1000L)), s.speed));
        // The map follows the car when it leaves the view.
        if (playing) {
            Point p = mapView.getProjection().toPixels(position, screenPoint);
            if (p.x < 0 || p.y < 0 || p.x >= mapView.getWidth() || p.y >= mapView.getHeight()) {
                mapView.getController().animateTo(position);
            }
        }
        mapView.invalidate();
    }

    private void startPlayback() {
        if (points.size() < 2) {
            return;
        }
        // Played to the end, it starts again from the first point.
        if (playIndex >= points.size() - 1) {
            playIndex = 0;
            seekBar.setProgress(0);
            showPoint(0);
        }
        playing = true;
        playButton.setText(R.string.osm_history_pause);
        handler.removeMessages(MSG_PLAY);
        handler.sendEmptyMessageDelayed(MSG_PLAY, PLAY_STEP_MS / speed);
    }

    private void stopPlayback() {
        playing = false;
        if (playButton != null) {
            playButton.setText(R.string.osm_history_play);
        }
        if (handler != null) {
            handler.removeMessages(MSG_PLAY);
        }
    }

    private void playStep() {
        if (!playing || playIndex >= points.size() - 1) {
            stopPlayback();
            return;
        }
        playIndex++;
        seekBar.setProgress(playIndex);
        showPoint(playIndex);
        if (playIndex >= points.size() - 1) {
            stopPlayback();
        } else {
            handler.sendEmptyMessageDelayed(MSG_PLAY, PLAY_STEP_MS / speed);
        }
    }

    /** Opens stop i's window, asking for the address when none is cached. */
    private void showStop(int i) {
        TrackPoint stop = stops.get(i);
        DeviceState first = points.get(stopIndexes.get(i));
        String address = CarOnlineApp.getCachedAddress(first.lng, first.lat);
        if (StringUtils.isEmpty(address)) {
            // A null address shows the "getting address" text.
            address = null;
            if (addressRequestId == -1) {
                addressRequestId = historyService.requestAddress(CarOnlineApp.token.access_token,
                        first.lng, first.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
                pendingAddresses.put(addressRequestId, new GeoPoint(first.lat, first.lng));
            }
        }
        stopPopup.showTrackPoint(stop, address, device.name);
        shownStop = i;
        stopMarkers.get(i).showInfoWindow();
    }

    private void hideStop() {
        if (stopPopup != null) {
            stopPopup.close();
        }
        shownStop = -1;
    }

    @Override
    public void onClick(View v) {
        if (v == leftButton) {
            activity.finish();
        } else if (v == todayButton) {
            selectDay(0);
            queryHistory();
        } else if (v == yesterdayButton) {
            selectDay(1);
            queryHistory();
        } else if (v == queryButton) {
            queryHistory();
        } else if (v == startText) {
            pickTime(startTime);
        } else if (v == endText) {
            pickTime(endTime);
        } else if (v == playButton) {
            if (playing) {
                stopPlayback();
            } else {
                startPlayback();
            }
        } else if (v == speedButton) {
            speed = speed >= 4 ? 1 : speed * 2;
            speedButton.setText(getString(R.string.osm_history_speed, speed));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView view) {
        Object info = marker.getRelatedObject();
        if (info instanceof Bundle && "overlay_stop".equals(((Bundle) info).getString("type"))) {
            int index = ((Bundle) info).getInt("index", -1);
            if (index >= 0 && index < stops.size()) {
                showStop(index);
            }
        }
        // Every track marker takes its own tap, so the map under it does not close the window.
        return true;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        hideStop();
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            playIndex = progress;
            showPoint(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onPause() {
        stopPlayback();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (historyService != null) {
            historyService.stop();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        stopPlayback();
        if (mapView != null) {
            mapView.onDetach();
        }
        super.onDestroy();
    }
}
