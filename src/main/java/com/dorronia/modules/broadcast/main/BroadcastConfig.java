package com.dorronia.modules.broadcast.main;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable broadcast configuration, created through {@link Builder}.
 */
public final class BroadcastConfig implements Parcelable {
    /**
     * Instances are rebuilt through the Parcel constructor, which must read fields in the same
     * order writeToParcel writes them.
     */
    public static final Creator<BroadcastConfig> CREATOR = new Creator<BroadcastConfig>() {
        @Override
        public BroadcastConfig createFromParcel(Parcel in) {
            return new BroadcastConfig(in);
        }

        @Override
        public BroadcastConfig[] newArray(int size) {
            return new BroadcastConfig[size];
        }
    };
    /**
     * These fields are assigned only in the two constructors and have no setters, so a built
     * config does not change afterwards.
     */
    private int color;
    private boolean flagA;
    private boolean flagB;
    private boolean flagC;
    private boolean flagD;
    private int cameraId;
    private String title;
    private String url;
    private String subtitle;
    private String description;

    /**
     * Instantiates a new configuration from the builder's values.
     *
     * @param builder the builder
     */
    private BroadcastConfig(Builder builder) {
        color = builder.color;
        flagA = builder.flagA;
        flagB = builder.flagB;
        flagC = builder.flagC;
        flagD = builder.flagD;
        cameraId = builder.cameraId;
        title = builder.title;
        url = builder.url;
        subtitle =builder.subtitle;
        description = builder.description;
    }

    /**
     * Reads color, the four flag bytes, cameraId, then title, url, subtitle and description. The
     * order must match writeToParcel field for field, or values land in the wrong fields.
     */
    protected BroadcastConfig(Parcel in) {
        color = in.readInt();
        // Any nonzero byte reads as true, and writeToParcel only ever writes 0 or 1.
        flagA = in.readByte() != 0;
        flagB = in.readByte() != 0;
        flagC = in.readByte() != 0;
        flagD = in.readByte() != 0;
        cameraId = in.readInt();
        // A null string written by writeToParcel comes back as null, not as the builder's empty
        // default.
        title = in.readString();
        url =in.readString();
        subtitle =in.readString();
        description =in.readString();
    }

    public int getColor() {
        return color;
    }

    public boolean isBroadcaster() {
        return flagA;
    }

    public boolean useExternalCamera() {
        return flagB;
    }

    public boolean isArchiveEnabled() {
        return flagC;
    }

    public boolean isHighQuality() {
        return flagD;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSessionToken() {
        return description;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A change to the order or types here needs the same change in the Parcel constructor.
        dest.writeInt(color);
        dest.writeByte((byte) (flagA ? 1 : 0));
        dest.writeByte((byte) (flagB ? 1 : 0));
        dest.writeByte((byte) (flagC ? 1 : 0));
        dest.writeByte((byte) (flagD ? 1 : 0));
        dest.writeInt(cameraId);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(subtitle);
        dest.writeString(description);
    }

    /**
     * The type Builder.
     */
    public static final class Builder {
        /**
         * "#52A7FF" has no alpha digits, so it parses to the opaque ARGB value 0xFF52A7FF.
         */
        private int color = Color.parseColor("#52A7FF");
        private boolean flagA = false;
        private boolean flagB = false;
        private boolean flagC = false;
        private boolean flagD = false;
        /**
         * Stays -1 unless setServerUserId is called.
         */
        private int cameraId = -1;
        /**
         * The strings start empty, but the setters accept null and store it as given.
         */
        private String title ="";
        private String url ="";
        private String subtitle ="";
        private String description ="";


        /**
         * Sets color.
         *
         * @param color the color
         * @return the builder
         */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * Sets flag A.
         *
         * @param flagA the flag A
         * @return the builder
         */
        public Builder setBroadcaster(boolean flagA) {
            this.flagA = flagA;
            return this;
        }

        /**
         * Sets flag B.
         *
         * @param flagB the flag B
         * @return the builder
         */
        public Builder setUsbCamera(boolean flagB) {
            this.flagB = flagB;
            return this;
        }

        /**
         * Sets flag C.
         *
         * @param flagC the flag C
         * @return the builder
         */
        public Builder setArchive(boolean flagC) {
            this.flagC = flagC;
            return this;
        }

        /**
         * Sets flag D.
         *
         * @param flagD the flag D
         * @return the builder
         */
        public Builder setHdMode(boolean flagD) {
            this.flagD = flagD;
            return this;
        }

        /**
         * Sets the CameraId
         *
         * @param cameraId the cameraId
         * @return the builder
         */
        public Builder setServerUserId(int cameraId) {
            this.cameraId = cameraId;
            return this;
        }

        /**
         * Sets title.
         *
         * @param title the title
         * @return the Builder
         */
        public Builder setRole(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets url.
         *
         * @param url the url
         * @return  the Builder
         */
        public Builder setBroadcasterId(String url) {
            this.url = url;
            return this;
        }

        /**
         * Sets subtitle.
         *
         * @param subtitle the subtitle
         * @return the builder
         */
        public Builder setAddress(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        /**
         * Sets description.
         *
         * @param description the description
         * @return the builder
         */
        public Builder setSessionToken(String description) {
            this.description = description;
            return this;
        }

        /**
         * Build.
         *
         * @return the broadcast configuration
         */
        public BroadcastConfig build() {
            // Copies the builder's current values. One builder can produce several configs, and
            // later setter calls do not affect configs already built.
            return new BroadcastConfig(this);
        }
    }
}
