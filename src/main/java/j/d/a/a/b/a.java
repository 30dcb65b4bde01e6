/*
 * Proxy handler that logs the name of each method called through it and, for onInitialized,
 * reflectively calls getMessage on every argument as an AudienceNetworkAds$InitResult and logs the
 * text. Each call returns null.
 */
package j.d.a.a.b;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class a implements InvocationHandler {

    public a(byte b) {}

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            String methodName = method.getName();
            LogUtils.d(String.format("%s called.", methodName));

            if (methodName.equals("onInitialized")) {
                // InitResult のメッセージをログに出力する
                for (Object arg : args) {
                    // Looked up by name, so this compiles without that library; when it is missing
                    // the ClassNotFoundException is caught below.
                    String argMessage =
                            (String) Class.forName("com.facebook.ads.AudienceNetworkAds$InitResult")
                                    .getMethod("getMessage").invoke(arg);
                    LogUtils.d(argMessage);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Reflection failures are only printed; the call still returns null.
            e.printStackTrace();
        }

        return null;
    }
}
