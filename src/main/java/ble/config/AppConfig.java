/*
 * Holds app settings in one instance shared by the whole process, created when getInstance first
 * loads the holder; newProtocol starts true.
 */
package ble.config;

public class AppConfig {

    public boolean newProtocol;
    public float calibrationTemperature;

    public AppConfig() {
        newProtocol = true;
    }

    public static AppConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        public static final AppConfig INSTANCE = new AppConfig();
    }
}
