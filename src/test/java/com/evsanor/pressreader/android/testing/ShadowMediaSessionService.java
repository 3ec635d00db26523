package com.evsanor.pressreader.android.testing;

import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's part under Robolectric: on a phone the system's media session service carries a
 * MediaController's commands and transport controls (play, pause, skip...) to the session's
 * callback, and tells the controllers' callbacks when the session is released. Robolectric's session
 * manager answers with empty proxies, so nothing arrives. This session hands each controller call to
 * the session's own callback stub, and its release to the callbacks the controllers registered
 * (MediaController.Callback.onSessionDestroyed), as the system does.
 * Tests that need it name it in their {@code @Config(shadows = ...)}.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        ISessionController controller = proxy(ISessionController.class, (name, args) -> {
            if ("registerCallback".equals(name)) controllers.add((ISessionControllerCallback) args[1]);
            if ("unregisterCallback".equals(name)) controllers.remove(args[0]);
            // sendCommand(package, command, args, receiver) -> onCommand(package, pid, uid, command, args, receiver)
            String target = "sendCommand".equals(name) ? "onCommand"
                    : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method m : ISessionCallback.class.getMethods()) {
                if (m.getName().equals(target) && args != null && m.getParameterCount() == args.length + 2) {
                    Object[] all = new Object[args.length + 2];
                    all[0] = args[0];
                    all[1] = Process.myPid();
                    all[2] = Process.myUid();
                    System.arraycopy(args, 1, all, 3, args.length - 1);
                    m.invoke(callback, all);
                }
            }
            return null;
        });
        return proxy(ISession.class, (name, args) -> {
            if ("destroySession".equals(name)) {
                for (ISessionControllerCallback c : controllers) c.onSessionDestroyed();
            }
            return "getController".equals(name) ? controller : null;
        });
    }

    private interface Call {
        Object invoke(String name, Object[] args) throws Exception;
    }

    /** An in-process binder interface whose calls go to the given handler; other results are empty. */
    private static <T> T proxy(Class<T> type, Call call) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals("asBinder")) return binder;
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName();
            }
            Object result = call.invoke(method.getName(), args);
            Class<?> r = method.getReturnType();
            if (result != null || !r.isPrimitive() || r == void.class) return result;
            if (r == boolean.class) return false;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            return 0;
        }));
    }
}
