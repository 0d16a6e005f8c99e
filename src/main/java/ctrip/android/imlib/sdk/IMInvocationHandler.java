/*
 * Builds a dynamic proxy for a service interface that forwards every call to a new instance of the
 * implementation class registered for that interface. getProxy looks the interface up in
 * ServiceManagerRegistry, creates that class with its no-argument constructor and keeps it in
 * object, then wraps this handler in a Proxy implementing only the interface. invoke forwards each
 * proxied call to that instance, so getProxy must run before the proxy is used.
 */
package ctrip.android.imlib.sdk;

import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.friend.IMFriendService;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.IMChatManager;
import ctrip.android.imlib.sdk.manager.IMConnectManager;
import ctrip.android.imlib.sdk.manager.IMConversationManager;
import ctrip.android.imlib.sdk.manager.IMFriendManager;
import ctrip.android.imlib.sdk.manager.IMGroupManager;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.manager.IMUserManager;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.user.IMUserService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * invocation handle class
 */
public class IMInvocationHandler<T> implements InvocationHandler {

    /**
     * The interface the proxy implements; also the key looked up in the registry.
     */
    private Class<T> service;

    /**
     * The target of every forwarded call; it is set only in getProxy, so each handler serves one
     * implementation instance.
     */
    private Object object;

    public IMInvocationHandler(Class<T> service) {
        this.service = service;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProxy() throws Exception {
        // Exceptions from newInstance, such as a missing accessible no-argument constructor, leave
        // this method as Exception.
        Class implClass = ServiceManagerRegistry.serviceManagers.get(service);
        if (implClass != null) {
            object = implClass.newInstance();
        }

        return (T) Proxy.newProxyInstance(service.getClassLoader(),
                new Class[]{service}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Reflection reports an exception thrown by the target wrapped in
        // InvocationTargetException.
        return method.invoke(object, args);
    }

    private static class ServiceManagerRegistry {
        /**
         * Maps seven service interfaces to their implementation classes; it is filled once when
         * the nested class is first loaded.
         */
        private static final Map<Class, Class> serviceManagers = new HashMap<>();

        static {
            serviceManagers.put(IMConversationService.class, IMConversationManager.class);
            serviceManagers.put(IMChatService.class, IMChatManager.class);
            serviceManagers.put(IMGroupService.class, IMGroupManager.class);
            serviceManagers.put(IMUserService.class, IMUserManager.class);
            serviceManagers.put(IMLoginService.class, IMLoginManager.class);
            serviceManagers.put(IMConnectionService.class, IMConnectManager.class);
            serviceManagers.put(IMFriendService.class, IMFriendManager.class);
        }
    }

}
