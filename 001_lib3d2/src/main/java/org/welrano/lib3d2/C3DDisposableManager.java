/*
 * Collects disposables under a lock and disposes them later, in one pass on the GL thread, through
 * doDisposeList. dispose and tryDispose only enqueue and return null.
 */
package org.welrano.lib3d2;

import java.util.ArrayList;

import javax.media.opengl.GL4;

public final class C3DDisposableManager
{
	private ArrayList<IC3DDisposable> disposeList = new ArrayList<>();

	public void doDisposeList(GL4 gl)
	{
		// The lock is held for the whole drain, so other threads calling dispose wait until it
		// finishes.
		synchronized (disposeList)
		{
			while (!disposeList.isEmpty())
			{
				// copy & clear before dispose!
				// disposing may queue new disposables
				IC3DDisposable[] disposeArray =
						disposeList.toArray(new IC3DDisposable[disposeList.size()]);
				disposeList.clear();
				for (IC3DDisposable d0 : disposeArray)
				{
					if (d0 != null)
					{
						// A failing dispose is printed and skipped, so the other items in the
						// batch are still disposed.
						try
						{
							d0.dispose(gl);
						}
						catch (Throwable err)
						{
							err.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns <code>null</code> for fluent chains like
	 * <code>field = disposer.dispose(field);</code>
	 */
	public <T extends IC3DDisposable> T dispose(T disposable)
	{
		assert disposable != null;
		synchronized (disposeList)
		{
			disposeList.add(disposable);
		}
		return null;
	}

	public <T extends IC3DDisposable> T tryDispose(T disposable)
	{
		// Null input is ignored here instead of tripping the assert in dispose.
		return disposable != null ? dispose(disposable) : null;
	}

}
