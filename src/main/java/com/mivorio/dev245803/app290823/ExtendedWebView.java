/*
 * A WebView that can tell whether its content can still scroll horizontally toward the left
 * (negative direction) or the right. It works this out from the horizontal scroll offset, range
 * and visible extent.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView
{
   public ExtendedWebView(Context context)
   {
      super(context);
   }
   
   public ExtendedWebView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
   
   public final boolean canScrollInDirection(int direction)
   {
      final int offset = computeHorizontalScrollOffset();
      // Range is the furthest offset the view can reach: a content range of 1000 with an extent of
      // 400 gives 600. An offset of 599 or more then counts as the right edge.
      final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
      
      if (range == 0)
      {
         return false;
      }
      else if (direction < 0)
      {
         return (offset > 0);
      }
      else
      {
         return (offset < range - 1);
      }
   }
}
