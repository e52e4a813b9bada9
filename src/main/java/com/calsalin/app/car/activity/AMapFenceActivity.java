/*
 * Lets the user view, save and switch on or off a device's electronic fence on an AMap map, as
 * either a circle centred on the camera target or a polygon whose vertices are placed by tapping
 * the map. onCreate reads the fence and device from the intent, builds the views, map and
 * listeners, and starts a DeviceService. If no fence was passed in, onServiceReady asks for one.
 * Once the map loads, updateFenceView draws the stored shape or falls back to a circle around the
 * device. Shared state (circleMode, radius, polygonMarkers and the two request ids) links the tab
 * clicks, map taps, drag callbacks and submitFence to onResult. onResult matches each answer by
 * apiCode and request id: a successful save returns the fence to the caller and finishes, and a
 * successful switch flips validateFlag.
 */
package com.calsalin.app.car.activity;

import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.map.overlay.CircleOverlay;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.GeoUtils;
import com.calsalin.app.car.c.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 电子围栏
 */
public class AMapFenceActivity extends BaseActivity implements View.OnClickListener,AMap.OnCameraChangeListener,
AMap.OnMapClickListener,AMap.OnMapLoadedListener,AMap.OnMarkerClickListener,AMap.OnMarkerDragListener,DeviceService.FenceCallback{

	private TextView titleText;
	private ImageButton backButton;
	private ImageButton switchButton, myLocationButton, zoomInButton, zoomOutButton;
	private Button setFenceButton;
	private ImageButton increaseButton,reduceButton;
	private ImageView rangeImage;
	private SeekBar rangeSeekBar;
	private TextView rangeText;
	private RelativeLayout rangeLayout;
	private ImageView pinImage;//地图中心
	/**
	 * Shown and hidden together with pinImage; only visible in circle mode.
	 */
	private View centerAnchor;
	private Button actionButton;
	private View popupView;
	/**
	 * Holds the single segment drawn between the first two tapped vertices; it is removed when the
	 * third tap turns the shape into drawPolygon.
	 */
	private Polyline edgeLine;//多边形收集点
	private LinearLayout fenceShapeLayout;
	private TextView circleTab;//圆形围栏
	private RelativeLayout circleFenceLayout;//圆形围栏布局
	private TextView polygonTab;//多边形围栏
	private LinearLayout polygonFenceLayout;
	private Button resetPolygonButton,setPolygonButton;
	private TextView fenceTipText;//设置围栏提示
	/**
	 * Fetched once from mapView in initMap; most other methods assume it is already set.
	 */
	private AMap map;
	private MapView mapView;
	private UiSettings uiSettings;
	private DeviceService fenceRequester;//围栏相关请求
	/**
	 * Camera centre last chosen by updateFenceView, the circle tab or reset; submitFence reads the
	 * live camera target instead of this field.
	 */
	private LatLng center;
	/**
	 * Id returned by addFence. It is reset to -1 when the loading dialog is cancelled or times
	 * out, so a late reply no longer matches in onResult.
	 */
	private int fenceRequestId = -1;
	/**
	 * Id returned by switchFence, reset to -1 on cancel or timeout in the same way.
	 */
	private int switchRequestId = -1;
	/**
	 * fence is the stored fence, taken from the intent or from a 1008 reply; newFence holds what
	 * the last save sent, and its fields are copied onto fence when the save succeeds.
	 */
	private Fence fence,newFence;
	/**
	 * Read in initMap and compared in onCameraChange to enable or disable the zoom buttons.
	 */
	private float maxZoom, minZoom;
	/**
	 * Preview bitmap for rangeImage, recreated on each redraw after the previous one is recycled,
	 * and recycled again in onDestroy.
	 */
	private Bitmap overlayBitmap;
	private Paint fillPaint, strokePaint;
	private Canvas overlayCanvas;
	/**
	 * Dialog of the most recent request; onResult dismisses it.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * -1 means no camera change has been handled yet, so the first onCameraChange always draws the
	 * preview.
	 */
	private float lastZoom = -1;
	/**
	 * Metres. The seek bar maps progress p to (p + 2) * 100, so this default of 200 matches
	 * progress 0.
	 */
	private int radius = 200;//围栏半径
	private Device device;
	private Polygon fencePolygon;// 已绘制的围栏
	/**
	 * Polygon vertices in tap order. Each marker's snippet is its index at creation, and the drag
	 * handlers use it to find the neighbouring vertices.
	 */
	private ArrayList<Marker> polygonMarkers = new ArrayList<Marker>();
	/**
	 * Dotted guide lines from the dragged vertex to its two neighbours; they exist only between
	 * drag start and drag end.
	 */
	private Polyline dragLinePrev, dragLineNext;
	private Polygon drawPolygon;// 绘制过程中的多边形
	private String markerSnippet = "";
	/**
	 * Neighbour indices of the vertex being dragged, wrapping around the ends of polygonMarkers.
	 */
	private int prevIndex = -1, nextIndex = -1;
	// 围栏模式：圆形/多边形
	private boolean circleMode = true;
	/**
	 * An ActivityHandler; updateFenceView uses it to post the delayed zoom.
	 */
	private Handler handler;
	/**
	 * Created only when a stored circle fence is shown. It is drawn on the map, separate from the
	 * rangeImage preview, and the tab clicks hide or show it.
	 */
	private CircleOverlay circleOverlay = null;
	// 围栏绑定的手机号
	private String phoneNum;
	/**
	 * Used by the dialog callbacks to show toasts.
	 */
	private Context context;
	private BitmapDrawable overlayDrawable;
	public static final double EARTH_RADIUS = 6371009;// 地球半径（米）
	
	// 请求结束
	@Override
	public void onResult(int requestId, Result result) {
		// Re-enabled for every result because onClick disables it while a switch is pending.
		switchButton.setEnabled(true);
		
		// Status -10 is handled as a network failure: dismiss the dialog and toast, with no state
		// change.
		if (result.statusCode == -10) {
			if (loadingDialog != null) loadingDialog.dismiss();
			Toast.makeText(this, getString(R.string.network_error),Toast.LENGTH_SHORT).show();
		} else {
			// Only saves (1009) and switches (1015) are checked against their request ids, so
			// replies to cancelled or timed-out requests, whose ids are now -1, fall through.
			if (result.statusCode == 1) {
				if (requestId == fenceRequestId && result.apiCode == 1009) {
					Toast.makeText(this, getString(R.string.add_fence_success),Toast.LENGTH_SHORT).show();
					// 用新保存的字段更新旧实体
					if (newFence != null && fence != null) {
						fence.shapeType = newFence.shapeType;
						fence.shapeParam = newFence.shapeParam;
						fence.lat = newFence.lat;
						fence.lng = newFence.lng;
						fence.radius = newFence.radius;
					}
					// The caller gets the updated fence under "newFence" only when a stored fence
					// existed; otherwise the intent has no extra. fenceChanged is set before
					// finishing.
					Intent intent = new Intent();
					if (fence != null) {
						intent.putExtra("newFence", fence);
					}
					setResult(RESULT_OK, intent);
					CarOnlineApp.fenceChanged = true;
					finish();
				} else if (requestId == switchRequestId && result.apiCode == 1015) {
					// The flag is flipped locally rather than read from the reply: 1 becomes 0,
					// which also greys out the set button through setButtonEnabled.
					fence.validateFlag = fence.validateFlag == 1 ? 0 : 1;
					setButtonEnabled(fence.validateFlag);
					if (fence.validateFlag == 0) {
						Toast.makeText(this, getString(R.string.switch_fence_off_toast), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, getString(R.string.switch_fence_on_toast), Toast.LENGTH_SHORT).show();
					}
					// Unlike a save, a switch keeps the activity open and returns only the new
					// flag.
					Intent intent = new Intent();
					intent.putExtra("switch", fence.validateFlag);
					setResult(RESULT_OK, intent);
				} else if (result.apiCode == 1008) {
					// A fetched fence replaces the current one and is drawn again.
					fence = (Fence) result.mResult;
					updateFenceView();
				} else if (result.apiCode == 1016) {
					// Copies the phoneNum field onto the fence.
					fence.phoneNum = phoneNum;
				}

			} else {
				// Prefer the server's message and fall back to a generic failure text.
				if (!TextUtils.isEmpty(result.errorMessage)) {
					Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
				}
			}
			// Dismissed for every non-network reply, fetch results included.
			if (loadingDialog != null) loadingDialog.dismiss();
		}
	}
	
	/**
	 * Draws the fence state on the map in one of three ways: a stored circle (shapeType 1)
	 * restores its centre and radius, a stored polygon (shapeType 2) is parsed and drawn, and with
	 * no fence the circle UI is shown around the device's last position. Called from onMapLoaded
	 * and again after a fetch.
	 */
	private void updateFenceView() {
		if (fence != null) {
			if (fence.shapeType == 1) {
				// 显示圆形围栏
				circleMode = true;
				// 显示围栏设置相关控件
				rangeLayout.setVisibility(View.VISIBLE);
				pinImage.setVisibility(View.VISIBLE);
				centerAnchor.setVisibility(View.VISIBLE);
				rangeImage.setVisibility(View.VISIBLE);
				rangeText.setVisibility(View.VISIBLE);
				
				circleFenceLayout.setVisibility(View.VISIBLE);
				polygonFenceLayout.setVisibility(View.GONE);
				fenceTipText.setText(getResources().getString(R.string.set_fence_mess));
				circleTab.setTextColor(getResources().getColor(R.color.fence_white));
				polygonTab.setTextColor(getResources().getColor(R.color.fence_black));
				setButtonEnabled(fence.validateFlag);
				// Draws the stored circle as a map overlay so it stays visible next to the live
				// preview.
				circleOverlay = new CircleOverlay(map, new LatLng(fence.lat,
						fence.lng), fence.radius);
				center = new LatLng(fence.lat, fence.lng);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
				if (fence.radius > 0) {
					radius = fence.radius;
					// Inverse of the seek-bar mapping: 500 m gives progress 3. Integer division
					// turns 450 into progress 2, and if that changes the progress the seek-bar
					// listener then sets radius to 400.
					rangeSeekBar.setProgress((fence.radius / 100 - 2));
				}
				// Replaces the zoom-14 camera with one framing the circle's east–west extent.
				zoomToRadius(center, radius);
			} else if (fence.shapeType == 2) {
				// 显示多边形围栏
				circleMode = false;
				// 隐藏围栏设置相关控件
				rangeLayout.setVisibility(View.GONE);
				pinImage.setVisibility(View.GONE);
				centerAnchor.setVisibility(View.GONE);
				rangeImage.setVisibility(View.GONE);
				rangeText.setVisibility(View.GONE);
				
				circleFenceLayout.setVisibility(View.GONE);
				polygonFenceLayout.setVisibility(View.VISIBLE);
				fenceTipText.setText(getResources().getString(R.string.set_polygon_fence_tip));
				circleTab.setTextColor(getResources().getColor(R.color.fence_black));
				polygonTab.setTextColor(getResources().getColor(R.color.fence_white));
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				// Polygon text is "lng,lat;lng,lat;…", longitude first, as built in submitFence.
				// For example "120.1,30.2;120.3,30.4;" yields two points, and String.split drops
				// the empty piece after the trailing ";".
				String[] tmps = fence.shapeParam.split(";");
				for (int i = 0; i < tmps.length; i++) {
					String[] coor = tmps[i].split(",");
					LatLng latLng = new LatLng(Double.valueOf(coor[1]),
							Double.valueOf(coor[0]));
					points.add(latLng);

				}
				// Fits the camera to all vertices with 50 px padding before adding the polygon.
				fitPolygonBounds(points);
				// Kept as fencePolygon so the tab clicks can hide or show it and clearPolygon can
				// remove it.
				fencePolygon = map
						.addPolygon(new PolygonOptions().addAll(points)
								.fillColor(0x665670BB)
								.strokeColor(0xFF5670BB).strokeWidth(3));
			}
		} else {
			// 显示围栏设置相关控件
			rangeLayout.setVisibility(View.VISIBLE);
			// No stored fence: default to the circle editor centred on the device.
			pinImage.setVisibility(View.VISIBLE);
			centerAnchor.setVisibility(View.VISIBLE);
			rangeImage.setVisibility(View.VISIBLE);
			rangeText.setVisibility(View.VISIBLE);

			circleFenceLayout.setVisibility(View.VISIBLE);
			polygonFenceLayout.setVisibility(View.GONE);
			fenceTipText.setText(getResources().getString(R.string.set_fence_mess));
			circleTab.setTextColor(getResources().getColor(R.color.fence_white));
			polygonTab.setTextColor(getResources().getColor(R.color.fence_black));
			center = new LatLng(device.state.lat, device.state.lng);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
			// The framing zoom runs 400 ms later on the handler, after the zoom-15 move above.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					zoomToRadius(center, radius);
				}
			}, 400L);
			
			// Shows 200, the initial radius value.
			rangeText.setText(getString(R.string.fence_range, 200));
		}
	}
	
	@Override
	public void onServiceReady() {
		// Fetch only when the intent carried no fence; onResult treats apiCode 1008 as the fetched
		// fence.
		if (fence == null) {
			fenceRequester.requestFence(CarOnlineApp.token.access_token,CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only when BaseActivity reports no restore. mapView.onCreate must come before
		// initHeader and bindListeners, which both use the map obtained from it.
		if (!isRestored()) {
			setContentView(R.layout.activity_fence_amap);
			GeoUtils.init(this);
			mapView = (MapView) findViewById(R.id.map_view);
			mapView.onCreate(savedInstanceState);
			fence = (Fence) getIntent().getSerializableExtra("FENCE");
			device = (Device) getIntent().getSerializableExtra("IMEI");
			findViews();
			initHeader();
			bindListeners();
			context = this;
			// This activity serves as both context and FenceCallback; start() is called once the
			// service exists.
			fenceRequester = new DeviceService(this, this);
			fenceRequester.start();
		}
	}

	@Override
	protected void onResume() {
		// initMap runs before super.onResume. It fetches the map only once but refreshes the zoom
		// limits on every resume.
		initMap();
		super.onResume();
	}
	
	private void findViews() {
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
		rangeLayout = (RelativeLayout) findViewById(R.id.seekbar_rl);

		pinImage = (ImageView) findViewById(R.id.pin);
		centerAnchor = findViewById(R.id.center_anchor);

		fenceShapeLayout = (LinearLayout) findViewById(R.id.fence_shape);
		circleTab = (TextView) findViewById(R.id.fence_circle);
		polygonTab = (TextView) findViewById(R.id.fence_polygon);
		// The circle/polygon tabs are always visible.
		fenceShapeLayout.setVisibility(View.VISIBLE);

		circleFenceLayout = (RelativeLayout) findViewById(R.id.choose_circle_fence);
		polygonFenceLayout = (LinearLayout) findViewById(R.id.choose_polygon_fence);
		resetPolygonButton = (Button) findViewById(R.id.reset_polygon_fence);
		setPolygonButton = (Button) findViewById(R.id.set_polygon_fence);
		fenceTipText = (TextView) findViewById(R.id.fence_tip);
		popupView = LayoutInflater.from(this).inflate(R.layout.popup_view_layout, null);
	}
	
	private void initHeader() {
		titleText.setText(R.string.fence);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		
		initPaints();
		// Must exist before updateFenceView can post the delayed zoom.
		handler = new ActivityHandler(this);
		// Must run before addMarker below and before bindListeners, which register on map.
		initMap();
		LatLng position = new LatLng(device.state.lat, device.state.lng);
		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fence_location_marker));
		// The device marker is not draggable, so drag callbacks come only from polygon vertices.
		map.addMarker(new MarkerOptions().position(position).icon(bitmapDescriptor).perspective(true).draggable(false));
	}
	
	private void bindListeners() {
		backButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		myLocationButton.setOnClickListener(this);
		zoomInButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
		setFenceButton.setOnClickListener(this);
		map.setOnMapLoadedListener(this);
		map.setOnCameraChangeListener(this);
		map.setOnMarkerDragListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnMapClickListener(this);
		map.getUiSettings().setCompassEnabled(true);
		// 半径
		rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress p gives (p + 2) * 100 metres: 0 gives 200 and 3 gives 500. This also
				// fires for setProgress calls from the +/- buttons and updateFenceView, reframing
				// the camera on its current target and redrawing the preview.
				radius = (rangeSeekBar.getProgress() + 2) * 100;
				zoomToRadius(map.getCameraPosition().target, radius);
				drawRangeCircle();
			}
		});

		increaseButton.setOnClickListener(this);
		reduceButton.setOnClickListener(this);
		circleTab.setOnClickListener(this);
		polygonTab.setOnClickListener(this);

		resetPolygonButton.setOnClickListener(this);
		setPolygonButton.setOnClickListener(this);

		map.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				// Each call returns a freshly inflated view set to GONE, so tapping a marker shows
				// no visible info window.
				popupView = LayoutInflater.from(AMapFenceActivity.this).inflate(R.layout.popup_view_layout, null);
				// 隐藏infoWindow
				popupView.setVisibility(View.GONE);
				return popupView;
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
	}
	
	private void setButtonEnabled(int isEnable) {
		// Only 1 enables the circle set button; any other value greys it out. setPolygonButton is
		// not affected.
		if (isEnable == 1) {
			setFenceButton.setEnabled(true);
			setFenceButton.setBackgroundResource(R.drawable.button_blue);
		} else {
			setFenceButton.setEnabled(false);
			setFenceButton.setBackgroundResource(R.drawable.button_gray);
		}
	}

	private void initMap() {
		if (map == null) {
			// Zoom controls are turned off because the layout has its own zoom buttons.
			map = mapView.getMap();
			uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
		}
		maxZoom = map.getMaxZoomLevel();
		minZoom = map.getMinZoomLevel();
	}
	
	private void zoomToRadius(LatLng originLatng, int radius) {
		// The value from CircleOverlay.computeOffset is added to and subtracted from the
		// longitude, giving points due east and west at the same latitude. Fitting them with 50 px
		// padding makes the circle's diameter span the view.
		double angleRadius = CircleOverlay.computeOffset(originLatng, radius);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng latng = new LatLng(originLatng.latitude, originLatng.longitude + angleRadius);
		builder.include(latng);
		LatLng latngSouth = new LatLng(originLatng.latitude, originLatng.longitude - angleRadius);
		builder.include(latngSouth);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
		map.moveCamera(cameraUpdate);
	}
	
	private void initPaints() {
		// Fill and stroke use the same colours as the polygon options, so the circle preview
		// matches the drawn polygons.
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
	
	private int toScreenRadius(LatLng latlng, double radius) {
		// Projects the centre and a point radius metres east of it onto the screen, and returns
		// the pixel distance between them.
		return pixelDistance(map.getProjection().toScreenLocation(latlng),map.getProjection().toScreenLocation(offsetLongitude(latlng, radius)));
	}
	
	private int pixelDistance(Point a, Point b) {
		int xDiff = a.x - b.x;
		int yDiff = a.y - b.y;
		// Euclidean distance truncated to int: (0,0) to (3,4) gives 5.
		return (int) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));
	}

	private static LatLng offsetLongitude(LatLng latlng, double radius) {
		// 将经度向东偏移给定的米数
		return new LatLng(latlng.latitude, latlng.longitude + Math.toDegrees(radius / EARTH_RADIUS) / Math.cos(Math.toRadians(latlng.latitude)));
	}

	/**
	 * Renders the circle preview as a screen-space bitmap the size of the map view, centred on the
	 * view and so under the pin at the camera target. The pixel radius comes from progress
	 * recomputed from the seek bar, while the label shows the radius field.
	 */
	private void drawRangeCircle() {
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		// 清理
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		LatLng centerLatLnt = map.getCameraPosition().target;
		// Needs a measured map view: Bitmap.createBitmap rejects a width or height of zero.
		overlayBitmap = Bitmap.createBitmap(mapView.getMeasuredWidth(), mapView.getMeasuredHeight(), bitmapConfig);
		overlayCanvas = new Canvas(overlayBitmap);
		int progressRadius = (rangeSeekBar.getProgress() + 2) * 100;
		rangeText.setText(getString(R.string.fence_range, radius));
		float centerFix = toScreenRadius(centerLatLnt, progressRadius);
		overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2, overlayBitmap.getHeight() / 2, centerFix, fillPaint);
		overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2, overlayBitmap.getHeight() / 2, centerFix, strokePaint);
		// The preview is set as rangeImage's background, not added as a map overlay, so it has to
		// be redrawn whenever the zoom changes.
		rangeImage.setBackgroundDrawable(new BitmapDrawable(overlayBitmap));
	}

	/**
	 * Same rendering as drawRangeCircle, but the radius in metres comes from the argument and the
	 * range label is left unchanged.
	 */
	private void drawCircleOverlay(int fRadius) {
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		// 清理
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		LatLng centerLatLnt = map.getCameraPosition().target;
		overlayBitmap = Bitmap.createBitmap(mapView.getMeasuredWidth(),
				mapView.getMeasuredHeight(), bitmapConfig);
		overlayCanvas = new Canvas(overlayBitmap);

		float centerFix = toScreenRadius(centerLatLnt, fRadius);
		overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
				overlayBitmap.getHeight() / 2, centerFix, fillPaint);
		overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
				overlayBitmap.getHeight() / 2, centerFix, strokePaint);
		rangeImage.setBackgroundDrawable(new BitmapDrawable(overlayBitmap));
	}
	
	// 保存围栏
	private void submitFence() {
		// The dialog times out after 30000 ms. Both cancel and timeout clear fenceRequestId, so
		// onResult ignores a late reply.
		loadingDialog = LoadingDialog.create(this, "",
				getString(R.string.loading_set_fence), true, 30000,
				new LoadingDialog.OnDialogCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						fenceRequestId = -1;
					}

					@Override
					public void onTimeout(DialogInterface dialog) {
						fenceRequestId = -1;
						Toast.makeText(context, R.string.request_fail, Toast.LENGTH_SHORT).show();
					}

				});
		// Created before the mode check, even on the path that sends nothing.
		newFence = new Fence();
		if (circleMode) {
			// Circle text is "lat,lng,radius" from the camera target, e.g. "30.5,114.3,300", which
			// is latitude first, unlike the polygon format.
			LatLng latLng = map.getCameraPosition().target;
			String shapeParam = latLng.latitude + "," + latLng.longitude + ","
					+ radius;
			fenceRequestId = fenceRequester.addFence(CarOnlineApp.token.access_token, 1, shapeParam, 1, CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
			// 封装围栏
			newFence.shapeType = 1;
			newFence.shapeParam = shapeParam;
			newFence.lat = latLng.latitude;
			newFence.lng = latLng.longitude;
			newFence.radius = radius;
		} else {
			// A polygon needs at least 3 vertices. With fewer, the dialog is closed, a tip is
			// shown and fenceRequestId keeps its old value.
			if (polygonMarkers.size() >= 3) {
				String shapeParam = "";
				for (Marker marker : polygonMarkers) {
					// Each vertex is written as "lng,lat;", leaving a trailing ";".
					String latlng = marker.getPosition().longitude + ","
							+ marker.getPosition().latitude + ";";
					shapeParam += latlng;
				}
				fenceRequestId = fenceRequester
						.addFence(CarOnlineApp.token.access_token, 2, shapeParam, 1,
								CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
				// 封装围栏
				newFence.shapeType = 2;
				// Only shapeType and shapeParam are set for a polygon; the lat, lng and radius
				// copied onto fence in onResult are whatever a new Fence holds.
				newFence.shapeParam = shapeParam;
			} else {
				if (loadingDialog != null) loadingDialog.dismiss();
				Toast.makeText(this, R.string.set_fence_tip, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// 打开或关闭围栏
	private void sendSwitchRequest(int onOrOff) {
		// Requires a non-null fence, which onClick checks. onOrOff is 0 to turn the fence off and
		// 1 to turn it on.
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
						Toast.makeText(context, R.string.request_fail, Toast.LENGTH_SHORT).show();
					}

				});
		switchRequestId = fenceRequester.switchFence(CarOnlineApp.token.access_token,
				fence.id, onOrOff, CarOnlineApp.account, CarOnlineApp.getMapType(),
				device.imei);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == switchButton && fence != null) {
			// Stays disabled until onResult runs, which blocks a second toggle while one is
			// pending.
			switchButton.setEnabled(false);
			if (fence.validateFlag == 1) {
				sendSwitchRequest(0);
			} else {
				sendSwitchRequest(1);
			}
		} else if (v == myLocationButton) {
			// Circle mode frames the current radius around the device; polygon mode only pans to
			// it and keeps the zoom.
			if (circleMode) {
				LatLng latLng = new LatLng(device.state.lat, device.state.lng);
				zoomToRadius(latLng, radius);
			} else {
				map.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(device.state.lat, device.state.lng)));
			}
		} else if (v == zoomInButton) {
			// onCameraChange disables these buttons at the zoom limits.
			float zoom = map.getCameraPosition().zoom;
			map.animateCamera(CameraUpdateFactory.zoomTo(zoom + 1));
		} else if (v == zoomOutButton) {
			float zoom = map.getCameraPosition().zoom;
			map.animateCamera(CameraUpdateFactory.zoomTo(zoom - 1));
		} else if (v == setFenceButton) {
			// The account matching this literal gets a warning instead of a save; the polygon save
			// button below does the same.
			if (CarOnlineApp.account != null
					&& CarOnlineApp.account.equals("体验用户")) {
				Toast.makeText(this, getString(R.string.modify_warm),
						Toast.LENGTH_LONG).show();
			} else {
				submitFence();
			}
		} else if (v == increaseButton) {
			// The bound keeps progress within the seek bar; setProgress fires the listener, which
			// updates radius.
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
			// Hides the polygon shapes and the stored circle without removing them, so going back
			// to the polygon tab shows them again.
			hideOverlays();

			// 显示围栏设置相关控件
			rangeLayout.setVisibility(View.VISIBLE);
			pinImage.setVisibility(View.VISIBLE);
			centerAnchor.setVisibility(View.VISIBLE);
			rangeImage.setVisibility(View.VISIBLE);
			rangeText.setVisibility(View.VISIBLE);

			circleFenceLayout.setVisibility(View.VISIBLE);
			polygonFenceLayout.setVisibility(View.GONE);
			fenceTipText.setText(getResources().getString(R.string.set_fence_mess));
			circleTab.setTextColor(getResources().getColor(R.color.fence_white));
			polygonTab.setTextColor(getResources().getColor(R.color.fence_black));
			// 以自己为中心绘制半径
			center = new LatLng(device.state.lat, device.state.lng);
			// Moves to the device at zoom 15 without refitting to the radius.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
			circleMode = true;
		} else if (v == polygonTab) {
			// Also shows the stored circle overlay, if there is one, so it stays visible while
			// drawing a polygon.
			showOverlays();

			// 隐藏围栏设置相关控件
			rangeLayout.setVisibility(View.GONE);
			pinImage.setVisibility(View.GONE);
			centerAnchor.setVisibility(View.GONE);
			rangeImage.setVisibility(View.GONE);
			rangeText.setVisibility(View.GONE);

			circleFenceLayout.setVisibility(View.GONE);
			polygonFenceLayout.setVisibility(View.VISIBLE);
			fenceTipText.setText(getResources().getString(R.string.set_polygon_fence_tip));
			circleTab.setTextColor(getResources().getColor(R.color.fence_black));
			polygonTab.setTextColor(getResources().getColor(R.color.fence_white));

			map.animateCamera(CameraUpdateFactory
					.newLatLngZoom(
							new LatLng(device.state.lat, device.state.lng), 15));
			circleMode = false;
		} else if (v == resetPolygonButton) {
			// Removes the stored fence polygon from the map as well as the vertices being drawn;
			// nothing is sent to the server.
			clearPolygon();
			// 回到gps定位的点
			center = new LatLng(device.state.lat, device.state.lng);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
		} else if (v == setPolygonButton) {
			if (CarOnlineApp.account != null
					&& CarOnlineApp.account.equals("体验用户")) {
				Toast.makeText(this, getString(R.string.modify_warm),
						Toast.LENGTH_LONG).show();
			} else {
				submitFence();
			}
		}
	}
	
	/**
	 * Changes visibility only; the objects and markers are kept.
	 */
	private void hideOverlays() {
		if (fencePolygon != null) {
			fencePolygon.setVisible(false);
		}
		if (drawPolygon != null) {
			drawPolygon.setVisible(false);
		}
		if (edgeLine != null) {
			edgeLine.setVisible(false);
		}
		for (Marker marker : polygonMarkers) {
			if (marker != null) {
				marker.setVisible(false);
			}
		}
		if (circleOverlay != null) {
			circleOverlay.hide();
		}
	}
	
	private void showOverlays() {
		if (circleOverlay != null) {
			circleOverlay.show();
		}
		if (fencePolygon != null) {
			fencePolygon.setVisible(true);
		}
		if (drawPolygon != null) {
			drawPolygon.setVisible(true);
		}
		if (edgeLine != null) {
			edgeLine.setVisible(true);
		}
		for (Marker marker : polygonMarkers) {
			if (marker != null) {
				marker.setVisible(true);
			}
		}

	}
	
	/**
	 * Removes every polygon shape from the map and drops the references. The marker list is
	 * replaced, so new snippet indices restart at 0.
	 */
	private void clearPolygon() {
		// 清理
		if (fencePolygon != null) {
			fencePolygon.remove();
		}
		if (drawPolygon != null) {
			drawPolygon.remove();
		}
		if (edgeLine != null) {
			edgeLine.remove();
		}
		for (Marker marker : polygonMarkers) {
			if (marker != null) {
				marker.remove();
			}
		}
		fencePolygon = null;
		drawPolygon = null;
		edgeLine = null;
		polygonMarkers = new ArrayList<Marker>();
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {
		// Redraws only on the first change or a new zoom, so pans that keep the zoom reuse the
		// current bitmap. It also runs in polygon mode, where rangeImage is hidden.
		if (lastZoom == -1 || lastZoom != position.zoom) {
			drawRangeCircle();
			// 到达最小/最大zoom时禁用对应的缩放button
			float current = position.zoom;
			if (current > minZoom) {
				zoomOutButton.setEnabled(true);
			} else {
				zoomOutButton.setEnabled(false);
			}
			if (current < maxZoom) {
				zoomInButton.setEnabled(true);
			} else {
				zoomInButton.setEnabled(false);
			}
			lastZoom = position.zoom;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the bitmap and map objects, then calls mapView.onDestroy and stops the service
		// before super.onDestroy.
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		if (map != null) {
			map.clear();
		}
		if (polygonMarkers != null) {
			polygonMarkers.clear();
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		if (fenceRequester != null) {
			fenceRequester.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		
	}
	
	@Override
	public void onMarkerDrag(Marker marker) {
		// Updates the guides created in onMarkerDragStart to follow the dragged vertex to its two
		// neighbours; the same size check keeps them non-null.
		if (polygonMarkers.size() >= 3) {
			ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
			latLngs.add(marker.getPosition());
			latLngs.add(polygonMarkers.get(prevIndex).getPosition());

			ArrayList<LatLng> latLngs2 = new ArrayList<LatLng>();
			latLngs2.add(marker.getPosition());
			latLngs2.add(polygonMarkers.get(nextIndex).getPosition());

			dragLinePrev.setPoints(latLngs);
			dragLineNext.setPoints(latLngs2);
		}
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Removes the guides and reloads drawPolygon from every marker's current position, since
		// the dragged marker has already moved itself.
		if (polygonMarkers.size() >= 3) {
			dragLinePrev.remove();
			dragLineNext.remove();

			if (polygonMarkers.size() >= 3) {
				drawPolygon.setPoints(markersToLatLngs(polygonMarkers));
			}
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		// With fewer than 3 vertices a drag only moves the marker and updates no line. Neighbours
		// come from the snippet index, wrapping at the ends: with 5 vertices, "0" gives 4 and 1,
		// "4" gives 3 and 0, and "2" gives 1 and 3.
		if (polygonMarkers.size() >= 3) {
			markerSnippet = marker.getSnippet();
			if (markerSnippet.equals("0")) {
				prevIndex = polygonMarkers.size() - 1;
				nextIndex = 1;
			} else if (markerSnippet.equals(String
					.valueOf(polygonMarkers.size() - 1))) {
				prevIndex = polygonMarkers.size() - 2;
				nextIndex = 0;
			} else {
				prevIndex = Integer.valueOf(markerSnippet) - 1;
				nextIndex = Integer.valueOf(markerSnippet) + 1;
			}

			// Dotted geodesic guides in the fence colour, one to each neighbour.
			dragLinePrev = map.addPolyline(new PolylineOptions()
					.add(marker.getPosition(),
							polygonMarkers.get(prevIndex).getPosition())
					.width(3).setDottedLine(true).geodesic(true)
					.color(0xFF5670BB));
			dragLineNext = map.addPolyline(new PolylineOptions()
					.add(marker.getPosition(),
							polygonMarkers.get(nextIndex).getPosition())
					.width(3).setDottedLine(true).geodesic(true)
					.color(0xFF5670BB));
		}
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		// Map taps add vertices only in polygon mode.
		if (!circleMode) {
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_marka));
			Marker marker = map.addMarker(new MarkerOptions().position(latLng).icon(bitmapDescriptor).perspective(true).draggable(true));
			// The snippet is the marker's index before it is added, so the first vertex is "0".
			marker.setSnippet(String.valueOf(polygonMarkers.size()));
			polygonMarkers.add(marker);

			// One vertex shows only its marker. Two draw an edge line. Three replace the edge with
			// a polygon, and more update that polygon's points.
			if (polygonMarkers.size() == 2) {
				edgeLine = map.addPolyline(new PolylineOptions()
						.add(polygonMarkers.get(0).getPosition(),
								polygonMarkers.get(1).getPosition()).width(3)
						.color(0xFF5670BB));
			} else if (polygonMarkers.size() == 3) {
				if (edgeLine != null) {
					edgeLine.remove();
				}
				drawPolygon = map.addPolygon(new PolygonOptions()
						.addAll(markersToLatLngs(polygonMarkers))
						.fillColor(0x665670BB).strokeColor(0xFF5670BB)
						.strokeWidth(3));
			} else if (polygonMarkers.size() > 3) {
				drawPolygon.setPoints(markersToLatLngs(polygonMarkers));
			}
		}
	}
	
	private ArrayList<LatLng> markersToLatLngs(ArrayList<Marker> markers) {
		// Positions in list order, which is the polygon's vertex order.
		ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
		for (Marker marker : markers) {
			latLngs.add(marker.getPosition());
		}
		return latLngs;
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the click to the map's default handling.
		return false;
	}
	
	private void fitPolygonBounds(ArrayList<LatLng> points) {
		// Fits all points in view with 50 px padding.
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (LatLng latLng : points) {
			builder.include(latLng);
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}
	
	@Override
	public void onMapLoaded() {
		// The first drawing of the fence happens here once the map has loaded; a fetched fence is
		// drawn again from onResult.
		updateFenceView();
	}
	
	/**
	 * Holds the activity through a WeakReference. handleMessage only looks it up, while posted
	 * Runnables such as the delayed zoom run directly without passing through it.
	 */
	private static class ActivityHandler extends Handler {

		WeakReference<AMapFenceActivity> activityRef;

		public ActivityHandler(AMapFenceActivity activity) {
			activityRef = new WeakReference<AMapFenceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AMapFenceActivity activity = activityRef.get();
			if (activity != null) {

			}
		}

	}
}
