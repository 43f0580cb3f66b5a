/*
 * Forwards each of the six Fragment lifecycle callbacks to its own LifecycleRegistry as the
 * matching Lifecycle.Event. Each override calls the superclass first, so code holding the registry
 * can follow the host's lifecycle without being a fragment itself.
 */
package com.syvonix.lib.applet.lifecycle;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LifecycleFragment extends Fragment implements LifecycleRegistryOwner {
   /**
    * Created with the fragment and final, so a registry obtained once stays the same object for
    * the life of this fragment instance.
    */
   @NotNull
   private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry();

   @Override
   @NotNull
   public LifecycleRegistry getLifecycleRegistry() {
      return this.lifecycleRegistry;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Each event is sent after super returns, so the registry reports a state only once the
      // fragment itself has entered it, and ON_DESTROY comes after the fragment's own teardown.
      this.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      this.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
   }

   @Override
   public void onPause() {
      super.onPause();
      this.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
   }

   @Override
   public void onResume() {
      super.onResume();
      this.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
   }

   @Override
   public void onStart() {
      super.onStart();
      this.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_START);
   }

   @Override
   public void onStop() {
      super.onStop();
      this.getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
   }
}
