/*
 * Lets the user view, draw and submit a geofence for one device on a Google map. A fence can be a
 * circle, picked with a center pin and a slider, or a polygon, built from tapped, draggable
 * markers. The fence and device arrive as intent extras, and once DeviceService reports ready the
 * fence is either fetched or applied to the map and controls. Circle mode draws the radius as a
 * bitmap behind the map-center pin and redraws it on slider and zoom changes. Polygon mode keeps
 * markers, a draft polygon and drag guide lines in fields that the click and drag callbacks share.
 * Add and on/off requests go through the service, and onResult matches each reply to the stored
 * request code before it updates the fence and the activity result.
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.map.overlay.OverlayHelper;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.car.c.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 电子围栏
 */
public class GFenceActivity extends BaseActivity implements View.OnClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, DeviceService.FenceCallback {


    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity alive. It is also the handler that posts the delayed zoom in
     * applyFenceState.
     */
    private static class ActivityHandler extends Handler {

        WeakReference<GFenceActivity> reference;

        public ActivityHandler(GFenceActivity activity) {
            reference = new WeakReference<GFenceActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            final GFenceActivity activity = reference.get();
            if (activity != null) {
            }
        }
    }


    /**
     * Mean earth radius in metres, used by offsetLatLng to turn a distance in metres into an
     * angle.
     */
    public static final double earthRadius = 6371009;
    /**
     * Last zoom seen by onCameraChange. The value -1 makes the first camera change always redraw
     * the circle and set the zoom buttons.
     */
    private float lastZoom = -1f;


    // 电子围栏的半径（米）
    private int radius = 200;

    /** 应答 */
    private int pendingAddRequest = -1; // 设置
    /**
     * This field and pendingAddRequest hold the request code the service returns while a request
     * is outstanding, and -1 means none. Cancel or timeout of the loading dialog resets them, so
     * onResult no longer treats a late reply as the answer to that request.
     */
    private int pendingSwitchRequest = -1; // 开关

    /**
     * True while the circle editor is active. onMapClick adds polygon markers only when it is
     * false, and submitFence uses it to pick the circle or polygon format.
     */
    private boolean circleMode = true;

    private TextView titleText;
    private ImageButton backButton;

    private BitmapDrawable rangeDrawable;
    private ImageView rangeImage;
    private SeekBar rangeSeekBar;
    private TextView tipText;
    private TextView rangeText;
    private ImageButton switchButton;
    private Button setFenceButton;

    /**
     * Fill and outline paints for the circle bitmap, in the same colours as the polygons drawn on
     * the map.
     */
    private Paint fillPaint, strokePaint;

    private RelativeLayout seekBarLayout;
    private ImageView pinView;
    private View centerAnchor; // 居中标记
    private ImageButton locateButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton increaseButton;
    private ImageButton reduceButton;

    private LinearLayout shapeLayout;
    private TextView circleTab;
    private TextView polygonTab;
    private RelativeLayout circleLayout;
    private LinearLayout polygonLayout;
    private Button setPolygonButton;
    private Button resetButton;

    private GoogleMap map;// 地图
    private UiSettings mapSettings;// 地图设置
    private SupportMapFragment mapFragment;

    /**
     * Created in initTitleAndMap before the map is used. applyFenceState posts its delayed zoom
     * through it.
     */
    private Handler handler;

    private String phoneNumber;
    /**
     * Circle built from a saved circular fence. The tabs hide and show it, and it stays null when
     * no circular fence was applied.
     */
    private OverlayHelper circleOverlay = null;
    /**
     * Polygon vertices in tap order. Each marker's snippet is its index in this list and the drag
     * callbacks rely on that, so the list is only ever cleared as a whole and never reordered.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Line joining the first two taps; the draft polygon replaces it on the third tap.
     */
    private Polyline previewLine;
    /**
     * Polygon of the saved fence from the server. It is kept while switching tabs and only hidden
     * or shown.
     */
    private Polygon fencePolygon;
    /**
     * Draft polygon from the user's markers. It is created on the third tap and updated on later
     * taps and at the end of each drag.
     */
    private Polygon polygonOverlay;
    /**
     * Snippet of the marker being dragged, which is its index in markers as text.
     */
    private String selectedId = "";
    /**
     * Indices in markers of the dragged vertex's neighbours, wrapping at both ends. They are set
     * in onMarkerDragStart and read in onMarkerDrag.
     */
    private int prevIndex = -1;
    private int nextIndex = -1;
    /**
     * Temporary guide lines from the dragged vertex to its two neighbours, added at drag start and
     * removed at drag end.
     */
    private Polyline prevEdge;
    private Polyline nextEdge;

    /**
     * Current fence, from the intent or from the fetch reply. Null means the device has none, and
     * the screen then starts in circle mode.
     */
    private Fence fence;
    private Device device;
    private DeviceService fenceService;

    // 正在输入，请稍后...
    private LoadingDialog loadingDialog;

    /**
     * Bitmap and canvas for the circle drawing. Each redraw recycles the old bitmap before it
     * makes a new one.
     */
    private Canvas overlayCanvas;
    private Bitmap overlayBitmap;
    /**
     * Center for the camera calls that follow. It is set to the fence center or the device
     * position before the zoom calls that use it.
     */
    private LatLng center;
    /**
     * Copy of what was last submitted. On add success its shape fields are written into fence, so
     * the caller gets the new shape.
     */
    private Fence pendingFence;

    /**
     * Service callback for every request. It first checks for the network error code, then for
     * success, and on success dispatches on apiCode. The add and switch branches also require the
     * request code to match the one stored when that request was sent.
     */
    @Override
    public void onResult(int requestCode, Result result) {

        // Re-enabled on any reply, because onClick disables it while an on/off request is in
        // flight.
        switchButton.setEnabled(true); // 开关

        // Network failure: the dialog is dismissed here because this branch skips the shared
        // dismiss at the end.
        if (result.statusCode == -10) {
            // dismiss dialog
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else {

            // Only statusCode 1 counts as success. Any other value shows the server's message, or
            // a generic failure toast when that message is empty.
            if (result.statusCode == 1) {

                // 添加

                if (requestCode == pendingAddRequest && result.apiCode == 1009) {

                    Toast.makeText(this, getString(R.string.add_fence_success), Toast.LENGTH_SHORT).show();

                    // Only the shape fields are copied, so the fence keeps its id, on/off flag and
                    // phone number. With no prior fence, the result intent carries no fence.
                    if (pendingFence != null) {
                        if (fence != null) {
                            fence.shapeType = pendingFence.shapeType;
                            fence.shapeParam = pendingFence.shapeParam;
                            fence.lat = pendingFence.lat;
                            fence.lng = pendingFence.lng;
                            fence.radius = pendingFence.radius;
                        }
                    }

                    // The result goes back to the caller, and the static flag tells other screens
                    // the fence changed before this screen closes.
                    Intent intent = new Intent();
                    if (fence != null) {
                        intent.putExtra("newFence", fence);
                    }
                    setResult(RESULT_OK, intent);
                    CarOnlineApp.fenceChanged = true;
                    finish();

                } else if (requestCode == pendingSwitchRequest && result.apiCode == 1015) {

                    // 开关

                    fence.validateFlag = (fence.validateFlag == 1 ? 0 : 1);

                    // The on/off reply flips validateFlag locally, and the set button is enabled
                    // only while the fence is on. The screen stays open and the result carries the
                    // new flag.
                    updateSetButton(fence.validateFlag);

                    if (fence.validateFlag == 0) {
                        Toast.makeText(this, getString(R.string.switch_fence_off_toast), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.switch_fence_on_toast), Toast.LENGTH_SHORT).show();
                    }

                    Intent intent = new Intent();
                    intent.putExtra("switch", fence.validateFlag);
                    setResult(RESULT_OK, intent);

                    // 围栏
                } else if (result.apiCode == 1008) {
                    // A fetch reply replaces the fence and rebuilds the map and controls from it.
                    // If mResult is null, applyFenceState takes the no-fence path.
                    fence = (Fence) result.mResult;
                    applyFenceState();
                } else if (result.apiCode == 1016) {

                    // UPDATE PHONE

                    fence.phoneNum = phoneNumber;
                }

            } else {

                // ERROR
                if (!TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
                }
            }

            // dismiss dialog
            if (loadingDialog != null) {
                // Shared dismiss for every reply except the network error, whether the reply
                // succeeded or not.
                loadingDialog.dismiss();
            }
        }

    }


    /**
     * 按围栏类型显示圆形或多边形围栏
     */
    private void applyFenceState() {

        // 没有围栏的时候，设进入圆形模式
        if (fence != null) {

            // Shape type 1 is a circle and 2 a polygon. Any other type leaves the controls and
            // camera as they are.
            if (fence.shapeType == 1) {// 圆形模式

                circleMode = true;
                seekBarLayout.setVisibility(View.VISIBLE);
                pinView.setVisibility(View.VISIBLE);
                centerAnchor.setVisibility(View.VISIBLE);

                rangeImage.setVisibility(View.VISIBLE);
                rangeText.setVisibility(View.VISIBLE);
                circleLayout.setVisibility(View.VISIBLE);
                polygonLayout.setVisibility(View.GONE);

                tipText.setText(getResources().getString(R.string.set_fence_mess));
                circleTab.setTextColor(getResources().getColor(R.color.fence_white));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_black));
                updateSetButton(fence.validateFlag);

                // Keeps the saved circle on the map through OverlayHelper. It is separate from the
                // editing bitmap that follows the pin.
                circleOverlay = new OverlayHelper(map, new LatLng(fence.lat, fence.lng), fence.radius);

                // 圆形处理
                center = new LatLng(fence.lat, fence.lng);
                // 移动中心点
                // 缩放到合适的级别
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(center, 14.0f);
                // The camera is centred first so that zoomToRadius, which builds its bounds around
                // this center, frames the saved circle.
                map.moveCamera(update);
                // A stored radius of 0 or less keeps the current radius. The slider maps back with
                // integer division: 500 m gives progress 3, and 250 m gives 2 - 2 = 0. When the
                // progress changes, setProgress also fires onProgressChanged, which recomputes
                // radius from the progress.
                if (fence.radius > 0) {
                    radius = fence.radius;
                    rangeSeekBar.setProgress((radius / 100) - 2);
                }
                zoomToRadius(center, radius);

            } else if (fence.shapeType == 2) {// 多边形模式

                // Polygon mode hides every circle control and shows only the polygon buttons. The
                // saved polygon is drawn as a plain polygon, not as markers, so it cannot be
                // dragged.
                circleMode = false;
                seekBarLayout.setVisibility(View.GONE);
                pinView.setVisibility(View.GONE);
                centerAnchor.setVisibility(View.GONE);

                rangeImage.setVisibility(View.GONE);
                rangeText.setVisibility(View.GONE);
                circleLayout.setVisibility(View.GONE);
                polygonLayout.setVisibility(View.VISIBLE);

                tipText.setText(getResources().getString(R.string.set_polygon_fence_tip));
                circleTab.setTextColor(getResources().getColor(R.color.fence_black));
                polygonTab.setTextColor(getResources().getColor(R.color.fence_white));

                // 多边形处理，参数格式为 "经度,纬度;经度,纬度;..."
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                // Example: "113.9,22.5;114.0,22.6;114.1,22.5;" splits into three entries, because
                // String.split drops the trailing empty string. Each entry then splits into
                // longitude and latitude.
                String array[] = fence.shapeParam.split(";");
                for (int i = 0; i < array.length; i++) {
                    String array2[] = array[i].split(",");

                    // Index 1 is latitude and index 0 longitude, the reverse of LatLng's argument
                    // order. An entry without a comma throws ArrayIndexOutOfBoundsException.
                    points.add(new LatLng(Double.valueOf(array2[1]), Double.valueOf(array2[0])));
                }

                // Frames all vertices with 130 pixels of padding before the polygon is added.
                fitBounds(points);

                // Uses the same fill and outline colours as the draft polygon and the circle
                // paints.
                fencePolygon = map.addPolygon(new PolygonOptions().addAll(points).fillColor(0x665670BB)
                        .strokeColor(0xFF5670BB).strokeWidth(3.0f));

            }

        } else {

            // 圆形模式

            seekBarLayout.setVisibility(View.VISIBLE);
            // With no fence, circle editing starts at the device's last position with the default
            // 200 m radius.
            pinView.setVisibility(View.VISIBLE);
            centerAnchor.setVisibility(View.VISIBLE);
            rangeImage.setVisibility(View.VISIBLE);
            rangeText.setVisibility(View.VISIBLE);
            circleLayout.setVisibility(View.VISIBLE);
            polygonLayout.setVisibility(View.GONE);

            tipText.setText(getResources().getString(R.string.set_fence_mess));
            circleTab.setTextColor(getResources().getColor(R.color.fence_white));
            polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

            // 移动中心点到他的位置
            center = new LatLng(device.state.lat, device.state.lng);

            // 缩放到合适的级别
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(center, 15.0f);
            map.moveCamera(update);
            // The zoom to the radius is posted 400 ms after the camera move instead of running
            // right away.
            handler.postDelayed(new Runnable() {
                public void run() {
                    zoomToRadius(center, radius);
                }
            }, 400);

            // Shows 200 m, which matches the radius field's default and slider progress 0.
            rangeText.setText(getString(R.string.fence_range, 200));

        }

    }

    /**
     * Setup runs only when BaseActivity's isRestored() is false. The order matters: views must
     * exist before the title and map are set up, and the map must exist before listeners are bound
     * to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!isRestored()) {

            setContentView(R.layout.activity_gfence);

            // Fence may be null here, but device is used without a null check in initTitleAndMap.
            fence = (Fence) getIntent().getSerializableExtra("FENCE");
            device = (Device) getIntent().getSerializableExtra("IMEI");

            initViews();

            initTitleAndMap();

            bindListeners();

            // The service is started last. Its onServiceReady callback fetches or applies the
            // fence, so replies only reach views that already exist.
            fenceService = new DeviceService(GFenceActivity.this, this);

            fenceService.start();

        }
    }

    /**
     * initMap does nothing once map is set, so calling it on every resume only retries when the
     * first attempt got no map.
     */
    @Override
    protected void onResume() {
        initMap();
        super.onResume();
    }

    private void initViews() {

        // 前面的部分 开始
        titleText = (TextView) findViewById(R.id.title_text);
        backButton = (ImageButton) findViewById(R.id.left_button);

        // 前面的部分　结束

        rangeImage = (ImageView) findViewById(R.id.img_range);
        rangeSeekBar = (SeekBar) findViewById(R.id.sbar_range);
        rangeText = (TextView) findViewById(R.id.tv_range);
        switchButton = (ImageButton) findViewById(R.id.ibtn_switch);
        locateButton = (ImageButton) findViewById(R.id.ibtn_mylocation);
        zoomInButton = (ImageButton) findViewById(R.id.ibtn_zoom_in);
        zoomOutButton = (ImageButton) findViewById(R.id.ibtn_zoom_out);
        setFenceButton = (Button) findViewById(R.id.btn_set_fence);

        increaseButton = (ImageButton) findViewById(R.id.increaseBtn);
        reduceButton = (ImageButton) findViewById(R.id.reduceBtn);
        seekBarLayout = (RelativeLayout) findViewById(R.id.seekbar_rl);
        pinView = (ImageView) findViewById(R.id.pin);
        centerAnchor = findViewById(R.id.center_anchor);// 位于地图中心位置的光标

        shapeLayout = (LinearLayout) findViewById(R.id.fence_shape);
        circleTab = (TextView) findViewById(R.id.fence_circle);
        polygonTab = (TextView) findViewById(R.id.fence_polygon);

        // The shape tabs are always shown, whatever the fence type.
        shapeLayout.setVisibility(View.VISIBLE);
        circleLayout = (RelativeLayout) findViewById(R.id.choose_circle_fence);
        polygonLayout = (LinearLayout) findViewById(R.id.choose_polygon_fence);
        resetButton = (Button) findViewById(R.id.reset_polygon_fence);
        setPolygonButton = (Button) findViewById(R.id.set_polygon_fence);

        tipText = (TextView) findViewById(R.id.fence_tip);

    }


    /**
     * Creates the paints and handler, gets the map, and places a fixed marker at the device's
     * position. It needs device.state and a non-null map.
     */
    private void initTitleAndMap() {

        // 初始化页头
        titleText.setText(R.string.fence);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);

        initPaints();
        handler = new ActivityHandler(this);
        initMap();
        LatLng locationLatLng = new LatLng(device.state.lat, device.state.lng);

        // The device marker is not draggable and is not in markers, so the drag callbacks never
        // act on it.
        map.addMarker(new MarkerOptions()
                .position(locationLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.fence_location_marker))).draggable(false));

    }

    /**
     * Routes every button and map event to this activity. It calls methods on map, so it must run
     * after initMap has obtained one.
     */
    private void bindListeners() {

        // 前面的部分 开始

        backButton.setOnClickListener(this);

        // 前面的部分　结束

        switchButton.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        setFenceButton.setOnClickListener(this);
        map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener)this);
        map.setOnMarkerDragListener((GoogleMap.OnMarkerDragListener)this);
        map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener)this);
        map.setOnMapClickListener((GoogleMap.OnMapClickListener)this);

        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Fires on slider drags, on the plus and minus buttons, and on setProgress from
            // applyFenceState when the progress changes.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress p gives (p + 2) * 100 m; for example, 0 gives 200 m and 3 gives 500 m.
                radius = (rangeSeekBar.getProgress() + 2) * 100; // 米
                // Reframes the camera around the current center for the new radius. redrawRange
                // then updates the bitmap and text even when the zoom did not change and
                // onCameraChange skipped its redraw.
                zoomToRadius(map.getCameraPosition().target, radius); // 目标
                redrawRange();

            }
        });


        increaseButton.setOnClickListener(this);
        reduceButton.setOnClickListener(this);

        circleTab.setOnClickListener(this);
        polygonTab.setOnClickListener(this);

        resetButton.setOnClickListener(this);
        setPolygonButton.setOnClickListener(this);


    }

    /**
     * @param isOn
     *            1 打开
     */
    private void updateSetButton(int isOn) {

        // Only flag 1 enables the set button. 0 or any other value disables it and turns it gray.
        if (isOn == 1) {
            setFenceButton.setEnabled(true);
            setFenceButton.setBackgroundResource(R.drawable.button_blue);
        } else {
            setFenceButton.setEnabled(false);
            setFenceButton.setBackgroundResource(R.drawable.button_gray);
        }

    }

    /**
     * Looks up the map fragment and its map once. On failure it shows a toast and leaves map null,
     * so the next call tries again.
     */
    private void initMap() {


        if (map == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
            map = mapFragment.getMap();
            if (map == null) {
                Toast.makeText(getApplicationContext(),
                        "Sorry! unable to create maps",
                        Toast.LENGTH_SHORT).show();
            } else {
                // The built-in zoom controls are off because the layout's own zoom buttons drive
                // the zoom.
                mapSettings = map.getUiSettings();
                mapSettings.setZoomControlsEnabled(false);
            }
        }

    }

    /**
     * Moves the camera to bounds that span the helper's longitude offset for the radius on both
     * sides of the center, at the center's latitude.
     */
    private void zoomToRadius(LatLng center, int radius) {
        double radiusOnMap = OverlayHelper.radiusToLongitude(center, radius);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(center.latitude, center.longitude + radiusOnMap));
        builder.include(new LatLng(center.latitude, center.longitude - radiusOnMap));
        LatLngBounds bounds = builder.build();
        // 边框
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        // The 50 pixels of padding keep the bounds' edges inside the map view.
        map.moveCamera(update);
    }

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
     * 获得设备区域的像素半径，圆
     * 
     * @param center
     * @param radius
     * @return
     */
    private int radiusToPixels(LatLng center, double radius) {

        // Projects the center and a point radius metres east of it to screen pixels and returns
        // the pixel distance between them. The result therefore depends on the current zoom and
        // latitude.
        return pixelDistance(map.getProjection().toScreenLocation(center),
                map.getProjection().toScreenLocation(offsetLatLng(center, radius)));
    }

    /**
     * 重新绘制围栏
     * 
     */
    private void redrawRange() {

        // Draws the circle for the slider's radius into a bitmap the size of the map view and sets
        // it behind the pin. The map view must already be measured.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        // The previous bitmap is recycled first, so each redraw holds only one screen-sized
        // ARGB_8888 bitmap.
        if (overlayBitmap != null) {

            overlayBitmap.recycle();
            overlayBitmap = null;

        }

        // The circle is centred on the camera target, which sits at the center of the map view and
        // therefore at the center of the bitmap.
        LatLng center = map.getCameraPosition().target;

        overlayBitmap = Bitmap.createBitmap(mapFragment.getView().getMeasuredWidth(), mapFragment.getView()
                .getMeasuredHeight(), config);
        overlayCanvas = new Canvas(overlayBitmap);

        // This local radius comes from the slider with the same (p + 2) * 100 mapping, while the
        // text shows the radius field.
        int radius = (rangeSeekBar.getProgress() + 2) * 100;

        rangeText.setText(getString(R.string.fence_range, this.radius));

        float radiusInPixels = radiusToPixels(center, radius);

        // The fill is drawn before the outline, so the outline stays on top.
        overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
                overlayBitmap.getHeight() / 2, radiusInPixels, fillPaint);
        overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
                overlayBitmap.getHeight() / 2, radiusInPixels, strokePaint);

        rangeImage.setBackgroundDrawable(new BitmapDrawable(overlayBitmap));
    }

    /**
     * Same drawing as redrawRange, but it uses the radius passed in and leaves the range text
     * unchanged.
     */
    private void redrawCircle(int radius) {

        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        LatLng center = map.getCameraPosition().target;

        overlayBitmap = Bitmap.createBitmap(mapFragment.getView().getMeasuredWidth(), mapFragment.getView()
                .getMeasuredHeight(), config);
        overlayCanvas = new Canvas(overlayBitmap);

        float radiusInPixels = radiusToPixels(center, radius);

        overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
                overlayBitmap.getHeight() / 2, radiusInPixels, fillPaint);
        overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
                overlayBitmap.getHeight() / 2, radiusInPixels, strokePaint);

        rangeImage.setBackgroundDrawable(new BitmapDrawable(overlayBitmap));
    }

    /**
     * 获得两点之间的像素
     * 
     * @param point1
     * @param point2
     * @return
     */
    private int pixelDistance(Point point1, Point point2) {
        // Euclidean distance truncated to int; for example, (0, 0) and (3, 4) give 5.
        int x = point1.x - point2.x;
        int y = point1.y - point2.y;

        return (int) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns the point radius metres due east of center. The offset is the angle radius /
     * earthRadius in degrees, widened by 1 / cos(latitude) because meridians converge. For 200 m:
     * 200 / 6371009 ≈ 3.139e-5 rad ≈ 0.0017986 degrees, and at 60 degrees latitude the offset
     * doubles to about 0.0035973.
     */
    private static LatLng offsetLatLng(LatLng center, double radius) {
        double longitude = Math.toDegrees(radius / (earthRadius))
                / Math.cos(Math.toRadians(center.latitude));
        return new LatLng(center.latitude, center.longitude + longitude);
    }

    /**
     * Submits the shape being edited as a new fence: a circle from the camera center and radius,
     * or a polygon from the markers. It stores a copy in pendingFence for onResult.
     */
    private void submitFence() {

        // The dialog times out after 30000 ms. Cancel and timeout both reset pendingAddRequest to
        // -1 so a late reply is ignored, and only the timeout shows a failure toast.
        loadingDialog = LoadingDialog.create(this, "",
                getString(R.string.loading_set_fence), true, 30000, new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingAddRequest = -1;

                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {

                        pendingAddRequest = -1;

                        Toast.makeText(GFenceActivity.this,
                                R.string.request_fail, Toast.LENGTH_SHORT).show();

                    }
                });

        pendingFence = new Fence(); // 初始化

        if (circleMode) {

            // The circle center is the camera target, where the pin sits. The parameter is
            // latitude, longitude, radius, e.g. "22.5,113.9,200".
            LatLng latlon = map.getCameraPosition().target;

            // 圆形

            String fenceParam = latlon.latitude + "," + latlon.longitude + ","
                    + radius;

            // The second argument selects the shape, 1 for a circle here. The returned code is
            // kept so the reply can be matched.
            pendingAddRequest = fenceService.addFence(CarOnlineApp.token.access_token,
                    1,
                    fenceParam,
                    1,
                    CarOnlineApp.account,
                    CarOnlineApp.getMapType(),
                    device.imei);

            pendingFence.shapeType = 1;
            pendingFence.shapeParam = fenceParam;
            pendingFence.lat = latlon.latitude;
            pendingFence.lng = latlon.longitude;
            pendingFence.radius = radius;

        } else {
            // 多边形

            if (markers.size() < 3) {
                // Fewer than three markers cannot form a polygon, so the dialog just shown is
                // dismissed and nothing is sent.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(this, R.string.set_fence_tip, Toast.LENGTH_SHORT).show();
                return;
            }
            // Builds longitude,latitude pairs, each ending in ';'. This is the reverse order of
            // the circle parameter and the format applyFenceState parses back; three markers give
            // "lng1,lat1;lng2,lat2;lng3,lat3;".
            String latlonArray = "";

            for (Marker marker : markers) {
                String latlon = marker.getPosition().longitude + ","
                        + marker.getPosition().latitude + ";";
                latlonArray += latlon;
            }

            // 添加多边形围栏

            pendingAddRequest = fenceService.addFence(CarOnlineApp.token.access_token,
                    2,
                    latlonArray,
                    1,
                    CarOnlineApp.account,
                    CarOnlineApp.getMapType(),
                    device.imei);

            // For a polygon, lat, lng and radius of pendingFence are not set here, yet they are
            // still copied into fence on success.
            pendingFence.shapeType = 2;
            pendingFence.shapeParam = latlonArray;

        }
    }

    /**
     * 
     * @param switchStatus 0 关闭电子围栏 1 打开电子围栏
     */
    private void requestSwitch(int switchStatus) {

        // Follows the same dialog rules as submitFence, but resets pendingSwitchRequest.
        loadingDialog = LoadingDialog.create(this, "",
                getString(R.string.loading_set_fence), true, 30000, new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingSwitchRequest = -1;

                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {

                        pendingSwitchRequest = -1;

                        Toast.makeText(GFenceActivity.this,
                                R.string.request_fail, Toast.LENGTH_SHORT).show();

                    }
                });

        // Requires a non-null fence, which onClick checks before calling.
        pendingSwitchRequest = fenceService.switchFence(CarOnlineApp.token.access_token,
                fence.id, switchStatus,
                CarOnlineApp.account,
                CarOnlineApp.getMapType(),
                device.imei);

    }

    /**
     * Dispatches by comparing the clicked view to each stored button.
     */
    @Override
    public void onClick(View v) {


        if (v == backButton) {
            finish();
        } else if (v == switchButton) {

            // Without a fence there is nothing to switch, so the click is ignored and the button
            // stays enabled.
            if (fence == null) {
                return;
            }

            // Stays disabled until onResult, so a second tap cannot send another toggle while one
            // is pending.
            switchButton.setEnabled(false);

            // 开关的时候，是有围栏的时候
            if (fence.validateFlag == 1) // 打开的时候
            {

                // Sends the opposite of the current flag: 1 sends 0, and anything else sends 1.
                // validateFlag itself changes only when the reply succeeds.
                requestSwitch(0);

            } else {
                requestSwitch(1);
            }

        } else if (v == locateButton) {
            // 当前的位置到车辆的位置
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(
                    device.state.lat, device.state.lng), 15.0f); // 目标
            // Animates back to the device's position at zoom 15.
            map.animateCamera(update);
        } else if (v == zoomInButton) {
            // Steps the zoom by one level. onCameraChange then updates the enabled state of both
            // zoom buttons.
            float zoom = map.getCameraPosition().zoom;
            zoom += 1;
            CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
            map.animateCamera(update);
        } else if (v == zoomOutButton) {
            float zoom = map.getCameraPosition().zoom;
            zoom -= 1;
            CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
            map.animateCamera(update);
        } else if (v == setFenceButton) {

            // A fixed account name blocks changes and shows a warning instead of submitting.
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            submitFence();
        } else if (v == increaseButton) {
            int mProgress = rangeSeekBar.getProgress();
            // Keeps the progress between 0 and the slider's max. Each step changes the radius by
            // 100 m through onProgressChanged.
            if (mProgress >= rangeSeekBar.getMax()) {
            } else {
                rangeSeekBar.setProgress(++mProgress);
            }
        } else if (v == reduceButton) {

            int mProgress = rangeSeekBar.getProgress();

            if (mProgress <= 0) {

            } else {
                rangeSeekBar.setProgress(--mProgress);
            }

        } else if (v == circleTab) {

            // Switching to circle mode discards the draft polygon and its markers. It hides the
            // saved polygon without removing it and shows the saved circle again.
            if (markers != null && markers.size() > 0) {
                for (Marker marker : markers) {
                    marker.remove();
                }
            }
            if (polygonOverlay != null) {
                polygonOverlay.remove();
            }

            if (fencePolygon != null) {
                fencePolygon.setVisible(false);
            }

            if (circleOverlay != null) {
                circleOverlay.show();
            }

            markers.clear();

            seekBarLayout.setVisibility(View.VISIBLE);
            pinView.setVisibility(View.VISIBLE);
            centerAnchor.setVisibility(View.VISIBLE);
            rangeImage.setVisibility(View.VISIBLE);
            rangeText.setVisibility(View.VISIBLE);
            circleLayout.setVisibility(View.VISIBLE);
            polygonLayout.setVisibility(View.GONE);

            tipText.setText(getResources().getString(R.string.set_fence_mess));
            circleTab.setTextColor(getResources().getColor(R.color.fence_white));
            polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

            // The camera returns to the device at zoom 15, not to the saved circle's center.
            center = new LatLng(device.state.lat, device.state.lng);

            // 缩放到合适的级别
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(center, 15.0f);
            map.moveCamera(update);

            circleMode = true;

        } else if (v == polygonTab) {

            // Switching to polygon mode also discards any draft markers, so each switch starts a
            // fresh polygon. The saved polygon is shown and the saved circle hidden.
            if (markers != null && markers.size() > 0) {
                for (Marker marker : markers) {
                    marker.remove();
                }
            }

            if (polygonOverlay != null) {
                polygonOverlay.remove();
            }

            if (fencePolygon != null) {
                fencePolygon.setVisible(true);
            }

            if (circleOverlay != null) {
                circleOverlay.hide();
            }

            markers.clear();

            seekBarLayout.setVisibility(View.GONE);
            pinView.setVisibility(View.GONE);
            centerAnchor.setVisibility(View.GONE);
            rangeImage.setVisibility(View.GONE);
            rangeText.setVisibility(View.GONE);
            circleLayout.setVisibility(View.GONE);
            polygonLayout.setVisibility(View.VISIBLE);

            tipText.setText(getResources().getString(R.string.set_polygon_fence_tip));
            circleTab.setTextColor(getResources().getColor(R.color.fence_black));
            polygonTab.setTextColor(getResources().getColor(R.color.fence_white));

            // Animates to the device here, while the circle tab moves the camera instantly.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(
                    device.state.lat, device.state.lng), 15.0f); // 目标
            map.animateCamera(update);

            circleMode = false;
        } else if (v == resetButton) { // 重置多边形

            // Reset clears only the draft markers and polygon; the saved fence polygon stays.
            if (markers != null && markers.size() > 0) {
                for (Marker marker : markers) {
                    marker.remove();
                }
            }
            if (polygonOverlay != null) {
                polygonOverlay.remove();
            }

            markers.clear();
            center = new LatLng(device.state.lat, device.state.lng);

            // 缩放到合适的级别
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(center, 15.0f);
            map.moveCamera(update);

        } else if (v == setPolygonButton) {

            // Same account check as the circle set button, applied before submitting the polygon.
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            submitFence();

        }


    }

    /**
     * Redraws the circle bitmap and updates the zoom buttons only when the zoom level differs from
     * lastZoom. A pan without a zoom change does not redraw.
     */
    @Override
    public void onCameraChange(CameraPosition position) {

        if (lastZoom == -1 || lastZoom != position.zoom) {

            // 改变按钮的状态
            // 重新绘制圈

            redrawRange();

            // Zoom out is disabled at 2 or below, and zoom in at 21 or above. For example, zoom
            // 2.0 disables only zoom out.
            if (position.zoom > 2) {
                zoomOutButton.setEnabled(true);
            } else {
                zoomOutButton.setEnabled(false);
            }

            if (position.zoom < 21) {
                zoomInButton.setEnabled(true);
            } else {
                zoomInButton.setEnabled(false);
            }
            lastZoom = position.zoom;

        }
    }

    /**
     * Frees the bitmap, clears the map overlays and stops the service before the base class
     * teardown.
     */
    @Override
    protected void onDestroy() {

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        if (map != null) {
            map.clear();
        }
        if (markers != null) {
            markers.clear();
        }

        if (fenceService != null) {
            fenceService.stop();
        }

        super.onDestroy();
    }

    /**
     * Called once the service can take requests. With no fence yet it fetches one, whose reply
     * reaches the 1008 branch of onResult; otherwise it applies the fence from the intent.
     */
    @Override
    public void onServiceReady() {
        if (fence == null) {
            // 请求电子围栏
            fenceService.requestFence(CarOnlineApp.token.access_token,
                    CarOnlineApp.account,
                    CarOnlineApp.getMapType(),
                    device.imei);
        } else {
            applyFenceState();
        }
    }

    /**
     * Only the two guide lines follow the drag; the draft polygon is updated once, at drag end.
     * With fewer than three markers no guide lines were created, so nothing happens.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        if (markers.size() >= 3) {
            ArrayList<LatLng> point1 = new ArrayList<LatLng>();
            point1.add(marker.getPosition());
            point1.add(markers.get(prevIndex).getPosition());
            ArrayList<LatLng> point2 = new ArrayList<LatLng>();
            point2.add(marker.getPosition());
            point2.add(markers.get(nextIndex).getPosition());
            prevEdge.setPoints(point1);
            nextEdge.setPoints(point2);
        }
    }

    /**
     * Removes the guide lines and writes all marker positions, including the moved one, into the
     * draft polygon.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (markers.size() >= 3) {
            prevEdge.remove();
            nextEdge.remove();
            if (markers.size() >= 3) {
                polygonOverlay.setPoints(extractLatLngs(markers));
            }
        }
    }

    /**
     * Example with five markers: dragging snippet "0" gives neighbours 4 and 1, "4" gives 3 and 0,
     * and "2" gives 1 and 3.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        // 标记中保存的是它在列表中的序号，据此找出相邻的两个点
        if (markers.size() >= 3) {
            selectedId = marker.getSnippet();
            if (selectedId.equals("0")) {
                prevIndex = markers.size() - 1;
                nextIndex = 1;
            } else if (selectedId.equals(String.valueOf(markers.size() - 1))) {
                prevIndex = markers.size() - 2;
                nextIndex = 0;
            } else {
                prevIndex = Integer.valueOf(selectedId) - 1;
                nextIndex = Integer.valueOf(selectedId) + 1;
            }
            // Both guide lines start at the dragged marker. onMarkerDrag replaces their points as
            // the marker moves.
            prevEdge = map.addPolyline(new PolylineOptions().add(marker.getPosition(),
                    markers.get(prevIndex).getPosition()).width(3).geodesic(true)
                    .color(0xFF5670BB));
            nextEdge = map.addPolyline(new PolylineOptions().add(marker.getPosition(),
                    markers.get(nextIndex).getPosition()).width(3).geodesic(true)
                    .color(0xFF5670BB));
        }
    }

    /**
     * Returning false keeps the map's default marker click behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * In polygon mode each tap adds a draggable vertex. One marker shows only itself, two show a
     * line, three create the draft polygon, and more extend it.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (!circleMode) {

            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(
                    R.drawable.icon_marka);
            Marker marker = map.addMarker(new MarkerOptions().position(point).icon(markerIcon)
                    .draggable(true));
            // The snippet is the marker's index, taken before the marker is added, so the first
            // marker gets "0".
            marker.setSnippet(String.valueOf(markers.size()));
            markers.add(marker);

            if (markers.size() == 2) {
                previewLine = map.addPolyline(new PolylineOptions()
                        .add(markers.get(0).getPosition(), markers.get(1).getPosition()).width(3)
                        .color(0xFF5670BB));
            } else if (markers.size() == 3) {
                if (previewLine != null) {
                    previewLine.remove();
                }

                polygonOverlay = map.addPolygon(new PolygonOptions().addAll(
                        extractLatLngs(markers)).fillColor(0x665670BB)
                        .strokeColor(0xFF5670BB).strokeWidth(3.0f));

            } else if (markers.size() > 3) {
                // Later taps append to the end, so the new vertex sits between the last marker and
                // the first.
                polygonOverlay.setPoints(extractLatLngs(markers));
            }
        }

    }

    /**
     * Returns positions in list order, which fixes the polygon's vertex order.
     */
    private ArrayList<LatLng> extractLatLngs(ArrayList<Marker> markers) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        for (Marker marker : markers) {
            points.add(marker.getPosition());
        }

        return points;
    }

    /**
     * Moves the camera so every point is inside the view, with 130 pixels of padding. The builder
     * needs at least one point.
     */
    private void fitBounds(ArrayList<LatLng> points) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        LatLngBounds bounds = builder.build();
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 130);
        map.moveCamera(update);
    }

    /**
     * Any exception thrown while starting another activity is caught and dropped, so callers see
     * no error.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (final Exception e) {

        }
    }

    
}
