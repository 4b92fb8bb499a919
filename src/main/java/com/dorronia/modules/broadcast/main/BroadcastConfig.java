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
    private boolean broadcaster;
    private boolean usbCamera;
    private boolean archiveEnabled;
    private boolean hdMode;
    private int serverUserId;
    private String role;
    private String broadcasterId;
    private String address;
    private String sessionToken;

    /**
     * Instantiates a new configuration from the builder's values.
     *
     * @param builder the builder
     */
    private BroadcastConfig(Builder builder) {
        color = builder.color;
        broadcaster = builder.broadcaster;
        usbCamera = builder.usbCamera;
        archiveEnabled = builder.archiveEnabled;
        hdMode = builder.hdMode;
        serverUserId = builder.serverUserId;
        role = builder.role;
        broadcasterId = builder.broadcasterId;
        address =builder.address;
        sessionToken = builder.sessionToken;
    }

    /**
     * Reads color, the four flag bytes, serverUserId, role, broadcasterId, address, sessionToken. The
     * order must match writeToParcel field for field, or values land in the wrong fields.
     */
    protected BroadcastConfig(Parcel in) {
        color = in.readInt();
        // Any nonzero byte reads as true, and writeToParcel only ever writes 0 or 1.
        broadcaster = in.readByte() != 0;
        usbCamera = in.readByte() != 0;
        archiveEnabled = in.readByte() != 0;
        hdMode = in.readByte() != 0;
        serverUserId = in.readInt();
        // A null string written by writeToParcel comes back as null, not as the builder's empty
        // default.
        role = in.readString();
        broadcasterId =in.readString();
        address =in.readString();
        sessionToken =in.readString();
    }

    public int getColor() {
        return color;
    }

    public boolean isBroadcaster() {
        return broadcaster;
    }

    public boolean useExternalCamera() {
        return usbCamera;
    }

    public boolean isArchiveEnabled() {
        return archiveEnabled;
    }

    public boolean isHighQuality() {
        return hdMode;
    }

    public String getRole() {
        return role;
    }

    public String getBroadcasterId() {
        return broadcasterId;
    }

    public String getAddress() {
        return address;
    }

    public String getSessionToken() {
        return sessionToken;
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
        dest.writeByte((byte) (broadcaster ? 1 : 0));
        dest.writeByte((byte) (usbCamera ? 1 : 0));
        dest.writeByte((byte) (archiveEnabled ? 1 : 0));
        dest.writeByte((byte) (hdMode ? 1 : 0));
        dest.writeInt(serverUserId);
        dest.writeString(role);
        dest.writeString(broadcasterId);
        dest.writeString(address);
        dest.writeString(sessionToken);
    }

    /**
     * The type Builder.
     */
    public static final class Builder {
        /**
         * "#52A7FF" has no alpha digits, so it parses to the opaque ARGB value 0xFF52A7FF.
         */
        private int color = Color.parseColor("#52A7FF");
        private boolean broadcaster = false;
        private boolean usbCamera = false;
        private boolean archiveEnabled = false;
        private boolean hdMode = false;
        /**
         * Stays -1 unless setServerUserId is called.
         */
        private int serverUserId = -1;
        /**
         * The strings start empty, but the setters accept null and store it as given.
         */
        private String role ="";
        private String broadcasterId ="";
        private String address ="";
        private String sessionToken ="";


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
         * Sets whether this device broadcasts.
         *
         * @param broadcaster true for the broadcaster
         * @return the builder
         */
        public Builder setBroadcaster(boolean broadcaster) {
            this.broadcaster = broadcaster;
            return this;
        }

        /**
         * Sets whether the USB camera is used.
         *
         * @param usbCamera true to use the USB camera
         * @return the builder
         */
        public Builder setUsbCamera(boolean usbCamera) {
            this.usbCamera = usbCamera;
            return this;
        }

        /**
         * Sets whether the broadcast is archived.
         *
         * @param archiveEnabled true to archive
         * @return the builder
         */
        public Builder setArchive(boolean archiveEnabled) {
            this.archiveEnabled = archiveEnabled;
            return this;
        }

        /**
         * Sets HD mode.
         *
         * @param hdMode true for HD
         * @return the builder
         */
        public Builder setHdMode(boolean hdMode) {
            this.hdMode = hdMode;
            return this;
        }

        /**
         * Sets the server user id.
         *
         * @param serverUserId the server user id
         * @return the builder
         */
        public Builder setServerUserId(int serverUserId) {
            this.serverUserId = serverUserId;
            return this;
        }

        /**
         * Sets role.
         *
         * @param role the role
         * @return the Builder
         */
        public Builder setRole(String role) {
            this.role = role;
            return this;
        }

        /**
         * Sets the broadcaster id.
         *
         * @param broadcasterId the broadcaster id
         * @return  the Builder
         */
        public Builder setBroadcasterId(String broadcasterId) {
            this.broadcasterId = broadcasterId;
            return this;
        }

        /**
         * Sets address.
         *
         * @param address the address
         * @return the builder
         */
        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        /**
         * Sets the session token.
         *
         * @param sessionToken the session token
         * @return the builder
         */
        public Builder setSessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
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
