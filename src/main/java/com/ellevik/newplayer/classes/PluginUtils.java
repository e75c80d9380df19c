/*
 * Wraps Java reflection so that creating an instance, looking up a public method and invoking it
 * never throw the caught reflection exceptions. Each failure is logged as a warning under the
 * "PluginUtils" tag and turned into null. A null from getMethod can still be passed to
 * invokeMethod, because the NullPointerException this causes is caught there.
 */
package com.ellevik.newplayer.classes;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PluginUtils
{
	public static Object instantiate(Class<?> ClassToInstantiate)
	{
		try
		{
			// This needs an accessible no-argument constructor on a concrete class; an abstract
			// class or an interface ends in InstantiationException.
			return ClassToInstantiate.newInstance();
		}
		catch (InstantiationException e)
		{
			Log.w("PluginUtils", "Instantiation Failure: " + e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			Log.w("PluginUtils", "Instantiation Failure: " + e.getMessage());
		}
		
		return null;
	}
	
	public static Method getMethod(Class<?> ClassFrom, String name, Class<?>... parameterTypes)
	{
		Method method = null;
		try
		{
			// Only public methods are found, including inherited ones, and parameterTypes must
			// match the declared types exactly.
			method = ClassFrom.getMethod(name, parameterTypes);
		}
		catch (NoSuchMethodException e)
		{
			Log.w("PluginUtils", "Reflect Failure: " + e.getMessage());
		}
		
		return method;
	}
	
	public static Object invokeMethod(Method method, Object receiver, Object... args)
	{
		try
		{
			// A void method or a method that returns null also gives null, so null alone does not
			// signal failure. InvocationTargetException wraps what the called method threw, and
			// only its message is logged.
			return method.invoke(receiver, args);
		}
		catch (IllegalAccessException e)
		{
			Log.w("PluginUtils", "Invocation Failure: " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			Log.w("PluginUtils", "Invocation Failure: " + e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			Log.w("PluginUtils", "Invocation Failure: " + e.getMessage());
		}
		catch (NullPointerException e)
		{
			Log.w("PluginUtils", "Invocation Failure: " + e.getMessage());
		}
		
		return null;
	}
}
