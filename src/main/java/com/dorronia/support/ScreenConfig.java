/*
 * Reads screen and colour settings from JSON and carries them between components as a Parcelable.
 * parseJson fills the fields from fixed keys and treats every key containing "screen" whose value
 * is 1 as an active screen, taken in the order json.names() returns them. getScreenMap then gives
 * each active screen a position, with the landing page first. The colour getters parse the stored
 * colour strings on every call. The parcel holds the ten flags first and then the other fields,
 * and the Parcel constructor must read them back in exactly that order.
 */
package com.dorronia.support;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenConfig implements Parcelable {

    /**
     * Starts as the JSON count that sizes both arrays; after parsing it holds the number of
     * screens found active, at least 1.
     */
    private int activeScreens;
    private String landingPage;
    private String themeColor;
    private String textColor;
    private boolean colorUpdate;
    private boolean publicNetwork;

    private String[] screenNames;
    /**
     * screenIndexes[k] equals k in every filled slot, so looking one up by position returns that
     * position.
     */
    private int [] screenIndexes;

    private boolean flagA;
    private boolean flagB;
    private boolean flagC;
    private boolean flagD;
    private boolean flagE;
    private boolean flagF;
    private boolean flagG;
    private boolean flagH;
    private boolean flagI;
    private boolean flagJ;

    public ScreenConfig(String json) throws JSONException {
        parseJson(new JSONObject(json));
    }

    public ScreenConfig(JSONObject json) throws JSONException {
        parseJson(json);
    }

    private void parseJson(JSONObject json) throws JSONException {
        // getInt and getString throw JSONException when a key is missing or cannot be converted,
        // so every key read here is required.
        this.activeScreens = json.getInt("num_of_active_screens");
        this.publicNetwork = json.getInt("public_network") == 1;
        this.landingPage = json.getString("landing_page");
        this.textColor = json.getString("text_color");
        this.themeColor = json.getString("theme_color");
        this.colorUpdate = json.getInt("color_update") == 1;

        JSONArray jsonArray = json.names();
        int total = jsonArray.length();
        this.screenNames = new String[this.activeScreens];
        this.screenIndexes = new int[this.activeScreens];
        // j counts the active screens stored so far and is the next free slot.
        int j = 0;
        for (int i=0; i<total; i++) {
            String name = jsonArray.getString(i);
            // Matches any key that contains "screen"; for example, a key "home_screen" set to 1
            // takes the next slot. The count key also matches, which is why it is excluded by
            // name. More active keys than num_of_active_screens make the array write throw
            // ArrayIndexOutOfBoundsException.
            if (name.contains("screen")) {
                if (!name.equals("num_of_active_screens")) {
                    boolean active = json.getInt(name) == 1;
                    if (active) {
                        this.screenNames[j] = name;
                        this.screenIndexes[j] = j;
                        j++;
                    }
                }
            }
        }
        // Only the keys found active count, should the JSON declare more; the landing page shows
        // in any case.
        this.activeScreens = Math.max(j, 1);
    }

    public int getActiveScreens() {
        return activeScreens;
    }

    public String getLandingPage() {
        return landingPage;
    }

    // The landing page always gets position 0, the other screens follow in order.
    public HashMap<String, Integer> getScreenMap() {
        // For example, with active names [home, news, map] and landing page news, the map holds
        // news→0, home→screenIndexes[1]=1 and map→screenIndexes[2]=2. With more than one screen
        // active, the landing page must be among the names, or j runs past the array. With count 1
        // the map holds only the landing page.
        int count = this.activeScreens;
        HashMap<String, Integer> map = new HashMap<>(count);
        map.put(landingPage, 0);
        if (count > 1) {
            int j = 1;
            for (int i=0; i<count; i++) {
                String name = this.screenNames[i];
                if (!name.equals(landingPage)) {
                    map.put(name, this.screenIndexes[j]);
                    j++;
                }
            }
        }
        return map;
    }

    public int getTextColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as a
        // hex value without the leading #.
        return Color.parseColor(this.textColor);
    }

    /**
     * Reads fields in the order writeToParcel writes them; changing either order alone misaligns
     * every field after the change.
     */
    protected ScreenConfig(Parcel in) {
        this.flagA = in.readByte() != 0;
        this.flagB = in.readByte() != 0;
        this.flagC = in.readByte() != 0;
        this.flagD = in.readByte() != 0;
        this.flagE = in.readByte() != 0;
        this.flagF = in.readByte() != 0;
        this.flagG = in.readByte() != 0;
        this.flagH = in.readByte() != 0;
        this.flagI = in.readByte() != 0;
        this.flagJ = in.readByte() != 0;
        this.publicNetwork = in.readByte() != 0;
        this.colorUpdate = in.readByte() != 0;
        this.activeScreens = in.readInt();
        this.landingPage = in.readString();
        this.themeColor = in.readString();
        this.textColor = in.readString();
        this.screenNames = in.createStringArray();
        this.screenIndexes = in.createIntArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getThemeColor() {
        return Color.parseColor(this.themeColor);
    }

    /**
     * Scales each RGB channel to 65%, truncating, and keeps alpha. For example, #FF8040 (255, 128,
     * 64) becomes (165, 83, 41).
     */
    public int getDarkThemeColor() {
        int color = getThemeColor();
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int darRed = (int) (r * 0.65f);
        int darRedNew = Math.max(darRed, 0);
        int darGreen = (int) (g * 0.65f);
        int darGreenNew = Math.max(darGreen, 0);
        int darBlue = (int) (b * 0.65f);
        int darBlueNew = Math.max(darBlue, 0);
        return Color.argb(a, darRedNew, darGreenNew, darBlueNew);
    }

    public boolean isColorUpdate() {
        return colorUpdate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.flagA ? 1 : 0));
        dest.writeByte((byte) (this.flagB ? 1 : 0));
        dest.writeByte((byte) (this.flagC ? 1 : 0));
        dest.writeByte((byte) (this.flagD ? 1 : 0));
        dest.writeByte((byte) (this.flagE ? 1 : 0));
        dest.writeByte((byte) (this.flagF ? 1 : 0));
        dest.writeByte((byte) (this.flagG ? 1 : 0));
        dest.writeByte((byte) (this.flagH ? 1 : 0));
        dest.writeByte((byte) (this.flagI ? 1 : 0));
        dest.writeByte((byte) (this.flagJ ? 1 : 0));
        dest.writeByte((byte) (this.publicNetwork ? 1 : 0));
        dest.writeByte((byte) (this.colorUpdate ? 1 : 0));
        dest.writeInt(this.activeScreens);
        dest.writeString(this.landingPage);
        dest.writeString(this.themeColor);
        dest.writeString(this.textColor);
        dest.writeStringArray(this.screenNames);
        dest.writeIntArray(this.screenIndexes);
    }

    /**
     * Android looks this field up by name to rebuild instances from a Parcel.
     */
    public static final Creator<ScreenConfig> CREATOR = new Creator<ScreenConfig>() {
        @Override
        public ScreenConfig createFromParcel(Parcel in) {
            return new ScreenConfig(in);
        }

        @Override
        public ScreenConfig[] newArray(int size) {
            return new ScreenConfig[size];
        }
    };
}
