package me.welretor.events;

/**
 * Posted sticky with the status of the leads sync, so a screen opened later still sees it.
 */
public class ApiSyncEvent {

    private final ApiSyncStatus mApiSyncStatus;

    public ApiSyncEvent(ApiSyncStatus apiSyncStatus) {
        mApiSyncStatus = apiSyncStatus;
    }

    public ApiSyncStatus getApiSyncStatus() {
        return mApiSyncStatus;
    }
}
