/*
 * Holds the history tab's logic apart from any map SDK, leaving all drawing to a subclass through
 * the abstract hooks typed by P. onCreate starts a DeviceService with this fragment as its
 * callback. onServiceReady asks for today's track when the tab was opened from the map, and
 * onResult sends each reply, by request id, either to showHistory or to the open stop window.
 * showHistory filters the points, finds the stops and adds the overlays; playback then moves
 * playIndex through the points on PlayHandler messages, sharing that index with the seek bar.
 * points, stops and stopIndexes are replaced together and must stay in step with the index each
 * stop marker carries.
 */
package com.calsalin.app.car.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The history tab of a device tab host, whatever its map: the current device's track over a chosen
 * time range (today, yesterday, or a start and an end picked by date and time), drawn on the map and
 * played back by the car marker at 1, 2 or 4 times the base pace, or moved along by the seek bar.
 * Stops of at least CarOnlineApp.historyLimit seconds are marked; a tapped stop shows when the car
 * arrived and left, how long it stayed, and the address. Opened from the map's history button, it
 * shows today's track at once. A subclass draws on its map SDK, whose place type is P.
 */
public abstract class TrackHistoryFragment<P> extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, DeviceService.FenceCallback {

    /**
     * The only message PlayHandler acts on; removing it stops playback.
     */
    private static final int MSG_PLAY = 1;
    // time between two points of the playback at 1x, milliseconds
    private static final long PLAY_STEP_MS = 800;

    protected FragmentActivity activity;
    protected Device device;
    /**
     * Null on a restored fragment, because onCreate makes it only on a fresh start.
     */
    protected DeviceService historyService;
    private LoadingDialog loadingDialog;
    /**
     * -1 means no history reply is awaited; a reply with any other id is not treated as history.
     */
    private int historyRequestId = -1;
    /**
     * Only one address request is out at a time, and showStop asks again only once this is back to
     * -1. pendingAddresses keeps the point each request is for, until its reply arrives.
     */
    private int addressRequestId = -1;
    // the point whose address each request asks for
    private SparseArray<DeviceState> pendingAddresses = new SparseArray<DeviceState>();

    private View rootView;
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
    // the texts of a stop window made by inflateStopPopup
    private TextView stopArrivedText, stopLeftText, stopStayedText, stopAddressText;

    // the chosen range
    private Calendar startTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();

    // the track's points, oldest first, and its stops with the index of each stop's first point
    private ArrayList<DeviceState> points = new ArrayList<DeviceState>();
    private ArrayList<TrackPoint> stops = new ArrayList<TrackPoint>();
    private ArrayList<Integer> stopIndexes = new ArrayList<Integer>();
    // whether the shown track has a car marker
    private boolean carShown = false;
    /**
     * Index into points of the car's current point, shared by playback and the seek bar's
     * progress. carShown guards it, so nothing moves a marker before one exists.
     */
    private int playIndex = 0;
    /**
     * Playback multiplier, cycled through 1, 2 and 4 by the speed button.
     */
    private int speed = 1;
    private boolean playing = false;
    /**
     * Index into stops of the open stop window, or -1; an address reply redraws that stop.
     */
    protected int shownStop = -1;
    private Handler handler;

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat rangeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat pointFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A static class holding the fragment weakly, so a pending playback message does not keep a
     * destroyed fragment alive.
     */
    private static class PlayHandler extends Handler {
        WeakReference<TrackHistoryFragment<?>> fragmentRef;

        PlayHandler(TrackHistoryFragment<?> fragment) {
            fragmentRef = new WeakReference<TrackHistoryFragment<?>>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TrackHistoryFragment<?> fragment = fragmentRef.get();
            // A message that arrives after the fragment is gone is dropped.
            if (fragment != null && msg.what == MSG_PLAY) {
                fragment.playStep();
            }
        }
    }

    /** The tab's layout, with the shared history views and the map. */
    protected abstract int getLayoutId();

    /** Whether the host was opened by the map's history button, so today's track is asked for. */
    protected abstract boolean isOpenedFromMap();

    /** Finds the map in root, connects the zoom control and makes the stop window. */
    protected abstract void bindMap(View root);

    /** Sets the map's listeners and controls, before it is centred on the device. */
    protected abstract void setUpMap();

    /** The map's place for a point. */
    protected abstract P toPlace(DeviceState state);

    /** Centres the map on place at zoom. */
    protected abstract void centerMap(P place, int zoom);

    /** Shows all of line, which has at least two places. */
    protected abstract void fitMap(ArrayList<P> line);

    /** Removes the shown track, its markers and its stop window. */
    protected abstract void clearTrack();

    // The track's overlays, added by showHistory in this order.

    /** Draws the line through line, which has at least two places. */
    protected abstract void addTrackLine(ArrayList<P> line);

    protected abstract void addEndMarker(P place);

    protected abstract void addStartMarker(P place);

    /** Adds the marker of a stop, carrying info for onStopMarkerClick. */
    protected abstract void addStopMarker(P place, Bundle info);

    /** Adds the car marker, which moveCar moves. */
    protected abstract void addCarMarker(P place);

    /** Puts the car marker at place, turned to the point's course. */
    protected abstract void moveCar(P place, int course);

    /** Moves the map to place when place is out of view. */
    protected abstract void followCar(P place);

    /** Opens the window of stop i, at place, after its texts are set. */
    protected abstract void showStopWindow(int i, P place);

    /** Closes the stop window, if one is open. */
    protected abstract void hideStopWindow();

    /** Redraws the map after a change, where the map needs that. */
    protected void refreshMap() {
    }

    /**
     * Lifecycle hooks for maps whose view needs resume, pause and destroy passed on; they do
     * nothing by default.
     */
    protected void onMapResume() {
    }

    protected void onMapPause() {
    }

    protected void onMapDestroy() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Only a fresh fragment starts a service; a restored one leaves historyService null and
        // builds no view.
        if (savedInstanceState == null) {
            historyService = new DeviceService(activity.getApplicationContext(), this);
            historyService.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored fragment shows nothing: its host goes back to the start screen.
        if (savedInstanceState != null) {
            return null;
        }
        // The device comes from the app-wide current device, not from the fragment's arguments.
        device = AppUtils.currentDevice;
        if (device == null || device.state == null) {
            // Returning a null view leaves the tab blank.
            return null;
        }
        rootView = inflater.inflate(getLayoutId(), container, false);
        handler = new PlayHandler(this);
        initViews(rootView);
        // This must follow initViews, because showRange writes to startText and endText.
        selectDay(0);

        // setUpMap runs before centerMap, as its contract requires; zoom 15 holds until a track is
        // drawn.
        setUpMap();
        centerMap(toPlace(device.state), 15);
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
        speedButton.setText(getString(R.string.bmap_history_speed, speed));
        seekBar.setOnSeekBarChangeListener(this);
        // Max 0 and a disabled play button hold until a track of at least two points arrives.
        seekBar.setMax(0);
        playButton.setEnabled(false);

        // bindMap runs last, once the shared views exist; it makes the stop window through
        // inflateStopPopup.
        bindMap(v);
    }

    /** Inflates a stop window of layoutId with the pop_* texts that showStopTexts fills. */
    @SuppressLint("InflateParams")
    protected View inflateStopPopup(int layoutId) {
        // The stop texts are kept in the fragment's fields, so only the most recently inflated
        // window is filled.
        View popupView = LayoutInflater.from(activity).inflate(layoutId, null);
        stopArrivedText = (TextView) popupView.findViewById(R.id.pop_start_time);
        stopLeftText = (TextView) popupView.findViewById(R.id.pop_end_time);
        stopStayedText = (TextView) popupView.findViewById(R.id.pop_total_time);
        stopAddressText = (TextView) popupView.findViewById(R.id.pop_address);
        return popupView;
    }

    /** The range of a whole day: 0 today (up to now), 1 yesterday. */
    private void selectDay(int daysAgo) {
        // Example: daysAgo 1 gives a start of 00:00:00 the day before and an end of 23:59:59 that
        // same day; daysAgo 0 ends at the current moment.
        Calendar dayStart = Calendar.getInstance();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        // The day is subtracted after the time is cleared, so the start stays at midnight;
        // Calendar rolls the month and year as needed.
        dayStart.add(Calendar.DAY_OF_MONTH, -daysAgo);
        startTime = dayStart;
        if (daysAgo == 0) {
            endTime = Calendar.getInstance();
        } else {
            // A clone, so the start and end are separate objects that pickTime can change
            // independently.
            endTime = (Calendar) dayStart.clone();
            endTime.add(Calendar.DAY_OF_MONTH, 1);
            endTime.add(Calendar.SECOND, -1);
        }
        showRange();
    }

    private void showRange() {
        startText.setText(getString(R.string.bmap_history_start, rangeFormat.format(startTime.getTime())));
        endText.setText(getString(R.string.bmap_history_end, rangeFormat.format(endTime.getTime())));
    }

    /** Asks for a date and then a time, and puts them in target. */
    private void pickTime(final Calendar target) {
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The chosen Calendar is changed in place, and the time dialog then builds on that
                // date.
                target.set(year, month, day);
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        target.set(Calendar.HOUR_OF_DAY, hour);
                        target.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are cleared, so the range matches the minute
                        // shown.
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
        // Equal times also count as a bad range.
        if (!startTime.before(endTime)) {
            Toast.makeText(activity, R.string.bmap_history_bad_range, Toast.LENGTH_SHORT).show();
            return;
        }
        // Playback stops first, so no step runs on the old points while the reply is awaited.
        stopPlayback();
        // The range is sent in seconds since the epoch, the milliseconds divided by 1000.
        historyRequestId = historyService.requestTrackHistory(CarOnlineApp.token.access_token,
                CarOnlineApp.account, device.imei, startTime.getTimeInMillis() / 1000,
                endTime.getTimeInMillis() / 1000, CarOnlineApp.getMapType());
        // -1 means the service did not send the request, so no loading dialog is shown.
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
        // rootView is null when onCreateView returned early, and then nothing is asked for.
        if (isOpenedFromMap() && device != null && rootView != null) {
            queryHistory();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(int requestId, Result result) {
        if (requestId == historyRequestId) {
            // Cleared at once, so a later reply with the same id is ignored.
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
            // Cleared, so showStop may ask for another address.
            addressRequestId = -1;
            DeviceState place = pendingAddresses.get(requestId);
            pendingAddresses.remove(requestId);
            if (result.statusCode == 1 && result.mResult != null && place != null) {
                String address = result.mResult.toString();
                // The address is only cached here; showStop reads it back from the cache. If a
                // different stop is open by now, showStop asks for that stop's address instead.
                CarOnlineApp.cacheAddress(place.lng, place.lat, address);
                if (shownStop != -1) {
                    showStop(shownStop);
                }
            }
        }
    }

    /** Draws the track: its line, start, end and stop markers, and the car at the first point. */
    private void showHistory(ArrayList<DeviceState> states) {
        // The old track's overlays go first, its stop window with them, which is why shownStop is
        // reset here too.
        clearTrack();
        shownStop = -1;
        carShown = false;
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
        // The stop indexes point into the filtered list, not into the reply.
        TrackPoint.findStops(points, CarOnlineApp.historyLimit, stops, stopIndexes);
        playIndex = 0;
        seekBar.setProgress(0);
        // The seek bar's max is the last index: 10 points give 0 to 9, and an empty track gives 0.
        seekBar.setMax(Math.max(0, points.size() - 1));
        playButton.setEnabled(points.size() > 1);
        if (points.isEmpty()) {
            pointInfoText.setText("");
            refreshMap();
            Toast.makeText(activity, R.string.bmap_history_no_data, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<P> line = new ArrayList<P>();
        for (DeviceState s : points) {
            line.add(toPlace(s));
        }
        // Where a map draws in the order of adding, the car, added last, is on top.
        if (line.size() > 1) {
            addTrackLine(line);
            addEndMarker(line.get(line.size() - 1));
        }
        addStartMarker(line.get(0));
        for (int i = 0; i < stops.size(); i++) {
            Bundle info = new Bundle();
            info.putString("type", "overlay_stop");
            info.putInt("index", i);
            // Each marker sits at its stop's first point and carries the stop's index into stops,
            // which onStopMarkerClick reads back.
            addStopMarker(line.get(stopIndexes.get(i)), info);
        }
        addCarMarker(line.get(0));
        carShown = true;
        showPoint(0);
        if (line.size() > 1) {
            fitMap(line);
        } else {
            // A single point is centred at zoom 16 instead of being fitted.
            centerMap(line.get(0), 16);
        }
        refreshMap();
        Toast.makeText(activity, getString(R.string.bmap_history_points, points.size(), stops.size()),
                Toast.LENGTH_SHORT).show();
    }

    /** Puts the car at point index, turned to its course, and shows the point's time and speed. */
    private void showPoint(int index) {
        // An index out of range, or a call before the car exists, is ignored.
        if (!carShown || index < 0 || index >= points.size()) {
            return;
        }
        DeviceState s = points.get(index);
        P place = toPlace(s);
        moveCar(place, s.course);
        pointInfoText.setText(getString(R.string.bmap_history_point_info,
                pointFormat.format(new Date(s.gps_time * 1000L)), s.speed));
        // The map follows the car when it leaves the view.
        if (playing) {
            followCar(place);
        }
        refreshMap();
    }

    private void startPlayback() {
        // A track with fewer than two points has nothing to play.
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
        playButton.setText(R.string.bmap_history_pause);
        // Any pending step is removed first, so two chains never run at once.
        handler.removeMessages(MSG_PLAY);
        // Each step waits PLAY_STEP_MS / speed: 800 ms at 1x, 400 ms at 2x, 200 ms at 4x.
        handler.sendEmptyMessageDelayed(MSG_PLAY, PLAY_STEP_MS / speed);
    }

    private void stopPlayback() {
        playing = false;
        // The null checks matter because onPause and onDestroy call this even when onCreateView
        // returned before building the views.
        if (playButton != null) {
            playButton.setText(R.string.bmap_history_play);
        }
        if (handler != null) {
            handler.removeMessages(MSG_PLAY);
        }
    }

    private void playStep() {
        // A step that arrives after a pause, or past the last point, only resets the button.
        if (!playing || playIndex >= points.size() - 1) {
            stopPlayback();
            return;
        }
        playIndex++;
        seekBar.setProgress(playIndex);
        showPoint(playIndex);
        // Playback stops at the last point and playIndex stays there, so the next play starts
        // again from 0.
        if (playIndex >= points.size() - 1) {
            stopPlayback();
        } else {
            // speed is read at every step, so changing it mid-play takes effect on the next step.
            handler.sendEmptyMessageDelayed(MSG_PLAY, PLAY_STEP_MS / speed);
        }
    }

    /** Shows stop i in its window, asking for the address when none is cached. */
    private void showStop(int i) {
        TrackPoint stop = stops.get(i);
        DeviceState first = points.get(stopIndexes.get(i));
        String address = CarOnlineApp.getCachedAddress(first.lng, first.lat);
        if (StringUtils.isEmpty(address)) {
            // A null address shows the "getting address" text.
            address = null;
            // While one lookup is out, a missing address for another stop is not asked for; that
            // window shows the waiting text until it is shown again.
            if (addressRequestId == -1) {
                addressRequestId = historyService.requestAddress(CarOnlineApp.token.access_token,
                        first.lng, first.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
                // The point is kept, so its reply is cached under that point's coordinates.
                pendingAddresses.put(addressRequestId, first);
            }
        }
        showStopTexts(stop, address);
        // Set before the window opens, so an address reply redraws this stop.
        shownStop = i;
        showStopWindow(i, toPlace(first));
    }

    /**
     * Fills the stop window with when the car arrived and left, how long it stayed and the address
     * (null while it is looked up). This fills a window made by inflateStopPopup.
     */
    protected void showStopTexts(TrackPoint stop, String address) {
        stopArrivedText.setText(getString(R.string.bmap_history_arrived,
                pointFormat.format(new Date(stop.startTime * 1000L))));
        stopLeftText.setText(getString(R.string.bmap_history_left,
                pointFormat.format(new Date(stop.endTime * 1000L))));
        stopStayedText.setText(getString(R.string.bmap_history_stayed,
                TimeFormatUtils.formatDuration(activity, stop.stayTime)));
        if (address == null) {
            stopAddressText.setText(R.string.reverse);
        } else {
            stopAddressText.setText(address);
        }
    }

    protected void hideStop() {
        hideStopWindow();
        // Clearing shownStop keeps a later address reply from reopening the window.
        shownStop = -1;
    }

    /** Whether a marker's info is that of a stop. */
    protected static boolean isStopInfo(Object info) {
        // Matches the Bundle that showHistory builds for each stop marker.
        return info instanceof Bundle && "overlay_stop".equals(((Bundle) info).getString("type"));
    }

    /** Shows the stop of a tapped marker's info; false when the marker is no stop's. */
    protected boolean onStopMarkerClick(Object info) {
        if (isStopInfo(info)) {
            int index = ((Bundle) info).getInt("index", -1);
            // The -1 default and the range check turn away a bundle whose index is outside the
            // current stops.
            if (index >= 0 && index < stops.size()) {
                showStop(index);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == leftButton) {
            activity.finish();
        } else if (v == todayButton) {
            // Today and yesterday query at once; the start and end texts only change the range,
            // which is sent when the query button is pressed.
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
            // The speed cycles 1 to 2 to 4 and back to 1.
            speed = speed >= 4 ? 1 : speed * 2;
            speedButton.setText(getString(R.string.bmap_history_speed, speed));
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only the user's drags move the car; playStep's own setProgress calls come with fromUser
        // false and have already shown the point.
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
    public void onResume() {
        super.onResume();
        onMapResume();
    }

    @Override
    public void onPause() {
        // Playback stops on pause, so no step runs while the tab is hidden; play must be pressed
        // again afterwards.
        stopPlayback();
        onMapPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // historyService is null on a restored fragment.
        if (historyService != null) {
            historyService.stop();
        }
        // A loading dialog that is still open is dismissed here.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        stopPlayback();
        onMapDestroy();
        super.onDestroy();
    }
}
