/*
 * Wraps a FitnessScoreSubmitResponse with an int status and a message string; accessors read and
 * write the fields directly, and nothing here interprets status or checks data for null.
 */
package cn.calnovo.karaoke.box.model.net;

public final class FitnessScoreSubmitResponseEnvelope {
	private FitnessScoreSubmitResponse data;
	private String msg;
	private int status;

	public final FitnessScoreSubmitResponse getData() {
		return this.data;
	}

	public final String getMsg() {
		return this.msg;
	}

	public final int getStatus() {
		return this.status;
	}

	public final void setData(FitnessScoreSubmitResponse data) {
		this.data = data;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final void setStatus(int status) {
		this.status = status;
	}
}
