/*
 * Loads a per-pack usage list once per process and turns it into a map from each entry's uuid to a
 * PackUsageEntry, along with an average usage and the newest entry timestamp. loadCache fixes the
 * local file path, then buildUsageMap asks loadUsageObject for the JSON. A valid local file is
 * kept unless the bundled asset list has a higher version, and a missing or invalid local file is
 * replaced by a copy of the asset. A list counts as valid only when usageList has more than five
 * entries, and the map is built only when the allowPackUsageSorting setting is true.
 */
package app.progress;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppUtils;
import app.core.SettingManager;

public class PackUsageCache {
    /**
     * Set only by the first call to initialize; later calls keep this instance and its original
     * context.
     */
    private static PackUsageCache instance;
    private Context context;
    private String filePath = "";
    private String assetPath = "assets/lists/DefaultPackUsageList.json";
    private long lastUpdatedTime = 0L;
    private int averageUsage = 0;
    private long maxTimestamp = 0L;
    private Map<String, PackUsageEntry> usageMap = null;

    private PackUsageCache(Context context)
    {
        this.context = context;
        loadCache();
    }

    public static void initialize(Context context)
    {
        if (instance==null)
        {
            instance = new PackUsageCache(context);
        }
    }

    /**
     * filePath must be set before buildUsageMap runs, since loadUsageObject reads, deletes and
     * writes that file; any exception leaves usageMap null.
     */
    private void loadCache()
    {
        try
        {
            filePath = AppUtils.getUsageDirectory(context)+"/PackUsageList.data";

            usageMap = buildUsageMap();
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns the parsed object only when the file exists, has content, still has content after
     * the optional decrypt step, parses, and holds a usageList of more than five entries; a list
     * of exactly five is logged as invalid and returns null. A missing or empty file, or any
     * exception, returns null without the invalid-list warning.
     */
    private JSONObject readUsageJson(String path, boolean isEncrypted)
    {
        try {
            if (AppUtils.fileExists(context, path))
            {
                String jsonContent = AppUtils.readFile(context, path);
                if (jsonContent!=null && jsonContent.length()>0)
                {
                    if (isEncrypted)
                    {
                        jsonContent = AppUtils.decrypt("PACK_USAGE_KEY_PLACEHOLDER", jsonContent);
                    }
                    if (jsonContent!=null && jsonContent.length()>0)
                    {
                        JSONObject usageJson = new JSONObject(jsonContent);
                        if (usageJson.has("usageList"))
                        {
                            if (usageJson.getJSONArray("usageList")!=null
                                    && usageJson.getJSONArray("usageList").length()>5)
                            {
                                AppUtils.logInfo("PuzzlePacksUsageList", "we have a valid packUsage list");
                                return usageJson;
                            }
                        }
                        AppUtils.logWarning("PuzzlePacksUsageList", "we have an invalid list!!", new Exception("PuzzlePacksUsageList -> getJSONObjectFromFile"));

                        return null;
                    }
                }
            }

        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
        return null;
    }

    /**
     * Returns null and leaves averageUsage and lastUpdatedTime unchanged when no valid list is
     * found, when sorting by pack usage is switched off, or when any JSON read fails.
     */
    private Map<String, PackUsageEntry> buildUsageMap()
    {
        try
        {
            JSONObject usageJson = loadUsageObject();
            if (usageJson!=null)
            {
                JSONArray jsonArray = usageJson.getJSONArray("usageList");
                if (jsonArray!=null &&  jsonArray.length()>5)
                {
                    //only build the map if the setting allows sorting by pack usage
                    if (SettingManager.getInstance(context).getBoolean("allowPackUsageSorting", true)==true)
                    {
                        int totalUsage = 0;
                        lastUpdatedTime = usageJson.getLong("lastUpdatedTime");
                        Map<String, PackUsageEntry> dictMap  = new HashMap<String, PackUsageEntry>();

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject entryJson = jsonArray.getJSONObject(i);
                            if (entryJson!=null)
                            {
                                PackUsageEntry entry = new PackUsageEntry(entryJson);
                                totalUsage += entry.getUsage();

                                // maxTimestamp only ever grows, so it keeps the largest
                                // lastUpdated value seen.
                                if (entry.getLastUpdated()>maxTimestamp)
                                {
                                    maxTimestamp = entry.getLastUpdated();
                                }

                                // A repeated uuid overwrites the earlier map entry, but the usage
                                // of both entries has already been added to totalUsage.
                                dictMap.put(entryJson.getString("uuid"), entry);
                            }
                        }
                        // The float division keeps the fraction before rounding: a total of 37
                        // over 6 entries gives 6.17, which is stored as 6.
                        averageUsage = Math.round((float) totalUsage / jsonArray.length());
                        return dictMap;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppUtils.logException(ex);
        }
        return null;
    }

    private JSONObject loadUsageObject()
    {
        JSONObject packUsageList = readUsageJson(filePath, false);
        if (packUsageList == null)
        {
            //fall back to the bundled default list
            packUsageList = loadDefaultUsageList();
        }
        else
        {
            //use the bundled list instead if it has a newer version
            JSONObject defaultPackUsageList = updateFromDefault(packUsageList);
            if (defaultPackUsageList!=null)
            {
                packUsageList = defaultPackUsageList;
            }
        }
        return packUsageList;
    }

    /**
     * The local file is deleted before the asset is read, so if the asset is invalid no local file
     * remains and null is returned.
     */
    private JSONObject loadDefaultUsageList()
    {
        JSONObject packUsageList = null;
        try {
            //clear out any older file
            AppUtils.deleteFile(filePath);

            JSONObject defaultPackUsageList = readUsageJson(assetPath, false);
            if (defaultPackUsageList != null) {
                AppUtils.writeFile(filePath, defaultPackUsageList.toString());
                packUsageList = defaultPackUsageList;
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
        return packUsageList;
    }

    /**
     * Returns the asset list only when its version is strictly higher. With local version 3 and
     * asset version 4, the asset is written over the local file with lastUpdatedTime set to the
     * later of the two times. Equal or lower versions, or a missing version key, return null so
     * the caller keeps the local list.
     */
    private JSONObject updateFromDefault(JSONObject packUsageList)
    {
        try
        {
            JSONObject defaultPackUsageList = readUsageJson(assetPath, false);
            if (defaultPackUsageList!=null)
            {
                int previousVersion = packUsageList.getInt("version");
                int newVersion = defaultPackUsageList.getInt("version");

                if (newVersion > previousVersion)
                {
                    AppUtils.logInfo("PuzzlePacksUsageList", "updateCurrentPackUsageList -> old:" + previousVersion + " new:" + newVersion);

                    long lastModified = Math.max(packUsageList.getLong("lastUpdatedTime"), defaultPackUsageList.getLong("lastUpdatedTime"));
                    defaultPackUsageList.put("lastUpdatedTime", lastModified);
                    AppUtils.writeFile(filePath, defaultPackUsageList.toString());

                    return defaultPackUsageList;
                }
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
        }
        return null;
    }
}
