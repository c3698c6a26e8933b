/*
 * Declares realmGet$/realmSet$ accessor pairs, one per field, through which Realm reads and writes
 * a stored OBD command record: its key and number, command text, on/off values, types, formula,
 * name and offset.
 */
package io.realm;

public interface CommandOBDRealmProxyInterface {
    /**
     * Boxed Integer, so the key may be null.
     */
    public Integer realmGet$commandKey();
    public void realmSet$commandKey(Integer value);
    public Integer realmGet$no();
    public void realmSet$no(Integer value);
    public String realmGet$command();
    public void realmSet$command(String value);
    public String realmGet$on();
    public void realmSet$on(String value);
    public String realmGet$off();
    public void realmSet$off(String value);
    public String realmGet$cType();
    public void realmSet$cType(String value);
    public String realmGet$formula();
    public void realmSet$formula(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$qType();
    public void realmSet$qType(String value);
    public String realmGet$offset();
    public void realmSet$offset(String value);
}
