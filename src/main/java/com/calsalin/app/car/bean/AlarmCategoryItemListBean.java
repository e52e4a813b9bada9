/*
 * Wraps a result made of an error code, a message, a success flag and a list of alarm records.
 * Each record can cross Android component boundaries as a Parcelable and can be turned into an
 * Alarm. AlarmCategoryItemData is written field by field in writeToParcel and rebuilt by its
 * Parcel constructor, which reads the same fields in the same order. The CREATOR routes both
 * single and array creation through small helper methods. The selection flag lives only in memory
 * and is left out of the parcel, so a rebuilt record always starts unselected.
 */
package com.calsalin.app.car.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The outer wrapper is not Parcelable itself; only the list elements are.
 */
public class AlarmCategoryItemListBean {

    private int errorcode;
    private String msg;
    private boolean success;
    /**
     * Stays null when never set, and getData hands back the same list reference that setData
     * stored.
     */
    private List<AlarmCategoryItemData> data;

    public int getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<AlarmCategoryItemData> getData() {
        return data;
    }

    public void setData(List<AlarmCategoryItemData> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "AlarmCategoryItemListBean{" +
                "errorcode=" + errorcode +
                ", msg='" + msg + '\'' +
                ", success=" + success +
                ", data=" + data +
                '}';
    }

    /**
     * One alarm record: times are longs, position is a lng/lat pair of doubles, and gps_status is
     * held as text.
     */
    public static class AlarmCategoryItemData implements Parcelable {

        private String id;

        private long alarm_time;

        private long gps_time;

        private String dev_type;

        private String dev_name;

        private int speed;

        private String gps_status;

        private String dir;

        private String address;

        private double lng;

        private double lat;

        private String alarm_type;

        private int alarm_type_id;

        private boolean isSelected; // 是否为选中状态

        /**
         * Android rebuilds Parcelable objects by looking up a public static field with exactly
         * this name, so it must not be renamed or made non-static.
         */
        public static final Parcelable.Creator<AlarmCategoryItemData> CREATOR = new Parcelable.Creator<AlarmCategoryItemData>() {

            // Helper that createFromParcel delegates to; it just runs the protected Parcel
            // constructor.
            public AlarmCategoryItemData fromParcel(Parcel parcel) {
                return new AlarmCategoryItemData(parcel);
            }

            // Returns an array of the requested size filled with nulls, used by newArray.
            public AlarmCategoryItemData[] createArray(int size) {
                return new AlarmCategoryItemData[size];
            }

            @Override
            public AlarmCategoryItemData createFromParcel(Parcel parcel) {
                return fromParcel(parcel);
            }

            @Override
            public AlarmCategoryItemData[] newArray(int i) {
                return createArray(i);
            }
        };

        /**
         * Leaves every field at its Java default (null, 0, 0.0, false) so the record can be filled
         * through the setters.
         */
        public AlarmCategoryItemData() {

        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getAlarm_time() {
            return alarm_time;
        }

        public void setAlarm_time(long alarm_time) {
            this.alarm_time = alarm_time;
        }

        public long getGps_time() {
            return gps_time;
        }

        public void setGps_time(long gps_time) {
            this.gps_time = gps_time;
        }

        public String getDev_type() {
            return dev_type;
        }

        public void setDev_type(String dev_type) {
            this.dev_type = dev_type;
        }

        public String getDev_name() {
            return dev_name;
        }

        public void setDev_name(String dev_name) {
            this.dev_name = dev_name;
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public String getGps_status() {
            return gps_status;
        }

        public void setGps_status(String gps_status) {
            this.gps_status = gps_status;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public String getAlarm_type() {
            return alarm_type;
        }

        public void setAlarm_type(String alarm_type) {
            this.alarm_type = alarm_type;
        }

        public int getAlarm_type_id() {
            return alarm_type_id;
        }

        public void setAlarm_type_id(int alarm_type_id) {
            this.alarm_type_id = alarm_type_id;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        @Override
        public String toString() {
            return "AlarmCategoryItemData{" +
                    "id='" + id + '\'' +
                    ", alarm_time=" + alarm_time +
                    ", gps_time=" + gps_time +
                    ", dev_type='" + dev_type + '\'' +
                    ", dev_name='" + dev_name + '\'' +
                    ", speed=" + speed +
                    ", gps_status='" + gps_status + '\'' +
                    ", dir='" + dir + '\'' +
                    ", address='" + address + '\'' +
                    ", lng=" + lng +
                    ", lat=" + lat +
                    ", alarm_type='" + alarm_type + '\'' +
                    ", alarm_type_id=" + alarm_type_id +
                    ", isSelected=" + isSelected +
                    '}';
        }

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

    /**
     * The flags argument is ignored. The order of writes is the wire format: the Parcel
     * constructor must read the same types in the same sequence, or every later value is read from
     * the wrong position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeLong(this.alarm_time);
        parcel.writeLong(this.gps_time);
        parcel.writeString(this.dev_type);
        parcel.writeString(this.dev_name);
        parcel.writeInt(this.speed);
        parcel.writeString(this.gps_status);
        parcel.writeString(this.dir);
        parcel.writeString(this.address);
        parcel.writeDouble(this.lng);
        parcel.writeDouble(this.lat);
        parcel.writeString(this.alarm_type);
        parcel.writeInt(this.alarm_type_id);
    }

    /**
     * Mirror of writeToParcel, so adding a field means adding a write and a read at matching
     * positions in both methods.
     */
    protected AlarmCategoryItemData(Parcel in) {
        this.id = in.readString();
        this.alarm_time = in.readLong();
        this.gps_time = in.readLong();
        this.dev_type = in.readString();
        this.dev_name = in.readString();
        this.speed = in.readInt();
        this.gps_status = in.readString();
        this.dir = in.readString();
        this.address = in.readString();
        this.lng = in.readDouble();
        this.lat = in.readDouble();
        this.alarm_type = in.readString();
        this.alarm_type_id = in.readInt();
    }

        /**
         * 将这个bean转为Alarm实例
         *
         * @return Alarm
         */
        public Alarm toAlarm() {
            // Copies device name and type, alarm type text, both times, speed, direction and
            // position into a new Alarm; id, address and alarm_type_id are not carried over.
            Alarm alarm = new Alarm();
            alarm.dev_name = this.dev_name;
            alarm.dev_type = this.dev_type;
            alarm.alarm_type = this.alarm_type;
            alarm.alarm_time = this.alarm_time;
            alarm.gps_time = this.gps_time;
            alarm.speed = this.speed;
            alarm.dir = this.dir;
            // Parses gps_status as a base-2 string, so "101" gives 5 and "11" gives 3. A null,
            // empty or non-binary value, or one too large for an int, makes Integer.valueOf throw
            // NumberFormatException, which escapes toAlarm.
            alarm.gps_status = Integer.valueOf(this.gps_status,2); // 注：这个接口的gps_status字段是2进制的
            alarm.lat = this.lat;
            alarm.lng = this.lng;
            return alarm;
        }
    }
}
