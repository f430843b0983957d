/*
 * Helpers for fragment stacks. One finds the topmost visible ISupportFragment; the other returns
 * an existing BaseFragment registered under its class's simple name, or creates a new one.
 */
package com.dalvenix.core.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentationMagician;

import com.dalvenix.core.log.L;
import com.dalvenix.core.ui.baseview.BaseFragment;

import java.util.List;

import me.yokeyword.fragmentation.ISupportFragment;

public class FragmentUtil {

  /**
   * 找出当前stack 栈顶可见的fragment
   */
  public static ISupportFragment getTopVisibleFragment(FragmentManager fragmentManager) {
    List<Fragment> fragmentList = FragmentationMagician.getActiveFragments(fragmentManager);
    if (fragmentList == null) {
      return null;
    }
    // Scans the active list from its end, so the last visible ISupportFragment wins. Fragments of
    // other types are skipped.
    for (int i = fragmentList.size() - 1; i >= 0; i--) {
      Fragment fragment = fragmentList.get(i);
      if (fragment instanceof ISupportFragment) {
        ISupportFragment supportFragment = (ISupportFragment) fragment;
        if (supportFragment.isSupportVisible()) {
          return supportFragment;
        }
      }
    }

    return null;
  }

  /**
   * 按类名查找已添加的 fragment，找不到则新建实例
   */
  public static BaseFragment getFragment(Class<?> clz, FragmentManager manager) {
    if (clz != null) {
      // The lookup tag is the class's simple name, so only fragments added under exactly that tag
      // are found.
      BaseFragment target = (BaseFragment) manager.findFragmentByTag(clz.getSimpleName());
      if (target == null) {
        try {
          // The new instance is returned without being added to the manager. If reflection fails,
          // the error is logged and null is returned.
          target = (BaseFragment) clz.newInstance();
          return target;
        } catch (InstantiationException e) {
          L.error("FragmentUtil", e.toString());
        } catch (IllegalAccessException e) {
          L.error("FragmentUtil", e.toString());
        }
      } else {
        return target;
      }
    }

    return null;
  }

}
