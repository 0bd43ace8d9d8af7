// Stand-in for the Amazon In-App Purchasing client, which cannot be had here: it answers unpaid.
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final GetUserIdRequestStatus status;
    private final String userId;

    public GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
