/*
 * Lets the user view and set a car's electronic fence on a map, either as a circle centred under a
 * fixed pin or as a polygon drawn by tapping vertices. The fence comes from the launching intent
 * or, when that is absent, from DeviceService once onServiceReady fires. onResult draws a fetched
 * fence through showFence, while a fence from the intent is drawn once the map reports it has
 * loaded. In circle mode the seek bar sets the radius in 100 m steps and a range bitmap is redrawn
 * after every camera move. In polygon mode map taps add draggable markers to vertexMarkers, and a
 * polyline or polygon is rebuilt from them. Submitting or toggling the fence goes through
 * DeviceService; onResult matches each reply by request id and api code, and on a successful save
 * returns the fence to the caller.
 */
package com.calsalin.app.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.BaseTmapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.car.c.LoadingDialog;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.Polygon;
import com.tencent.mapsdk.raster.model.PolygonOptions;
import com.tencent.mapsdk.raster.model.Polyline;
import com.tencent.mapsdk.raster.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.Projection;
import com.tencent.tencentmap.mapsdk.map.TencentMap;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 电子围栏(腾讯地图)
 */
public class TFenceActivity extends BaseTmapActivity implements View.OnClickListener, DeviceService.FenceCallback,
        TencentMap.OnMapCameraChangeListener, TencentMap.OnMapClickListener, TencentMap.OnMapLoadedListener,
        TencentMap.OnMarkerClickListener, TencentMap.OnMarkerDraggedListener {

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a destroyed
     * activity alive.
     */
    private static class ActivityHandler extends Handler {

        WeakReference<TFenceActivity> activityRef;

        public ActivityHandler(TFenceActivity activity) {
            activityRef = new WeakReference<TFenceActivity>(activity);
        }

        /**
         * Returns at once if the activity has been collected; otherwise every message falls to the
         * default branch.
         */
        public void handleMessage(android.os.Message msg) {
            TFenceActivity activity = activityRef.get();
            if (activity == null)
                return;

            switch (msg.what) {

            default:
                break;
            }
        }
    }

    /**
     * 加载提示的缺省Dialog
     */
    private LoadingDialog loadingDialog;

    /**
     * 当前地图的放大级别
     */
    private float lastZoom = -1.0f;

    /**
     * 主要布局
     */
    private RelativeLayout seekBarLayout;
    /**
     * A fixed pin over the map centre; in circle mode the map centre under it becomes the fence
     * centre on submit.
     */
    private ImageView pinView;
    private View centerAnchor;
    private LinearLayout fenceShapeLayout;

    /**
     * 圆形/多边形tab
     */
    private TextView circleTab;
    private TextView polygonTab;
    /**
     * Chooses the active editing mode: submitFence sends a circle when true and a polygon when
     * false, and onMapClick adds vertices only when false.
     */
    private boolean circleMode = true;

    private TextView spareTextA;
    private TextView spareTextB;

    private int fenceFlag;
    private static final int PROGRESS_LIMIT = 10;

    /**
     * 圆形电子围栏布局
     */
    private RelativeLayout circleFenceLayout;

    /**
     * 多边形电子围栏布局
     */
    private LinearLayout polygonFenceLayout;
    private Button resetPolygonButton;
    private Button setPolygonButton;
    private TextView tipText;

    /**
     * 已保存围栏的覆盖物
     */
    private Circle circle;
    /**
     * circleOptions, centerMarker, polygon and their options describe the fence already saved on
     * the server, as drawn by showFence.
     */
    private CircleOptions circleOptions;
    private Marker centerMarker;
    private MarkerOptions centerMarkerOptions;
    private Polygon polygon;
    private PolygonOptions polygonOptions;

    /**
     * 手绘电子围栏覆盖物及车辆位置标记
     */
    private Polygon drawnPolygon;
    /**
     * drawnPolygon and polyline are the user's unsaved outline, rebuilt from vertexMarkers by
     * rebuildPolygon.
     */
    private PolygonOptions drawnPolygonOptions;
    private Polyline polyline;
    private PolylineOptions polylineOptions;
    private Marker locationMarker;
    private MarkerOptions locationMarkerOptions;

    /**
     * 顶部header控件
     */
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton switchButton;
    private ImageButton myLocationButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;

    /**
     * 自定义seekBar控件的布局
     */
    private ImageView rangeImage;
    private Button setFenceButton;
    private SeekBar rangeSeekBar;
    private TextView rangeText;
    private ImageButton increaseButton;
    private ImageButton reduceButton;

    /**
     * 当前电子围栏
     */
    private Fence currentFence;

    /**
     * 提交成功后返回给上一页的围栏数据
     */
    private Fence newFence;

    private com.calsalin.app.car.bean.Device device;
    // 当前界面手机号
    private String phoneNumber;

    // handler
    private Handler handler;

    // 操作用services
    private DeviceService fenceService;

    /**
     * 圆形围栏需要
     */
    private int radius = 200; // 单位是米
    /**
     * Backing bitmap for rangeImage; drawRangeCircle recycles it before making a new one, and
     * onDestroy recycles it at the end.
     */
    private Bitmap circleBitmap;
    private Canvas canvas;

    private Paint fillPaint;
    private Paint strokePaint;

    // requestId
    private int addRequestId = -1;
    /**
     * Request ids start at -1, meaning nothing is pending; the dialog's cancel and timeout
     * handlers reset them to -1, so a late reply no longer matches in onResult.
     */
    private int switchRequestId = -1;

    // 标记缩放由按钮触发
    private boolean zoomedByButton = false;

    // 标记视角由定位按钮移动
    private boolean locating = false;

    /**
     * Insertion order of these markers is the vertex order of the drawn polygon and of the saved
     * shapeParam string.
     */
    private ArrayList<Marker> vertexMarkers = new ArrayList<Marker>();

    public static final double EARTH_RADIUS = 6371009; // 地球半径(单位：米)

    /**
     * A fence passed in the intent is drawn by onMapLoaded, so the server is only asked when none
     * was passed; its reply arrives in onResult with api code 1008.
     */
    @Override
    public void onServiceReady() {
        if (currentFence != null) {
        } else {
            fenceService.requestFence(CarOnlineApp.token.access_token, CarOnlineApp.account, CarOnlineApp.getMapType(),
                    device.imei);
        }
    }

    /**
     * Re-enables the switch button on every reply, since onClick disables it while a toggle is in
     * flight.
     */
    @Override
    public void onResult(int requestId, Result result) {
        switchButton.setEnabled(true);
        // Status -10 is treated as a network failure: the dialog is dismissed and only a toast is
        // shown.
        if (result.statusCode == -10) {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else {
            // Status 1 is success; the api code, and for add and switch also the request id,
            // selects which request the reply belongs to.
            if (result.statusCode == 1) {
                // A successful add copies the submitted shape into currentFence, returns it under
                // "newFence" and finishes; with no currentFence the result intent carries no
                // fence.
                if (requestId == addRequestId && result.apiCode == 1009) {
                    Toast.makeText(this, getString(R.string.add_fence_success), Toast.LENGTH_SHORT).show();
                    // 添加成功，返回上一页
                    if (newFence != null && currentFence != null) {
                        currentFence.shapeType = newFence.shapeType;
                        currentFence.shapeParam = newFence.shapeParam;
                        // 保存圆心坐标和半径
                        currentFence.lat = newFence.lat;
                        currentFence.lng = newFence.lng;
                        currentFence.radius = newFence.radius;
                    }
                    Intent intent = new Intent();
                    if (currentFence != null) {
                        intent.putExtra("newFence", currentFence);
                    }
                    setResult(RESULT_OK, intent);
                    // Flags the app-wide state so that other screens can tell the fence changed.
                    CarOnlineApp.fenceChanged = true;
                    finish();
                } else if (requestId == switchRequestId && result.apiCode == 1015) {
                    // The local flag is only flipped after the server confirms, and
                    // updateSwitchButton then enables or disables the submit button to match.
                    currentFence.validateFlag = currentFence.validateFlag == 1 ? 0 : 1;
                    updateSwitchButton(currentFence.validateFlag);
                    if (currentFence.validateFlag == 0) {
                        Toast.makeText(this, getString(R.string.switch_fence_off_toast), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.switch_fence_on_toast), Toast.LENGTH_SHORT).show();
                    }
                    // The new flag goes back to the caller under "switch", but the activity stays
                    // open.
                    Intent intent = new Intent();
                    intent.putExtra("switch", currentFence.validateFlag);
                    setResult(RESULT_OK, intent);
                } else if (result.apiCode == 1008) {
                    // The fetched fence replaces currentFence and is drawn at once; a null result
                    // falls to showFence's default circle layout.
                    currentFence = (Fence) result.mResult;
                    showFence();
                } else if (result.apiCode == 1016) {
                    // Api code 1016 only stores the screen's phone number on the current fence.
                    currentFence.phoneNum = phoneNumber;
                }
            } else {
                // Server-side failures show the server's message when there is one, or nothing
                // when there isn't.
                if (!TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            // Reached for every non-network reply, so the loading dialog closes whether the
            // request succeeded or not.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * 根据fence变量，实际显示出围栏
     */
    private void showFence() {
        // Draws the saved fence and switches the layout to its shape; shape type 1 is a circle and
        // 2 a polygon, and any other value leaves the map and layout unchanged.
        if (currentFence != null) {
            if (currentFence.shapeType == 1) {
                circleMode = true;
                // For a circle the fence keeps its centre in lat and lng and its size in metres in
                // radius.
                LatLng latlng = new LatLng(currentFence.lat, currentFence.lng);
                circleOptions = new CircleOptions().center(latlng).radius(currentFence.radius).fillColor(0x665670BB)
                        .strokeWidth(3).strokeColor(0xFF5670BB).zIndex(9);
                circle = tencentMap.addCircle(circleOptions);
                BitmapDescriptor bmp = BitmapDescriptorFactory.fromResource(R.drawable.pin);
                // Anchoring at 0.5, 0.5 puts the centre of the pin icon exactly on the circle
                // centre.
                centerMarkerOptions = new MarkerOptions().position(latlng).icon(bmp).draggable(false).anchor(0.5f, 0.5f);
                centerMarker = tencentMap.addMarker(centerMarkerOptions);

                // 调整各控件布局
                seekBarLayout.setVisibility(View.VISIBLE);
                pinView.setVisibility(View.VISIBLE);
                centerAnchor.setVisibility(View.VISIBLE);
                rangeImage.setVisibility(View.VISIBLE);
                rangeText.setVisibility(View.VISIBLE);
                circleFenceLayout.setVisibility(View.VISIBLE);

                // 多边形部分消失
                polygonFenceLayout.setVisibility(View.GONE);
                tipText.setText(getResources().getString(R.string.set_fence_mess));
                circleTab.setTextColor(getResources().getColor(R.color.fence_white));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

                // 显示围栏开关按钮并初始化
                switchButton.setVisibility(View.VISIBLE);
                // The switch button only appears for a saved circle fence, and the submit button's
                // state follows the fence's on/off flag.
                updateSwitchButton(currentFence.validateFlag);

                // 设置圆形部分范围数值
                radius = currentFence.radius;
                // Inverts the seek bar mapping radius = (progress + 2) * 100; for example 500 m
                // gives progress 3, and with integer division 550 m also gives 3. When the value
                // changes, setProgress fires onProgressChanged, which recomputes radius from the
                // progress and zooms to the map centre; the zoomToRadius call below then re-aims
                // at the fence centre.
                if (currentFence.radius > 0)
                    rangeSeekBar.setProgress(currentFence.radius / 100 - 2);

                zoomToRadius(radius, latlng);
            } else if (currentFence.shapeType == 2) {
                // For a polygon, shapeParam holds "lng,lat" pairs joined by semicolons, the format
                // submitFence writes; a trailing semicolon yields no extra entry because
                // String.split drops trailing empty strings.
                circleMode = false;
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                String[] pointStrings = currentFence.shapeParam.split(";");
                for (int i = 0; i < pointStrings.length; i++) {
                    String[] point = pointStrings[i].split(",");
                    // Each pair is stored longitude first, so index 1 is the latitude passed first
                    // to LatLng.
                    points.add(new LatLng(Double.valueOf(point[1]), Double.valueOf(point[0])));
                }
                polygonOptions = new PolygonOptions().addAll(points).fillColor(0x665670BB).strokeWidth(3)
                        .strokeColor(0xFF5670BB).zIndex(9);
                polygon = tencentMap.addPolygon(polygonOptions);

                seekBarLayout.setVisibility(View.GONE);
                pinView.setVisibility(View.GONE);
                centerAnchor.setVisibility(View.GONE);
                rangeImage.setVisibility(View.GONE);
                rangeText.setVisibility(View.GONE);
                circleFenceLayout.setVisibility(View.GONE);

                // 多边形部分显示
                polygonFenceLayout.setVisibility(View.VISIBLE);
                tipText.setText(getResources().getString(R.string.set_polygon_fence_tip));
                circleTab.setTextColor(getResources().getColor(R.color.fence_black));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_white));
                // Frames all vertices with a 50 px margin; fitPolygonBounds ignores lists of one
                // point or none.
                fitPolygonBounds(points);
            }
        } else {
            // With no fence, the screen opens in circle mode at the default 200 m, centred on the
            // car's last known position.
            seekBarLayout.setVisibility(View.VISIBLE);
            pinView.setVisibility(View.VISIBLE);
            centerAnchor.setVisibility(View.VISIBLE);
            rangeImage.setVisibility(View.VISIBLE);
            rangeText.setVisibility(View.VISIBLE);
            circleFenceLayout.setVisibility(View.VISIBLE);

            polygonFenceLayout.setVisibility(View.GONE);
            tipText.setText(getResources().getString(R.string.set_fence_mess));
            circleTab.setTextColor(getResources().getColor(R.color.fence_white));
            polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

            // Hard-coded to 200 to match the initial radius field and seek bar progress 0.
            rangeText.setText(getString(R.string.fence_range, 200));
            LatLng latlng = new LatLng(device.state.lat, device.state.lng);
            tencentMap.animateTo(latlng);
            zoomToRadius(radius, latlng);
        }
    }

    /**
     * Intent extras "FENCE" (optional) and "IMEI" (the Device, which must be present because
     * setupViews and many handlers read device.state) drive the whole screen.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // When isRestored() reports true, no views, listeners or service are set up.
        if (isRestored()) {
            return;
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ev_function", "腾讯地图围栏设置");
            MobclickAgent.onEvent(TFenceActivity.this, "ev_function", map);
            setContentView(R.layout.activity_fence_tmap);

            currentFence = (Fence) getIntent().getSerializableExtra("FENCE");
            device = (Device) getIntent().getSerializableExtra("IMEI");

            // Views must be bound before setupViews and setListeners use them, and the service
            // starts last so that its callbacks find the views ready.
            initViews();
            setupViews();
            setListeners();

            fenceService = new DeviceService(this, this);
            fenceService.start();
        }
    }

    /**
     * Binds every view field; the shape tabs are made visible here, so both circle and polygon
     * editing are offered.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        backButton = (ImageButton) findViewById(R.id.left_button);
        rangeImage = (ImageView) findViewById(R.id.img_range);
        rangeSeekBar = (SeekBar) findViewById(R.id.sbar_range);
        rangeText = (TextView) findViewById(R.id.tv_range);
        switchButton = (ImageButton) findViewById(R.id.ibtn_switch);
        myLocationButton = (ImageButton) findViewById(R.id.ibtn_mylocation);
        zoomInButton = (ImageButton) findViewById(R.id.ibtn_zoom_in);
        zoomOutButton = (ImageButton) findViewById(R.id.ibtn_zoom_out);
        setFenceButton = (Button) findViewById(R.id.btn_set_fence);
        increaseButton = (ImageButton) findViewById(R.id.increaseBtn);
        reduceButton = (ImageButton) findViewById(R.id.reduceBtn);

        seekBarLayout = (RelativeLayout) findViewById(R.id.seekbar_rl);
        pinView = (ImageView) findViewById(R.id.pin);
        centerAnchor = findViewById(R.id.center_anchor);
        fenceShapeLayout = (LinearLayout) findViewById(R.id.fence_shape);
        circleTab = (TextView) findViewById(R.id.fence_circle);
        polygonTab = (TextView) findViewById(R.id.fence_polygon);

        fenceShapeLayout.setVisibility(View.VISIBLE);

        circleFenceLayout = (RelativeLayout) findViewById(R.id.choose_circle_fence);
        polygonFenceLayout = (LinearLayout) findViewById(R.id.choose_polygon_fence);
        resetPolygonButton = (Button) findViewById(R.id.reset_polygon_fence);
        setPolygonButton = (Button) findViewById(R.id.set_polygon_fence);
        tipText = (TextView) findViewById(R.id.fence_tip);
    }

    /**
     * Relies on tencentMap from the base class already existing, since the car's location marker
     * is added here.
     */
    private void setupViews() {
        titleText.setText(R.string.fence);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);

        // 画笔初始化
        initPaints();

        handler = new ActivityHandler(this);

        // The car marker is fixed and not draggable; only polygon vertex markers can be dragged.
        LatLng latlng = new LatLng(device.state.lat, device.state.lng);
        BitmapDescriptor bmp = BitmapDescriptorFactory
                .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fence_location_marker));

        locationMarkerOptions = new MarkerOptions().position(latlng).icon(bmp).draggable(false).anchor(0.5f, 0.5f);
        locationMarker = tencentMap.addMarker(locationMarkerOptions);
    }

    /**
     * 设置所有监听器
     */
    private void setListeners() {
        // 地图相关listener
        tencentMap.setOnMapCameraChangeListener(this);
        tencentMap.setOnMapClickListener(this);
        tencentMap.setOnMapLoadedListener(this);
        tencentMap.setOnMarkerDraggedListener(this);
        tencentMap.setOnMarkerClickListener(this);

        backButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        myLocationButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        setFenceButton.setOnClickListener(this);

        // Every progress change, whether from the user, the plus/minus buttons or showFence,
        // resizes the radius and re-zooms around the current map centre.
        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 200 m and each step adds 100 m; the upper bound comes from the
                // seek bar's max in the layout.
                radius = (rangeSeekBar.getProgress() + 2) * 100;
                zoomToRadius(radius, tencentMap.getMapCenter());
            }
        });

        increaseButton.setOnClickListener(this);
        reduceButton.setOnClickListener(this);
        circleTab.setOnClickListener(this);
        polygonTab.setOnClickListener(this);
        resetPolygonButton.setOnClickListener(this);
        setPolygonButton.setOnClickListener(this);
    }

    /**
     * Moves the camera so that a circle of radius metres around latlng fits on screen with a 50 px
     * margin. It measures the ground distance of one degree of longitude and of latitude at the
     * point, converts the radius into degrees, and builds bounds from the centre plus and minus
     * those offsets. At latitude 30 one degree of longitude is roughly 96 km, so 500 m gives
     * degreeX of about 0.0052.
     */
    private void zoomToRadius(int radius, LatLng latlng) {
        // The test point moves one degree toward zero so that it stays inside the valid coordinate
        // range.
        Projection projection = mapView.getProjection();
        // 经度方向1度的距离
        double x = projection.distanceBetween(latlng, new LatLng(latlng.getLatitude(), latlng.getLongitude()
                + (latlng.getLongitude() < 0 ? 1 : -1)));
        // 纬度方向1度的距离
        double y = projection.distanceBetween(latlng, new LatLng(latlng.getLatitude()
                + (latlng.getLatitude() < 0 ? 1 : -1), latlng.getLongitude()));
        double degreeX = radius / x;
        // A radius spanning more than the whole globe leaves the camera where it is.
        if (degreeX > 360) {
            return;
        }
        double degreeY = radius / y;
        if (degreeY > 180) {
            return;
        }
        // Offsets past a pole or past 180 degrees of longitude are folded back, for example
        // latitude 90.0035 becomes 89.9965.
        double degreeNEx = (latlng.getLatitude() + degreeY > 90) ? 180 - (latlng.getLatitude() + degreeY) : latlng
                .getLatitude() + degreeY;
        double degreeNEy = (latlng.getLongitude() + degreeX > 180) ? 360 - (latlng.getLongitude() + degreeX) : latlng
                .getLongitude() + degreeX;
        double degreeSWx = (latlng.getLatitude() - degreeY < -90) ? -180 - (latlng.getLatitude() - degreeY) : latlng
                .getLatitude() - degreeY;
        double degreeSWy = (latlng.getLongitude() - degreeX < -180) ? -360 - (latlng.getLongitude() - degreeX) : latlng
                .getLongitude() - degreeX;
        LatLng northeast = new LatLng(degreeNEx, degreeNEy);
        LatLng southwest = new LatLng(degreeSWx, degreeSWy);
        LatLngBounds bounds = new LatLngBounds.Builder().include(northeast).include(southwest).build();
        tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }

    /**
     * Builds the smallest bounds containing every point and animates to it with a 50 px margin;
     * null lists and lists of fewer than two points do nothing.
     */
    public void fitPolygonBounds(ArrayList<LatLng> polygonList) {
        if (polygonList == null || polygonList.size() <= 1) {
            return;
        }
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLng : polygonList) {
            boundsBuilder.include(latLng);
        }
        LatLngBounds bounds = boundsBuilder.build();
        tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }

    /**
     * 根据围栏开关状态设置设定按钮的有效性
     * 
     * @param isValidate
     */
    private void updateSwitchButton(int isValidate) {
        // Flag 1 means the fence is on, so submitting is allowed; any other value greys out and
        // disables the submit button.
        if (isValidate == 1) {
            setFenceButton.setBackgroundResource(R.drawable.button_blue);
            setFenceButton.setEnabled(true);
        } else {
            setFenceButton.setEnabled(false);
            setFenceButton.setBackgroundResource(R.drawable.button_gray);
        }
    }

    /**
     * Same colours as the map overlays: a translucent fill and an opaque 3 px outline, used by
     * drawRangeCircle.
     */
    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(0x665670BB);

        strokePaint = new Paint();
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF5670BB);
        strokePaint.setStrokeWidth(3);
    }

    /**
     * Renders the range circle into a bitmap the size of the map view, centred where the pin sits,
     * and shows it behind rangeImage. It also refreshes the range label with the current radius.
     */
    private void drawRangeCircle(LatLng latlng) {
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        // Recycling the old bitmap first keeps only one full-screen bitmap alive at a time.
        if (circleBitmap != null) {
            circleBitmap.recycle();
            circleBitmap = null;
        }

        rangeText.setText(getString(R.string.fence_range, radius));

        // Needs the map view to be laid out, since createBitmap rejects a zero width or height.
        circleBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), bitmapConfig);
        canvas = new Canvas(circleBitmap);

        // 计算半径的像素长度
        float radiusPix = mapView.getProjection().metersToPixels(latlng.getLatitude(), radius);
        // metersToPixels depends on latitude, so the same radius draws larger or smaller as the
        // map moves north or south; fill and outline are drawn as two passes.
        canvas.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, radiusPix, fillPaint);
        canvas.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, radiusPix, strokePaint);
        rangeImage.setBackgroundDrawable(new BitmapDrawable(circleBitmap));
    }

    /**
     * Euclidean distance between two screen points, truncated to an int; for example (0,0) to
     * (3,4) gives 5.
     */
    private int pixelDistance(Point pt1, Point pt2) {
        int diffX = pt1.x - pt2.x;
        int diffY = pt1.y - pt2.y;
        return (int) Math.sqrt(diffX * diffX + diffY * diffY);
    }

    private void processMessage(int what) {
    }

    /**
     * 保存当前设置，向服务器发送请求
     */
    private void submitFence() {
        // 显示等待提示
        loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading_set_fence), true, 30000,
                new LoadingDialog.OnDialogCancelListener() {

                    // Cancelling or timing out forgets the pending id, so onResult ignores a reply
                    // that arrives later.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        addRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        addRequestId = -1;
                        Toast.makeText(TFenceActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
                    }
                });

        // newFence records what was sent, so that onResult can copy it into currentFence once the
        // server confirms.
        newFence = new Fence();
        // 用坐标点的特定格式表示围栏的范围
        if (circleMode) { // 圆形围栏
            // The circle centre is the map centre under the pin, not the car's position.
            LatLng latlng = tencentMap.getMapCenter();
            // Circle format is "lat,lng,radius", latitude first, unlike the polygon format below.
            String str = latlng.getLatitude() + "," + latlng.getLongitude() + "," + radius;
            addRequestId = fenceService.addFence(CarOnlineApp.token.access_token, 1, str,
                    1, CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
            newFence.shapeType = 1;
            newFence.shapeParam = str;
            newFence.lat = latlng.getLatitude();
            newFence.lng = latlng.getLongitude();
            newFence.radius = radius;
        } else { // 多边形围栏
            // A polygon needs at least three drawn vertices; otherwise the dialog is closed,
            // nothing is sent and only a hint is shown.
            if (drawnPolygon != null && drawnPolygon.getPoints().size() >= 3) {
                String str = "";
                for (LatLng point : drawnPolygon.getPoints()) {
                    // Writes longitude first with a trailing semicolon, for example
                    // "116.1,39.9;116.2,39.9;116.2,40.0;", which showFence parses back.
                    str += point.getLongitude() + "," + point.getLatitude() + ";";
                }
                addRequestId = fenceService.addFence(CarOnlineApp.token.access_token, 2, str,
                        1, CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
                newFence.shapeType = 2;
                newFence.shapeParam = str;
            } else {
                // 提示至少画3个标记点
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                Toast.makeText(this, R.string.set_fence_tip, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server to set the fence on (1) or off (0); the local flag changes only when
     * onResult sees api code 1015.
     */
    private void requestSwitch(int swi) {
        loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading_set_fence), true, 30000,
                new LoadingDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        switchRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        switchRequestId = -1;
                        Toast.makeText(TFenceActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
                    }
                });
        // Needs currentFence to be non-null, which onClick checks before calling.
        switchRequestId = fenceService.switchFence(CarOnlineApp.token.access_token, currentFence.id, swi,
                CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
    }

    /**
     * Dispatches by comparing the clicked view with each bound field.
     */
    @Override
    public void onClick(View view) {
        // 顶部工具按钮
        if (view == backButton) {
            finish();
        } else if (view == switchButton && currentFence != null) {
            // Blocks repeated toggles until onResult re-enables the button.
            switchButton.setEnabled(false); // 请求返回前禁用
            if (currentFence.validateFlag == 1) {
                requestSwitch(0);
            } else {
                requestSwitch(1);
            }
        } else if (view == myLocationButton) {
            // In circle mode this re-centres with the zoom fitted to the radius; in polygon mode
            // it only pans.
            LatLng latlng = new LatLng(device.state.lat, device.state.lng);
            if (circleMode) {
                zoomToRadius(radius, latlng);
            } else {
                tencentMap.animateTo(latlng);
            }
            // The locating and zoomedByButton flags are cleared again in onCameraChangeFinish.
            locating = true;
        } else if (view == zoomInButton) {
            tencentMap.zoomIn();
            zoomedByButton = true;
        } else if (view == zoomOutButton) {
            tencentMap.zoomOut();
            zoomedByButton = true;
        }
        // 底部设定按钮
        else if (view == setFenceButton) {
            // One specific account name is refused with a warning instead of being allowed to
            // submit.
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("\u4f53\u9a8c\u7528\u6237")) {
                Toast.makeText(TFenceActivity.this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                submitFence();
            }
        }
        // seekBar控制加减按钮
        else if (view == increaseButton) {
            // The bounds check keeps progress within 0..max; setProgress then triggers the
            // listener that updates the radius.
            int progress = rangeSeekBar.getProgress();
            if (progress < rangeSeekBar.getMax()) {
                rangeSeekBar.setProgress(++progress);
            }
        } else if (view == reduceButton) {
            int progress = rangeSeekBar.getProgress();
            if (progress > 0) {
                rangeSeekBar.setProgress(--progress);
            }
        }
        // 圆形多边形围栏模式转换
        else if (view == circleTab) {
            if (!circleMode) {
                // Hides the polygon overlays, then restores the circle layout and redraws the
                // range circle at the car's position before switching the mode flag.
                showCircleMode();

                seekBarLayout.setVisibility(View.VISIBLE);
                pinView.setVisibility(View.VISIBLE);
                centerAnchor.setVisibility(View.VISIBLE);
                rangeImage.setVisibility(View.VISIBLE);
                rangeText.setVisibility(View.VISIBLE);
                circleFenceLayout.setVisibility(View.VISIBLE);
                polygonFenceLayout.setVisibility(View.GONE);
                tipText.setText(getResources().getString(R.string.set_fence_mess));
                circleTab.setTextColor(getResources().getColor(R.color.fence_white));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

                LatLng latlng = new LatLng(device.state.lat, device.state.lng);
                tencentMap.animateTo(latlng);
                drawRangeCircle(latlng);
                circleMode = true;
            }
        } else if (view == polygonTab) {
            // Switching to polygon mode hides the circle widgets; clearing circleMode lets map
            // taps add vertices.
            if (circleMode) {
                showPolygonMode();

                seekBarLayout.setVisibility(View.GONE);
                pinView.setVisibility(View.GONE);
                centerAnchor.setVisibility(View.GONE);
                rangeImage.setVisibility(View.GONE);
                rangeText.setVisibility(View.GONE);
                circleFenceLayout.setVisibility(View.GONE);
                polygonFenceLayout.setVisibility(View.VISIBLE);
                tipText.setText(getResources().getString(R.string.set_polygon_fence_tip));
                circleTab.setTextColor(getResources().getColor(R.color.fence_black));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_white));

                LatLng latlng = new LatLng(device.state.lat, device.state.lng);
                tencentMap.animateTo(latlng);
                circleMode = false;
            }
        }
        // 多边形工具
        else if (view == resetPolygonButton) {
            // Removes the saved polygon as well as the drawn one, so nothing but the car marker
            // stays in polygon mode.
            clearPolygon();
            LatLng latlng = new LatLng(device.state.lat, device.state.lng);
            tencentMap.animateTo(latlng);
        } else if (view == setPolygonButton) {
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("\u4f53\u9a8c\u7528\u6237")) {
                Toast.makeText(TFenceActivity.this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                submitFence();
            }
        }
    }

    /**
     * Hides rather than removes the circle overlays, so switching back to circle mode restores
     * them unchanged; the same holds for the polygon overlays in showCircleMode.
     */
    private void showPolygonMode() {
        // 圆形的覆盖物全部设置为不可见
        if (circle != null) {
            circle.setVisible(false);
        }
        if (centerMarker != null) {
            centerMarker.setVisible(false);
        }
        // 多边形的覆盖物全部设置为可见
        if (polygon != null) {
            polygon.setVisible(true);
        }
        if (drawnPolygon != null) {
            drawnPolygon.setVisible(true);
        }
        if (polyline != null) {
            polyline.setVisible(true);
        }
        for (Marker marker : vertexMarkers) {
            if (marker != null) {
                marker.setVisible(true);
            }
        }
    }

    /**
     * Hides the polygon overlays, including every vertex marker, and shows the saved circle and
     * its centre marker.
     */
    private void showCircleMode() {
        // 多边形的覆盖物全部设置为不可见
        if (polygon != null) {
            polygon.setVisible(false);
        }
        if (drawnPolygon != null) {
            drawnPolygon.setVisible(false);
        }
        if (polyline != null) {
            polyline.setVisible(false);
        }
        for (Marker marker : vertexMarkers) {
            if (marker != null) {
                marker.setVisible(false);
            }
        }

        // 圆形的覆盖物全部设置为可见
        if (circle != null) {
            circle.setVisible(true);
        }
        if (centerMarker != null) {
            centerMarker.setVisible(true);
        }
    }

    /**
     * Removes both the saved and the drawn polygon overlays and every vertex marker from the map,
     * then resets all references.
     */
    private void clearPolygon() {
        if (polygon != null) {
            polygon.remove();
        }
        if (drawnPolygon != null) {
            drawnPolygon.remove();
        }
        if (polyline != null) {
            polyline.remove();
        }
        for (Marker marker : vertexMarkers) {
            if (marker != null) {
                marker.remove();
            }
        }
        polygon = null;
        drawnPolygon = null;
        polyline = null;
        // A fresh list replaces the old one, so no removed marker stays referenced.
        vertexMarkers = new ArrayList<Marker>();
    }

    /**
     * 放大/缩小按钮状态更新
     * 
     * @param zoomValue
     */
    private void updateZoomButtons(float zoomValue) {
        // Each button is enabled only while the zoom can still move in its direction; at the limit
        // it is disabled.
        if (zoomValue < tencentMap.getMaxZoomLevel()) {
            zoomInButton.setEnabled(true);
        } else {
            zoomInButton.setEnabled(false);
        }

        if (zoomValue > tencentMap.getMinZoomLevel()) {
            zoomOutButton.setEnabled(true);
        } else {
            zoomOutButton.setEnabled(false);
        }
    }

    /**
     * Releases the range bitmap, the map overlays, queued handler messages and the service before
     * the base class tears down the map.
     */
    @Override
    protected void onDestroy() {
        // 释放图片资源
        if (circleBitmap != null) {
            circleBitmap.recycle();
            circleBitmap = null;
        }

        if (tencentMap != null) {
            tencentMap.clearAllOverlays();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (fenceService != null) {
            fenceService.stop();
        }
        super.onDestroy();
    }

    /**
     * 重新构建polygon和polyline
     */
    private void rebuildPolygon() {
        // The old outline is removed first so that each rebuild leaves exactly one shape on the
        // map.
        if (drawnPolygon != null)
            drawnPolygon.remove();
        if (polyline != null)
            polyline.remove();
        // Points are read from the markers each time, so dragged vertices are picked up in their
        // new positions.
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        for (Marker marker : vertexMarkers) {
            points.add(marker.getPosition());
        }
        // Two points draw a line and three or more a closed polygon; one point shows only its
        // marker.
        if (points.size() == 2) {
            polylineOptions = new PolylineOptions().width(3).color(0xFF5670BB).addAll(points).zIndex(9);
            polyline = tencentMap.addPolyline(polylineOptions);
        }

        if (points.size() >= 3) {
            drawnPolygonOptions = new PolygonOptions().addAll(points).fillColor(0x665670BB).strokeWidth(3)
                    .strokeColor(0xFF5670BB).zIndex(9);
            drawnPolygon = tencentMap.addPolygon(drawnPolygonOptions);
        }
    }

    /**
     * Draws a fence that came with the intent once the map can take overlays; a fetched fence is
     * drawn from onResult instead.
     */
    @Override
    public void onMapLoaded() {
        if (currentFence != null) {
            showFence();
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Only vertex markers are draggable, so the end of any drag means the outline must be rebuilt.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        rebuildPolygon();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * Runs after each camera move, from the user or from code.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // The -1 sentinel forces the first update, after which the zoom buttons are refreshed only
        // when the zoom level changes.
        if (lastZoom == -1.0f || lastZoom != cameraPosition.getZoom()) {
            updateZoomButtons(cameraPosition.getZoom());
            lastZoom = cameraPosition.getZoom();
        }

        // Redrawn on every move, because the pixel size of the radius depends on both zoom and
        // latitude.
        drawRangeCircle(cameraPosition.getTarget());

        // Both flags only last until the first camera move finishes.
        if (zoomedByButton) {
            zoomedByButton = false;
        }
        if (locating) {
            locating = false;
        }
    }

    /**
     * In polygon mode each tap appends a draggable vertex and redraws the outline; in circle mode
     * taps are ignored.
     */
    @Override
    public void onMapClick(LatLng point) {
        // 点击事件只在多边形模式有效
        if (!circleMode) {
            BitmapDescriptor bmp = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon_marka));
            MarkerOptions options = new MarkerOptions().position(point).icon(bmp).draggable(true);
            Marker marker = tencentMap.addMarker(options);
            vertexMarkers.add(marker);
            rebuildPolygon();
        }
    }

    /**
     * Returning true reports every marker click as handled.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

}
