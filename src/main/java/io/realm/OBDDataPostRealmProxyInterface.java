/*
 * Declares realmGet$/realmSet$ accessor pairs for a stored vehicle data snapshot: VIN, location
 * and coordinates, speed, odometer, battery voltage, range, coolant, fuel economy and quantity,
 * rpm, door, AC and seat-belt values, timestamp, upload status and id. Most readings are kept as
 * Strings, so any numeric parsing is left to the code that reads them.
 */
package io.realm;

public interface OBDDataPostRealmProxyInterface {
    public String realmGet$vin();
    public void realmSet$vin(String value);
    public String realmGet$location();
    public void realmSet$location(String value);
    public String realmGet$locationCdt();
    public void realmSet$locationCdt(String value);
    public String realmGet$longitude();
    public void realmSet$longitude(String value);
    public String realmGet$latitude();
    public void realmSet$latitude(String value);
    public String realmGet$speed();
    public void realmSet$speed(String value);
    public String realmGet$odometer();
    public void realmSet$odometer(String value);
    public String realmGet$batteryVolt();
    public void realmSet$batteryVolt(String value);
    public String realmGet$range();
    public void realmSet$range(String value);
    public String realmGet$coolant();
    public void realmSet$coolant(String value);
    public String realmGet$fuelEconomy();
    public void realmSet$fuelEconomy(String value);
    /**
     * Primitive int, so the upload status can never be null.
     */
    public int realmGet$uploadStatus();
    public void realmSet$uploadStatus(int value);
    /**
     * Door, AC and seat-belt use boxed Integer, so they may be null, unlike the int id and upload
     * status.
     */
    public Integer realmGet$door();
    public void realmSet$door(Integer value);
    public Integer realmGet$ac();
    public void realmSet$ac(Integer value);
    public String realmGet$fuelQuantity();
    public void realmSet$fuelQuantity(String value);
    public String realmGet$rpm();
    public void realmSet$rpm(String value);
    public Integer realmGet$seatBelt();
    public void realmSet$seatBelt(Integer value);
    public String realmGet$cdt();
    public void realmSet$cdt(String value);
    public int realmGet$id();
    public void realmSet$id(int value);
}
