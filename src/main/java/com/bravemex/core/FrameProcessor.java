package com.bravemex.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns a view tree into a Frame's data: each node its class, bounds, text and children. */
public class FrameProcessor {
  // Kept for the process, so that a redaction holds in the sessions started after it too.
  private static final List<WeakReference<View>> redacted = new CopyOnWriteArrayList<>();

  /**
   * Makes the view and all under it one node with its bounds, and no text or children, in every
   * Frame after this call.
   */
  public void redactView(WeakReference<View> view) {
    redacted.add(view);
  }

  /**
   * Call on the main thread; recurses over the whole tree below view.
   */
  JSONObject process(View view) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    // Matched by identity; cleared references never match but stay listed.
    boolean hidden = redacted.stream().anyMatch(reference -> reference.get() == view);
    JSONArray children = null;
    if (!hidden && view instanceof ViewGroup) {
      children = new JSONArray();
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        children.put(process(((ViewGroup) view).getChildAt(i)));
      }
    }
    // Bounds are screen left, top, right, bottom: at (0, 50) and 100 by 40 they are [0, 50, 100,
    // 90]. Null text or children drop the key.
    return BraveMexCore.json("class", view.getClass().getName(),
        "bounds", new JSONArray(Arrays.asList(at[0], at[1], at[0] + view.getWidth(),
            at[1] + view.getHeight())),
        "text", !hidden && view instanceof TextView ? ((TextView) view).getText().toString() : null,
        "children", children);
  }
}
