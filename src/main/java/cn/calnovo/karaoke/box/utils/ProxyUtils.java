/*
 * Points a WebView's HTTP proxy at a host and port, or removes it, choosing a path from
 * Build.VERSION.SDK_INT. Levels 14–15 reach the JWebCoreJavaBridge through WebView.mWebViewCore,
 * levels 16–18 reach it through WebViewClassic.fromWebView, and both call its updateProxy with a
 * ProxyProperties or with null. From level 19 on, the JVM http and https proxy properties are
 * changed, and a PROXY_CHANGE_ACTION intent is delivered directly to each registered receiver
 * whose class name contains ProxyChangeListener. Each path catches any exception, logs it through
 * Logger and returns false. At level 13 and below, clearing reports success and setting reports
 * failure, with nothing done.
 */
package cn.calnovo.karaoke.box.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

public class ProxyUtils {
    /**
     * Opens a private field for one read and then restores its accessible flag, leaving the Field
     * object as it was found; exceptions propagate to the caller's catch.
     */
    private static Object getFieldValue(Field field, Object obj) throws IllegalArgumentException, IllegalAccessException {
        Object result;
        boolean accessible = field.isAccessible();
        field.setAccessible(true);
        result = field.get(obj);
        field.setAccessible(accessible);
        return result;
    }

    /**
     * 清除代理
     *
     * @param loadApk 持有 mLoadedApk 字段的 Context 实现类名
     */
    public static boolean clearProxy(WebView context, String loadApk) {
        // Only the SDK level picks the path; loadApk is used only from level 19 on.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion <= 13) {
            return true;
        }
        if (sdkVersion <= 15) {
            return clearProxyWebViewCore(context);
        }
        if (sdkVersion <= 18) {
            return clearProxyWebViewClassic(context);
        }
        return clearSystemProxy(context, loadApk);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean clearProxyWebViewCore(WebView context) {
        try {
            Class jwcjbCls = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class wvcCls = Class.forName("android.webkit.WebView");
            Class wvcCoreCls = Class.forName("android.webkit.WebViewCore");
            Class browserFrameCls = Class.forName("android.webkit.BrowserFrame");
            Class proxyPropertiesCls = Class.forName("android.net.ProxyProperties");


            // Looking up updateProxy first means that a missing method fails before any instance
            // fields are read.
            Method updateProxyInstanceMethod = jwcjbCls.getDeclaredMethod("updateProxy", proxyPropertiesCls);


            Field mWebViewCoreField = wvcCls.getDeclaredField("mWebViewCore");
            Field mBrowserFrameField = wvcCoreCls.getDeclaredField("mBrowserFrame");
            Field sJavaBridgeField = browserFrameCls.getDeclaredField("sJavaBridge");

            // The chain runs from the WebView through mWebViewCore and mBrowserFrame to
            // sJavaBridge, the object whose updateProxy is called.
            Object mWebViewCoreFieldInstance = getFieldValue(mWebViewCoreField, context);
            Object mBrowserFrameFieldInstance = getFieldValue(mBrowserFrameField, mWebViewCoreFieldInstance);
            Object sJavaBridgeFieldInstance = getFieldValue(sJavaBridgeField, mBrowserFrameFieldInstance);

            // 校验 ProxyProperties 构造方法存在
            proxyPropertiesCls.getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
            // The single-element array passes null as the one argument; a bare null here would be
            // read as an empty argument list, and the one-parameter call would fail.
            updateProxyInstanceMethod.invoke(sJavaBridgeFieldInstance, new Object[]{null});
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d("failed to set HTTP proxy: " + e);
            return false;
        }
        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean clearProxyWebViewClassic(WebView context) {
        try {
            Class webViewClassicCls = Class.forName("android.webkit.WebViewClassic");
            Class wvcCls = Class.forName("android.webkit.WebView");
            Class webViewCoreCls = Class.forName("android.webkit.WebViewCore");
            Class browserFrameCls = Class.forName("android.webkit.BrowserFrame");
            Class proxyPropertiesCls = Class.forName("android.net.ProxyProperties");
            Class jwcjbCls = Class.forName("android.webkit.JWebCoreJavaBridge");

            // fromWebView is invoked with a null target below, as for a static method.
            Method fromWebView = webViewClassicCls.getDeclaredMethod("fromWebView", new Class[]{wvcCls});


            // Here mWebViewCore is read from the WebViewClassic object, not from the WebView
            // itself.
            Field mWebViewCoreField = webViewClassicCls.getDeclaredField("mWebViewCore");

            Field mBrowserFrameField = webViewCoreCls.getDeclaredField("mBrowserFrame");
            Field sJavaBridgeField = browserFrameCls.getDeclaredField("sJavaBridge");

            // 校验 ProxyProperties 构造方法存在
            proxyPropertiesCls.getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
            Method updateProxyInstanceMethod = jwcjbCls.getDeclaredMethod("updateProxy", proxyPropertiesCls);

            Object webViewClassicInstance = fromWebView.invoke(null, context);
            Object mWebViewCoreFieldInstance = getFieldValue(mWebViewCoreField, webViewClassicInstance);
            Object mBrowserFrameFieldInstance = getFieldValue(mBrowserFrameField, mWebViewCoreFieldInstance);
            Object sJavaBridgeFieldInstance = getFieldValue(sJavaBridgeField, mBrowserFrameFieldInstance);

            updateProxyInstanceMethod.invoke(sJavaBridgeFieldInstance, new Object[]{null});
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d("Setting proxy with >= 4.1 API failed with error: " + e.getMessage());
            return false;
        }
        return true;
    }


    @SuppressLint("NewApi")
    private static boolean clearSystemProxy(WebView context, String loadApk) {
        // The mLoadedApk field of the loadApk class is read from the application context, so
        // loadApk must name a class that this context is an instance of. getField finds only
        // public fields.
        Context appContext = context.getContext().getApplicationContext();
        Properties properties = System.getProperties();
        // The properties are removed before the try, so they stay cleared even if notifying the
        // listeners fails.
        properties.remove("http.proxyHost");
        properties.remove("http.proxyPort");
        properties.remove("https.proxyHost");
        properties.remove("https.proxyPort");
        try {
            Field loadedApkVar = Class.forName(loadApk).getField("mLoadedApk");
            loadedApkVar.setAccessible(true);
            Object loadedApkObj = loadedApkVar.get(appContext);

            // mReceivers holds one map per entry, whose keys the code treats as receivers; both
            // levels are walked, and only classes with ProxyChangeListener in their name are
            // called.
            Field mReceiversVar = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            mReceiversVar.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversVar.get(loadedApkObj);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = receiver.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        // A new intent with only the action set is passed; no extras carry host or
                        // port.
                        Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                        // onReceive is called once for each match; if nothing matches, the method
                        // still returns true.
                        onReceiveMethod.invoke(receiver, appContext, intent);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d(e.toString());
            return false;
        }
    }


    /**
     * 设置代理
     *
     * @param loadApk 持有 mLoadedApk 字段的 Context 实现类名
     */
    public static boolean setProxy(WebView context, String newProxyHost, int newProxyPort, String loadApk) {

        int sdkVersion = Build.VERSION.SDK_INT;

        // Unlike clearProxy, levels 13 and below report false here.
        if (sdkVersion <= 13) {
            return false;
        }
        if (sdkVersion <= 15) {
            return setProxyWebViewCore(context, newProxyHost, newProxyPort);
        }
        if (sdkVersion <= 18) {
            return setProxyWebViewClassic(context, newProxyHost, newProxyPort);
        }
        return setSystemProxy(context, newProxyHost, newProxyPort, loadApk);
    }

    @SuppressWarnings({"rawtypes", "unchecked", "deprecation"})
    private static boolean setProxyWebViewCore(WebView context, String newProxyHost, int newProxyPort) {
        try {
            Class jwcjbCls = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class wvcCls = Class.forName("android.webkit.WebView");
            Class wvcCoreCls = Class.forName("android.webkit.WebViewCore");
            Class browserFrameCls = Class.forName("android.webkit.BrowserFrame");
            Class proxyPropertiesCls = Class.forName("android.net.ProxyProperties");
            Class[] parameterTypes = new Class[]{proxyPropertiesCls};
            Method updateProxyInstanceMethod = jwcjbCls.getDeclaredMethod("updateProxy", parameterTypes);

            Field mWebViewCoreField = wvcCls.getDeclaredField("mWebViewCore");
            Field mBrowserFrameField = wvcCoreCls.getDeclaredField("mBrowserFrame");
            Field sJavaBridgeField = browserFrameCls.getDeclaredField("sJavaBridge");

            Object mWebViewCoreFieldInstance = getFieldValue(mWebViewCoreField, context);
            Object mBrowserFrameFieldInstance = getFieldValue(mBrowserFrameField, mWebViewCoreFieldInstance);
            Object sJavaBridgeFieldInstance = getFieldValue(sJavaBridgeField, mBrowserFrameFieldInstance);

            // Host and int port are passed first, the port autoboxed to match Integer.TYPE, and
            // the trailing String parameter is given null.
            Constructor proxyPropertiesClsConstructor = proxyPropertiesCls.getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
            Object proxyPropertiesInstance = proxyPropertiesClsConstructor.newInstance(newProxyHost, newProxyPort, null);
            updateProxyInstanceMethod.invoke(sJavaBridgeFieldInstance, new Object[]{proxyPropertiesInstance});
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d("failed to set HTTP proxy: " + e);
            return false;
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean setProxyWebViewClassic(WebView context, String newProxyHost, int newProxyPort) {
        try {
            Class webViewClassicCls = Class.forName("android.webkit.WebViewClassic");
            Class wvcCls = Class.forName("android.webkit.WebView");
            Class webViewCoreCls = Class.forName("android.webkit.WebViewCore");
            Class browserFrameCls = Class.forName("android.webkit.BrowserFrame");
            Class proxyPropertiesCls = Class.forName("android.net.ProxyProperties");
            Class jwcjbCls = Class.forName("android.webkit.JWebCoreJavaBridge");

            Method fromWebView = webViewClassicCls.getDeclaredMethod("fromWebView", new Class[]{wvcCls});


            Field mWebViewCoreField = webViewClassicCls.getDeclaredField("mWebViewCore");

            Field mBrowserFrameField = webViewCoreCls.getDeclaredField("mBrowserFrame");
            Field sJavaBridgeField = browserFrameCls.getDeclaredField("sJavaBridge");

            Constructor proxyPropertiesClsConstructor = proxyPropertiesCls.getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
            Method updateProxyInstanceMethod = jwcjbCls.getDeclaredMethod("updateProxy", proxyPropertiesCls);

            Object webViewClassicInstance = fromWebView.invoke(null, context);
            Object mWebViewCoreFieldInstance = getFieldValue(mWebViewCoreField, webViewClassicInstance);
            Object mBrowserFrameFieldInstance = getFieldValue(mBrowserFrameField, mWebViewCoreFieldInstance);
            Object sJavaBridgeFieldInstance = getFieldValue(sJavaBridgeField, mBrowserFrameFieldInstance);

            Object proxyPrpertiesInstance = proxyPropertiesClsConstructor.newInstance(newProxyHost, newProxyPort, null);
            // invoke takes the single argument directly here because it is a non-null object.
            updateProxyInstanceMethod.invoke(sJavaBridgeFieldInstance, proxyPrpertiesInstance);

        } catch (Exception e) {
            com.orhanobut.logger.Logger.d("Setting proxy with >= 4.1 API failed with error: " + e.getMessage());
            return false;
        }
        return true;
    }


    @SuppressLint("NewApi")
    private static boolean setSystemProxy(WebView context, String newProxyHost, int newProxyPort, String loadApk) {

        Context appContext = context.getContext().getApplicationContext();

        // The same host and port go to both http and https, written as strings, so port 8888
        // becomes "8888". They are set before the try and remain even if the listener lookup
        // fails.
        System.setProperty("http.proxyHost", newProxyHost);
        System.setProperty("http.proxyPort", newProxyPort + "");
        System.setProperty("https.proxyHost", newProxyHost);
        System.setProperty("https.proxyPort", newProxyPort + "");

        try {
            // The receiver walk is the same as in clearSystemProxy; it delivers the change after
            // the properties have been set.
            Field loadedApkVar = Class.forName(loadApk).getField("mLoadedApk");
            loadedApkVar.setAccessible(true);
            Object loadedApkObj = loadedApkVar.get(appContext);

            Field mReceiversVar = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            mReceiversVar.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversVar.get(loadedApkObj);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = receiver.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                        onReceiveMethod.invoke(receiver, appContext, intent);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d(e.toString());
            return false;
        }
    }
}
