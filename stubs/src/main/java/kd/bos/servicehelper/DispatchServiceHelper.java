// Stand-in for the host platform: calls a service of another cloud/app, here the class kd.bos.stub.<serviceName>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    /** Calls the public method methodName (matched by name and argument count) on a new kd.bos.stub.serviceName. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> cls = Class.forName("kd.bos.stub." + serviceName);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("no service method " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + cloudId + "/" + appId + "/" + serviceName + ": " + e, e);
        }
    }
}
