/*
 * Same envelope shape as the QR answer, with Data carrying the occupied int. Because occupied is a
 * primitive int, a value that was never set reads as 0, which is neither of the two documented
 * states.
 */
package cn.calnovo.karaoke.box.model.net;

/**
 * Answer of user/score/fitness/bind and its unbind; occupied is 1 when bound, 2 when unbound.
 */
public class FitnessTransferBindEnvelope {
    private int status;
    private String msg;
    private Data data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int occupied;

        public int getOccupied() {
            return occupied;
        }

        public void setOccupied(int occupied) {
            this.occupied = occupied;
        }
    }
}
