/*
 * Declares realmGet$/realmSet$ accessor pairs for a stored vehicle record: a selection flag,
 * vehicle code, OBD type, fuel, manufacturer, model and timestamp.
 */
package io.realm;

public interface VehicleRealmProxyInterface {
    /**
     * Primitive boolean, so the flag cannot be null.
     */
    public boolean realmGet$isSelected();
    public void realmSet$isSelected(boolean value);
    public String realmGet$vehicleCode();
    public void realmSet$vehicleCode(String value);
    public String realmGet$obdType();
    public void realmSet$obdType(String value);
    public String realmGet$fuel();
    public void realmSet$fuel(String value);
    public String realmGet$manufacturer();
    public void realmSet$manufacturer(String value);
    public String realmGet$model();
    public void realmSet$model(String value);
    public String realmGet$dateTime();
    public void realmSet$dateTime(String value);
}
