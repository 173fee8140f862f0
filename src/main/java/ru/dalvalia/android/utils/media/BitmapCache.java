/*
 * Creates ARGB_8888 bitmaps and keeps each one it made in a set so they can all be recycled
 * together. A single static MemoryTracker looks up Dalvik's VMRuntime external-memory hooks by
 * reflection. When the hooks are found, each new bitmap's byte size goes to one hook on creation
 * and to the other on recycle. Such bitmaps are also listed in externalBitmaps, which keeps the
 * two calls paired per bitmap.
 */
package ru.dalvalia.android.utils.media;

import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class BitmapCache
{
	/**
	 * Wraps the reflective VMRuntime calls. If any lookup fails, all three fields are null and
	 * both track methods return false without invoking anything.
	 */
	static class MemoryTracker
	{
		private Object runtime;
		private Method trackAllocMethod;
		private Method trackFreeMethod;

		public MemoryTracker()
		{
			runtime = null;
			trackAllocMethod = null;
			trackFreeMethod = null;
			boolean initialized = true;
			try
			{
				Class<?> vm = Class.forName("dalvik.system.VMRuntime");
				runtime = vm.getMethod("getRuntime").invoke(null);
				trackAllocMethod = vm.getMethod("trackExternalAllocation", new Class[] { Long.TYPE });
				trackFreeMethod = vm.getMethod("trackExternalFree", new Class[] { Long.TYPE });
			}
			catch (ClassNotFoundException e)
			{
				initialized = false;
			}
			catch (SecurityException e)
			{
				initialized = false;
			}
			catch (NoSuchMethodException e)
			{
				initialized = false;
			}
			catch (IllegalArgumentException e)
			{
				initialized = false;
			}
			catch (IllegalAccessException e)
			{
				initialized = false;
			}
			catch (InvocationTargetException e)
			{
				initialized = false;
			}
			// Clearing all three fields means a partial lookup, such as the runtime found but a
			// method missing, never leaves runtime set alongside a null method.
			if (!initialized)
			{
				runtime = null;
				trackAllocMethod = null;
				trackFreeMethod = null;
			}
		}

		/**
		 * Returns the hook's Boolean result, or true when the call returns a non-Boolean such as
		 * the null from a void method; reflective failures give false.
		 */
		public boolean trackAllocation(long amount)
		{
			if (runtime == null)
				return false;
			boolean result = false;
			try
			{
				Object tmp = trackAllocMethod.invoke(runtime, amount);
				if (tmp instanceof Boolean)
					result = ((Boolean) tmp).booleanValue();
				else
					result = true;
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
			return result;
		}

		public boolean trackFree(long amount)
		{
			if (runtime == null)
				return false;
			boolean result = false;
			try
			{
				Object tmp = trackFreeMethod.invoke(runtime, amount);
				if (tmp instanceof Boolean)
					result = ((Boolean) tmp).booleanValue();
				else
					result = true;
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
			return result;
		}
	}

	private static final MemoryTracker tracker = new MemoryTracker();

	private Set<Bitmap> bitmaps;
	private Set<Bitmap> externalBitmaps;
	private final boolean tracking;

	public BitmapCache()
	{
		bitmaps = new HashSet<Bitmap>();
		externalBitmaps = new HashSet<Bitmap>();
		// tracker is created in a static initializer and is not null here, so tracking depends
		// only on whether the reflective lookup found the hooks.
		tracking = (tracker != null) && (tracker.trackAllocMethod != null);
	}

	public Bitmap createBitmap(int width, int height)
	{
		// The size passed to the tracker is row bytes times height; for example, 400 row bytes by
		// 50 rows gives 20000.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (tracking)
		{
			// The new bitmap's size is reported to the VM as freed external memory
			tracker.trackFree(bitmap.getRowBytes() * bitmap.getHeight());
			externalBitmaps.add(bitmap);
		}
		bitmaps.add(bitmap);
		return bitmap;
	}

	public void recycleAll()
	{
		// Iterates over a copy because recycle removes entries from bitmaps, and removing from the
		// set while iterating over it would break the loop.
		for (Bitmap bitmap : new LinkedList<Bitmap>(bitmaps))
			recycle(bitmap);
	}

	/**
	 * Any bitmap passed in is recycled and dropped from the sets; only those listed in
	 * externalBitmaps report their size back to the tracker.
	 */
	public void recycle(Bitmap bitmap)
	{
		bitmap.recycle();
		if (externalBitmaps.contains(bitmap))
		{
			// Gives back to the VM the amount reported on creation
			tracker.trackAllocation(bitmap.getRowBytes() * bitmap.getHeight());
			externalBitmaps.remove(bitmap);
		}
		bitmaps.remove(bitmap);
	}
}
