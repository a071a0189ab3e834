/*
 * A plain data holder for one access-control door, built by fastjson from an entry of the JS
 * door_info list or from the bleBean option; the fields are named to match those JSON keys. Both
 * scan modules create one bean per matched device and overwrite equipment_ver with the version the
 * device reported. They then return the beans to JS in the devices list. The open methods later
 * read equipment_mac, secret_key and, in the Lope module, equipment_ver from a bean passed back as
 * bleBean.
 */
package com.obdafen.open_door;

import com.renteria.bluetoothsdklib.BleDevice;

/**
 * 门禁设备实体
 */

public class DeviceBean {
    /**
     * Held as a primitive, so a door_info entry without door_id leaves it at 0 rather than null.
     */
    private int door_id;
    private String door_name;
    private String door_type;
    private String build_id;
    private String door_type_name;
    private String equipment_id;
    /**
     * Compared case-insensitively with a scanned Lope lock's MAC or a screenless device's address.
     * For EE04 devices it is instead given to ProtocolHelper.compareKeyID with the advertised key
     * id, so for those entries it is matched as a key id.
     */
    private String equipment_mac;
    private String equipment_type;
    private String equipment_type_name;
    /**
     * Kept as text, but LopeDeviceModule.openDoorWithInfo parses it with Integer.parseInt. After a
     * scan it holds the device's reported version as text, which parses back cleanly.
     */
    private String equipment_ver;
    private String note;
    private String physics_add;
    /**
     * Passed unchanged as the key argument of LopeAPI.openLock and of ProtocolHelper.openDoor.
     */
    private String secret_key;
    /**
     * A primitive like door_id, so it defaults to 0 when absent from the JSON.
     */
    private int service_id;
    private String manufacturer_cd;
    private String manufacturer;

    /**
     * Only the Renteria scan sets this. It goes out to JS inside the device list and has to come
     * back inside bleBean, because openDoorWithInfo reads its model, random cast and address data.
     */
    private BleDevice bleDevice;

    /**
     * The empty constructor lets fastjson instantiate the bean before filling it through the
     * setters.
     */
    public DeviceBean() {
    }

    public String getBuild_id() {
        return build_id;
    }

    public void setBuild_id(String build_id) {
        this.build_id = build_id;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    /**
     * Lists every field except bleDevice.
     */
    @Override
    public String toString() {
        return "DeviceBean{" +
                "door_id=" + door_id +
                ", door_name='" + door_name + '\'' +
                ", door_type='" + door_type + '\'' +
                ", build_id='" + build_id + '\'' +
                ", door_type_name='" + door_type_name + '\'' +
                ", equipment_id='" + equipment_id + '\'' +
                ", equipment_mac='" + equipment_mac + '\'' +
                ", equipment_type='" + equipment_type + '\'' +
                ", equipment_type_name='" + equipment_type_name + '\'' +
                ", equipment_ver='" + equipment_ver + '\'' +
                ", note='" + note + '\'' +
                ", physics_add='" + physics_add + '\'' +
                ", secret_key='" + secret_key + '\'' +
                ", service_id=" + service_id +
                ", manufacturer_cd='" + manufacturer_cd + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                '}';
    }

    public String getManufacturer_cd() {
        return manufacturer_cd;
    }

    public void setManufacturer_cd(String manufacturer_cd) {
        this.manufacturer_cd = manufacturer_cd;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getDoor_id() {
        return door_id;
    }

    public void setDoor_id(int door_id) {
        this.door_id = door_id;
    }

    public String getDoor_name() {
        return door_name;
    }

    public void setDoor_name(String door_name) {
        this.door_name = door_name;
    }

    public String getDoor_type() {
        return door_type;
    }

    public void setDoor_type(String door_type) {
        this.door_type = door_type;
    }

    public String getDoor_type_name() {
        return door_type_name;
    }

    public void setDoor_type_name(String door_type_name) {
        this.door_type_name = door_type_name;
    }

    public String getEquipment_id() {
        return equipment_id;
    }

    public void setEquipment_id(String equipment_id) {
        this.equipment_id = equipment_id;
    }

    public String getEquipment_mac() {
        return equipment_mac;
    }

    public void setEquipment_mac(String equipment_mac) {
        this.equipment_mac = equipment_mac;
    }

    public String getEquipment_type() {
        return equipment_type;
    }

    public void setEquipment_type(String equipment_type) {
        this.equipment_type = equipment_type;
    }

    public String getEquipment_type_name() {
        return equipment_type_name;
    }

    public void setEquipment_type_name(String equipment_type_name) {
        this.equipment_type_name = equipment_type_name;
    }

    public String getEquipment_ver() {
        return equipment_ver;
    }

    /**
     * Besides JSON parsing, both scan modules call this after a match, replacing the door_info
     * value with the scanned device's version.
     */
    public void setEquipment_ver(String equipment_ver) {
        this.equipment_ver = equipment_ver;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPhysics_add() {
        return physics_add;
    }

    public void setPhysics_add(String physics_add) {
        this.physics_add = physics_add;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }
}
