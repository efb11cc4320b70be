/*
 * Registers annotated methods by reflection and calls them by name with JSON parameters. add
 * stores each annotated public method, inherited ones included, with its target in a concurrent
 * map. invoke looks the name up, converts the parameters through toArguments, toArgument and
 * defaultOf, runs the method on the Worker handler through Caller and wraps the return value.
 * dispose empties the map, so invoke finds no name until add runs again.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.content.Context;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.OptionalBoolean;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.OptionalString;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Caller;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 外部サービスメソッド保持オブジェクト。
 * <p>
 * Holds each {@link Invocable} method of the objects added, under prefix + its name, and invokes
 * it on the Worker thread with a JSON array of positional parameters. The result comes back as a
 * JSON array: {@code [value]}, or {@code []} for a void method.
 * </p>
 */
public final class FunctionStore implements Disposable {
    /**
     * Asked for the Worker handler on each invoke; the store owns no thread of its own.
     */
    private final InvokingThreadResolver mThreadResolver;
    /**
     * Keyed by prefix plus method name: "intrinsic." and getVersion give "intrinsic.getVersion". A
     * later entry with the same key, an overload included, replaces the earlier one.
     */
    private final Map<String, Function> mFunctions = new ConcurrentHashMap<>();

    private static final class Function {
        final Object target;
        final Method method;

        Function(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }

    public FunctionStore(Context context, InvokingThreadResolver threadResolver) {
        mThreadResolver = threadResolver;
    }

    public void add(Object target) {
        add(target, "");
    }

    public void add(Object target, String prefix) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(Invocable.class)) {
                mFunctions.put(prefix + method.getName(), new Function(target, method));
            }
        }
    }

    /**
     * @return the result as JSON text.
     * @throws ExecutionException the function threw; its exception is the cause.
     * @throws Exception the name is not defined, or a parameter is missing or of the wrong type.
     */
    public String invoke(String name, JSONArray params) throws Exception {
        Function function = mFunctions.get(name);
        if (function == null) {
            throw new NoSuchMethodException(String.format("function '%s' is not defined.", name));
        }
        // Parameters are converted before anything is posted, so a missing or mistyped one fails
        // on the calling thread.
        Object[] args = toArguments(function.method, params);
        // Caller rethrows what the callable throws, so invoke throws the ExecutionException below,
        // with the method's own exception as its cause. This holds whether or not the call already
        // runs on the Worker thread.
        Object result = Caller.call(mThreadResolver.getInvokingThreadHandler(InvokingThread.Worker), () -> {
            try {
                return function.method.invoke(function.target, args);
            } catch (InvocationTargetException e) {
                throw new ExecutionException(e.getCause());
            }
        });
        JSONArray resultJSON = new JSONArray();
        // A void method gives "[]"; any other method gives a one-element array.
        if (function.method.getReturnType() != void.class) {
            resultJSON.put(result);
        }
        return resultJSON.toString();
    }

    private static Object[] toArguments(Method method, JSONArray params) throws JSONException {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (i < params.length()) {
                args[i] = toArgument(types[i], params, i);
            } else {
                args[i] = defaultOf(annotations[i], method.getName(), i);
            }
        }
        return args;
    }

    /**
     * The typed getters convert where org.json can and throw JSONException otherwise. Any other
     * parameter type gets the raw JSON value, which must already fit the parameter for
     * Method.invoke.
     */
    private static Object toArgument(Class<?> type, JSONArray params, int index) throws JSONException {
        if (type == int.class) {
            return params.getInt(index);
        } else if (type == double.class) {
            return params.getDouble(index);
        } else if (type == boolean.class) {
            return params.getBoolean(index);
        } else if (type == String.class) {
            return params.getString(index);
        }
        return params.get(index);
    }

    /**
     * The first OptionalString or OptionalBoolean found gives the default; with neither, the
     * parameter is required. The message counts from 1 and shows the method name, not the prefixed
     * key: "function 'setRadioChannel' needs parameter 1."
     */
    private static Object defaultOf(Annotation[] annotations, String name, int index) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof OptionalString) {
                return ((OptionalString) annotation).value();
            } else if (annotation instanceof OptionalBoolean) {
                return ((OptionalBoolean) annotation).value();
            }
        }
        throw new IllegalArgumentException(
                String.format("function '%s' needs parameter %d.", name, index + 1));
    }

    @Override
    public void dispose() {
        mFunctions.clear();
    }
}
