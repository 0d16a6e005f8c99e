/*
 * Reports the result of a voice call. The constructor sets the result type, call ID, duration and
 * whether this is a finish callback. An optional cusSysAction can be attached afterwards. Every
 * field has a getter and a setter, and the class does no checks or conversions of its own.
 */
package ctrip.android.imbridge.model.voip;

/**
 * 语音、电话结果
 */
public class CTIMVoIPResult {
    private VoIPResultType resultType;
    private String callId;
    /**
     * time duration of call*/
    private long duration;
    private boolean isFinishCallback;

    public CTIMVoIPResult(VoIPResultType resultType, String callId, long duration, boolean isFinishCallback){
        this.resultType = resultType;
        this.callId = callId;
        this.duration = duration;
        this.isFinishCallback = isFinishCallback;
    }

    /**
     * The constructor does not set this field, so it stays null until setCusSysAction is called.
     */
    private String cusSysAction;

    public String getCusSysAction() {
        return cusSysAction;
    }

    public void setCusSysAction(String cusSysAction) {
        this.cusSysAction = cusSysAction;
    }

    public VoIPResultType getResultType() {
        return resultType;
    }

    public void setResultType(VoIPResultType resultType) {
        this.resultType = resultType;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isFinishCallback() {
        return isFinishCallback;
    }

    public void setFinishCallback(boolean finishCallback) {
        isFinishCallback = finishCallback;
    }
}
