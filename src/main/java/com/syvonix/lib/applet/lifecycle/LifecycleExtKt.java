/*
 * Gives a FragmentActivity a LifecycleRegistry. It looks for a headless LifecycleFragment under a
 * fixed tag in the activity's support fragment manager, adds one if none is found, and returns
 * that fragment's registry, so repeated calls on one activity share a single registry.
 */
package com.syvonix.lib.applet.lifecycle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class LifecycleExtKt {
   private static final String LIFECYCLE_FRAGMENT_TAG = "fin.lifecycle_fragment_tag";

   @NotNull
   public static final LifecycleRegistry getLifecycleRegistry(@NotNull FragmentActivity $this$lifecycleRegistry) {
      Intrinsics.checkNotNullParameter($this$lifecycleRegistry, "$this$lifecycleRegistry");
      FragmentManager fragmentManager = $this$lifecycleRegistry.getSupportFragmentManager();
      Fragment found = fragmentManager.findFragmentByTag("fin.lifecycle_fragment_tag");
      // A fragment under the tag that is not a LifecycleFragment is treated as absent, so a new
      // LifecycleFragment is added under the same tag.
      if (!(found instanceof LifecycleFragment)) {
         found = null;
      }

      LifecycleFragment fragment = (LifecycleFragment)found;
      if (fragment == null) {
         LifecycleFragment created = new LifecycleFragment();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         transaction.add(created, "fin.lifecycle_fragment_tag");
         // commitAllowingStateLoss lets the add go through even after the activity has saved its
         // state. The commit is queued, so the registry is returned before the fragment is
         // attached and receives its first callbacks.
         transaction.commitAllowingStateLoss();
         fragment = created;
      }

      return fragment.getLifecycleRegistry();
   }
}
