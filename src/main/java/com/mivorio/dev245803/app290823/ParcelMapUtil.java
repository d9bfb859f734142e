/*
 * Writes a String-keyed map of Parcelable values into a Parcel and reads it back. writeMap puts
 * the key array first and a Bundle of values second, and readMap reads them in that same order, so
 * the two calls must be paired on the same Parcel layout.
 */
package com.mivorio.dev245803.app290823;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ParcelMapUtil
{
  private static final String[] EMPTY_STRINGS = new String[0];

  public static Map readMap(Parcel parcel, Class valueClass)
  {
    Map map = new HashMap();
    // A null parcel yields an empty map rather than an error.
    if (parcel != null)
    {
      String keys[] = parcel.createStringArray();
      // The value class's loader is used so the Bundle can rebuild values of that type; each value
      // is then cast, which throws ClassCastException if its type differs.
      Bundle bundle = parcel.readBundle(valueClass.getClassLoader());
      for (int i = 0; i < keys.length; i++)
        map.put(keys[i], valueClass.cast(bundle.getParcelable(keys[i])));
    }
    return map;
  }

  public static void writeMap(Map map, Parcel parcel)
  {
    // A null or empty map still writes an empty key array and an empty Bundle, so readMap finds
    // both fields and returns an empty map.
    if ((map == null) || (map.size() <= 0))
    {
      parcel.writeStringArray(EMPTY_STRINGS);
      parcel.writeBundle(Bundle.EMPTY);
    }
    else
    {
      Set keys = map.keySet();
      Bundle bundle = new Bundle();
      for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
      {
        // Keys must be Strings and values Parcelable, or these casts throw ClassCastException.
        String key = (String)iterator.next();
        bundle.putParcelable(key, (Parcelable)map.get(key));
      }
      parcel.writeStringArray((String[])keys.toArray(new String[keys.size()]));
      parcel.writeBundle(bundle);
    }
  }
}
