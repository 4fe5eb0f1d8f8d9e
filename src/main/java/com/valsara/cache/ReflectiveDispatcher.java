/*
 * Turns one target object into an EventHandler by scanning its public methods, inherited ones
 * included, for MethodInfo annotations that match the given event and, when a subject is given,
 * its type. For each matching method a HandlerMethod precomputes how every parameter is bound.
 * handle walks those methods in list order and builds arguments from the event, source, context
 * and params. A method whose arguments cannot be bound is skipped for that fire, and a method's
 * return value can stop the iteration. The target is held weakly, so registration does not keep it
 * alive.
 */
package com.valsara.cache;

import com.valsara.annotations.LabeledParam;
import com.valsara.annotations.MethodInfo;
import com.valsara.annotations.NamedParam;
import com.valsara.annotations.ParamFlag;
import com.valsara.annotations.ParamMarker;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

final class ReflectiveDispatcher implements EventHandler {
    /**
     * Kept strongly so toString can still name the class after the target is collected.
     */
    private final Class<?> targetClass;
    private final WeakReference<Object> targetRef;
    /**
     * Filled in the order getMethods returns, which the reflection API does not guarantee, so
     * handlers should not rely on running in a particular order.
     */
    private final List<HandlerMethod> handlers;

    ReflectiveDispatcher(Event event, Object subjectObject, Object targetObject) {
        handlers = new LinkedList<>();
        // A null target fails here with a NullPointerException.
        targetClass = targetObject.getClass();
        targetRef = new WeakReference<Object>(targetObject);
        // A non-public class only produces a warning; scanning and registration still go ahead.
        if (!Modifier.isPublic(targetClass.getModifiers())) {
            System.out.println("Action " + targetClass + " MUST be public, else its methods could not be called safely."
                    + "\nPlease consider to set this class as public.");
        }
        Method[] methods = targetClass.getMethods();
        for (Method m : methods) {
            MethodInfo methodInfos = m.getAnnotation(MethodInfo.class);
            if (methodInfos == null) continue;
            boolean eventMatches;
            String[] eventNames = methodInfos.names();
            // "*" matches every event only when it is the sole name; in a list such as {"*", "x"}
            // it is treated as an ordinary event name.
            if (eventNames.length == 1 && "*".equals(eventNames[0])) {
                eventMatches = true;
            } else {
                eventMatches = false;
                for (String mEventName : eventNames) {
                	Event e = Event.of(mEventName);
                	// The identity comparison relies on Event.of returning the same instance for
                	// the same name, which is consistent with Event.equals being identity.
                	if (e == event) {
                        eventMatches = true;
                        break;
                    }
                }
            }
            if (!eventMatches) continue;
            // Without a subject the types filter is ignored, and an empty types array accepts any
            // subject.
            if (subjectObject != null) {
                Class<?> subjectClass = subjectObject.getClass();
                Class<?>[] typeNames = methodInfos.types();
                // For example, types {Number.class} accepts an Integer subject, but a String
                // subject skips the method.
                if (typeNames.length != 0) {
                    eventMatches = false;
                    for (Class<?> type : typeNames) {
                        if (type.isAssignableFrom(subjectClass)) {
                            eventMatches = true;
                            break;
                        }
                    }
                }
            }
            if (!eventMatches) continue;
            @SuppressWarnings("rawtypes")
            Class returnType = m.getReturnType();
            // Methods with other return types are still registered, after printing this warning.
            if (returnType != void.class && returnType != boolean.class) {
                System.out.println("Method " + m.getName() + " for event " + event
                        + " in " + targetClass + " does not return void nor a boolean." +
                        "\nNon null or primitive return value will be interpeted as true, and null return value as false." +
                        "\nConsider to change the return type of the method to void or boolean.");
            }
            handlers.add(new HandlerMethod(m));
        }
    }

    final Object getTarget() {
        return targetRef.get();
    }

    @Override
    public final boolean handle(Event event, Object eventSourceInstance, EventContext eventContext, EventParams params) {
        Object target = getTarget();
        // Once the target is collected the dispatcher does nothing and returns true, so dispatch
        // continues with the next action.
        if (target == null) {
            return true;
        }
        for (HandlerMethod handler : handlers) {
            // A null array means a required value was missing or a type did not fit, so this
            // method is skipped without stopping the dispatch.
            Object[] args = handler.buildArguments(event, eventSourceInstance, eventContext, params);
            if (args != null) {
                try {
                    Object result = handler.method.invoke(target, args);
                    // void methods never stop the dispatch
                    if (handler.returnsVoid) {
                        continue;
                    }
                    // For a non-void method, null or Boolean.FALSE stops the remaining handlers;
                    // any other value, such as a String, lets dispatch continue.
                    if (result == null || Boolean.FALSE.equals(result)) {
                        return false;
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // These come from reflection itself rather than from the handler method, so
                    // they are wrapped.
                    throw new RuntimeException("Bug", e);
                } catch (InvocationTargetException ex) {
                    Throwable cause = ex;
                    // An unchecked exception from the handler method is rethrown as is, while
                    // checked exceptions and errors are wrapped. Event.dispatchTo catches either,
                    // prints it and moves on to the next action.
                    if (ex.getCause() != null && ex.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) ex.getCause();
                    }
                    throw new RuntimeException("Exception in Event processing method",
                            ex.getCause() == null ? cause : ex.getCause());
                }
            }
        }
        return true;
    }

    final boolean hasHandlers() {
        return !handlers.isEmpty();
    }

    @Override
    public String toString() {
        return "EventDispatcher [action=" + targetClass + ", Methods=" + handlers + "]";
    }

    /**
     * Says where buildArguments takes each parameter's value from.
     */
    private enum ParamKind {
        Event, ParamObject, ContextObject, Source, ParamValue, ContextValue
    }

    private static final class HandlerMethod {
        final Method method;
        final boolean returnsVoid;
        final ParamBinding[] parameters;

        /**
         * Annotation problems throw here, while the dispatcher is built during Event.post, not
         * later when the event fires.
         */
        HandlerMethod(Method m) {
            method = m;
            returnsVoid = m.getReturnType() == void.class;
            Class<?>[] args = method.getParameterTypes();
            int length = args.length;
            parameters = new ParamBinding[length];
            if(length == 0) return;
            Annotation[][] paramAnnotations = method.getParameterAnnotations();
            for (int i = 0; i < length; i++) {
                Annotation kind = null;
                // Parameters are optional by default; a ParamFlag annotation makes the parameter
                // required.
                boolean optional = true;;
                for(Annotation a: paramAnnotations[i]) {
                    if(a instanceof ParamFlag) {
                        optional = false;
                    }
                    else if(a instanceof ParamMarker || a instanceof LabeledParam || a instanceof NamedParam) {
                        // At most one of ParamMarker, LabeledParam and NamedParam is allowed; a
                        // second one throws.
                        if(kind == null) {
                            kind = a;
                        }
                        else
                            throw new RuntimeException("Parameter #" + i + " have some incompatible annotations in parameters of method " + method);
                    }
                }
                Class<?> paramType = args[i];
                if(paramType == Event.class) {
                    // must not have param annotation
                    if(kind == null) {
                        // An Event parameter ignores ParamFlag; it is always bound to the non-null
                        // event.
                        parameters[i] = new ParamBinding(null, ParamKind.Event, paramType, false);
                    }
                    else {
                        throw new RuntimeException("Event parameter have an incompatible annotation " + kind + " in parameters #" + i + " of method " + method);
                    }
                }
                else if(EventParams.class.isAssignableFrom(paramType)) {
                  // must not have param annotation
                    if(kind == null) {
                        parameters[i] = new ParamBinding(null, ParamKind.ParamObject, paramType, optional);
                    }
                    else {
                        throw new RuntimeException("EventParams parameter have an incompatible annotation " + kind + " in parameters #" + i + " of method " + method);
                    }
                }
                else if(EventContext.class.isAssignableFrom(paramType)) {
                    // must not have param annotation
                    if(kind == null) {
                        parameters[i] = new ParamBinding(null, ParamKind.ContextObject, paramType, optional);
                    }
                    else {
                        throw new RuntimeException("EventContext parameter have an incompatible annotation " + kind + " in parameters #" + i + " of method " + method);
                    }
                }
                else {
                    // other parameters must have a param annotation
                    if(kind == null) {
                        // Any parameter type other than Event, EventParams or EventContext must
                        // name its source through an annotation.
                        throw new RuntimeException("Parameter #" + i + " could not be bound because it has no annotations in method " + method);
                    }
                    else if(kind instanceof ParamMarker) {
                        // bind event source
                    	parameters[i] = new ParamBinding(null, ParamKind.Source, paramType, optional);
                    }
                    else if(kind instanceof LabeledParam) {
                    	// The annotation's value is the key that buildArguments looks up in the
                    	// EventParams.
                    	parameters[i] = new ParamBinding(((LabeledParam)kind).value(), ParamKind.ParamValue, paramType, optional);
                    }
                    else {
                    	// The key is looked up in the EventContext instead.
                    	parameters[i] = new ParamBinding(((NamedParam)kind).value(), ParamKind.ContextValue, paramType, optional);
                    }
                }
            }
        }

        /**
         * Primitive parameter types accept the boxed value of the same type or of a type Java
         * widens to it; for example, int takes Integer, Short, Byte or Character but not Long.
         * Null fails for any primitive type because it cannot be unboxed.
         */
        private static final boolean matchesType(Object obj, Class<?> clazz) {
            if(clazz == boolean.class) {
                return obj != null && obj.getClass() == Boolean.class;
            }
            if(clazz == char.class) {
                return obj != null && obj.getClass() == Character.class;
            }
            if(clazz == byte.class) {
                return obj != null && obj.getClass() == Byte.class;
            }
            if(clazz == short.class) {
                return obj != null && (obj.getClass() == Short.class || obj.getClass() == Byte.class);
            }
            if(clazz == int.class) {
                return obj != null && (obj.getClass() == Integer.class || obj.getClass() == Short.class || obj.getClass() == Byte.class || obj.getClass() == Character.class);
            }
            if(clazz == long.class) {
                return obj != null && (obj.getClass() == Long.class || obj.getClass() == Integer.class || obj.getClass() == Short.class || obj.getClass() == Byte.class || obj.getClass() == Character.class);
            }
            if(clazz == float.class) {
                return obj != null && (obj.getClass() == Float.class || obj.getClass() == Long.class || obj.getClass() == Integer.class || obj.getClass() == Short.class || obj.getClass() == Byte.class || obj.getClass() == Character.class);
            }
            if(clazz == double.class) {
                return obj != null && (obj.getClass() == Double.class || obj.getClass() == Float.class || obj.getClass() == Long.class || obj.getClass() == Integer.class || obj.getClass() == Short.class || obj.getClass() == Byte.class || obj.getClass() == Character.class);
            }
            // Reference types accept null or any instance assignable to them.
            return obj == null || clazz.isAssignableFrom(obj.getClass());
        }

        final Object[] buildArguments(Event event, Object eventSourceInstance, EventContext eventContext, EventParams params) {
            int length = parameters.length;
            Object[] result = new Object[length];
            // A method with no parameters gets an empty, non-null array, so it is still invoked.
            if(length == 0) return result;
            for (int i = 0; i < length; i++) {
                ParamBinding paramInfos = parameters[i];
                switch(paramInfos.kind) {
                case Event:
                    result[i] = event;
                    continue;
                case ParamObject:
                    if(params == null && !paramInfos.optional) {
                        // A required but absent bag makes the method unbindable for this fire.
                        return null;
                    }
                    result[i] = params;
                    continue;
                case ContextObject:
                    if(eventContext == null && !paramInfos.optional) {
                        return null;
                    }
                    result[i] = eventContext;
                    continue;
                case Source:
                    if(eventSourceInstance == null && !paramInfos.optional) {
                        return null;
                    }
                    // A source of the wrong type skips the method even when the parameter is
                    // optional.
                    if(eventSourceInstance != null && !paramInfos.type.isAssignableFrom(eventSourceInstance.getClass())) {
                        return null;
                    }
                    result[i] = eventSourceInstance;
                    continue;
                case ParamValue:
                    // A missing bag or a missing key both give null.
                    Object paramValue = paramInfos.name == null || params == null ? null : params.get(paramInfos.name);
                    if(paramValue == null && !paramInfos.optional) {
                        return null;
                    }
                    // An optional primitive still needs a value: for a @LabeledParam("count") int
                    // with no "count" entry, paramValue is null, the optional check passes,
                    // matchesType(null, int.class) is false, and the method is skipped.
                    if(!matchesType(paramValue, paramInfos.type)) {
                    	return null;
                    }
                    result[i] = paramValue;
                    continue;
                case ContextValue:
                    Object ctxValue = paramInfos.name == null || eventContext == null ? null : eventContext.get(paramInfos.name);
                    if(ctxValue == null && !paramInfos.optional) {
                        return null;
                    }
                    if(!matchesType(ctxValue, paramInfos.type)) {
                    	return null;
                    }
                    result[i] = ctxValue;
                    continue;
                default:
                    // Not reached, because every ParamKind has a case above.
                    throw new RuntimeException("BUG");
                }
            }
            return result;
        }

        public String toString() {
            return String.valueOf(method);
        }
        
        /**
         * Records one parameter's kind, declared type and whether it is optional; name is set only
         * for ParamValue and ContextValue.
         */
        private static class ParamBinding {
			final String name;
            final ParamKind kind;
            final Class<?> type;
            final boolean optional;
            
            ParamBinding(String name, ParamKind kind, Class<?> type, boolean optional) {
				this.name = name;
				this.kind = kind;
				this.type = type;
				this.optional = optional;
			}
		}
    }
}
