/*
 * Lets the user view, draw and submit an electronic fence for one device on a Baidu map, either as
 * a circle around the map center or as a polygon built from tapped vertices. onCreate reads the
 * existing Fence and the Device from the intent, builds views, the device marker and listeners,
 * then starts a DeviceService whose replies arrive in onServiceReady and onResult. When no fence
 * was passed in, onServiceReady requests one, and onResult routes every reply by request id and
 * apiCode. In circle mode the seek bar sets the radius, and a translucent bitmap over the map
 * shows it; the bitmap is redrawn after each map status change. In polygon mode each map tap adds
 * a draggable marker, and the draft line or polygon is rebuilt from all markers. isCircleMode
 * decides which overlays and controls are visible and which shape submitFence sends.
 */
package com.calsalin.app.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.mapapi.utils.DistanceUtil;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.BaseMapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.car.c.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 电子围栏设置界面
 */
public class BFenceActivity extends BaseMapActivity implements
        View.OnClickListener,
        BaiduMap.OnMapClickListener,
        BaiduMap.OnMapLoadedCallback,
        BaiduMap.OnMapStatusChangeListener,
        BaiduMap.OnMarkerDragListener,
        DeviceService.FenceCallback {

    /**
     * Mean Earth radius in meters, used by offsetGeoPoint to turn a distance along the surface
     * into an angle.
     */
    public static final double EARTH_RADIUS = 6371009; // 地球半径
    private static final int MAX_RANGE_STEPS = 10;

    // UI控件
    private TextView titleText;
    private ImageButton leftButton;
    private ImageButton switchButton;
    private ImageButton locationButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton increaseButton;
    private ImageButton reduceButton;
    private ImageView rangeImage; // 圆形范围（非多边形模式中）
    private SeekBar rangeSeekBar;
    private TextView rangeText;
    private Button setFenceButton;

    private RelativeLayout seekbarLayout;
    private ImageView pinImage;
    private View centerAnchor; // 锚点（地图中心定位）
    private LinearLayout shapeLayout;
    private TextView circleTab;
    private TextView polygonTab;
    private RelativeLayout circleFenceLayout;
    private LinearLayout polygonFenceLayout;
    private Button resetPolygonButton;
    private Button setPolygonButton;
    private TextView tipText;

    // 圆形电子围栏相关
    private Circle circle;                      // 已存在的圆形围栏覆盖物
    private CircleOptions circleOptions;        // 圆形创建参数
    private Marker pinMarker;                   // 圆心标记（pin图标）
    private MarkerOptions pinMarkerOptions;

    // 多边形电子围栏相关
    private Polygon polygon;                    // 已存在的多边形围栏覆盖物
    private PolygonOptions polygonOptions;      // 多边形创建参数
    private Polygon polygonDraft;               // 正在绘制中的多边形
    private PolygonOptions polygonDraftOptions; // 多边形草稿参数
    private Polyline polylineDraft;             // 多边形绘制中时的线段
    private PolylineOptions polylineOptions;    // 多边形草稿线段参数
    /**
     * Kept in tap order, so refreshPolygonDraft and submitFence see the vertices in the order the
     * user placed them; clearPolygonOverlays replaces it with a new empty list.
     */
    private ArrayList<Marker> draftMarkers = new ArrayList<>(); // 用户点击地图产生的顶点marker
    /**
     * One descriptor shared by every polygon vertex marker; it is recycled once in onDestroy.
     */
    private BitmapDescriptor markerIcon;        // 多边形顶点的图标

    // 设备当前定位marker（定位小车位置）
    private Marker locationMarker;
    private MarkerOptions locationMarkerOptions;

    // 绘制圆形范围相关
    private Bitmap rangeBitmap;
    private Canvas rangeCanvas;
    private Paint strokePaint, fillPaint;
    /**
     * -1 means no map status change has finished yet, so the first onMapStatusChangeFinish always
     * refreshes the zoom buttons.
     */
    private float lastZoom = -1f;              // 上一次的缩放级别
    /**
     * In meters; seek bar progress p maps to (p + 2) * 100, so the default 200 corresponds to
     * progress 0.
     */
    private int currentRadius = 200;           // 当前围栏半径（默认200m）
    private boolean isCircleMode = true;       // true表示当前为圆形围栏模式，false表示多边形模式

    // 数据对象相关
    private Fence fence;                       // 已存在的围栏
    /**
     * Holds the shape just submitted so a successful reply can copy it into fence.
     */
    private Fence newFence;                    // 待写入的新围栏
    private Device device;                     // 当前设备信息

    private DeviceService fenceService;        // 封装好的网络请求服务
    private Handler handler;                   // 用于处理异步消息
    private LoadingDialog loadingDialog;
    /**
     * onResult compares the reply's requestId with this and switchRequestId to tell the replies
     * apart; cancel or timeout sets it to -1 so a late reply with the old id no longer counts as a
     * set result.
     */
    private int setRequestId = -1;             // 设置围栏请求ID
    private int switchRequestId = -1;          // 开关围栏请求ID
    private String phone;                      // 报警联系人号码
    private int pendingFlag;
    /**
     * Both flags are set when a zoom or locate animation starts and cleared in
     * onMapStatusChangeFinish.
     */
    private boolean zooming = false;           // 是否正在缩放
    private boolean locating = false;          // 是否正在定位到当前位置

    GeoPoint geoPoint;

    /**
     * Builds the screen only when isRestored() is false. bindViews must run before initMap and
     * bindListeners because both use the views. initMap reads device.state, so the "IMEI" extra
     * must hold a Device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isRestored()) {
            setContentView(R.layout.activity_fence);
            // 从intent中获取当前要操作的Fence和Device对象
            fence = (Fence) getIntent().getSerializableExtra("FENCE"); // 可能为null（初次设置）
            device = (Device) getIntent().getSerializableExtra("IMEI");

            bindViews();
            initMap();
            bindListeners();

            // 初始化服务，用于后续围栏设置操作
            fenceService = new DeviceService(this, this);
            // The activity is passed as the callback, so onServiceReady and onResult are delivered
            // to it.
            fenceService.start();
        }
    }

    /**
     * Looks up every widget by id; the fence shape tabs are always made visible here, whatever
     * fence is loaded later.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        leftButton = (ImageButton) findViewById(R.id.left_button);

        rangeImage = (ImageView) findViewById(R.id.img_range);
        rangeSeekBar = (SeekBar) findViewById(R.id.sbar_range);
        rangeText = (TextView) findViewById(R.id.tv_range);
        switchButton = (ImageButton) findViewById(R.id.ibtn_switch);
        locationButton = (ImageButton) findViewById(R.id.ibtn_mylocation);
        zoomInButton = (ImageButton) findViewById(R.id.ibtn_zoom_in);
        zoomOutButton = (ImageButton) findViewById(R.id.ibtn_zoom_out);
        setFenceButton = (Button) findViewById(R.id.btn_set_fence);
        increaseButton = (ImageButton) findViewById(R.id.increaseBtn);
        reduceButton = (ImageButton) findViewById(R.id.reduceBtn);

        seekbarLayout = (RelativeLayout) findViewById(R.id.seekbar_rl);
        pinImage = (ImageView) findViewById(R.id.pin);
        centerAnchor = findViewById(R.id.center_anchor);

        // 圆形 / 多边形切换控件
        shapeLayout = (LinearLayout) findViewById(R.id.fence_shape);
        circleTab = (TextView) findViewById(R.id.fence_circle);
        polygonTab = (TextView) findViewById(R.id.fence_polygon);
        shapeLayout.setVisibility(View.VISIBLE);

        circleFenceLayout = (RelativeLayout) findViewById(R.id.choose_circle_fence);
        polygonFenceLayout = (LinearLayout) findViewById(R.id.choose_polygon_fence);
        resetPolygonButton = (Button) findViewById(R.id.reset_polygon_fence);
        setPolygonButton = (Button) findViewById(R.id.set_polygon_fence);
        tipText = (TextView) findViewById(R.id.fence_tip);
    }

    /**
     * Sets the title and back button and prepares the paints and the vertex icon. It hides the
     * map's built-in zoom controls in favour of this screen's own buttons, then puts a fixed,
     * non-draggable marker on the device's last reported position.
     */
    private void initMap() {
        titleText.setText(R.string.fence);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);

        initPaints();

        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);

        mapView.showScaleControl(true);
        mapView.showZoomControls(false);

        handler = new ActivityHandler(this);

        // 添加当前设备定位标记
        LatLng deviceLocation = new LatLng(device.state.lat, device.state.lng);
        BitmapDescriptor locIcon = BitmapDescriptorFactory.fromResource(R.drawable.fence_location_marker);
        locationMarkerOptions = new MarkerOptions()
                .position(deviceLocation)
                .icon(locIcon)
                .zIndex(9)
                .draggable(false);
        locationMarker = (Marker) baiduMap.addOverlay(locationMarkerOptions);
    }

    private void bindListeners() {
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMapLoadedCallback(this);
        baiduMap.setOnMapStatusChangeListener(this);
        baiduMap.setOnMarkerDragListener(this);

        leftButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        setFenceButton.setOnClickListener(this);

        // 当圆形围栏半径变化时，更新地图缩放以适应范围
        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Radius grows in 100 m steps from 200 m: progress 0 gives 200 m, progress 3 gives
                // 500 m. The map is refit around the current map center, so it zooms around what
                // the user sees. setProgress calls from the increase and reduce buttons and from
                // showFence also arrive here.
                currentRadius = (rangeSeekBar.getProgress() + 2) * 100;
                fitCircleBounds(currentRadius, baiduMap.getMapStatus().target);
            }
        });

        increaseButton.setOnClickListener(this);
        reduceButton.setOnClickListener(this);

        // 切换围栏类型（圆形 / 多边形）
        circleTab.setOnClickListener(this);
        polygonTab.setOnClickListener(this);
        resetPolygonButton.setOnClickListener(this);
        setPolygonButton.setOnClickListener(this);
    }

    /**
     * 在地图上适配显示给定半径的圆形范围。
     */
    private void fitCircleBounds(int radius, LatLng center) {
        // 计算经纬度差值
        double latOffset = radius / DistanceUtil.getDistance(center,
                new LatLng(center.latitude < 89 ? center.latitude + 1 : center.latitude - 1, center.longitude));
        // Same for longitude, using one degree east, or west when at or past 179°. A longitude
        // degree shrinks with latitude, so the offset grows: at 60° one degree is about 55.6 km,
        // and 500 m gives about 0.009 degrees.
        double lngOffset = radius / DistanceUtil.getDistance(center,
                new LatLng(center.latitude, center.longitude < 179 ? center.longitude + 1 : center.longitude - 1));

        // 防止超出极限（不太可能，但仍做防护）
        if (latOffset > 180 || lngOffset > 360) {
            // Returning here leaves the map view unchanged.
            return;
        }

        double topLat = center.latitude + latOffset;
        double rightLng = center.longitude + lngOffset;
        // Corners past the pole or the antimeridian are folded back into range; for example a top
        // of 90.5 becomes 89.5.
        if (topLat > 90) topLat = 180 - topLat;
        if (rightLng > 180) rightLng = 360 - rightLng;

        double bottomLat = center.latitude - latOffset;
        double leftLng = center.longitude - lngOffset;
        if (bottomLat < -90) bottomLat = -180 - bottomLat;
        if (leftLng < -180) leftLng = -360 - leftLng;

        LatLng northeast = new LatLng(topLat, rightLng);
        LatLng southwest = new LatLng(bottomLat, leftLng);

        // The box spans the radius on every side of the center, so the chosen zoom makes the full
        // circle fit the view.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(northeast)
                .include(southwest)
                .build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
    }

    /**
     * 根据围栏是否有效（validateFlag），更新“设置围栏”按钮状态。
     */
    private void updateSetButtonState(int flag) {
        // Only flag 1 gives a blue, enabled button; any other value disables it and turns it gray.
        if (flag == 1) {
            setFenceButton.setBackgroundResource(R.drawable.button_blue);
            setFenceButton.setEnabled(true);
        } else {
            setFenceButton.setEnabled(false);
            setFenceButton.setBackgroundResource(R.drawable.button_gray);
        }
    }

    /**
     * 初始化Paint（用于绘制范围圆形背景及其边界）
     */
    private void initPaints() {
        // Both paints use the same blue as the circle and polygon overlays. The fill has alpha
        // 0x66 to stay translucent, and the stroke is opaque and 3 px wide.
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
     * 在MapView中绘制当前半径对应的圆形背景图（非真正的Circle覆盖物，而是在View层的半透明背景）
     */
    private void drawRangeImage(LatLng target) {
        // Redraws from scratch each time; the previous bitmap is recycled first, so only one
        // full-size bitmap is held at a time.
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        if (rangeBitmap != null) {
            rangeBitmap.recycle();
            rangeBitmap = null;
        }
        // Also refreshes the radius label, so the label follows every map status change.
        rangeText.setText(getString(R.string.fence_range, currentRadius));
        // The bitmap has the map view's size, so a circle at half width and height sits on the map
        // center under the pin. createBitmap throws for zero width or height, so the map view
        // needs a non-zero size here.
        rangeBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), bitmapConfig);
        rangeCanvas = new Canvas(rangeBitmap);

        // 计算当前半径对应的地图像素大小，用于在背景中画出半径的圆形
        double metersPerDegree = DistanceUtil.getDistance(target, new LatLng(
                target.latitude, target.longitude < 0 ? target.longitude + 1 : target.longitude - 1));
        // metersToEquatorPixels expects a distance measured at the equator. The radius is
        // therefore scaled by an equator longitude degree (about 111 km) divided by a longitude
        // degree at the target's latitude. For example, at 60° that ratio is about 2, so 200 m is
        // drawn as about 400 equator meters, matching how much larger it appears on screen there.
        double pixelDistPerDegree = DistanceUtil.getDistance(new LatLng(0, 0), new LatLng(0, 1));
        float radiusInPixels = baiduMap.getProjection().metersToEquatorPixels(
                (float) (pixelDistPerDegree * currentRadius / metersPerDegree));
        // Fill first, then the outline, so the stroke stays fully visible on top.
        rangeCanvas.drawCircle(rangeBitmap.getWidth() / 2, rangeBitmap.getHeight() / 2,
                radiusInPixels, fillPaint);
        rangeCanvas.drawCircle(rangeBitmap.getWidth() / 2, rangeBitmap.getHeight() / 2,
                radiusInPixels, strokePaint);

        rangeImage.setBackgroundDrawable(new BitmapDrawable(rangeBitmap));
    }

    /**
     * 根据距离将GeoPoint沿经度方向偏移（简单的经纬度偏移计算）
     */
    private static GeoPoint offsetGeoPoint(GeoPoint source, double distance) {
        // Moves the point east by distance meters at the same latitude. distance / EARTH_RADIUS is
        // the angle in radians, which is converted to degrees and widened by 1 / cos(latitude).
        // For example, 1000 m at 60° gives about 0.009 degrees, doubled to about 0.018.
        double deltaLng = Math.toDegrees(distance / EARTH_RADIUS)
                / Math.cos(Math.toRadians(source.getLatitudeE6() / 1e6));
        // GeoPoint stores microdegrees as int, so the new longitude is truncated to a whole
        // microdegree.
        GeoPoint target = new GeoPoint(source.getLatitudeE6(),
                (int) ((deltaLng + source.getLongitudeE6() / 1e6) * 1e6));
        return target;
    }

    /**
     * Euclidean distance in pixels, truncated to an int; for example (0,0) to (3,4) gives 5.
     */
    private int pixelDistance(Point p1, Point p2) {
        int deltaX = p1.x - p2.x;
        int deltaY = p1.y - p2.y;
        return (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    private void onShapeChanged(int shape) {
    }

    private void submitFence() {
        // Cancelable dialog with a 30 s timeout; cancel or timeout clears setRequestId, so a reply
        // that arrives later is not handled as a set result.
        loadingDialog = LoadingDialog.create(this, "",
                getString(R.string.loading_set_fence), true, 30000,
                new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        setRequestId = -1;
                        Toast.makeText(BFenceActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
                    }
                });

        // Replaced on every submit, even when the polygon check below returns early.
        newFence = new Fence();
        if (isCircleMode) {
            // 圆形围栏提交
            LatLng center = baiduMap.getMapStatus().target;
            // Circle parameter is latitude, longitude and radius, comma separated.
            String param = center.latitude + "," + center.longitude + "," + currentRadius;
            setRequestId = fenceService.addFence(CarOnlineApp.token.access_token, 1, param, 1,
                    CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);

            // newFence数据保存
            newFence.shapeType = 1;
            newFence.shapeParam = param;
            newFence.lat = center.latitude;
            newFence.lng = center.longitude;
            newFence.radius = currentRadius;
        } else {
            // 多边形围栏提交
            // 多边形需至少3个点
            if (polygonDraft == null || polygonDraft.getPoints().size() < 3) {
                // 关闭对话框后提示
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(this, R.string.set_fence_tip, Toast.LENGTH_SHORT).show();
                return;
            }

            String param = "";
            for (LatLng p : polygonDraft.getPoints()) {
                // Each vertex is written longitude first and ended with ";". This is the reverse
                // of the circle order, and showFence parses it back the same way.
                String coord = p.longitude + "," + p.latitude + ";";
                param += coord;
            }
            setRequestId = fenceService.addFence(CarOnlineApp.token.access_token, 2, param, 1,
                    CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
            newFence.shapeType = 2;
            newFence.shapeParam = param;
        }
    }

    /**
     * Same dialog pattern as submitFence. It sends fence.id with the requested flag, so fence must
     * be non-null; onClick only calls this when it is.
     */
    private void switchFenceState(int validateFlag) {
        loadingDialog = LoadingDialog.create(this, "",
                getString(R.string.loading_set_fence), true, 30000,
                new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        switchRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        switchRequestId = -1;
                        Toast.makeText(BFenceActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
                    }
                });
        switchRequestId = fenceService.switchFence(CarOnlineApp.token.access_token, fence.id, validateFlag,
                CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity, one branch per clickable view.
        if (v == leftButton) {
            finish();
        } else if (v == switchButton && fence != null) {
            // Disabled until onResult re-enables it, so a toggle cannot be sent twice before a
            // reply.
            switchButton.setEnabled(false);
            // Requests the opposite of the current flag; fence.validateFlag itself only flips when
            // the 1015 reply arrives.
            if (fence.validateFlag == 1) {
                // 当前围栏为有效状态，拟切换为无效
                switchFenceState(0);
            } else {
                // 当前围栏无效，拟切换为有效
                switchFenceState(1);
            }
        } else if (v == locationButton) {
            // 定位到设备当前位置
            LatLng deviceLocation = new LatLng(device.state.lat, device.state.lng);
            // Circle mode fits the current radius around the device, while polygon mode only
            // recenters and keeps the zoom.
            if (isCircleMode) {
                // 圆形模式下使用fitCircleBounds
                fitCircleBounds(currentRadius, deviceLocation);
            } else {
                // 多边形模式
                baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(deviceLocation));
            }
            locating = true;
        } else if (v == zoomInButton) {
            baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
            zooming = true;
        } else if (v == zoomOutButton) {
            baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
            zooming = true;
        } else if (v == setFenceButton) {
            // A fixed account name is refused a fence change; a null account still goes on to
            // submit. setPolygonButton applies the same check.
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                submitFence();
            }
        } else if (v == increaseButton) {
            // The bounds checks keep progress within 0 to getMax(); each step fires
            // onProgressChanged, which updates the radius and refits the map.
            int progress = rangeSeekBar.getProgress();
            if (progress < rangeSeekBar.getMax()) {
                rangeSeekBar.setProgress(progress + 1);
            }
        } else if (v == reduceButton) {
            int progress = rangeSeekBar.getProgress();
            if (progress > 0) {
                rangeSeekBar.setProgress(progress - 1);
            }
        } else if (v == circleTab) {
            // 切换到圆形围栏
            if (!isCircleMode) {
                showCircleOverlays();
                seekbarLayout.setVisibility(View.VISIBLE);
                pinImage.setVisibility(View.VISIBLE);
                centerAnchor.setVisibility(View.VISIBLE);
                rangeImage.setVisibility(View.VISIBLE);
                rangeText.setVisibility(View.VISIBLE);

                circleFenceLayout.setVisibility(View.VISIBLE);
                polygonFenceLayout.setVisibility(View.GONE);
                tipText.setText(getResources().getString(R.string.set_fence_mess));
                circleTab.setTextColor(getResources().getColor(R.color.fence_white));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

                // 重置到设备位置
                LatLng deviceLocation = new LatLng(device.state.lat, device.state.lng);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(deviceLocation));
                // Draws the range around the device location, the point the map is animating to.
                drawRangeImage(deviceLocation);

                isCircleMode = true;
            }
        } else if (v == polygonTab) {
            // 切换到多边形围栏
            if (isCircleMode) {
                showPolygonOverlays();
                seekbarLayout.setVisibility(View.GONE);
                pinImage.setVisibility(View.GONE);
                centerAnchor.setVisibility(View.GONE);
                rangeImage.setVisibility(View.GONE);
                rangeText.setVisibility(View.GONE);

                circleFenceLayout.setVisibility(View.GONE);
                polygonFenceLayout.setVisibility(View.VISIBLE);
                tipText.setText(getResources().getString(R.string.set_polygon_fence_tip));
                circleTab.setTextColor(getResources().getColor(R.color.fence_black));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_white));

                // 重置到设备位置
                LatLng deviceLocation = new LatLng(device.state.lat, device.state.lng);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(deviceLocation));

                isCircleMode = false;
            }
        } else if (v == resetPolygonButton) {
            // 清除多边形草图
            clearPolygonOverlays();
            LatLng deviceLocation = new LatLng(device.state.lat, device.state.lng);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(deviceLocation));
        } else if (v == setPolygonButton) {
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                submitFence();
            }
        }
    }

    /**
     * 显示圆形围栏相关覆盖物（circle等），隐藏多边形覆盖物
     */
    private void showCircleOverlays() {
        // Null checks are needed because each overlay exists only after a fence was shown or the
        // user drew one.
        if (polygon != null) polygon.setVisible(false);
        if (polygonDraft != null) polygonDraft.setVisible(false);
        if (polylineDraft != null) polylineDraft.setVisible(false);
        for (Marker m : draftMarkers) {
            if (m != null) m.setVisible(false);
        }

        if (circle != null) circle.setVisible(true);
        if (pinMarker != null) pinMarker.setVisible(true);
    }

    /**
     * 显示多边形围栏相关覆盖物，隐藏圆形围栏覆盖物
     */
    private void showPolygonOverlays() {
        if (circle != null) circle.setVisible(false);
        if (pinMarker != null) pinMarker.setVisible(false);

        if (polygon != null) polygon.setVisible(true);
        if (polygonDraft != null) polygonDraft.setVisible(true);
        if (polylineDraft != null) polylineDraft.setVisible(true);
        for (Marker m : draftMarkers) {
            if (m != null) m.setVisible(true);
        }
    }

    /**
     * 清除多边形草图覆盖物
     */
    private void clearPolygonOverlays() {
        // Removes the overlays from the map and drops the references, so later show or refresh
        // calls do not touch removed overlays.
        if (polygon != null) polygon.remove();
        if (polygonDraft != null) polygonDraft.remove();
        if (polylineDraft != null) polylineDraft.remove();

        for (Marker marker : draftMarkers) {
            if (marker != null) marker.remove();
        }

        polygon = null;
        polygonDraft = null;
        polylineDraft = null;
        draftMarkers = new ArrayList<>();
    }

    /**
     * 更新缩放按钮可用性
     */
    private void updateZoomButtons() {
        // Each zoom button is disabled only at its limit, so zoomIn is off at the maximum zoom and
        // zoomOut at the minimum.
        float zoom = baiduMap.getMapStatus().zoom;
        if (zoom < baiduMap.getMaxZoomLevel()) {
            zoomInButton.setEnabled(true);
        } else {
            zoomInButton.setEnabled(false);
        }

        if (zoom > baiduMap.getMinZoomLevel()) {
            zoomOutButton.setEnabled(true);
        } else {
            zoomOutButton.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the range bitmap and the shared vertex icon, clears all map overlays, drops
        // pending handler messages and stops the service started in onCreate, before the base
        // class tears down.
        if (rangeBitmap != null) {
            rangeBitmap.recycle();
            rangeBitmap = null;
        }
        if (markerIcon != null) {
            markerIcon.recycle();
        }
        if (baiduMap != null) {
            baiduMap.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (fenceService != null) {
            fenceService.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps count only in polygon mode. Each tap adds a draggable vertex marker so it can be
        // moved later, and onMarkerDragEnd rebuilds the shape after each move.
        if (!isCircleMode) {
            MarkerOptions markerOption = new MarkerOptions()
                    .position(latLng)
                    .icon(markerIcon)
                    .zIndex(9)
                    .draggable(true);
            Marker marker = (Marker) baiduMap.addOverlay(markerOption);
            draftMarkers.add(marker);
            refreshPolygonDraft();
        }
    }

    /**
     * 刷新多边形草稿
     */
    private void refreshPolygonDraft() {
        // Rebuilds from scratch: both old draft overlays are removed and the points are read from
        // the markers in tap order. One point shows only its marker, two points draw a line, and
        // three or more draw a filled polygon. That is why the line disappears when the third
        // vertex is added.
        if (polygonDraft != null) polygonDraft.remove();
        if (polylineDraft != null) polylineDraft.remove();

        ArrayList<LatLng> pts = new ArrayList<>();
        for (Marker m : draftMarkers) {
            pts.add(m.getPosition());
        }

        if (pts.size() == 2) {
            // 两点时先画线段
            polylineOptions = new PolylineOptions()
                    .width(3)
                    .color(0xFF5670BB)
                    .points(pts);
            polylineDraft = (Polyline) baiduMap.addOverlay(polylineOptions);
        }

        if (pts.size() >= 3) {
            // 三点及以上组成多边形
            Stroke stroke = new Stroke(3, 0xFF5670BB);
            polygonDraftOptions = new PolygonOptions()
                    .points(pts)
                    .fillColor(0x665670BB)
                    .stroke(stroke);
            polygonDraft = (Polygon) baiduMap.addOverlay(polygonDraftOptions);
        }
    }

    @Override
    public boolean onMapPoiClick(MapPoi poi) {
        return false;
    }

    @Override
    public void onMapLoaded() {
        // Places the scale control 60 px above the panel's top and 100 px in from the right screen
        // edge.
        View rl_panel = findViewById(R.id.rl_panel);
        int top = rl_panel.getTop() - 60;
        int right = StringUtils.getScreenSize(this).x - 100;
        mapView.setScaleControlPosition(new Point(right, top));

        // 如果有已存在的围栏则显示
        if (fence != null) {
            showFence();
        }
    }

    /**
     * 显示已有围栏数据在地图上
     */
    private void showFence() {
        if (fence != null) {
            // shapeType 1 is a circle stored as center and radius; 2 is a polygon stored in
            // shapeParam; other values draw nothing.
            if (fence.shapeType == 1) {
                // 圆形围栏
                isCircleMode = true;

                LatLng fenceLocation = new LatLng(fence.lat, fence.lng);
                Stroke stroke = new Stroke(3, 0xFF5670BB);

                circleOptions = new CircleOptions()
                        .center(fenceLocation)
                        .radius(fence.radius)
                        .fillColor(0x665670BB)
                        .stroke(stroke);
                circle = (Circle) baiduMap.addOverlay(circleOptions);

                BitmapDescriptor pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
                pinMarkerOptions = new MarkerOptions()
                        .position(fenceLocation)
                        .icon(pinIcon)
                        .zIndex(9)
                        .draggable(false);
                pinMarker = (Marker) baiduMap.addOverlay(pinMarkerOptions);

                // 显示圆形相关控件
                seekbarLayout.setVisibility(View.VISIBLE);
                pinImage.setVisibility(View.VISIBLE);
                centerAnchor.setVisibility(View.VISIBLE);
                rangeImage.setVisibility(View.VISIBLE);
                rangeText.setVisibility(View.VISIBLE);

                circleFenceLayout.setVisibility(View.VISIBLE);
                polygonFenceLayout.setVisibility(View.GONE);
                tipText.setText(getResources().getString(R.string.set_fence_mess));
                circleTab.setTextColor(getResources().getColor(R.color.fence_white));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

                // The switch button is made visible here, and the set button's state follows the
                // fence's validateFlag.
                switchButton.setVisibility(View.VISIBLE);
                updateSetButtonState(fence.validateFlag);

                currentRadius = fence.radius;
                if (fence.radius > 0) {
                    // Integer division drops the remainder: 500 m gives progress 3, and 250 m
                    // gives 0. If the progress actually changes, onProgressChanged resets
                    // currentRadius to (progress + 2) * 100 and refits around the map center. The
                    // fit below then centers on the fence.
                    rangeSeekBar.setProgress(fence.radius / 100 - 2);
                }

                fitCircleBounds(currentRadius, fenceLocation);
            } else if (fence.shapeType == 2) {
                // 多边形围栏
                isCircleMode = false;

                ArrayList<LatLng> latLngArray = new ArrayList<>();
                // Parses the "lng,lat;lng,lat;" format that submitFence writes. Java's split drops
                // the trailing empty piece after the last ";", and each remaining piece needs two
                // comma fields or the parse throws.
                String[] parts = fence.shapeParam.split(";");
                for (int i = 0; i < parts.length; i++) {
                    String[] point = parts[i].split(",");
                    LatLng latLng = new LatLng(Double.valueOf(point[1]), Double.valueOf(point[0]));
                    latLngArray.add(latLng);
                }

                Stroke stroke = new Stroke(3, 0xFF5670BB);
                polygonOptions = new PolygonOptions()
                        .points(latLngArray)
                        .fillColor(0x665670BB)
                        .stroke(stroke);
                polygon = (Polygon) baiduMap.addOverlay(polygonOptions);

                // 显示多边形围栏控件
                seekbarLayout.setVisibility(View.GONE);
                pinImage.setVisibility(View.GONE);
                centerAnchor.setVisibility(View.GONE);
                rangeImage.setVisibility(View.GONE);
                rangeText.setVisibility(View.GONE);

                circleFenceLayout.setVisibility(View.GONE);
                polygonFenceLayout.setVisibility(View.VISIBLE);
                tipText.setText(getResources().getString(R.string.set_polygon_fence_tip));
                circleTab.setTextColor(getResources().getColor(R.color.fence_black));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_white));

                // Zooms so every stored vertex is visible.
                zoomToPoints(latLngArray);
            }
        } else {
            // 无已有围栏数据时（初始状态）默认圆形模式
            seekbarLayout.setVisibility(View.VISIBLE);
            pinImage.setVisibility(View.VISIBLE);
            centerAnchor.setVisibility(View.VISIBLE);
            rangeImage.setVisibility(View.VISIBLE);
            rangeText.setVisibility(View.VISIBLE);

            circleFenceLayout.setVisibility(View.VISIBLE);
            polygonFenceLayout.setVisibility(View.GONE);
            tipText.setText(getResources().getString(R.string.set_fence_mess));
            circleTab.setTextColor(getResources().getColor(R.color.fence_white));
            polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

            LatLng deviceLocation = new LatLng(device.state.lat, device.state.lng);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(deviceLocation));
            fitCircleBounds(currentRadius, deviceLocation);

            rangeText.setText(getString(R.string.fence_range, 200));
        }
    }

    /**
     * 根据多边形点集放大到合适的地图视区
     */
    public void zoomToPoints(ArrayList<LatLng> latLngs) {
        // Bounds need at least two points to span an area; an empty, single-point or null list
        // leaves the map as it is.
        if (latLngs == null || latLngs.size() <= 1) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : latLngs) {
            builder.include(latLng);
        }
        LatLngBounds bounds = builder.build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        // 地图状态变化完成
        if (lastZoom == -1 || lastZoom != status.zoom) {
            // 缩放级别发生了变化，更新缩放按钮状态
            updateZoomButtons();
            lastZoom = status.zoom;
        }
        // 重新绘制圆形范围图示（因为地图中心可能移动）
        drawRangeImage(status.target);

        if (zooming) {
            zooming = false;
        }
        if (locating) {
            locating = false;
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) { }

    @Override
    public void onMarkerDrag(Marker marker) { }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // 多边形顶点拖动结束后重新绘制多边形
        refreshPolygonDraft();
    }

    @Override
    public void onMarkerDragStart(Marker marker) { }

    @Override
    public void onServiceReady() {
        if (fence == null) {
            fenceService.requestFence(CarOnlineApp.token.access_token, CarOnlineApp.account,
                    CarOnlineApp.getMapType(), device.imei);
        }
    }

    @Override
    public void onResult(int requestId, Result result) {
        // Any reply re-enables the switch button.
        switchButton.setEnabled(true);
        // statusCode -10 is handled as a network error: the dialog is closed and a generic toast
        // is shown.
        if (result.statusCode == -10) {
            // 网络错误
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else {
            // 服务端有响应
            if (result.statusCode == 1) {
                // A set reply counts only when it carries the latest setRequestId and apiCode
                // 1009. The new shape is copied into fence when one existed and returned as the
                // "newFence" extra, the app-wide fenceChanged flag is set, and the screen closes.
                if (requestId == setRequestId && result.apiCode == 1009) {
                    // 添加围栏成功
                    Toast.makeText(this, getString(R.string.add_fence_success), Toast.LENGTH_SHORT).show();

                    if (newFence != null && fence != null) {
                        fence.shapeType = newFence.shapeType;
                        fence.shapeParam = newFence.shapeParam;
                        fence.lat = newFence.lat;
                        fence.lng = newFence.lng;
                        fence.radius = newFence.radius;
                    }

                    Intent intent = new Intent();
                    if (fence != null) {
                        intent.putExtra("newFence", fence);
                    }
                    setResult(RESULT_OK, intent);
                    CarOnlineApp.fenceChanged = true;
                    finish();
                } else if (requestId == switchRequestId && result.apiCode == 1015) {
                    // 开关围栏成功
                    fence.validateFlag = fence.validateFlag == 1 ? 0 : 1;
                    updateSetButtonState(fence.validateFlag);
                    if (fence.validateFlag == 0) {
                        Toast.makeText(this, getString(R.string.switch_fence_off_toast),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.switch_fence_on_toast),
                                Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("switch", fence.validateFlag);
                    setResult(RESULT_OK, intent);
                } else if (result.apiCode == 1008) {
                    // 获取围栏信息成功
                    fence = (Fence) result.mResult;
                    showFence(); // showFence内已校验null
                } else if (result.apiCode == 1016) {
                    fence.phoneNum = phone;
                }
            } else {
                // Non-success replies show the server's message only when it is not empty.
                if (!TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            // Closes the dialog after every reply that reached the server, whichever branch ran.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Handler class to avoid leaks
     */
    private static class ActivityHandler extends Handler {
        WeakReference<BFenceActivity> activityRef;

        public ActivityHandler(BFenceActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BFenceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
        }
    }
}
