/*
 * Fills an osmdroid marker popup with one device's name, number, run state, speed or state
 * duration, last heart time, address and optional ACC, location and power rows. The constructor
 * binds the child views of mView once, and bindDevice must then be called with a device before the
 * popup shows anything device-specific. Each clickable part calls openTab, which stores the tab
 * index in CarOnlineApp.startTab and the device in AppUtils.currentDevice before starting
 * OMapMainActivityFragment, which reads those statics. formatDuration turns second counts into
 * text built from unit strings, so it needs mView's context.
 */
package com.calsalin.app.car.fragment.omap;

import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.framework.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * This is the map popup for a device. Its buttons open OMapMainActivityFragment on a given tab.
 * mView is used as the popup's root view.
 */
public class DeviceInfoWindow extends MarkerInfoWindow {

	/**
	 * Bound in bindViews; bindDevice wires these three to tabs 1, 2 and 3.
	 */
	private ImageView trackButton;
	private ImageView historyButton;
	private ImageView settingButton;
	private TextView popName;
	private TextView popAddress;
	private TextView popSpeed;
	private TextView popState;
	private TextView popNumber;
	private ImageView rightIcon;
	private LinearLayout popContent;
	/**
	 * pluLayout wraps the whole extra-status section and plLayout holds the location and power
	 * rows inside it; bindDevice sets both on every call.
	 */
	private LinearLayout pluLayout;
	private View lineShow2, powerLayout, locationLayout;
	private TextView accState;
	private TextView accSeconds;
	private TextView nowTime;
	private TextView locationState;
	private TextView powerState;
	private LinearLayout accLayout, plLayout;
	private LinearLayout rightLayout;// 右边整个布局

	/**
	 * Both statics are written before startActivity because the started activity reads them in
	 * onCreate; the context comes from the clicked view.
	 */
	public void openTab(Device device, int tabIndex, View view) {
		Intent intent = new Intent(view.getContext(),OMapMainActivityFragment.class);
		CarOnlineApp.startTab=tabIndex;
		AppUtils.currentDevice=device;
		view.getContext().startActivity(intent);
	}

	public DeviceInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
		// 设置展示时 不可点击除组件以外的地方，否则会过失焦点 进入单独页面
		mView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

				}
				// Returning true consumes every touch on the popup's root, whatever its action, so
				// the touch does not pass through to whatever lies beneath.
				return true;
			}
		});
		// Runs after super so that mView is already inflated from layoutResId.
		bindViews(mView);
	}

	/**
	 * Looks up each child by id and forces the right-hand layout, its icon, llayout and line_show3
	 * visible. An id missing from the layout gives null and fails on the first setVisibility.
	 */
	protected void bindViews(View view) {
		popName = (TextView) view.findViewById(R.id.pop_name);
		popNumber = (TextView) view.findViewById(R.id.pop_number);
		popState = (TextView) view.findViewById(R.id.pop_state);
		popAddress = (TextView) view.findViewById(R.id.pop_address);
		trackButton = (ImageView) view.findViewById(R.id.pop_track);
		historyButton = (ImageView) view.findViewById(R.id.pop_histroy);
		settingButton = (ImageView) view.findViewById(R.id.device_setting);
		nowTime = (TextView) view.findViewById(R.id.nowTimeTv);
		rightLayout = (LinearLayout) view.findViewById(R.id.right_layout);
		rightLayout.setVisibility(View.VISIBLE);
		rightIcon = (ImageView) view.findViewById(R.id.rightIconTv);
		rightIcon.setVisibility(View.VISIBLE);
		popSpeed = (TextView) view.findViewById(R.id.pop_speed);

		View layoutshow = view.findViewById(R.id.llayout);
		layoutshow.setVisibility(View.VISIBLE);

		View lineshow = view.findViewById(R.id.line_show3);
		lineshow.setVisibility(View.VISIBLE);

		popContent = (LinearLayout) view.findViewById(R.id.popContentOut);

		accLayout = (LinearLayout) view.findViewById(R.id.acc_ll);
		accState = (TextView) view.findViewById(R.id.pop_acc_state);
		accSeconds = (TextView) view.findViewById(R.id.pop_acc_seconcds);

		lineShow2 = view.findViewById(R.id.line_show2);

		pluLayout = (LinearLayout) view.findViewById(R.id.plda_layout);

		plLayout = (LinearLayout) view.findViewById(R.id.pl_layout);

		powerLayout = view.findViewById(R.id.power_ll);
		locationLayout = view.findViewById(R.id.location_ll);
		locationState = (TextView) view
				.findViewById(R.id.pop_acc_state_location);
		powerState = (TextView) view.findViewById(R.id.pop_acc_state_power);
	}

	@Override
	public void onOpen(Object item) {
		super.onOpen(item);
	}

	/**
	 * With a null device or state nothing is changed, so texts and click listeners from an earlier
	 * call stay in place. Each click listener captures this device.
	 */
	public void bindDevice(final Device device) {
		if (device == null || device.state == null) {
			return;
		}

		if (device == null || device.state == null) {
			return;
		}
		trackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openTab(device, 1, view);
			}
		});
		historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openTab(device, 2, view);
			}
		});
		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openTab(device, 3, view);
			}
		});
		// The right icon and the address both open tab 0, the info tab.
		rightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openTab(device, 0, view);
			}
		});
		popAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openTab(device, 0, view);
			}
		});

		popName.setText(device.name);
		if (TextUtils.isEmpty(device.number)) {
			popNumber.setText("");
		} else {
			popNumber.setText(device.number);
		}

		// The section has content when ACC is known with a positive duration, or locationType or
		// power is non-blank. Example: acc -1, blank locationType, power "80%" and dev_type
		// "GM08A" passes here but fails the inner test, so the else at 227 runs.
		if ((device.state.acc != -1 && device.state.acc_seconds > 0)
				|| !StringUtils.isBlank(device.state.locationType)
				|| !StringUtils.isBlank(device.state.power)) {

			// The inner test fails only for a GM08A device whose sole data is power, since power
			// is never shown for that type.
			if ((device.state.acc != -1 && device.state.acc_seconds > 0)
					|| !StringUtils.isBlank(device.state.locationType)
					|| StringUtils.isBlank(device.dev_type)
					|| !device.dev_type.equals("GM08A")) {

				lineShow2.setVisibility(View.VISIBLE);
				pluLayout.setVisibility(View.VISIBLE);

				// The location/power row is hidden when both values are blank, or when location is
				// blank on a GM08A device whose power would be suppressed anyway.
				if (StringUtils.isBlank(device.state.locationType)
						&& StringUtils.isBlank(device.state.power)) {
					plLayout.setVisibility(View.GONE);
				} else if (StringUtils.isBlank(device.state.locationType)
						&& !StringUtils.isBlank(device.dev_type)
						&& device.dev_type.equals("GM08A")) {

					plLayout.setVisibility(View.GONE);
				} else {

					plLayout.setVisibility(View.VISIBLE);

					if (!StringUtils.isBlank(device.state.locationType)) {
						locationLayout.setVisibility(View.VISIBLE);
						locationState.setText(device.state.locationType);
					} else {
						locationLayout.setVisibility(View.GONE);
					}
					// Power stays hidden on GM08A devices even when a power value is present.
					if (StringUtils.isBlank(device.state.power)
							|| (!StringUtils.isBlank(device.dev_type) && device.dev_type
									.equals("GM08A"))) {
						powerLayout.setVisibility(View.GONE);
					} else {
						powerLayout.setVisibility(View.VISIBLE);
						powerState.setText(device.state.power);
					}

				}

				// 判断acc 显示 1: ACC打开, 0: ACC关闭
				if (device.state.acc == -1 || device.state.acc_seconds <= 0) {
					accLayout.setVisibility(View.GONE);
				} else {
					accLayout.setVisibility(View.VISIBLE);
					// An acc value other than -1, 0 or 1 makes the row visible without setting its
					// two texts.
					if (device.state.acc == 1) {
						accState.setText(R.string.acc_open);
						// Example: acc_seconds 3725 gives "(1" + unit_hour + "2" + unit_minute +
						// "5" + unit_second + ")".
						accSeconds.setText(String.format("(%1$s)",
								formatDuration(device.state.acc_seconds)));

					} else if (device.state.acc == 0) {
						accState.setText(R.string.acc_close);
						accSeconds.setText(String.format("(%1$s)",
								formatDuration(device.state.acc_seconds)));
					}
				}
			} else {
				// Same fallback layout as the outer else: an empty location row with power and ACC
				// hidden.
				lineShow2.setVisibility(View.VISIBLE);
				pluLayout.setVisibility(View.VISIBLE);
				plLayout.setVisibility(View.VISIBLE);
				powerLayout.setVisibility(View.GONE);
				accLayout.setVisibility(View.GONE);
				locationLayout.setVisibility(View.VISIBLE);
				locationState.setText("");
			}
		} else {
			lineShow2.setVisibility(View.VISIBLE);
			pluLayout.setVisibility(View.VISIBLE);
			plLayout.setVisibility(View.VISIBLE);
			powerLayout.setVisibility(View.GONE);
			accLayout.setVisibility(View.GONE);
			locationLayout.setVisibility(View.VISIBLE);
			locationState.setText("");
		}

		/** 显示动作时间 **/

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// heart_time is read as seconds; multiplying by 1000L gives milliseconds as a long,
		// formatted in the default time zone.
		String nowTimeStr = formatter.format(new Date(
				device.state.heart_time * 1000L));
		nowTime.setText(nowTimeStr);

		/** 显示状态时间和速度 **/
		switch (device.state.getState()) {
		case 0:
			popSpeed.setVisibility(View.VISIBLE);
			popSpeed.setText(device.state.speed + "km/h");
			popState.setText(R.string.car_state_runing2);
			break;
		case 1:
			popSpeed.setVisibility(View.VISIBLE);
			popSpeed.setText(formatDuration(device.state.seconds));
			popState.setText(R.string.car_state_stop2);
			break;
		case 2:
			popSpeed.setVisibility(View.VISIBLE);
			popSpeed.setText(formatDuration(device.state.seconds));
			popState.setText(R.string.car_state_offline2);
			break;
		case 3:
			popState.setText(R.string.car_state_disable2);
			break;
		case 4:
			popSpeed.setVisibility(View.VISIBLE);
			popSpeed.setText(formatDuration(device.state.seconds));
			popState.setText(R.string.car_state_expire2);
			break;
		}
		// The raw address is set first and then overridden: lat and lng both zero gives
		// not_positioned, otherwise an empty address gives the reverse placeholder.
		popAddress.setText(device.state.address);
		if (device.state.lat == 0 && device.state.lng == 0) {
			popAddress.setText(R.string.not_positioned);
		} else if (TextUtils.isEmpty(device.state.address)) {
			popAddress.setText(R.string.reverse);
		}

	}

	/**
	 * Splits a second count into days, hours, minutes and seconds and appends only the parts above
	 * zero. Example: 90061 is 1 day, 1 hour, 1 minute and 1 second. Zero or a negative value gives
	 * an empty string.
	 */
	public String formatDuration(long duration) {
		int day = (int) (duration / (60 * 60 * 24));
		int hour = (int) ((duration % (60 * 60 * 24)) / (60 * 60));
		int minute = (int) (((duration % (60 * 60 * 24)) % (60 * 60)) / 60);
		int second = (int) (((duration % (60 * 60 * 24)) % (60 * 60)) % 60);

		StringBuilder buffer = new StringBuilder();
		if (day > 0) {
			buffer.append(day
					+ mView.getContext().getResources().getString(R.string.unit_day));
		}
		if (hour > 0) {
			buffer.append(hour
					+ mView.getContext().getResources().getString(R.string.unit_hour));
		}
		if (minute > 0) {
			buffer.append(minute
					+ mView.getContext().getResources().getString(R.string.unit_minute));
		}
		if (second > 0) {
			buffer.append(second
					+ mView.getContext().getResources().getString(R.string.unit_second));
		}
		return buffer.toString();
	}

}
