package com.syvonix.lib.applet.lifecycle;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.jetbrains.annotations.NotNull;

import v2.b_2;

public final class LifecycleExtKt {
   /**
    * The lookup and the add below use this same literal. They must match so later calls find the
    * fragment already added.
    */
   private static final String LIFECYCLE_FRAGMENT_TAG = "fin.lifecycle_fragment_tag";

   @NotNull
   public static final LifecycleRegistry getLifecycleRegistry(@NotNull FragmentActivity $this$lifecycleRegistry) {
      b_2.u($this$lifecycleRegistry, "$this$lifecycleRegistry");
      FragmentManager fragmentManager = $this$lifecycleRegistry.getSupportFragmentManager();
      Fragment found = fragmentManager.D("fin.lifecycle_fragment_tag");
      // A fragment of another type under this tag is treated as absent, and a new
      // LifecycleFragment is added.
      if (!(found instanceof LifecycleFragment)) {
         found = null;
      }

      LifecycleFragment fragment = (LifecycleFragment)found;
      if (fragment == null) {
         LifecycleFragment created = new LifecycleFragment();
         BackStackRecord backStackRecord = new BackStackRecord(fragmentManager);
         backStackRecord.e(0, created, "fin.lifecycle_fragment_tag", 1);
         backStackRecord.d();
         fragment = created;
      }

      // While the fragment stays registered under the tag, repeated calls return the same
      // registry.
      return fragment.getLifecycleRegistry();
   }
}
