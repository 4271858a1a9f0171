/*
 * Mutable record for one lock as seen by the app. It holds scan data (name, MAC, raw bytes, signal
 * strength and the BluetoothDevice) plus key and permission data such as the validity window,
 * availability and binding requirements. addDevice builds one from a scan result. equals and
 * hashCode identify a device by name, MAC and key only, and toString dumps nearly every field.
 */
package com.landanor.guosimsdktwo.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.Arrays;
import java.util.Objects;

public class Devices {
    //蓝牙名字
    public String name;
    //MAC地址 蓝牙Mac
    public String mac;
    //秘钥钥匙值
    public String key;
    //别名钥匙名字
    public String nickname;
    //蓝牙设备
    public BluetoothDevice bluetoothDevice;
    //传过来的原始数据
    public byte[] bytes;
    //信号强度
    public int ress;
    //是否新设备
    public boolean isNew = false;
    //开始时间
    public String startTime;
    //结束时间
    public String endTime;
    //该钥匙是否有效
    public Boolean available;
    //设备类型
    public String deviceType;
    /**
     * Boxed, like available, so it can be null. Unboxing a null from getUseNeedReceive into a
     * boolean throws NullPointerException.
     */
    public Boolean useNeedReceive;
    //绑定的IMSI
    public String bindImsi;
    //绑定的手机号
    public String bindPhone;

    /**
     * Accessors for needBindImsi and needBindPhone, the primitive flags declared further down,
     * which stay false until set.
     */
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

    public boolean needBindImsi;
    public boolean needBindPhone;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * The getter returns, and the setter stores, the array reference itself, so a change made
     * through either side shows in this object.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getRess() {
        return ress;
    }

    public void setRess(int ress) {
        this.ress = ress;
    }

    /**
     * The field is named isNew, so its setter is setNew. Both act on that one field, which starts
     * out false.
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Boolean getUseNeedReceive() {
        return useNeedReceive;
    }

    public void setUseNeedReceive(Boolean useNeedReceive) {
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
     * The MAC is copied from bluetoothDevice.getAddress(), so bluetoothDevice must be non-null or
     * this throws NullPointerException. Only name, mac, bytes, ress and bluetoothDevice are set;
     * every other field, key included, keeps its default (null, false or 0).
     */
    public static Devices addDevice(String name,String key,byte[] bytes,int ress,BluetoothDevice bluetoothDevice){
        Devices device=new Devices();
        device.setName(name);
        device.setMac(bluetoothDevice.getAddress());
        device.setBytes(bytes);
        device.setRess(ress);
        device.setBluetoothDevice(bluetoothDevice);
        return device;
    }


    /**
     * java.util.Objects exists from API 19, hence the annotation. name, mac and key are public and
     * mutable, so changing one after the object is used as a HashSet entry or HashMap key leaves
     * it in the wrong bucket.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Devices)) {
            return false;
        }
        // Two devices are equal only when name, mac and key all match, nulls included.
        Devices other = (Devices) o;
        return Objects.equals(getName(), other.getName()) && Objects.equals(getMac(), other.getMac()) && Objects.equals(getKey(), other.getKey());
    }


    /**
     * Hashes exactly the fields that equals compares, so equal devices get equal hashes. For
     * example, a scan-built device with a null key never equals a stored device whose key is set,
     * even when name and MAC match.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        return Objects.hash(getName(), getMac(), getKey());
    }


    /**
     * Covers every field except needBindImsi and needBindPhone. bytes is expanded by
     * Arrays.toString (a null array prints as "null"), and bluetoothDevice goes through its own
     * toString.
     */
    @Override
    public String toString() {
        return "Devices{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", key='" + key + '\'' +
                ", nickname='" + nickname + '\'' +
                ", bluetoothDevice=" + bluetoothDevice +
                ", bytes=" + Arrays.toString(bytes) +
                ", ress=" + ress +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", available=" + available +
                ", deviceType='" + deviceType + '\'' +
                ", useNeedReceive=" + useNeedReceive +
                ", bindImsi='" + bindImsi + '\'' +
                ", bindPhone='" + bindPhone + '\'' +
                ", isNew=" + isNew +
                '}';
    }
}
