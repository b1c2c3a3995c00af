/*
 * Reads string settings from a properties file bundled in the app's assets or from any input
 * stream, and reads Android system properties by reflection. It is a lazily created singleton,
 * though none of its methods use instance state.
 */
package cn.calnovo.karaoke.box.utils;

import android.content.Context;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * <p>================================================</p>
 * 描述：读取配置文件数据
 * <p>================================================</p>
 */
public class ConfigReader {

    private static volatile ConfigReader instance;

    /**
     * Double-checked locking; the volatile field makes other threads see a fully built instance.
     */
    public static ConfigReader getInstance() {
        if (instance == null) {
            synchronized (ConfigReader.class) {
                if (instance == null) {
                    instance = new ConfigReader();
                }

            }

        }

        return instance;
    }

    /**
     * 读取assets中的配置文件
     */
    public String readAssetProperty(Context mContext, String key) {
        // The asset stream is closed by try-with-resources, and a missing or unreadable
        // config.properties gives an empty string after logging.
        try (InputStream in = mContext.getAssets().open("config.properties")) {
            return readProperty(in, key);
        } catch (IOException e) {
            Logger.d(e.toString());
            return "";
        }
    }

    /**
     * Does not close the stream. Returns null when the key is absent and an empty string only when
     * loading fails.
     */
    public String readProperty(InputStream inputStream, String key) {
        String value = "";
        Properties p = new Properties();
        try {
            p.load(inputStream);
            value = p.getProperty(key);
        } catch (Exception e) {
            Logger.d(e.toString());
        }

        return value;
    }

    // 通过反射调用 android.os.SystemProperties 中名为 property 的静态方法，参数为 defaultValue
    public String getSystemProperty(String property, String defaultValue) {
        // Stays null if the class or method is missing or the call throws, so callers must handle
        // null.
        String value = null;

        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod(property, String.class);
            value = (String)get.invoke(c, defaultValue);
        } catch (Exception e) {
            Logger.d(e.toString());
        }

        return value;
    }

}
