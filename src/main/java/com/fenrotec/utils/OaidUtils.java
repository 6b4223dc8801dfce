/*
 * Reaches a device-identifier library only through reflection, so this class compiles and runs
 * whether or not that library is on the classpath. Each method loads a class by name, looks up a
 * static method that takes a Context, and invokes it with a null receiver. Any failure, including
 * a missing class or method, is printed and turned into a default result: false, null, or no
 * callback at all. The callback variant builds a dynamic proxy of the library's own listener type
 * and forwards its two callbacks by name to the local IGetter.
 */
package com.fenrotec.utils;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OaidUtils {

    /**
     * Returns false both when the library reports no support and when the reflective lookup or
     * call fails, so callers cannot tell these cases apart.
     */
    public static boolean supportedOAID(Context context) {
        boolean supported = false;
        try {
            Class<?> clazz = Class.forName("com.github.gzuliyujiang.oaid.DeviceID");

            Method supportedOAID = clazz.getMethod("supportedOAID",  Context.class);
            supported = (Boolean) supportedOAID.invoke(null,context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supported;
    }

    public static void register(Context context) {
        try {
            Class<?> clazz = Class.forName("com.github.gzuliyujiang.oaid.DeviceIdentifier");

            Method register = clazz.getMethod("register",  Context.class);
            register.invoke(null,context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAndroidID(Context context) {
        try {
            Class<?> clazz = Class.forName("com.github.gzuliyujiang.oaid.DeviceIdentifier");

            Method getAndroidID = clazz.getMethod("getAndroidID",  Context.class);
            // The result is cast to String, and a null from the library passes through unchanged.
            return (String) getAndroidID.invoke(null,context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getOAID(Context context) {
        try {
            Class<?> clazz = Class.forName("com.github.gzuliyujiang.oaid.DeviceIdentifier");

            Method getOAID = clazz.getMethod("getOAID",  Context.class);

            return (String) getOAID.invoke(null,context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other lookups, this one uses getDeclaredMethod, which finds only methods declared
     * directly on the library class.
     */
    public static void getOAID(Context context, IGetter iGetter) {
        try {

            Class<?> clazz = Class.forName("com.github.gzuliyujiang.oaid.DeviceID");

            // The proxy is created with the library interface's own class loader and implements
            // that interface, so it matches the parameter type the reflected method expects.
            clazz.getDeclaredMethod("getOAID",  Context.class, Class.forName("com.github.gzuliyujiang.oaid.IGetter")).invoke(null, context,
                    Proxy.newProxyInstance(Class.forName("com.github.gzuliyujiang.oaid.IGetter")
                            .getClassLoader(),
                            new Class[]{Class.forName("com.github.gzuliyujiang.oaid.IGetter")}, new InvocationHandler() {
                                @Override
                                public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
                                    // Dispatch is by method name only, and calls to any other
                                    // method on the proxy are ignored and return null.
                                    if (method.getName().equals("onOAIDGetComplete")) {
                                        System.out.println("OAID: " + objects[0]);
                                        // objects[0] is the single argument of the library
                                        // callback, and it is printed before being handed to the
                                        // caller's listener.
                                        iGetter.onOAIDGetComplete((String) objects[0]);
                                    } else if (method.getName().equals("onOAIDGetError")) {
                                        iGetter.onOAIDGetError((Exception) objects[0]);
                                        ((Exception) objects[0]).printStackTrace();
                                    }
                                    return null;
                                }
                            }));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local mirror of the library's listener, so callers never touch library types; the proxy
     * above calls one of these methods for each library callback.
     */
    public interface IGetter {
        /**
         * 获取OAID完毕后执行
         *
         * @param oaid OAID的值
         */
        void onOAIDGetComplete(String oaid);

        /**
         * 获取OAID出现异常时执行
         *
         * @param error Error
         */
        void onOAIDGetError(Exception error);
    }

}
