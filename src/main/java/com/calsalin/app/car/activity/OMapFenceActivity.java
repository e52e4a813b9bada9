/*
 * Shows a map screen where a device's geofence is viewed, drawn and saved, either as a circle
 * sized by a seek bar or as a polygon built from long-pressed markers. onCreate reads the saved
 * fence and device from the intent, binds views and listeners, and starts a DeviceService;
 * onServiceReady asks the service for the fence only when none was passed in, and onResult handles
 * every service reply. onResume rebuilds the base map overlays and calls refreshFenceView, which
 * draws the shape in currentFence, or a default circle at the device when there is none. The
 * circleMode flag, the radius field and the overlay fields are shared state that the tab clicks,
 * the seek bar listener, the marker callbacks and submitFence all read and replace. A confirmed
 * save copies the new shape into currentFence, returns it to the caller and closes the screen.
 */
package com.calsalin.app.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.calsalin.app.car.map.openst.PinOverlay;
import com.calsalin.app.car.map.openst.CircleOverlay;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.tbhost.BaseOMapMapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.GeoUtils;
import com.calsalin.app.car.c.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

/**
 * 围栏 地图界面
 *
 */

public class OMapFenceActivity extends BaseOMapMapActivity implements
        View.OnClickListener, DeviceService.FenceCallback, org.osmdroid.events.MapEventsReceiver, Marker.OnMarkerClickListener {

    /**
     * 地球半径（单位：米）
     */
    public static final double EARTH_RADIUS = 6371009;

    private static final int SEEK_STEP_BASE = 10;
    /** 标题 */
    private TextView titleText;
    /** 返回按钮 */
    private ImageButton backButton;
    /** 围栏切换开关 */
    private ImageButton switchButton;
    /** 定位按钮 */
    private ImageButton locateButton;
    /** 放大按钮 */
    private ImageButton zoomInButton;
    /** 缩小按钮 */
    private ImageButton zoomOutButton;
    /** 增加围栏范围 */
    private ImageButton increaseButton;
    /** 减少围栏范围 */
    private ImageButton reduceButton;
    /** 圆形--多边形切换 */
    private LinearLayout shapeLayout;
    /**
     * Tab that switches to circle mode; whichever tab is active gets the fence_white text color
     * and the other gets fence_black.
     */
    private TextView circleTab;
    /**
     * Tab that switches to polygon mode, colored the same way as circleTab.
     */
    private TextView polygonTab;
    /** 圆形围栏 */
    private RelativeLayout circleFenceLayout;
    /** 多边形围栏 */
    private LinearLayout polygonFenceLayout;
    /**
     * Removes all polygon markers and shapes, then pans back to the device.
     */
    private Button resetPolygonButton;
    /**
     * Submits the polygon fence through the same account check and submitFence path as
     * setFenceButton.
     */
    private Button setPolygonButton;
    /**
     * Hint line whose text changes with the selected shape mode.
     */
    private TextView tipText;
    /** 圆形围栏范围图 */
    private ImageView rangeImage;
    /** 设置围栏按钮 */
    private Button setFenceButton;
    /** 设置围栏范围 */
    private SeekBar rangeSeekBar;
    /**
     * Shows the current radius in metres through the fence_range string.
     */
    private TextView rangeText;

    /**
     * Container for the seek bar and its step buttons, hidden in polygon mode.
     */
    private RelativeLayout seekBarLayout;
    /** 图钉 */
    private ImageView pinView;
    /**
     * Shown and hidden together with pinView, only in circle mode.
     */
    private View centerAnchor;
    private View maskView;
    private TextView fenceNameText;
    private TextView fenceStateText;
    /** 用于绘制围栏 */
    private Bitmap circleBitmap;
    /**
     * Wraps circleBitmap so the range circle can be painted into it.
     */
    private Canvas canvas;
    /**
     * Semi-transparent fill used by drawRangeCircle.
     */
    private Paint fillPaint;
    /**
     * Outline drawn over the fill, 3 px wide.
     */
    private Paint strokePaint;
    /** 当前围栏信息 */
    private Fence currentFence;
    /**
     * Shape sent by the last submitFence; it is copied into currentFence only when the add reply
     * arrives.
     */
    private Fence newFence;
    /**
     * Polygon vertices in the order they were long-pressed; clearPolygonOverlays swaps in a new
     * empty list.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Saved circle drawn by drawCenterFence, kept apart from fenceCircleOverlay so both can sit on
     * the map.
     */
    private CircleOverlay centerCircleOverlay;
    /**
     * Pin icon marking the saved circle's centre.
     */
    private PinOverlay pinOverlay;
    /**
     * Editable circle drawn by drawFenceCircle at the device or the current map centre.
     */
    private CircleOverlay fenceCircleOverlay;
    /**
     * Outline of the saved polygon, parsed from currentFence.shapeParam.
     */
    private Polygon previewPolygon;
    /**
     * Filled polygon built from the markers once there are three or more.
     */
    private Polygon markerPolygon;
    /**
     * Line drawn while exactly two markers exist.
     */
    private Polyline linePolyline;
    private ScaleBarOverlay scaleBarOverlay;
    /**
     * Rotation gesture overlay; initMapOverlays disables it, so gestures cannot rotate the map.
     */
    private org.osmdroid.views.overlay.gestures.RotationGestureOverlay compassOverlay;
    GeoPoint centerPoint;

    // 当前设备信息
    private Device device;
    /**
     * Created in initData; its pending messages are dropped in onDestroy.
     */
    private Handler handler;
    /**
     * Copied into currentFence.phoneNum when a reply with apiCode 1016 arrives.
     */
    private String phoneNumber;
    private float pendingScale = -1;
    private int selectedIndex;
    /**
     * Created by submitFence and toggleFenceSwitch and dismissed in onResult; each new request
     * replaces the reference.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created and started in onCreate, stopped in onDestroy.
     */
    private DeviceService fenceService;
    // 围栏半径，单位：米
    private int radius = 200;
    /**
     * Id returned by addFence, which onResult compares with each reply; cancel or timeout resets
     * it to -1, so a late reply no longer matches the add branch.
     */
    private int addRequestId = -1;
    /**
     * Id returned by switchFence, matched and reset the same way as addRequestId.
     */
    private int switchRequestId = -1;
    private boolean zoomChanged = false;
    private boolean locatedByUser = false;
    /**
     * True while the circle editor is active; it decides what submitFence sends, whether long
     * presses add markers, and whether the locate button redraws the circle or only pans.
     */
    private boolean circleMode = true;
    /**
     * Compass overlay built in initMapOverlays; enabled on resume and disabled on pause.
     */
    private org.osmdroid.views.overlay.compass.CompassOverlay locationOverlay = null;
    /**
     * Device position marker; showLocationMarker replaces it on each call.
     */
    private Marker locationMarker;

    /**
     * Runs when DeviceService reports it is ready; the server is asked for the fence only when the
     * intent carried none, and the reply with apiCode 1008 fills currentFence.
     */
    @Override
    public void onServiceReady() {
        if (currentFence == null) {
            // 初始化围栏信息
            fenceService.requestFence(CarOnlineApp.token.access_token,
                    CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
        }
    }

    /**
     * Every service reply lands here. The switch button is enabled again first, whatever the
     * outcome, because onClick disables it while a switch request is pending.
     */
    @Override
    public void onResult(int requestId, Result result) {
        switchButton.setEnabled(true);
        // statusCode -10 is handled as a network failure: the dialog closes and a toast appears,
        // and no fence state changes.
        if (result.statusCode == -10) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            // For statusCode 1 the branch is chosen by request id and apiCode. Add and switch
            // replies count only when the id equals the last request's id, so a reply to a
            // cancelled or timed-out request, whose id was reset to -1, skips those branches.
            if (result.statusCode == 1) {
                if (requestId == addRequestId
                        && result.apiCode == 1009) {
                    Toast.makeText(this, getString(R.string.add_fence_success),
                            Toast.LENGTH_SHORT).show();
                    // The sent shape is copied field by field into currentFence so the caller
                    // receives the updated fence; when no fence was passed in or fetched,
                    // currentFence stays null and the intent carries no newFence extra.
                    if (newFence != null) {
                        if (currentFence != null) {
                            currentFence.shapeType = newFence.shapeType;
                            currentFence.shapeParam = newFence.shapeParam;
                            currentFence.lat = newFence.lat;
                            currentFence.lng = newFence.lng;
                            currentFence.radius = newFence.radius;
                        }
                    }
                    Intent intent = new Intent();
                    if (currentFence != null) {
                        intent.putExtra("newFence", currentFence);
                    }
                    setResult(RESULT_OK, intent);
                    CarOnlineApp.fenceChanged = true;
                    finish();
                } else if (requestId == switchRequestId
                        && result.apiCode == 1015) {
                    // The local flag flips only after the server confirms. Example: validateFlag 1
                    // becomes 0, the set button turns gray and disabled, and the off toast is
                    // shown.
                    currentFence.validateFlag = currentFence.validateFlag == 1 ? 0
                            : 1;
                    setFenceButtonEnabled(currentFence.validateFlag);
                    if (currentFence.validateFlag == 0) {
                        Toast.makeText(this, getString(R.string.switch_fence_off_toast),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.switch_fence_on_toast),
                                Toast.LENGTH_SHORT).show();
                    }
                    // Unlike the add branch, this one keeps the activity open; the result intent
                    // carries only the new flag under the key switch.
                    Intent intent = new Intent();
                    intent.putExtra("switch", currentFence.validateFlag);
                    setResult(RESULT_OK, intent);
                } else if (result.apiCode == 1008) {
                    // apiCode 1008 carries the fetched fence in mResult, and the screen is redrawn
                    // from it; this branch does not check the request id.
                    currentFence = (Fence) result.mResult;
                    refreshFenceView();
                } else if (result.apiCode == 1016) {
                    currentFence.phoneNum = phoneNumber;
                }
            } else if (!TextUtils.isEmpty(result.errorMessage)) {
                Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT)
                        .show();
            }

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Draws the screen for whatever currentFence holds: shapeType 1 as a saved circle with its
     * pin, shapeType 2 as a polygon outline, and no fence as a default circle at the device. Any
     * other shapeType leaves views and overlays as they are. It runs on every resume and again
     * after the fence is fetched.
     */
    private void refreshFenceView() {
        if (null != currentFence) {
            if (currentFence.shapeType == 1) {
                circleMode = true;
                GeoPoint center = new GeoPoint(currentFence.lat, currentFence.lng);

                //画背景圆和中心标记
                drawCenterFence(currentFence.radius, center);
                // Circle mode shows the seek bar, pin, anchor and range views and hides the
                // polygon controls; the no-fence branch and the circle tab handler repeat this
                // same set, so a change to one must be made in all three.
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
                switchButton.setVisibility(View.VISIBLE);
                // The set button is enabled only when the fence is active, that is when
                // validateFlag is 1.
                setFenceButtonEnabled(currentFence.validateFlag);
                // radius is copied before the seek bar moves, so rangeText is right even when
                // setProgress below leaves progress unchanged and fires no callback.
                radius = currentFence.radius;
                rangeText.setText(getString(R.string.fence_range, radius));
                if (currentFence.radius > 0) {
                    // The seek bar maps progress to radius as (progress + 2) * 100, so this is the
                    // reverse mapping. A 500 m fence gives progress 3. Integer division drops the
                    // remainder, so 250 m gives progress 0, which is shown as 200 m. When the
                    // value changes, setProgress fires onProgressChanged, which overwrites radius
                    // and, once the map is laid out, redraws the circle.
                    rangeSeekBar
                            .setProgress((currentFence.radius / 100) - 2);
                }
            } else if (currentFence.shapeType == 2) {
                // 画多边形围栏
                circleMode = false;
                ArrayList<GeoPoint> lstPoints = new ArrayList<GeoPoint>();
                // shapeParam holds lng,lat pairs separated by ';'. Example:
                // "116.3,39.9;116.4,39.9;116.4,40.0;" gives three points with latitude taken from
                // the second field. String.split drops the trailing empty entry, which fits the
                // format submitFence writes. A pair without a comma or with a non-numeric part
                // throws here, and nothing in this method catches it.
                String[] params = currentFence.shapeParam.split(";");
                String[] latLng;
                for (int i = 0; i < params.length; i++) {
                    latLng = params[i].split(",");
                    lstPoints.add(new GeoPoint(Double.valueOf(latLng[1]), Double
                            .valueOf(latLng[0])));
                }
                // Only the saved outline is drawn and markers stays empty, so submitting without
                // long-pressing new points shows the set_fence_tip toast.
                drawPreviewPolygon(lstPoints);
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
                GeoPoint privourCenter = new GeoPoint(device.state.lat, device.state.lng);
            }
        } else { // 没有围栏时，以设备位置显示默认围栏
            // With no fence, the default circle uses the radius field, which starts at 200,
            // centred on the device position from the intent.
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
            GeoPoint center = new GeoPoint(device.state.lat, device.state.lng);
            //画围栏圆
            drawFenceCircle(radius, center);

            rangeText.setText(getString(R.string.fence_range, 200));

        }
    }

    /**
     * Replaces the saved-polygon overlay with one built from points; a null list leaves the old
     * overlay in place. The info window is set to null, so the shape has no popup.
     */
    private void drawPreviewPolygon(ArrayList<GeoPoint> points) {
        if (null != points) {
            if (previewPolygon != null) {
                mapView.getOverlays().remove(previewPolygon);
                previewPolygon = null;
            }
            previewPolygon = new Polygon(this);
            previewPolygon.setFillColor(0x665670BB);
            previewPolygon.setStrokeColor(0xFF5670BB);
            previewPolygon.setStrokeWidth(3.0f);
            previewPolygon.setPoints(points);
            previewPolygon.setInfoWindow((org.osmdroid.views.overlay.infowindow.InfoWindow) null);
            mapView.getOverlays().add(previewPolygon);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRestored is true, onCreate returns before any view or field is set. The rest
        // of the class assumes setup ran.
        if (isRestored()){
            return;
        }
        // Both extras are read before initData, which reads device.state for the marker; the FENCE
        // extra may be absent, and the fence is then fetched in onServiceReady.
        setContentView(R.layout.activity_fence_omap);
        // 获取围栏信息
        currentFence = (Fence) getIntent().getSerializableExtra("FENCE");
        // 设备信息
        device = (Device) getIntent().getSerializableExtra("IMEI");

        // Order matters: initViews binds the widgets that initData and initListeners then use.
        initViews();
        initData();
        initListeners();

        // The activity is both the context and the FenceCallback, so onServiceReady and onResult
        // are called on this object.
        fenceService = new DeviceService(this, this);
        fenceService.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the fence overlays are drawn again, replacing the old ones,
        // each time the activity returns to the foreground.
        initMapOverlays();
        // Compass updates resume here and are paused in onPause.
        if (locationOverlay != null)
            locationOverlay.enableCompass();

        refreshFenceView();
    }

    /**
     * Adds the scale bar, a disabled rotation overlay, an optional compass and the map-event
     * overlay, turns off the built-in zoom buttons and sets zoom 13.
     */
    protected void initMapOverlays() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setCentred(true);
        scaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
        mapView.getOverlays().add(scaleBarOverlay);
        this.compassOverlay = new org.osmdroid.views.overlay.gestures.RotationGestureOverlay(this, mapView);
        this.compassOverlay.setEnabled(false);
        mapView.getOverlays().add(compassOverlay);
        mapView.setBuiltInZoomControls(false);// 不使用自带的缩放按钮
        mapView.setMultiTouchControls(true);// 多点触控
        mapView.setTilesScaledToDpi(true);// 显示放大的像素图
        // The compass overlay is created only on API levels above 8; otherwise locationOverlay
        // stays null, and onResume and onPause check for that.
        if (Build.VERSION.SDK_INT > 8) {
            locationOverlay = new org.osmdroid.views.overlay.compass.CompassOverlay(this,
                    new org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider(this), mapView);
            locationOverlay.enableCompass();
        }
        // MapEventsOverlay sends single taps and long presses to singleTapConfirmedHelper and
        // longPressHelper below.
        org.osmdroid.views.overlay.MapEventsOverlay gOverlay = new org.osmdroid.views.overlay.MapEventsOverlay(this, this);
        // set(0, …) needs at least one overlay already in the list, which the scale bar added
        // above provides. Moving the event overlay to the bottom lets the overlays above it, such
        // as draggable markers, take touches before it does.
        Overlay k = mapView.getOverlays().set(0, gOverlay);
        // 事件覆盖层放到最底层，原第一个覆盖层移到最上层
        mapView.getOverlays().add(k);
        // This zoom only holds until refreshFenceView draws a circle, because drawFenceCircle and
        // drawCenterFence set their own zoom.
        mapView.getController().setZoom(13);
    }


    /**
     * Binds all widgets from activity_fence_omap, so it must run after setContentView.
     */
    private void initViews() {
        // 标题
        titleText = (TextView) findViewById(R.id.title_text);
        // 返回按钮
        backButton = (ImageButton) findViewById(R.id.left_button);
        rangeImage = (ImageView) findViewById(R.id.img_range);
        // 围栏范围滑动条
        rangeSeekBar = (SeekBar) findViewById(R.id.sbar_range);
        // 围栏范围
        rangeText = (TextView) findViewById(R.id.tv_range);
        // 开关按钮
        switchButton = (ImageButton) findViewById(R.id.ibtn_switch);
        // 定位按钮
        locateButton = (ImageButton) findViewById(R.id.ibtn_mylocation);
        // 放大按钮
        zoomInButton = (ImageButton) findViewById(R.id.ibtn_zoom_in);
        // 缩小按钮
        zoomOutButton = (ImageButton) findViewById(R.id.ibtn_zoom_out);
        // 设置围栏按钮
        setFenceButton = (Button) findViewById(R.id.btn_set_fence);
        // 增加范围
        increaseButton = (ImageButton) findViewById(R.id.increaseBtn);
        // 减少范围
        reduceButton = (ImageButton) findViewById(R.id.reduceBtn);

        seekBarLayout = (RelativeLayout) findViewById(R.id.seekbar_rl);
        // 图钉
        pinView = (ImageView) findViewById(R.id.pin);
        centerAnchor = findViewById(R.id.center_anchor);
        // 图形切换
        shapeLayout = (LinearLayout) findViewById(R.id.fence_shape);
        circleTab = (TextView) findViewById(R.id.fence_circle);
        polygonTab = (TextView) findViewById(R.id.fence_polygon);
        // The circle/polygon switch is always shown, whatever fence was loaded.
        shapeLayout.setVisibility(View.VISIBLE);
        // 圆形
        circleFenceLayout = (RelativeLayout) findViewById(R.id.choose_circle_fence);
        // 多边形
        polygonFenceLayout = (LinearLayout) findViewById(R.id.choose_polygon_fence);
        resetPolygonButton = (Button) findViewById(R.id.reset_polygon_fence);
        setPolygonButton = (Button) findViewById(R.id.set_polygon_fence);
        tipText = (TextView) findViewById(R.id.fence_tip);
    }

    /**
     * Sets the title and back button, prepares the paints and the handler, then puts the device
     * marker on the map and centres there at zoom 15. device and device.state must be non-null,
     * since lat and lng are read directly.
     */
    private void initData() {
        titleText.setText(R.string.fence);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);

        initPaints();
        // The handler holds the activity only through a WeakReference, so queued messages do not
        // keep a finished activity alive.
        handler = new ActivityHandler(this);
        // 定位到设备位置并画标记
        showLocationMarker(new GeoPoint(device.state.lat, device.state.lng));
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("Ofence-------onPause");
        if (locationOverlay != null) {
            locationOverlay.disableCompass();
        }
    }

    /**
     * Every button and both tabs go to onClick; only the seek bar has its own listener.
     */
    private void initListeners() {
        // 返回按钮
        backButton.setOnClickListener(this);
        // 开关按钮
        switchButton.setOnClickListener(this);
        // 定位
        locateButton.setOnClickListener(this);
        // 放大
        zoomInButton.setOnClickListener(this);
        // 缩小
        zoomOutButton.setOnClickListener(this);
        // 设置围栏
        setFenceButton.setOnClickListener(this);
        // 拖动
        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress 0 gives 200 m and each step adds 100 m, so progress 3 gives 500 m. The
                // circle is redrawn around the current map center rather than the device, once the
                // map is laid out: before that (refreshFenceView in onResume) it has no centre yet.
                radius = (rangeSeekBar.getProgress() + 2) * 100;
                if (mapView.isLayoutOccurred()) {
                    drawFenceCircle(radius, (GeoPoint) mapView.getMapCenter());
                }
                rangeText.setText(getString(R.string.fence_range, radius));
            }
        });
        // 增减围栏范围
        increaseButton.setOnClickListener(this);
        reduceButton.setOnClickListener(this);

        circleTab.setOnClickListener(this);
        polygonTab.setOnClickListener(this);
        resetPolygonButton.setOnClickListener(this);
        setPolygonButton.setOnClickListener(this);
    }

    /**
     * validateFlag 1 gives the blue, enabled button; 0 or any other value gives the gray, disabled
     * one.
     */
    private void setFenceButtonEnabled(int validateFlag) {
        if (validateFlag == 1) {
            setFenceButton
                    .setBackgroundResource(R.drawable.button_blue);
            setFenceButton.setEnabled(true);

        } else {
            setFenceButton.setEnabled(false);
            setFenceButton
                    .setBackgroundResource(R.drawable.button_gray);

        }
    }

    /**
     * Builds the fill and outline paints for drawRangeCircle, with the same colors and stroke
     * width as the map overlays so both drawing paths look alike.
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
        strokePaint.setStrokeWidth(3.0f);
    }

    /**
     * 绘制围栏范围
     *
     * @param point 中心点
     */
    private void drawRangeCircle(GeoPoint point) {
        // Draws the circle into a bitmap the size of the map and sets it as rangeImage's
        // background; the map must already have a width and height, since createBitmap throws on
        // zero.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // The previous bitmap is recycled before it is replaced, so its pixel memory is freed at
        // once.
        if (circleBitmap != null) {
            circleBitmap.recycle();
            circleBitmap = null;
        }
        rangeText.setText(getString(R.string.fence_range, radius));
        circleBitmap = Bitmap.createBitmap(mapView.getWidth(),
                mapView.getHeight(), config);
        canvas = new Canvas(circleBitmap);
        // x is the ground length of one degree of longitude at this latitude, measured toward
        // whichever side stays within ±180 degrees.
        double x = GeoUtils.distance(point, new GeoPoint(point
                .getLatitude(), point.getLongitude() < 0 ? point
                .getLongitude() + 1 : point.getLongitude() - 1));
        // equatorDegree is one degree of longitude at the equator. Scaling radius by equatorDegree
        // / x turns local metres into equivalent equator metres, which metersToEquatorPixels
        // converts. Example: at latitude 60 a degree spans about half its equator length, so a 200
        // m radius is drawn as about 400 equator metres.
        double equatorDegree = GeoUtils.distance(new GeoPoint(0, 0), new GeoPoint(0, 1));
        float circleRadius = mapView.getProjection().metersToEquatorPixels((float) (equatorDegree * radius / x));
        // Both passes draw at the bitmap centre, so the circle sits at the middle of the map view;
        // point only sets the scale.
        canvas.drawCircle(circleBitmap.getWidth() / 2,
                circleBitmap.getHeight() / 2,
                circleRadius, fillPaint);
        canvas.drawCircle(circleBitmap.getWidth() / 2,
                circleBitmap.getHeight() / 2,
                circleRadius, strokePaint);
        rangeImage.setBackgroundDrawable(new BitmapDrawable(circleBitmap));
    }

    /**
     * Offsets a {@link GeoPoint} eastwards by meters.
     *
     * @param geoPoint
     *            The starting point
     * @param meters
     *            Meters
     * @return Offset Geopoint
     */
    private static GeoPoint offsetPointByMeters(GeoPoint geoPoint,
                                                final double meters) {
        // Converts metres to degrees of arc, then divides by cos(latitude) because meridians
        // converge. Example: 1000 m at latitude 60 gives about 0.00899 / 0.5, roughly 0.018
        // degrees east.
        final double lonOffset = Math.toDegrees(meters / EARTH_RADIUS)
                / Math.cos(Math.toRadians(geoPoint.getLatitudeE6() / 1E6));
        // The E6 constructor takes microdegrees; the cast truncates to whole microdegrees, about
        // 0.1 m of longitude at the equator.
        return new GeoPoint(geoPoint.getLatitudeE6(),
                (int) ((lonOffset + geoPoint.getLongitudeE6() / 1E6) * 1E6));
    }

    /**
     * Calculates the distance between two points on a map, in pixels
     *
     * @return Distance in pixels
     */
    private int pixelDistance(final Point p1, final Point p2) {
        // Straight-line pixel distance, truncated toward zero. Example: points 3 px apart on x and
        // 4 px apart on y give 5.
        final int xdiff = p1.x - p2.x;
        final int ydiff = p1.y - p2.y;
        return (int) Math.sqrt(xdiff * xdiff + ydiff * ydiff);
    }

    /**
     * 围栏范围变更
     */
    private void onRangeUpdated(int currentRange) {
    }

    /**
     * 设置围栏
     */
    private void submitFence() {
        // The dialog times out after 30000 ms. Cancel and timeout both reset addRequestId to -1,
        // and only timeout shows request_fail.
        loadingDialog = LoadingDialog.create(this, "",
                getString(R.string.loading_set_fence), true, 30000,
                new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        addRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        addRequestId = -1;
                        Toast.makeText(OMapFenceActivity.this,
                                R.string.request_fail, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        // newFence records what was sent, so onResult can copy it into currentFence once the
        // server confirms.
        newFence = new Fence();
        if (circleMode) {
            // The circle is centred on the current map centre rather than the device, so the user
            // places it by panning. shapeParam is lat,lng,radius; example: centre 39.9,116.4 with
            // radius 500 gives "39.9,116.4,500".
            GeoPoint centerPoint = (GeoPoint) mapView.getMapCenter();
            StringBuilder shapeParam = new StringBuilder();
            shapeParam.append(centerPoint.getLatitude()).append(",")
                    .append(centerPoint.getLongitude()).append(",")
                    .append(radius);
            // The returned id is kept so onResult can match the add reply.
            addRequestId = fenceService.addFence(CarOnlineApp.token.access_token,
                    1, shapeParam.toString(),
                    1, CarOnlineApp.account,
                    CarOnlineApp.getMapType(), device.imei);
            newFence.shapeType = 1;
            newFence.shapeParam = shapeParam.toString();
            newFence.lat = centerPoint.getLatitude();
            newFence.lng = centerPoint.getLongitude();
            newFence.radius = radius;
        } else {
            StringBuilder shapeParam = new StringBuilder();
            // A polygon needs at least three markers, which is exactly when markerPolygon exists.
            // Points are written as lng,lat; in marker order, longitude first unlike the circle,
            // matching what refreshFenceView parses. Example: (39.9,116.3), (39.9,116.4),
            // (40.0,116.4) give "116.3,39.9;116.4,39.9;116.4,40.0;".
            if (markerPolygon != null
                    && markerPolygon.getPoints().size() >= 3) {
                for (GeoPoint point : markerPolygon.getPoints()) {
                    shapeParam.append(point.getLongitude()).append(",")
                            .append(point.getLatitude()).append(";");
                }
                addRequestId = fenceService.addFence(CarOnlineApp.token.access_token,
                        2, shapeParam.toString(),
                        1,
                        CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
                // Only shapeType and shapeParam are set for a polygon; lat, lng and radius keep
                // whatever the Fence constructor gives and are copied into currentFence that way.
                newFence.shapeType = 2;
                newFence.shapeParam = shapeParam.toString();
            } else {
                // With fewer than three points, the dialog just opened is closed and no request is
                // sent, so addRequestId keeps its earlier value.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(OMapFenceActivity.this, R.string.set_fence_tip,
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * 切换围栏开关
     */
    private void toggleFenceSwitch(int validateFlag) {
        // Same dialog pattern as submitFence, but it resets switchRequestId. currentFence must be
        // non-null here, and onClick checks that before calling.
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
                        Toast.makeText(OMapFenceActivity.this,
                                R.string.request_fail, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        switchRequestId = fenceService.switchFence(CarOnlineApp.token.access_token,
                currentFence.id, validateFlag, CarOnlineApp.account,
                CarOnlineApp.getMapType(), device.imei);
    }

    /**
     * A single handler for every button and both tabs; views are matched by identity.
     */
    @Override
    public void onClick(View v) {

        if (v == backButton) {
            this.finish();
        } else if (v == switchButton && currentFence != null) {
            switchButton.setEnabled(false);
            // The request asks for the opposite of the current flag; currentFence changes only
            // when the reply confirms it.
            if (currentFence.validateFlag == 1) {
                toggleFenceSwitch(0);
            } else {
                toggleFenceSwitch(1);
            }
        } else if (v == locateButton) {
            // In circle mode the editable circle is redrawn at the device and the map jumps there;
            // in polygon mode the map only animates there.
            GeoPoint privourCenter = new GeoPoint(device.state.lat, device.state.lng);
            if (circleMode)
                drawFenceCircle(radius, privourCenter);
            else
                //定位到设备位置
                mapView.getController().animateTo(
                        privourCenter);
            locatedByUser = true;
        } else if (v == zoomInButton) {
            mapView.getController().zoomIn();
            zoomChanged = true;
        } else if (v == zoomOutButton) {
            mapView.getController().zoomOut();
            zoomChanged = true;
        } else if (v == setFenceButton) {
            // Saving is blocked with the modify_warm toast for one fixed account name; the null
            // check comes first, so a null account goes straight to submitFence.
            if (null != CarOnlineApp.account
                    && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm),
                        Toast.LENGTH_LONG).show();
            } else {
                submitFence();
            }
        } else if (v == increaseButton) {
            // Steps stay within 0 and the seek bar's max; each step fires onProgressChanged, which
            // changes radius by 100 m and redraws the circle at the map centre.
            if (rangeSeekBar.getProgress() < rangeSeekBar.getMax()) {
                rangeSeekBar.setProgress(rangeSeekBar.getProgress() + 1);
            }
        } else if (v == reduceButton) {
            if (rangeSeekBar.getProgress() > 0) {
                rangeSeekBar.setProgress(rangeSeekBar.getProgress() - 1);
            }
        } else if (v == circleTab) {
            // Switching back to circle hides the polygon shapes without removing them, then
            // redraws the editable circle at the device with the current radius.
            if (!circleMode) {
                showCircleOverlays();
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
                GeoPoint privourCenter = new GeoPoint(device.state.lat, device.state.lng);
                rangeText.setText(getString(R.string.fence_range, radius));
                circleMode = true;
                drawFenceCircle(radius, privourCenter);
            }
        } else if (v == polygonTab) {
            // Switching to polygon hides the circle overlays and shows any earlier polygon
            // overlays and markers; with circleMode false, long presses add markers. radius is
            // kept for a later switch back.
            if (circleMode) {
                showPolygonOverlays();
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
                GeoPoint privourCenter = new GeoPoint(device.state.lat, device.state.lng);
                circleMode = false;
            }
        } else if (v == resetPolygonButton) {
            // Removes every polygon overlay and starts an empty marker list; no request is sent,
            // so the stored fence stays as it was until a new submit.
            clearPolygonOverlays();
            GeoPoint center = new GeoPoint(device.state.lat, device.state.lng);
            //定位到设备位置
            mapView.getController().animateTo(center);
        } else if (v == setPolygonButton) {
            if (null != CarOnlineApp.account
                    && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm),
                        Toast.LENGTH_LONG).show();
            } else {
                submitFence();
            }
        }
    }

    /**
     * The polygon shapes are hidden rather than removed, so switching modes restores them. Markers
     * are disabled instead, and osmdroid neither draws a disabled overlay nor sends it touches.
     */
    private void showCircleOverlays() {
        if (centerCircleOverlay != null) {
            centerCircleOverlay.setVisible(true);
        }
        if (pinOverlay != null) {
            pinOverlay.setVisible(true);
        }
        if (fenceCircleOverlay != null) {
            fenceCircleOverlay.setVisible(true);
        }
        if (previewPolygon != null) {
            previewPolygon.setVisible(false);
        }
        if (markerPolygon != null) {
            markerPolygon.setVisible(false);
        }
        if (linePolyline != null) {
            linePolyline.setVisible(false);
        }
        for (Marker m : markers) {
            if (m != null) {
                m.setEnabled(false);
            }
        }
    }

    /**
     * The reverse of showCircleOverlays: polygon shapes and markers on, circle and pin off.
     */
    private void showPolygonOverlays() {
        if (previewPolygon != null) {
            previewPolygon.setVisible(true);
        }
        if (markerPolygon != null) {
            markerPolygon.setVisible(true);
        }
        if (linePolyline != null) {
            linePolyline.setVisible(true);
        }
        for (Marker m : markers) {
            if (m != null) {
                m.setEnabled(true);
            }
        }

        if (centerCircleOverlay != null) {
            centerCircleOverlay.setVisible(false);
        }
        if (pinOverlay != null) {
            pinOverlay.setVisible(false);
        }
        if (fenceCircleOverlay != null) {
            fenceCircleOverlay.setVisible(false);
        }
    }

    /**
     * Removes the overlays from the map and drops the references; the new list replaces the old
     * one, so later long presses begin a new shape.
     */
    private void clearPolygonOverlays() {
        if (previewPolygon != null) {
            mapView.getOverlays().remove(previewPolygon);
        }
        if (markerPolygon != null) {
            mapView.getOverlays().remove(markerPolygon);
        }
        if (linePolyline != null) {
            mapView.getOverlays().remove(linePolyline);
        }
        for (Marker m : markers) {
            if (m != null) {
                mapView.getOverlays().remove(m);
            }
        }
        previewPolygon = null;
        markerPolygon = null;
        linePolyline = null;
        markers = new ArrayList<Marker>();
    }

    /**
     * Zoom in is enabled only below the map's max level and zoom out only above its min level.
     */
    private void updateZoomButtons() {
        float currentZoom = mapView.getZoomLevel();
        if (currentZoom < mapView.getMaxZoomLevel()) {
            zoomInButton.setEnabled(true);
        } else {
            zoomInButton.setEnabled(false);
        }
        if (currentZoom > mapView.getMinZoomLevel()) {
            zoomOutButton.setEnabled(true);
        } else {
            zoomOutButton.setEnabled(false);
        }
    }

    /**
     * Frees the bitmap, detaches the map, drops pending handler messages and stops the service
     * before the superclass call; each step is null-checked because onCreate returns early when
     * isRestored is true, leaving these unset.
     */
    @Override
    protected void onDestroy() {
        if (circleBitmap != null) {
            circleBitmap.recycle();
            circleBitmap = null;
        }
        if (mapView != null) {
            mapView.onDetach();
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
     * Replaces any earlier device marker, which cannot be dragged, then centres on point at zoom
     * 15.
     */
    private void showLocationMarker(GeoPoint point) {
        if (locationMarker != null) {
            mapView.getOverlays().remove(locationMarker);
            locationMarker = null;
        }
        Drawable drawable = getResources().getDrawable(
                R.drawable.fence_location_marker);
        locationMarker = new Marker(mapView);
        locationMarker.setPosition(point);
        locationMarker.setIcon(drawable);
        locationMarker.setInfoWindow((MarkerInfoWindow) null);
        locationMarker.setDraggable(false);
        mapView.getOverlays().add(locationMarker);
        mapView.getController().setCenter(point);
        mapView.getController().setZoom(15);
    }

    /**
     * Replaces the editable circle, then centres the map on it and sets the zoom from
     * zoomForRadius. Because onProgressChanged passes the current map centre, the circle stays in
     * place while it is resized.
     */
    private void drawFenceCircle(int currentRange, GeoPoint centerPoint) {
        if (fenceCircleOverlay != null) {
            mapView.getOverlays().remove(fenceCircleOverlay);
            fenceCircleOverlay = null;
        }
        fenceCircleOverlay = new CircleOverlay(this);
        fenceCircleOverlay.setCircle(centerPoint, currentRange);

        fenceCircleOverlay.setFillColor(0x665670BB);
        fenceCircleOverlay.setStrokeColor(0xFF5670BB);
        fenceCircleOverlay.setStrokeWidth(3.0f);
        mapView.getOverlays().add(fenceCircleOverlay);
        mapView.getController().setCenter(centerPoint);
        mapView.getController().setZoom(zoomForRadius(currentRange));
    }

    /**
     * Maps a radius to a zoom level by its seek-bar step, radius / 100 - 2, floored at 0: steps
     * 0–2 give 16, 3–6 give 15, 7–14 give 14, 15–29 give 13, 30–50 give 12, and larger steps fall
     * back to 16. Example: 1500 m is step 13, so zoom 14; 150 m is step -1, raised to 0, so zoom
     * 16.
     */
    private int zoomForRadius(int range) {
        int tmpRange = Math.max(range / 100 - 2, 0);
        int zoom = 16; //缩放级别
        if ( tmpRange >= 0 && tmpRange <= 2) {
            zoom = 16;
        } else if (tmpRange >= 3 && tmpRange <= 6) {
            zoom = 15;
        } else if (tmpRange >= 7 && tmpRange <= 14) {
            zoom = 14;
        } else if (tmpRange >= 15 && tmpRange <= 29) {
            zoom = 13;
        } else if (tmpRange >= 30 && tmpRange <= 50) {
            zoom = 12;
        }
        return zoom;
    }


    /**
     * This draws a saved circle fence: the circle plus a pin icon at its center. The previous
     * centerCircleOverlay and pinOverlay are both replaced.
     */
    private void drawCenterFence(int currentRange, GeoPoint centerPoint) {
        if (centerCircleOverlay != null) {
            mapView.getOverlays().remove(centerCircleOverlay);
            centerCircleOverlay = null;
        }
        // Uses the same fill, outline and width as the editable circle, so saved and edited
        // circles look alike.
        Drawable drawable = getResources().getDrawable(R.drawable.pin);
        centerCircleOverlay = new CircleOverlay(this);
        centerCircleOverlay.setCircle(centerPoint, currentRange);

        centerCircleOverlay.setFillColor(0x665670BB);
        centerCircleOverlay.setStrokeColor(0xFF5670BB);
        centerCircleOverlay.setStrokeWidth(3.0f);
        mapView.getOverlays().add(centerCircleOverlay);

        //画图标
        if (pinOverlay != null) {
            mapView.getOverlays().remove(pinOverlay);
            pinOverlay = null;
        }
        pinOverlay = new PinOverlay(this);
        pinOverlay.setPosition(centerPoint);
        pinOverlay.setIcon(drawable);
        pinOverlay.setSize(25.0f);
        pinOverlay.setAnchor(0.25f);
        pinOverlay.setRotation(0.f);
        mapView.getOverlays().add(pinOverlay);
        // Centres and zooms the same way as drawFenceCircle, so the saved fence fills the view.
        mapView.getController().setCenter(centerPoint);
        mapView.getController().setZoom(zoomForRadius(currentRange));
    }

    /**
     * Returns false, so a single tap is not consumed here.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    /**
     * Returns true in both modes, so the long press is consumed even in circle mode, where nothing
     * is added.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        // 多边形模式下添加标注点
        if (!circleMode) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_marka);
            // Each marker is draggable, and its listener rebuilds the shape when a drag ends. It
            // is added to the overlays before rebuildMarkerOverlays, so the line or polygon added
            // next is drawn over the markers.
            Marker fenceMarker = new Marker(mapView);
            fenceMarker
                    .setPosition(p);
            fenceMarker.setIcon(drawable);
            fenceMarker
                    .setInfoWindow((MarkerInfoWindow) null);
            fenceMarker.setDraggable(true);
            fenceMarker
                    .setOnMarkerDragListener(new MarkerDragListener());
            mapView.getOverlays().add(fenceMarker);
            // markers keeps long-press order, and that order becomes the vertex order that is
            // saved.
            markers.add(fenceMarker);
            rebuildMarkerOverlays();
        }
        return true;
    }

    /**
     * Returns false, so the click is not treated as handled here.
     */
    @Override
    public boolean onMarkerClick(Marker item, MapView mapView) {
        return false;
    }

    /**
     * Only the drag end matters: the rebuild reads each marker's new position from the markers
     * list, then the map is redrawn.
     */
    class MarkerDragListener implements Marker.OnMarkerDragListener {

        @Override
        public void onMarkerDrag(Marker marker) {

        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            rebuildMarkerOverlays();
            mapView.invalidate();
        }

        @Override
        public void onMarkerDragStart(Marker marker) {

        }
    }

    /**
     * Rebuilds the outline from the current marker positions: one marker draws nothing, two draw a
     * line, and three or more draw a closed, filled polygon. The old line and polygon are removed
     * first, so at most one of them is on the map.
     */
    private void rebuildMarkerOverlays() {
        if (markerPolygon != null) {
            mapView.getOverlays().remove(markerPolygon);
            markerPolygon = null;
        }
        if (linePolyline != null) {
            mapView.getOverlays().remove(linePolyline);
            linePolyline = null;
        }
        ArrayList<GeoPoint> userPoints = new ArrayList<GeoPoint>();
        for (Marker marker : markers) {
            userPoints.add(marker.getPosition());
        }
        if (userPoints.size() == 2) {
            linePolyline = new Polyline(this);
            linePolyline.setWidth(3.0f);
            linePolyline.setColor(0xFF5670BB);
            linePolyline.setPoints(userPoints);
            linePolyline.setInfoWindow((org.osmdroid.views.overlay.infowindow.InfoWindow) null);
            mapView.getOverlays().add(linePolyline);
        } else if (userPoints.size() >= 3) {
            markerPolygon = new Polygon(this);
            // 半透明填充
            markerPolygon.setFillColor(0x665670BB);
            markerPolygon.setStrokeColor(0xFF5670BB);
            markerPolygon.setStrokeWidth(3.0f);
            markerPolygon.setPoints(userPoints);
            markerPolygon.setInfoWindow((org.osmdroid.views.overlay.infowindow.InfoWindow) null);
            mapView.getOverlays().add(markerPolygon);
        }
    }

    /**
     * Draws the same line or polygon as rebuildMarkerOverlays, but from a given point list and
     * without removing earlier overlays first.
     */
    private void buildPolygonOverlay(ArrayList<GeoPoint> userPoints) {
        if (userPoints.size() == 2) {
            linePolyline = new Polyline(this);
            linePolyline.setWidth(3.0f);
            linePolyline.setColor(0xFF5670BB);
            linePolyline.setPoints(userPoints);
            linePolyline.setInfoWindow((org.osmdroid.views.overlay.infowindow.InfoWindow) null);
            mapView.getOverlays().add(linePolyline);
        } else if (userPoints.size() >= 3) {
            markerPolygon = new Polygon(this);
            markerPolygon.setFillColor(0x665670BB);
            markerPolygon.setStrokeColor(0xFF5670BB);
            markerPolygon.setStrokeWidth(3.0f);
            markerPolygon.setPoints(userPoints);
            markerPolygon.setInfoWindow((org.osmdroid.views.overlay.infowindow.InfoWindow) null);
            mapView.getOverlays().add(markerPolygon);
        }
    }


    /**
     * Static, holding the activity through a weak reference; handleMessage returns at once when
     * the activity has been collected.
     */
    private static class ActivityHandler extends Handler {

        WeakReference<OMapFenceActivity> activityRef;

        public ActivityHandler(OMapFenceActivity fenceActivity) {
            activityRef = new WeakReference<OMapFenceActivity>(fenceActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            OMapFenceActivity fenceActivity = activityRef.get();
            if (fenceActivity == null) {
                return;
            }
        }
    }
}
