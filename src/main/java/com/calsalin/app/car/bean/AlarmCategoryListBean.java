/*
 * Wraps a result made of an error code, a message, a success flag and a list of alarm categories.
 * Each category has a type id, display text, count, latest send time, and an alias text and count.
 * AlarmCategoryItem is Parcelable: writeToParcel and the Parcel constructor move the same seven
 * fields in the same order, including the alias flag. The CREATOR hands both single-item and array
 * creation to small helpers.
 */
package com.calsalin.app.car.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AlarmCategoryListBean {

    private int errorcode;
    private String msg;
    private boolean success;
    /**
     * Stays null until setData is called; the getter returns the stored reference itself.
     */
    private List<AlarmCategoryItem> data;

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

    public List<AlarmCategoryItem> getData() {
        return data;
    }

    public void setData(List<AlarmCategoryItem> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "AlarmCategoryListBean{" +
                "errorcode=" + errorcode +
                ", msg='" + msg + '\'' +
                ", success=" + success +
                ", data=" + data +
                '}';
    }

    /**
     * One category entry; isAlias tells which of the plain or alias text and count applies, though
     * no method here picks between them.
     */
    public static class AlarmCategoryItem implements Parcelable {

        /**
         * Android looks up this exact public static field name to rebuild instances, so it must
         * keep its name and modifiers.
         */
        public static final Parcelable.Creator<AlarmCategoryItem> CREATOR = new Parcelable.Creator<AlarmCategoryItem>() {

            // Helper that createFromParcel delegates to; it just runs the Parcel constructor.
            public AlarmCategoryItem fromParcel(Parcel parcel) {
                return new AlarmCategoryItem(parcel);
            }

            public AlarmCategoryItem[] createArray(int size) {
                return new AlarmCategoryItem[size];
            }

            @Override
            public AlarmCategoryItem createFromParcel(Parcel parcel) {
                return fromParcel(parcel);
            }

            @Override
            public AlarmCategoryItem[] newArray(int i) {
                return createArray(i);
            }
        };

        // 报警分类唯一id
        private int alarm_type_id;
        // 报警分类中文描述
        private String alarm_type;
        // 报警数量
        private int alarm_num;
        // 最新报警的生成时间
        private long send_time;
        // 报警分类中文别名
        private String alarm_type_alias;
        // 别名报警数量
        private int alarm_num_alias;
        // 是否取别名数据
        private boolean isAlias;

        /**
         * Leaves every field at its Java default for filling through the setters.
         */
        public AlarmCategoryItem() {

        }

        public int getAlarm_type_id() {
            return alarm_type_id;
        }

        public void setAlarm_type_id(int alarm_type_id) {
            this.alarm_type_id = alarm_type_id;
        }

        public String getAlarm_type() {
            return alarm_type;
        }

        public void setAlarm_type(String alarm_type) {
            this.alarm_type = alarm_type;
        }

        public int getAlarm_num() {
            return alarm_num;
        }

        public void setAlarm_num(int alarm_num) {
            this.alarm_num = alarm_num;
        }

        public long getSend_time() {
            return send_time;
        }

        public void setSend_time(long send_time) {
            this.send_time = send_time;
        }

        public String getAlarm_type_alias() {
            return alarm_type_alias;
        }

        public void setAlarm_type_alias(String alarm_type_alias) {
            this.alarm_type_alias = alarm_type_alias;
        }

        public int getAlarm_num_alias() {
            return alarm_num_alias;
        }

        public void setAlarm_num_alias(int alarm_num_alias) {
            this.alarm_num_alias = alarm_num_alias;
        }

        public boolean isAlias() {
            return isAlias;
        }

        public void setAlias(boolean alias) {
            isAlias = alias;
        }

        @Override
        public String toString() {
            return "AlarmCategoryItem{" +
                    "alarm_type_id=" + alarm_type_id +
                    ", alarm_type='" + alarm_type + '\'' +
                    ", alarm_num=" + alarm_num +
                    ", send_time=" + send_time +
                    ", alarm_type_alias='" + alarm_type_alias + '\'' +
                    ", alarm_num_alias=" + alarm_num_alias +
                    ", isAlias=" + isAlias +
                    '}';
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The flags argument is ignored. The write order is the format the Parcel constructor
         * reads back: int, string, int, long, string, int, int.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.alarm_type_id);
            parcel.writeString(this.alarm_type);
            parcel.writeInt(this.alarm_num);
            parcel.writeLong(this.send_time);
            parcel.writeString(this.alarm_type_alias);
            parcel.writeInt(this.alarm_num_alias);
            // Parcel has no plain boolean write used here, so the flag travels as an int, 1 for
            // true and 0 for false.
            parcel.writeInt(this.isAlias ? 1 : 0);
        }

        /**
         * Must read in the exact order of writeToParcel; a mismatch shifts every later field.
         */
        protected AlarmCategoryItem(Parcel in) {
            this.alarm_type_id = in.readInt();
            this.alarm_type = in.readString();
            this.alarm_num = in.readInt();
            this.send_time = in.readLong();
            this.alarm_type_alias = in.readString();
            this.alarm_num_alias = in.readInt();
            // Only exactly 1 maps back to true; any other int, such as 0 or 2, gives false.
            this.isAlias = in.readInt() == 1;
        }
    }
}
