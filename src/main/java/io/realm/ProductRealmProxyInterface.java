/*
 * Declares realmGet$/realmSet$ accessor pairs for a stored product record that links a vehicle
 * code to an OBD device's key, name and MAC address, along with user type, registration flag and
 * timestamps.
 */
package io.realm;

public interface ProductRealmProxyInterface {
    public String realmGet$vehicleCode();
    public void realmSet$vehicleCode(String value);
    public String realmGet$obdKey();
    public void realmSet$obdKey(String value);
    public String realmGet$userType();
    public void realmSet$userType(String value);
    /**
     * Primitive int, so it cannot be null.
     */
    public int realmGet$registered();
    public void realmSet$registered(int value);
    public String realmGet$registeredDateTime();
    public void realmSet$registeredDateTime(String value);
    public String realmGet$obdName();
    public void realmSet$obdName(String value);
    public String realmGet$obdMacAddress();
    public void realmSet$obdMacAddress(String value);
    public String realmGet$dateTime();
    public void realmSet$dateTime(String value);
}
