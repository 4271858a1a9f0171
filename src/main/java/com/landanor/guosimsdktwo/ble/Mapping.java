/*
 * Holds one device's fields as a plain bean filled through setters, and findMappingByDeviceId
 * picks one entry from a list by id.
 */
package com.landanor.guosimsdktwo.ble;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * One device entry with its key data and access rules. Fields keep their snake_case names, and
 * toString prints all of them.
 */
public class Mapping {
    /**
     * 设备id
     */
    private String device_id;
    /**
     * 设备名称
     */
    private String device_name;

    /**
     * 设备类型
     */
    private String type_code;

    /**
     * Kept as an opaque string; no method here reads or checks it.
     */
    private String device_key;

    private String key_type;

    /**
     * Stored separately from key_type; this class never compares the two.
     */
    private String key_types;
    /**
     * 开始时间
     */
    private String start_time;
    /**
     * 过期时间
     */
    private String expire_time;
    /**
     * 是否需要审核
     */
    private int is_apply_need_approval;

    private String category;

    private String face_device;

    /**
     * 设备是否可用
     */
    private Boolean available = true;

    /**
     * Primitive flag, false until set.
     */
    private boolean useNeedReceive;
    /**
     * 绑定的imsi
     */
    private String bindImsi;
    /**
     * 绑定的手机号
     */
    private String bindPhone;

    /**
     * 该设备是否需要绑定imsi
     */
    private boolean needBindImsi;

    /**
     * 是否需要绑定手机号码
     */
    private boolean needBindPhone;


    public boolean isNeedBindImsi() {
        return needBindImsi;
    }

    public void setNeedBindImsi(boolean needBindImsi) {
        this.needBindImsi = needBindImsi;
    }

    public boolean isNeedBindPhone() {
        return needBindPhone;
    }

    public void setNeedBindPhone(boolean needBindPhone) {
        this.needBindPhone = needBindPhone;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getType_code() {
        return type_code;
    }

    public void setType_code(String type_code) {
        this.type_code = type_code;
    }

    public String getDevice_key() {
        return device_key;
    }

    public void setDevice_key(String device_key) {
        this.device_key = device_key;
    }

    public String getKey_type() {
        return key_type;
    }

    public void setKey_type(String key_type) {
        this.key_type = key_type;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    /**
     * Stored as an int, so an unset value reads as 0.
     */
    public int getIs_apply_need_approval() {
        return is_apply_need_approval;
    }

    public void setIs_apply_need_approval(int is_apply_need_approval) {
        this.is_apply_need_approval = is_apply_need_approval;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFace_device() {
        return face_device;
    }

    public void setFace_device(String face_device) {
        this.face_device = face_device;
    }

    public String getKey_types() {
        return key_types;
    }

    public void setKey_types(String key_types) {
        this.key_types = key_types;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    /**
     * Returns the boxed value, which may be null after setAvailable(null).
     */
    public Boolean getAvailable() {
        return available;
    }

    public boolean isUseNeedReceive() {
        return useNeedReceive;
    }

    public void setUseNeedReceive(boolean useNeedReceive) {
        this.useNeedReceive = useNeedReceive;
    }


    public String getBindImsi() {
        return bindImsi;
    }

    public void setBindImsi(String bindImsi) {
        this.bindImsi = bindImsi;
    }

    public String getBindPhone() {
        return bindPhone;
    }

    public void setBindPhone(String bindPhone) {
        this.bindPhone = bindPhone;
    }

    /**
     * Linear scan returning the first entry whose device_id equals deviceId, or null when none
     * does; with entries "A","B","A" and id "A" it returns the first one. Every entry must have a
     * non-null device_id, since equals is called on it, and the list itself must be non-null.
     */
    public static Mapping findMappingByDeviceId(List<Mapping> data, String deviceId) {
        Iterator<Mapping> iterator = data.iterator();
        Mapping da = null;
        while (iterator.hasNext()) {
            Mapping mapping = iterator.next();
            if (mapping.getDevice_id().equals(deviceId)) {
                da = mapping;
                break;
            }
        }
        // Logs the matched device name, or "null" when nothing matched.
        Log.e("根据" + deviceId + "找到的设备：", da == null ? "null" : da.getDevice_name());
        return da;
    }

    @Override
    public String toString() {
        // Prints every field, including device_key, bindImsi and bindPhone, so logging a Mapping
        // writes those values into the log.
        return "Mapping{" +
                "device_id='" + device_id + '\'' +
                ", device_name='" + device_name + '\'' +
                ", type_code='" + type_code + '\'' +
                ", device_key='" + device_key + '\'' +
                ", key_type='" + key_type + '\'' +
                ", key_types='" + key_types + '\'' +
                ", start_time='" + start_time + '\'' +
                ", expire_time='" + expire_time + '\'' +
                ", is_apply_need_approval=" + is_apply_need_approval +
                ", category='" + category + '\'' +
                ", face_device='" + face_device + '\'' +
                ", available=" + available +
                ", useNeedReceive=" + useNeedReceive +
                ", bindImsi='" + bindImsi + '\'' +
                ", bindPhone='" + bindPhone + '\'' +
                ", needBindImsi=" + needBindImsi +
                ", needBindPhone=" + needBindPhone +
                '}';
    }
}
