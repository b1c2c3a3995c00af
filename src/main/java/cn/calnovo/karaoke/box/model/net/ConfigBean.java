/*
 * Holds the configuration as public fields plus three nested types: NumberLimit for the order
 * limit, UpdateBean for app and ROM updates, and LaunchPage for the splash. Only UpdateBean is
 * Parcelable, so it alone of these can be put into an Intent or Bundle. Its Parcel constructor and
 * writeToParcel must read and write fields in the same order.
 */
package cn.calnovo.karaoke.box.model.net;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app configuration answered by "config".
 */
public class ConfigBean {
    public long cacheSize;
    public long currentTime;
    public int advState;
    public int channelState;
    public long deviceStatus;
    public int localMusicEnabled;
    public boolean h265;
    public boolean gray;
    public NumberLimit number_limit;
    public UpdateBean app_update;
    public UpdateBean rom_update;
    public LaunchPage launch_page;

    /**
     * Song-order limit for users without VIP: type 1 counts orders (current of total), type 2
     * counts distinct songs (currentSerialNo, comma separated).
     */
    public static class NumberLimit {
        public boolean isOpen;
        public int type;
        public int total;
        public int current;
        public String currentSerialNo;
    }

    /**
     * An app or ROM update; forceUpdate "1" forces it.
     */
    public static class UpdateBean implements Parcelable {
        public String version;
        public String fileMd5;
        public String remark;
        public String downloadAddress;
        public String forceUpdate;
        public long fileSize;
        public boolean isAppUpdate;

        public UpdateBean() {
        }

        /**
         * Reads in exactly the order writeToParcel writes: five strings, then the long size, then
         * one byte. Reordering either side alone shifts every later field.
         */
        protected UpdateBean(Parcel in) {
            version = in.readString();
            fileMd5 = in.readString();
            remark = in.readString();
            downloadAddress = in.readString();
            forceUpdate = in.readString();
            fileSize = in.readLong();
            // The boolean travels as a byte: the write side stores 1 or 0, and any nonzero byte
            // reads back as true.
            isAppUpdate = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(version);
            dest.writeString(fileMd5);
            dest.writeString(remark);
            dest.writeString(downloadAddress);
            dest.writeString(forceUpdate);
            dest.writeLong(fileSize);
            dest.writeByte((byte) (isAppUpdate ? 1 : 0));
        }

        @Override
        public int describeContents() {
            // Returns 0 because the bean writes no file descriptors, so it needs no special
            // contents flag.
            return 0;
        }

        /**
         * Android looks up this public static CREATOR field by name to rebuild beans from a
         * Parcel; newArray sizes arrays of them.
         */
        public static final Creator<UpdateBean> CREATOR = new Creator<UpdateBean>() {
            @Override
            public UpdateBean createFromParcel(Parcel in) {
                return new UpdateBean(in);
            }

            @Override
            public UpdateBean[] newArray(int size) {
                return new UpdateBean[size];
            }
        };
    }

    /**
     * The launch page shown by the splash: a video or a picture, for showTime seconds.
     */
    public static class LaunchPage {
        public String videoAddress;
        public String videoFileMD5;
        public String pictureAddress;
        /**
         * Kept as a String, so a caller must parse it into seconds and handle null or non-numeric
         * text.
         */
        public String showTime;
        public String durationText;
        public String actionTarget;
    }
}
