/*
 * Chooses the UI language and applies it. getLocalePref maps the system locale to a LocalePref
 * only when DeviceInfo reports a simulated device, and otherwise always gives simplified Chinese.
 * applyLocale sets the matching Locale on the given context's resources and as the JVM default.
 */
package cn.calnovo.karaoke.box.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import cn.calnovo.karaoke.box.model.lang.LocalePref;

import java.util.Locale;

/**
 * 描    述：多语言管理
 * ================================================
 */
public class LocaleManager {

    private static volatile LocaleManager instance;
    public static LocaleManager getInstance() {
        if(instance ==null){
            synchronized (LocaleManager.class){
                if(instance==null){
                    instance = new LocaleManager();
                }
            }
        }
        return instance;
    }

    private LocalePref getSystemLocale() {
        // Locale.toString gives forms like zh_TW or en_US. The exact zh_TW and zh_HK tests must
        // come before the zh prefix test. For example, zh_SG gives ZH_CN, es_MX gives ES, and
        // fr_FR gives the Chinese default. A value with a script part, such as zh_TW_#Hant,
        // matches only the prefix and gives ZH_CN.
        String language = Resources.getSystem().getConfiguration().locale.toString();
        if(language.equals("zh_TW")) {
            return LocalePref.ZH_TW;
        } else if(language.equals("zh_HK")) {
            // 香港
            return LocalePref.ZH_HK;
        } else if(language.startsWith("zh")) {
            // 中文
            return LocalePref.ZH_CN;
        } else if(language.startsWith("es")) {
            // 西班牙语
            return LocalePref.ES;
        } else if(language.startsWith("en")) {
            // 英文
            return LocalePref.EN;
        }
        // 默认中文
        return LocalePref.ZH_CN;
    }

    private LocalePref getDefaultLocale() {
        return LocalePref.ZH_CN;
    }

    public LocalePref getLocalePref() {
        if(DeviceInfo.getInstance().isSimulated()) {
            return getSystemLocale();
        }
        return getDefaultLocale();
    }

    public void applyLocale(Context context, LocalePref pref) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale;
        // Any LocalePref outside the five listed falls to the default branch: English on a
        // simulated device, simplified Chinese otherwise.
        switch(pref) {
            case EN:
                locale = Locale.ENGLISH;
                break;
            case ZH_CN:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case ZH_TW:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case ZH_HK:
                locale = new Locale("zh", "HK");
                break;
            case ES:
                locale = new Locale("es","ES");
                break;
            default:
                if(DeviceInfo.getInstance().isSimulated()) {
                    locale = Locale.ENGLISH;
                } else {
                    locale = Locale.SIMPLIFIED_CHINESE;
                }
                break;
        }
        configuration.locale = locale;
        // Also changes the process-wide default locale, which affects every Locale.getDefault
        // user, such as the date formats in StartUpLogger.
        Locale.setDefault(configuration.locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
