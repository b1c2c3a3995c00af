/*
 * Request body with one userUuid field. The empty constructor followed by setUserUuid and the
 * one-argument constructor give the same body.
 */
package cn.calnovo.karaoke.box.model.net;

/**
 * Body of user/score/fitness/bind: {"userUuid": ...}.
 */
public class FitnessTransferBindRequest {
    private String userUuid;

    public FitnessTransferBindRequest() {
    }

    public FitnessTransferBindRequest(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }
}
