/*
 * Builds a two-level list from one string array and switches a single ListView between the
 * provinces and one province's cities; the province field tells which list is shown. Picking a
 * city, or the whole province, creates an AreaFence that is sent through a DeviceService started
 * in onCreate and stopped in onDestroy. The choice waits in pendingArea while a loading dialog
 * covers the request, and only a matching 1071 answer with success closes the screen.
 */
package com.calsalin.app.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.AreaFence;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.c.LoadingDialog;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;

import java.util.ArrayList;

/**
 * Chooses the region of the device's area alarm: a province, then the whole province or one of
 * its cities. The choice is switched on at the server (API 1071, the region code as area id) and
 * handed back as "areaFence" with result code RESULT_AREA_SET. Leaving without a choice answers
 * RESULT_CANCELED; both answers carry back "isFromItem" as the caller sent it.
 */
public class AreaSelectActivity extends BaseActivity implements DeviceService.FenceCallback,
        AdapterView.OnItemClickListener {

    /** The callers' request code, which they also take as the success result. */
    public static final int RESULT_AREA_SET = 10;

    private TextView titleText;
    private ListView listView;
    private Device device;
    private boolean isFromItem;
    private AreaFence currentArea;
    private DeviceService areaService;
    private LoadingDialog loadingDialog;
    /**
     * Is -1 when no answer is awaited; a cancel, a timeout and each answer reset it, so a late
     * answer is dropped.
     */
    private int areaRequestId = -1;

    // R.array.area_regions: "code name", a province (code ending 0000) before its cities.
    private final ArrayList<String> provinceCodes = new ArrayList<String>();
    private final ArrayList<String> provinceNames = new ArrayList<String>();
    private final ArrayList<ArrayList<String>> cityCodes = new ArrayList<ArrayList<String>>();
    private final ArrayList<ArrayList<String>> cityNames = new ArrayList<ArrayList<String>>();
    // -1 while the provinces are listed, else the province whose cities are listed
    private int province = -1;
    /**
     * The area sent to the server, handed back only if that request succeeds.
     */
    private AreaFence pendingArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_area_select);
        titleText = (TextView) findViewById(R.id.title_text);
        ImageButton leftButton = (ImageButton) findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        listView = (ListView) findViewById(R.id.area_list);
        listView.setOnItemClickListener(this);

        device = (Device) getIntent().getSerializableExtra("device");
        // Defaults to true when the caller sent nothing, and goes back to the caller unchanged.
        isFromItem = getIntent().getBooleanExtra("isFromItem", true);
        currentArea = (AreaFence) getIntent().getSerializableExtra("areaFence");
        for (String region : getResources().getStringArray(R.array.area_regions)) {
            // Each entry is split at its first space into the code before it and the name after
            // it; a province code starts a new city list that the following entries fill, e.g.
            // 320000 opens a province and 320100 joins its cities.
            String code = region.substring(0, region.indexOf(' '));
            String name = region.substring(region.indexOf(' ') + 1);
            if (code.endsWith("0000")) {
                provinceCodes.add(code);
                provinceNames.add(name);
                cityCodes.add(new ArrayList<String>());
                cityNames.add(new ArrayList<String>());
            } else {
                cityCodes.get(cityCodes.size() - 1).add(code);
                cityNames.get(cityNames.size() - 1).add(name);
            }
        }
        showProvinces();

        // While the service is not yet bound, a pick fails with a toast in onItemClick.
        areaService = new DeviceService(getApplicationContext(), this);
        areaService.start();
    }

    private void showProvinces() {
        province = -1;
        titleText.setText(R.string.area_select_title);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                provinceNames));
        listView.clearChoices();
        // The current area's province is marked.
        if (currentArea != null && currentArea.id != null) {
            for (int i = 0; i < provinceCodes.size(); i++) {
                // A province is marked when the current area is the province itself or any of its
                // cities.
                if (provinceCodes.get(i).equals(currentArea.id) || cityCodes.get(i).contains(currentArea.id)) {
                    listView.setItemChecked(i, true);
                    listView.setSelection(i);
                }
            }
        }
    }

    private void showCities(int index) {
        province = index;
        titleText.setText(provinceNames.get(index));
        ArrayList<String> names = new ArrayList<String>();
        names.add(getString(R.string.area_whole, provinceNames.get(index)));
        names.addAll(cityNames.get(index));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        listView.clearChoices();
        if (currentArea != null && currentArea.id != null) {
            if (currentArea.id.equals(provinceCodes.get(index))) {
                listView.setItemChecked(0, true);
            } else {
                // City index k is list row k+1 because of the extra first row; e.g. the city at
                // index 2 is row 3.
                int city = cityCodes.get(index).indexOf(currentArea.id);
                if (city >= 0) {
                    listView.setItemChecked(city + 1, true);
                    listView.setSelection(city + 1);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the provinces are listed, a click only opens that province's cities and sends
        // nothing.
        if (province < 0) {
            showCities(position);
            return;
        }
        // Row 0 is the whole province.
        AreaFence area = new AreaFence();
        // The AreaFence carries flag true, matching the true passed to setAreaFence below;
        // district is always empty because choices stop at city level.
        area.flag = true;
        area.province = provinceNames.get(province);
        area.district = "";
        if (position == 0) {
            area.id = provinceCodes.get(province);
            area.city = "";
        } else {
            // position - 1 skips the whole-province row.
            area.id = cityCodes.get(province).get(position - 1);
            area.city = cityNames.get(province).get(position - 1);
        }
        // Without a device or a bound service nothing is sent, and the list stays open for another
        // try.
        if (device == null || !areaService.isBound()) {
            Toast.makeText(this, getString(R.string.request_set_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        pendingArea = area;
        // onResult matches the answer against the returned id.
        areaRequestId = areaService.setAreaFence(device.imei, area.id, true, CarOnlineApp.account,
                CarOnlineApp.token.access_token);
        // The dialog gives up after 30000 ms; cancelling and timing out both forget the request
        // id, so a late answer does nothing.
        loadingDialog = LoadingDialog.create(this, "", "", true, 30000, new LoadingDialog.OnDialogCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                areaRequestId = -1;
            }

            @Override
            public void onTimeout(DialogInterface dialog) {
                areaRequestId = -1;
                Toast.makeText(AreaSelectActivity.this, R.string.request_set_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onServiceReady() {
    }

    @Override
    public void onResult(int requestId, Result result) {
        // Drops answers to other requests or other APIs, and answers that come after a cancel or a
        // timeout has reset the id.
        if (requestId != areaRequestId || result.apiCode != 1071) {
            return;
        }
        areaRequestId = -1;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Only success closes the screen; every failure keeps the list open so the user can pick
        // again.
        if (result.statusCode == 1) {
            Intent data = new Intent();
            data.putExtra("areaFence", pendingArea);
            data.putExtra("isFromItem", isFromItem);
            setResult(RESULT_AREA_SET, data);
            finish();
        } else if (result.statusCode == -10) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(result.errorMessage)) {
            Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.request_set_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /** From a province's cities back to the provinces; from there out, with nothing chosen. */
    @Override
    public void onBackPressed() {
        if (province >= 0) {
            showProvinces();
            return;
        }
        Intent data = new Intent();
        data.putExtra("isFromItem", isFromItem);
        // The result is set before super.onBackPressed finishes the activity, so the caller gets
        // RESULT_CANCELED together with isFromItem.
        setResult(RESULT_CANCELED, data);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // areaService is still null when onCreate returned early for a restored activity.
        if (areaService != null) {
            areaService.stop();
        }
        super.onDestroy();
    }
}
