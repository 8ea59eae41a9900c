package com.evretec.slapping.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} which detaches itself from its data adapter when detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
  }

  /**
   * Once detached, the adapter is null, so a reattached view shows nothing until an adapter is set
   * again.
   */
  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Release the adapter and recycle the existing views.
    swapAdapter(null, true);
  }
}
