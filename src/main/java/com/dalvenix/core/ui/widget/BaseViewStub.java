/*
 * A placeholder view that takes no space and draws nothing until something replaces it with a real
 * view. That happens when it is made VISIBLE or INVISIBLE, or when inflate or setStubView is
 * called. The replacement removes the stub from its parent and adds the real view at the same
 * index with the stub's layout params and optional target id. After inflate, a weak reference to
 * the inflated view lets later setVisibility calls be forwarded to it. An optional listener is
 * notified after each replacement.
 */
package com.dalvenix.core.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.dalvenix.core.CoreUtils;
import com.tianxin.xhx.core.R;

import java.lang.ref.WeakReference;

public class BaseViewStub extends View {

  /**
   * Id given to the replacement view. The XML default -1 equals NO_ID, which leaves the view's id
   * from its layout.
   */
  private int mInflatedId = NO_ID;
  /**
   * 0 means no layout is set, and inflate then throws.
   */
  private int mLayoutResource;

  @Nullable
  private LayoutInflater mInflater;

  @Nullable
  private OnInflateListener mInflateListener;


  /**
   * Set only by inflate, never by setStubView. While null, setVisibility acts on the stub itself.
   */
  @Nullable
  private WeakReference<View> mInflatedViewRef;

  public interface OnInflateListener {

    void onInflate(BaseViewStub stub, View inflated);
  }

  /**
   * This constructor skips init, so the stub is not set GONE and has no layout resource until the
   * setters are used.
   */
  public BaseViewStub(Context context) {
    super(context);
  }

  public BaseViewStub(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public BaseViewStub(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    final TypedArray a = getContext().obtainStyledAttributes(attrs,
        R.styleable.BaseViewStub);
    mInflatedId = a.getResourceId(R.styleable.BaseViewStub_stub_inflatedId, -1);
    mLayoutResource = a.getResourceId(R.styleable.BaseViewStub_stub_layout, 0);
    a.recycle();

    // Goes through the overridden setVisibility, but with GONE and no inflated view it only calls
    // super, so nothing is inflated.
    setVisibility(GONE);
    setWillNotDraw(true);
  }

  /**
   * Returns the id that will be assigned to the View expanded by this ViewStub.
   * If {@link View#NO_ID} is returned, the View generated
   * will retain the id from the layout file.
   *
   * @return The inflated id.
   */
  @IdRes
  public int getInflatedId() {
    return mInflatedId;
  }

  /**
   * Defines the id that will be assigned to the View expanded by this ViewStub. If
   * {@link View#NO_ID} is specified,
   * the View generated will retain the id from the layout file.
   *
   * @param inflatedId The inflated id.
   */
  public void setInflatedId(@IdRes int inflatedId) {
    mInflatedId = inflatedId;
  }

  @LayoutRes
  public int getLayoutResource() {
    return mLayoutResource;
  }

  public void setLayoutResource(@LayoutRes int layoutResource) {
    mLayoutResource = layoutResource;
  }

  public void setLayoutInflater(LayoutInflater inflater) {
    mInflater = inflater;
  }

  @Nullable
  public LayoutInflater getLayoutInflater() {
    return mInflater;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(0, 0);
  }

  @Override
  public void draw(Canvas canvas) {
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
  }

  @Override
  public void setVisibility(int visibility) {
    // Once inflated, visibility changes go to the real view. If that view has been collected, the
    // call throws.
    if (mInflatedViewRef != null) {
      View view = mInflatedViewRef.get();
      if (view != null) {
        view.setVisibility(visibility);
      } else {
        throw new IllegalStateException("setVisibility called on un-referenced view");
      }
    } else {
      super.setVisibility(visibility);
      // Only VISIBLE or INVISIBLE trigger inflation, and GONE never does. The stub's own
      // visibility is set first.
      if (visibility == VISIBLE || visibility == INVISIBLE) {
        inflate();
      }
    }
  }

  public void setStubView(View view) {
    final ViewParent viewParent = getParent();
    // Returns silently when there is no view or the stub is not yet inside a ViewGroup.
    if (view == null || viewParent == null || !(viewParent instanceof ViewGroup)) {
      return;
    }
    // A view that already has a parent is reported through crashIfDebug and left untouched.
    if (view.getParent() != null) {
      CoreUtils.crashIfDebug("parent != null");
      return;
    }
    if (mInflatedId != NO_ID) {
      view.setId(mInflatedId);
    }

    final ViewGroup parent = (ViewGroup) viewParent;
    // The index is read before removal, so a stub at index 2 leaves the new view at index 2.
    final int index = parent.indexOfChild(this);
    parent.removeViewInLayout(this);

    // Reuses the stub's own LayoutParams so the layout attributes written for the stub apply to
    // the new view.
    final ViewGroup.LayoutParams layoutParams = getLayoutParams();
    if (layoutParams != null) {
      parent.addView(view, index, layoutParams);
    } else {
      parent.addView(view, index);
    }
    if (mInflateListener != null) {
      mInflateListener.onInflate(this, view);
    }
  }

  /**
   * When visibility changed to VISIBLE or INVISIBLE, this method is called to inflate view.
   */
  public View inflate() {
    final ViewParent viewParent = getParent();

    if (viewParent != null && viewParent instanceof ViewGroup) {
      if (mLayoutResource != 0) {
        final ViewGroup parent = (ViewGroup) viewParent;
        // An inflater set through setLayoutInflater takes priority over one derived from the
        // context.
        final LayoutInflater factory = mInflater == null ? LayoutInflater.from(getContext())
            : mInflater;
        // Passing the parent with attachToRoot false lets the inflated root get layout params for
        // this parent without adding it yet.
        final View view = factory.inflate(mLayoutResource, parent, false);

        if (mInflatedId != NO_ID) {
          view.setId(mInflatedId);
        }

        final int index = parent.indexOfChild(this);
        parent.removeViewInLayout(this);

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
          parent.addView(view, index, layoutParams);
        } else {
          parent.addView(view, index);
        }

        // Held weakly because the stub, now out of the hierarchy, should not keep the inflated
        // view alive.
        mInflatedViewRef = new WeakReference<>(view);
        if (mInflateListener != null) {
          mInflateListener.onInflate(this, view);
        }

        return view;
      } else {
        throw new IllegalArgumentException("ViewStub must have a valid layoutResource");
      }
    } else {
      throw new IllegalStateException("ViewStub must have a non-null ViewGroup viewParent");
    }
  }

  public void setOnInflateListener(@Nullable OnInflateListener inflateListener) {
    mInflateListener = inflateListener;
  }
}
