/*
 * Declares the persistence operations for report events, each scoped by an app id. One method
 * reads events of one type back, and one takes a whole list of events. The insert, update, delete
 * and mark-sent methods each take the same eight leading fields followed by extra values and a
 * status. The extra values vary per variant. Implementations decide how these fields identify a
 * stored row, and a separate method accepts callback records of the marker type.
 */
package com.syvonix.lib.applet.report;

import com.syvonix.lib.applet.db.entity.ReportEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReportEventStore {
    /**
     * Empty marker type, so any class that implements it can be passed to registerCallback.
     */
    interface ReportRecord {}
    /**
     * May return null rather than an empty list, so callers have to handle null as its own case.
     */
    @Nullable
    List<ReportEvent> queryEvents(@NotNull String appId, int eventType);

    <T extends ReportRecord> void registerCallback(@NotNull T record);

    /**
     * The same eight leading fields start every insert, update, delete and mark-sent method, so a
     * caller can build them once and reuse them across variants.
     */
    void insertEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, long timeStamp, int status);

    /**
     * In this variant and in the sized and path variants, the extra values come after timeStamp.
     */
    void insertTimedEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, long timeStamp, long param, long param1, @NotNull String param2, int status);

    void insertSizedEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, long timeStamp, long param, @NotNull String param1, int status);

    void insertPathEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, long timeStamp, @NotNull String param, int status);

    void insertDetailedEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, long timeStamp, @NotNull String param, long param1, @NotNull String param2, @NotNull String param3, int status);

    /**
     * Here, and in the full variants below, the extra string values come before timeStamp, unlike
     * the variants above. Positional arguments must follow each signature exactly.
     */
    void insertLabeledEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, @NotNull String param, long timeStamp, int status);

    void insertFullEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, @NotNull String param, @NotNull String param1, long timeStamp, int status);

    void insertTimedFullEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, @NotNull String param, @NotNull String param1, long timeStamp, long param2, int status);

    void insertFullPathEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, @NotNull String param, @NotNull String param1, long timeStamp, @NotNull String param2, int status);

    /**
     * The wildcard lets a list of any ReportEvent subtype be passed without copying it into a
     * List<ReportEvent>.
     */
    void saveEvents(@NotNull String appId, @NotNull List<? extends ReportEvent> events);

    /**
     * Each update method has the same parameter list as the insert method of matching shape, so
     * the same argument set can be sent to either.
     */
    void updateEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, long timeStamp, int status);

    void updateLabeledEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, @NotNull String param, long timeStamp, int status);

    void updateFullEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, @NotNull String param, @NotNull String param1, long timeStamp, int status);

    void updateTimedFullEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, @NotNull String param, @NotNull String param1, long timeStamp, long param2, int status);

    /**
     * The delete and mark-sent methods take only the base fields with no extra values.
     */
    void deleteEvent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, long timeStamp, int status);

    void markEventSent(@NotNull String appId, @NotNull String userId, int eventType, boolean finEventFlag, @NotNull String deviceId, @NotNull String userIdByUser, @NotNull String finEventId, long timeStamp, int status);
}
