package kd.bos.service.invoke.endpoint;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;
import kd.bos.util.NetAddressUtils;

/**
 * Stand-in for the platform's endpoint RPC: a call over TCP with Java serialization. The caller's
 * tenant and account travel with it and become the request context of the serving thread, which
 * runs the named static method, or the method of a new instance, of the named class.
 */
public class EndPointInvokeServiceHelper {

    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 60000;

    public static Object invoke(String ip, String port, String className, String methodName, Object[] args) {
        RequestContext rc = RequestContext.get();
        Request request = new Request(rc == null ? null : rc.getTenantId(), rc == null ? null : rc.getAccountId(), className, methodName, args);
        Object[] response;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            response = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (Exception e) {
            throw new IllegalStateException("invoke " + className + "#" + methodName + " on " + ip + ":" + port + " failed", e);
        }
        if (response[1] != null) {
            Throwable error = (Throwable) response[1];
            throw error instanceof RuntimeException ? (RuntimeException) error : new IllegalStateException(error);
        }
        return response[0];
    }

    /**
     * Serves calls on this node's address and the given port (0: any free one) and returns the
     * port.
     */
    public static int startServer(int port) throws java.io.IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(NetAddressUtils.getLocalIpAddress()), port));
        ThreadPools.executeOnce("EndPointServer-" + serverSocket.getLocalPort() + "-", () -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    ThreadPools.executeOnce("EndPointCall-", () -> serve(socket));
                } catch (Exception ignored) {
                }
            }
        });
        return serverSocket.getLocalPort();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            Request request = (Request) new ObjectInputStream(s.getInputStream()).readObject();
            Object[] response = new Object[2];
            try {
                RequestContext rc = RequestContext.create(true);
                rc.setTenantId(request.tenantId);
                rc.setAccountId(request.accountId);
                response[0] = call(request);
            } catch (InvocationTargetException e) {
                response[1] = e.getTargetException();
            } catch (Exception e) {
                response[1] = e;
            }
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(response);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    private static Object call(Request request) throws Exception {
        Class<?> clazz = Class.forName(request.className);
        Object[] args = request.args == null ? new Object[0] : request.args;
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(request.methodName) && accepts(method.getParameterTypes(), args)) {
                Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(request.className + "#" + request.methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static class Request implements Serializable {
        private final String tenantId;
        private final String accountId;
        private final String className;
        private final String methodName;
        private final Object[] args;

        Request(String tenantId, String accountId, String className, String methodName, Object[] args) {
            this.tenantId = tenantId;
            this.accountId = accountId;
            this.className = className;
            this.methodName = methodName;
            this.args = args;
        }
    }
}
