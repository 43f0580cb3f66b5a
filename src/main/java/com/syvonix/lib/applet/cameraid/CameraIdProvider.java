/*
 * Describes a source of camera ids for a generic id type. The source exposes one front and one
 * back id, a default id, and an availability check. The static helpers in CameraIds are built only
 * on those interface methods, and AvailableCameraIds is the value pair that getAvailableIds
 * returns.
 */
package com.syvonix.lib.applet.cameraid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public interface CameraIdProvider<ID> {

    @NotNull
    AvailableCameraIds<ID> getAvailableIds();

    ID getDefaultId();

    /**
     * The meaning of "available" is left to each implementation; isDefaultIdAvailable simply feeds
     * getDefaultId into it.
     */
    boolean isIdAvailable(ID id);

    final class CameraIds {
        public static <ID> boolean isDefaultIdAvailable(CameraIdProvider<ID> provider) {
            return provider.isIdAvailable(provider.getDefaultId());
        }

        /**
         * True when id equals either the back or the front id. Intrinsics.areEqual compares
         * null-safely, so a null id matches a null entry. getAvailableIds is called once per side.
         */
        public static <ID> boolean containsId(CameraIdProvider<ID> provider, ID id) {
            return Intrinsics.areEqual(provider.getAvailableIds().getFacingBack(), id) ||
                    Intrinsics.areEqual(provider.getAvailableIds().getFacingFront(), id);
        }
    }

    final class Holder {
        static final Holder INSTANCE = new Holder();

        private Holder() {
        }
    }

    /**
     * Immutable pair of front and back ids with value-based equality, so two pairs holding equal
     * ids compare equal and hash alike.
     */
    final class AvailableCameraIds<ID> {
        //region property facingFront: ID
        private final ID facingFront;

        public final ID getFacingFront() {
            return this.facingFront;
        }
        //endregion

        //region property facingBack: ID
        private final ID facingBack;

        public final ID getFacingBack() {
            return this.facingBack;
        }
        //endregion

        public AvailableCameraIds(ID facingFront, ID facingBack) {
            this.facingFront = facingFront;
            this.facingBack = facingBack;
        }

        /**
         * Equal only to another AvailableCameraIds whose two ids are each equal; the generic type
         * argument is not checked.
         */
        public boolean equals(@Nullable Object other) {
            if (this != other) {
                if (other instanceof AvailableCameraIds) {
                    AvailableCameraIds<?> that = (AvailableCameraIds<?>) other;
                    if (Intrinsics.areEqual(this.facingFront, that.facingFront) &&
                            Intrinsics.areEqual(this.facingBack, that.facingBack)) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * Computed as 31*hash(front) + hash(back), with null counting as 0. For example, Integer
         * ids front=1 and back=0 give 31.
         */
        public int hashCode() {
            int backHash = 0;
            Object value = this.facingFront;
            int frontHash = (value != null ? value.hashCode() : 0) * 31;
            value = this.facingBack;
            if (value != null) {
                backHash = value.hashCode();
            }

            return frontHash + backHash;
        }

        @NotNull
        public String toString() {
            return "AvailableCameraIds(facingFront=" + this.facingFront + ", facingBack=" + this.facingBack + ")";
        }
    }

}
