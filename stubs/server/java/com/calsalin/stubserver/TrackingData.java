/*
 * Part of the stand-in for the tracking server that the app's CarOnlineApi calls (see TrackingServer):
 * the records of the data file it ships, tracking-data.json.
 */
package com.calsalin.stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The contents of tracking-data.json, the data file that the stand-in tracking server ships on its
 * class path. Each server loads its own copy and then changes it in memory, so the records are
 * mutable on purpose. The meaning of the times and coordinates is written at the top of the file.
 */
final class TrackingData {

    static final String RESOURCE = "tracking-data.json";

    static final class Account {
        String id;
        String name;
        String password;
        String showname;
        String usertype;
        String phone;
        String sp_name;
        String sp_addr;
        String sp_phone;
        String sp_contact;
    }

    static final class SubAccount {
        String id;
        String pid;
        String name;
        String showname;
        String password;
        String phone;
    }

    static final class Status {
        String state;
        long since;
        double lat;
        double lng;
        int course;
        int speed;
        Integer acc;
        String locationType;
        String power;
    }

    static final class Device {
        String imei;
        String name;
        String number;
        String phone;
        String owner;
        String tel;
        String dev_type;
        String customer_name;
        int group_id;
        String group_name;
        long in_time;
        long out_time;
        boolean efence_support;
        Status status;
    }

    static final class Point {
        double lat;
        double lng;
        int speed;
        int course;
        long gps_time;
    }

    static final class Track {
        String imei;
        boolean loop;
        List<Point> points;
    }

    static final class Fence {
        String imei;
        String id;
        int shapeType;
        String shapeParam;
        int validateFlag;
        String phoneNum;
    }

    static final class Overspeed {
        boolean flag;
        int speed;
    }

    static final class AreaFence {
        String id;
        boolean flag;
        String province;
        String city;
        String district;
    }

    static final class Setting {
        String imei;
        Overspeed overspeed;
        AreaFence areaFence;
    }

    static final class AlarmType {
        int id;
        String name;
    }

    static final class Alarm {
        String id;
        String imei;
        int alarm_type_id;
        long ago;
        double lat;
        double lng;
        int speed;
        int course;
        String gps_status;
    }

    static final class FileSpec {
        String name;
        String color;
        int size;
    }

    static final class Adver {
        int adverId;
        int cityCode;
        int type;
        String adverType;
        String file;
        String title;
    }

    static final class Blacklist {
        String id_card_no;
        String customer_id;
        String customer_name;
        String create_time;
        String incident_desp;
        String incident_date;
        String drive_card_no;
        String sex;
        String user_name;
        String customer_phone;
    }

    static final class Version {
        String verName;
        String apk;
    }

    static final class AppConfig {
        boolean uploadLog;
        boolean wifiOnly;
    }

    static final class Place {
        String name;
        String address;
        double lat;
        double lng;
    }

    static final class Command {
        int id;
        String name;
        int type;
    }

    long sessionSeconds;
    List<Account> accounts;
    List<SubAccount> subAccounts;
    List<Device> devices;
    List<Track> tracks;
    List<Fence> fences;
    int defaultOverspeed;
    List<Setting> settings;
    /** The area alarm regions, code to name. */
    Map<String, String> regions;
    List<AlarmType> alarmTypes;
    List<Alarm> alarms;
    List<FileSpec> files;
    List<Adver> advers;
    List<Blacklist> blacklist;
    Version version;
    AppConfig appConfig;
    List<Place> places;
    Map<String, List<Command>> commands;

    /** Reads a fresh copy of the data file from the class path and checks that it hangs together. */
    static TrackingData load() {
        InputStream in = TrackingData.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException(RESOURCE + " is not on the class path");
        }
        TrackingData data;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, TrackingData.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        data.fillEmpty();
        data.check();
        return data;
    }

    private void fillEmpty() {
        if (accounts == null) accounts = new ArrayList<>();
        if (subAccounts == null) subAccounts = new ArrayList<>();
        if (devices == null) devices = new ArrayList<>();
        if (tracks == null) tracks = new ArrayList<>();
        if (fences == null) fences = new ArrayList<>();
        if (settings == null) settings = new ArrayList<>();
        if (regions == null) regions = new HashMap<>();
        if (alarmTypes == null) alarmTypes = new ArrayList<>();
        if (alarms == null) alarms = new ArrayList<>();
        if (files == null) files = new ArrayList<>();
        if (advers == null) advers = new ArrayList<>();
        if (blacklist == null) blacklist = new ArrayList<>();
        if (places == null) places = new ArrayList<>();
        if (version == null) version = new Version();
        if (appConfig == null) appConfig = new AppConfig();
        if (sessionSeconds <= 0) sessionSeconds = 86400;
    }

    private void check() {
        Set<String> names = new HashSet<>();
        Set<String> ids = new HashSet<>();
        for (Account a : accounts) {
            require(a.id != null && a.name != null && ids.add(a.id) && names.add(a.name), "account " + a.name);
        }
        for (SubAccount s : subAccounts) {
            require(s.id != null && s.name != null && ids.add(s.id) && names.add(s.name), "sub-account " + s.name);
        }
        for (SubAccount s : subAccounts) {
            require(ids.contains(s.pid), "parent of sub-account " + s.name);
        }
        Set<String> imeis = new HashSet<>();
        for (Device d : devices) {
            require(d.imei != null && imeis.add(d.imei), "device " + d.imei);
            require(names.contains(d.customer_name), "customer_name of device " + d.imei);
            require(d.status != null && d.status.state != null, "status of device " + d.imei);
        }
        for (Track t : tracks) {
            require(imeis.contains(t.imei) && t.points != null && t.points.size() >= 2, "track of " + t.imei);
            for (int i = 1; i < t.points.size(); i++) {
                require(t.points.get(i).gps_time > t.points.get(i - 1).gps_time, "track times of " + t.imei);
            }
        }
        for (Fence f : fences) require(imeis.contains(f.imei), "fence of " + f.imei);
        for (Setting s : settings) require(imeis.contains(s.imei), "settings of " + s.imei);
        for (Alarm a : alarms) require(imeis.contains(a.imei) && a.id != null, "alarm " + a.id);
    }

    private static void require(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(RESOURCE + ": bad or repeated " + what);
        }
    }
}
