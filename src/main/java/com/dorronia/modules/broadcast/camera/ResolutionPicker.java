package com.dorronia.modules.broadcast.camera;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This helper class finds suitable preview sizes among the sizes a camera supports.
 */
public class ResolutionPicker {
    private android.support.v4.util.ArrayMap<String, String> sizeMap;
    private final String[] knownSizes = new String[] {
            "3840x2160",
            "2560x1440",
            "1920x1200",
            "1920x1080",
            "1680x1050",
            "1600x900",
            "1440x900",
            "1280x960",
            "1280x800",
            "1280x720",
            "1152x864",
            "1024x768",
            "800x600",
            "640x480",
            "352x288",
            "320x240",
            "176x144",
            "160x120"
    };

    private final int knownSizeCount = knownSizes.length;

    public ResolutionPicker() {
        initSizeMap();
    }

    private void initSizeMap() {
        // Every known size starts as "", meaning unsupported; putSizes replaces that with the size
        // itself.
        sizeMap = new android.support.v4.util.ArrayMap<String, String>(knownSizeCount);
        for(int i = 0; i < knownSizeCount; i++) {
            sizeMap.put(knownSizes[i], "");
        }
    }

    private String pickHighestSize() {
        String result;
        String first = sizeMap.get("3840x2160");
        String second = sizeMap.get("2560x1440");
        if(!first.equals("")) {
            result = first;
        } else if(!second.equals("")) {
            result = second;
        } else {
            result = "";
        }

        return result;
    }

    private String pickMediumSize() {
        String result;
        String first = sizeMap.get("1920x1080");
        String second = sizeMap.get("1920x1200");
        String third = sizeMap.get("1280x720");
        String fourth = sizeMap.get("1280x960");
        String fifth = sizeMap.get("1280x800");

        // prefer 1920x1080, then the other HD sizes in a fixed order
        if(!first.equals("")) {
            result = first;
        } else if(!second.equals("")) {
            result = second;
        } else if(!third.equals("")) {
            result = third;
        } else if(!fourth.equals("")) {
            result = fourth;
        } else if(!fifth.equals("")) {
            result = fifth;
        } else {
            result = "";
        }

        return result;
    }

    private String pickLowSize() {
        String result;
        // 640x480 is preferred over the larger 800x600.
        String first = sizeMap.get("640x480");
        String second = sizeMap.get("800x600");
        String third = sizeMap.get("352x288");
        String fourth = sizeMap.get("320x240");
        String fifth = sizeMap.get("176x144");
        String sixth = sizeMap.get("160x120");

        if(!first.equals("")) {
            result = first;
        } else if(!second.equals("")) {
            result = second;
        } else if(!third.equals("")) {
            result = third;
        } else if(!fourth.equals("")) {
            result = fourth;
        } else if(!fifth.equals("")) {
            result = fifth;
        } else if(!sixth.equals("")) {
            result = sixth;
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Collects the size strings of all formats in the given JSON. On a parse
     * error "640x480" is added instead.
     *
     * @return an array of strings
     */
    private String[] parseFormats(String jsonStr) {
        // Sizes from every format are collected. Duplicates only mark the same key again.
        ArrayList<String> resList = new ArrayList<String>();

        try {
            JSONObject jObj = new JSONObject(jsonStr);
            JSONArray formatArray = jObj.getJSONArray("formats");
            int formatCount = formatArray.length();
            for(int i = 0; i < formatCount; i++) {
                JSONObject formatObj = formatArray.getJSONObject(i);
                JSONArray sizeArray = formatObj.getJSONArray("size");

                int sizeCount = sizeArray.length();
                for(int j = 0; j < sizeCount; j++) {
                    resList.add(sizeArray.getString(j));
                }
            }
        } catch(JSONException je) {
            // Sizes read before the error are kept and 640x480 is added to them.
            resList.add("640x480");
            je.printStackTrace();
        }

        return resList.toArray(new String[resList.size()]);
    }

    /**
     * Returns a resolution string (e.g. "1920x1080") based on the detected capabilities
     * of the camera and the requested tier, falling back to lower tiers. If no size
     * is found or the tier is unknown, an empty string is returned instead.
     *
     * @param tier 1001 = low, 1002 = medium, 1003 = high
     * @return a string formatted to widthxheight
     */
    public String getSizeForTier(int tier) {
        String result = "";

        // Tiers fall back 1003 to 1002 to 1001, and 1001 has no fallback, so the recursion always
        // ends. Any other tier returns "".
        switch(tier) {
            case 1003:
                result = pickHighestSize();
                if(result.equals("")) {
                    result = getSizeForTier(1002);
                }
                break;
            case 1002:
                result = pickMediumSize();
                if(result.equals("")) {
                    result = getSizeForTier(1001);
                }
                break;
            case 1001:
                result = pickLowSize();
                break;
        }

        return result;
    }

    /**
     * This method takes a string returned by UVCCamera's getSupportedSize method
     * and extracts the resolutions it finds there.
     *
     * @param jsonSizes the raw JSON string returned by the UVCCamera api
     */
    public void loadSizesFromJson(String jsonSizes) {
        putSizes(parseFormats(jsonSizes));
    }

    /**
     * This method marks the sizes of a generic string array as supported.
     *
     * @param passed the string array of sizes
     */
    public void putSizes(String[] passed) {
        // Sizes outside knownSizes are stored too, but no pick method ever looks them up.
        for(int i = 0; i < passed.length; i++) {
            String key = passed[i];
            sizeMap.put(key, key);
        }
    }

    public int parseWidth(String resStr) {
        int result;
        try {
            // For example, "1920x1080" gives 1920. A non-numeric part gives 640.
            result = Integer.valueOf(resStr.split("x")[0]);
        } catch(NumberFormatException nfe) {
            result = 640;
            nfe.printStackTrace();
        }

        return result;
    }

    public int parseHeight(String resStr) {
        int result;

        try {
            // For example, "1920x1080" gives 1080. A non-numeric part gives 480.
            result = Integer.valueOf(resStr.split("x")[1]);
        } catch(NumberFormatException nfe) {
            result = 480;
            nfe.printStackTrace();
        }

        return result;
    }
}
