package com.mivorio.dev245803.app290823;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that holds its target only through a WeakReference, so the binder does not keep that
 * object alive.
 */
public final class WeakLocalBinder
  extends Binder
{
  private String tag = "LocalBinder";
  private WeakReference reference;

  public WeakLocalBinder(Object object)
  {
    this.reference = new WeakReference(object);
  }

  /**
   * Returns null once the target has been garbage collected, so callers must check for null.
   */
  public final Object getTarget()
  {
    return this.reference.get();
  }
}
