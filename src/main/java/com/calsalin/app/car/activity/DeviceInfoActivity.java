/*
 * Shows a read-only detail screen for the device passed in the launching intent under "DEVICE",
 * and fills the views once in onCreate. The street address is resolved only after the
 * DeviceService reports ready. onServiceReady calls loadAddress, which tries the device's own
 * address, then the app-wide cache, and only then sends a geocode request. That request's id is
 * kept in requestId and mapped to its coordinates in pendingLocations. onResult matches the reply
 * against requestId, shows the text and writes it back to the cache, and the right button hands
 * the device and any geocoded address to the edit screen.
 */
package com.calsalin.app.car.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.TextViewEx;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;

public class DeviceInfoActivity extends BaseActivity implements
        View.OnClickListener, DeviceService.FenceCallback {

    private ImageButton leftButton;
    private TextView titleText;
    private ImageButton rightButton;

    private TextView deviceNameView;
    private TextViewEx imeiView;
    private TextView deviceNumberView;
    private TextViewEx addressView;
    private TextView openDateView;
    private TextView expiryDateView;
    private TextView deviceTypeView;
    private TextView phoneView;
    private View phoneLayout;

    private DeviceService deviceService;

    /**
     * Id of the latest address request; -1 means none is outstanding, so no geocode reply can
     * match before loadAddress sends one.
     */
    private int requestId = -1;

    private Device device;

    /**
     * Set only from a geocode reply in onResult, so it stays null when the address came from the
     * device state or the cache, and the edit screen then receives a null "address" extra.
     */
    private String address;

    // 待处理的地址请求对应的位置
    private SparseArray<LatLng> pendingLocations = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance skips all setup, leaving every view field and deviceService null;
        // the null check in onDestroy relies on this.
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_device_info);

        titleText = (TextView) this.findViewById(R.id.title_text);
        titleText.setText(R.string.detail);

        leftButton = (ImageButton) this.findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);

        rightButton = (ImageButton) this.findViewById(R.id.right_button);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(R.drawable.update_device);
        rightButton.setOnClickListener(this);

        imeiView = (TextViewEx)findViewById(R.id.device_imei);// 识别码
        imeiView.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View v, CharSequence txt) {
                if(!TextUtils.isEmpty(imeiView.getText())){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.imei_copy_hint),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        deviceNameView = (TextView) findViewById(R.id.device_name);// 设备名称
        deviceNumberView = (TextView) findViewById(R.id.device_number);// 设备编码
        addressView = (TextViewEx)findViewById(R.id.pop_address);// 地址
        addressView.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View v, CharSequence txt) {
                if(!TextUtils.isEmpty(addressView.getText())){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.address_copy_hint),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        openDateView = (TextView) findViewById(R.id.open_date);// 开通日期
        expiryDateView = (TextView) findViewById(R.id.expiry_date);// 到期日期
        deviceTypeView = (TextView) findViewById(R.id.device_type);// 监控设备
        phoneView = (TextView) findViewById(R.id.phone);// sim号码

        // The service is created and started before the device is read, so even when no device is
        // passed and the activity finishes at once, onDestroy still has a service to stop.
        deviceService = new DeviceService(this, this); //初始化Device服务
        deviceService.start();
        device = (Device) getIntent().getSerializableExtra("DEVICE");
        if (null == device) {
            finish();
            return;
        }
        // 设置识别码、名称、编码、手机号
        imeiView.setText(device.imei);
        deviceNameView.setText(device.name);
        deviceNumberView.setText(device.number);
        phoneView.setText(device.phone);

        deviceTypeView.setText(device.dev_type);
        // in_time and out_time hold seconds as decimal strings, and multiplying by 1000 gives
        // milliseconds, e.g. "10" becomes 10000; a non-numeric value makes Long.valueOf throw out
        // of onCreate.
        openDateView.setText(StringUtils
                .formatDate(Long.valueOf(device.in_time) * 1000));
        expiryDateView.setText(StringUtils.formatDate(Long
                .valueOf(device.out_time) * 1000));

        phoneLayout = this.findViewById(R.id.ll_phone);
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call is only placed when the device has a phone. Without the call permission
                // the SecurityException is only logged.
                if (!StringUtils.isBlank(device.phone)) {
                    try {
                        Intent call = new Intent(Intent.ACTION_CALL);
                        call.setData(Uri.parse("tel:" + device.phone));
                        startActivity(call);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onClick(View v) {
        if (v == leftButton) {
            this.finish();
            return;
        }
        // Finishing after starting the edit screen means leaving the edit screen does not come
        // back to this copy of the device.
        if (v == rightButton) {
            Intent intent = new Intent(this, DeviceInfoUpdateActivity.class);
            intent.putExtra("DEVICE", device);
            intent.putExtra("address",address);
            startActivity(intent);
            this.finish();
            return;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onServiceReady() {
        // With no state there are no coordinates or stored address, so the address view is left
        // empty.
        if (device.state != null) {
            loadAddress();
        }
    }

    /**
     * Tries the sources in order so that a network request is sent only when needed: the address
     * already on the state, then a cached address for the same coordinates, then a geocode
     * request.
     */
    protected void loadAddress() {
        if (!TextUtils.isEmpty(device.state.address)) {
            addressView.setText(device.state.address);
        } else {
            // Coordinates of exactly 0,0 are treated as unknown, so nothing is requested and the
            // view stays empty.
            if (device.state.lng != 0 || device.state.lat != 0) {
                // The cache is keyed longitude first, then latitude; cacheAddress in onResult uses
                // the same order.
                String cachedAddress = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
                if (StringUtils.isEmpty(cachedAddress)) {
                    // 如果没有缓存的地址，则发送请求
                    requestId = deviceService.requestAddress(CarOnlineApp.token.access_token, device.state.lng,
                            device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
                    
                    // 记录该请求的位置信息
                    pendingLocations.put(requestId, new LatLng(device.state.lat, device.state.lng));
                } else {
                    // Storing the cached text on the state makes any later loadAddress take the
                    // first branch without reading the cache again.
                    device.state.address = cachedAddress;
                    addressView.setText(device.state.address);
                }
            }
        }
    }

    @Override
    public void onResult(int requestCode, Result result) {
        // 网络错误
        if (result.statusCode == -10) {
            Toast.makeText(this, this.getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (result.statusCode == 1) {
            // Only the reply to the latest request is applied; a reply carrying any other request
            // code is ignored.
            if (result.apiCode == 1006 && requestId == requestCode) {

                // 解析geocode返回的地址
                this.addressView.setText(result.mResult.toString());
                address = result.mResult.toString();
                
                // 获取之前存储的位置信息
                LatLng location = pendingLocations.get(requestId);
                if (address != null) {
                    CarOnlineApp.cacheAddress(location.longitude, location.latitude, address);
                    // Removing the entry after caching limits pendingLocations to requests still
                    // awaiting a reply.
                    pendingLocations.remove(requestId);
                }
            }
        } else {
            // Only failures with apiCode 1005 show a toast; failures of other calls, including the
            // geocode request, are silent.
            if (result.apiCode == 1005) {
                Toast.makeText(this, this.getString(R.string.request_fail),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // deviceService is null when onCreate returned early for a restored instance.
        if (deviceService != null) {
            deviceService.stop();
        }
    }
}
