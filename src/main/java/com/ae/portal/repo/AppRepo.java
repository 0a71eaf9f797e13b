/*
 * Process-wide static state for the start-up flow and later screens: processJson loads the config
 * into it, and the public fields are also written directly, as the infra check's results are.
 * Values persist across calls, so a later load sees, and may keep, what an earlier one set.
 */
package com.ae.portal.repo;

import com.ae.portal.AppConfig;
import com.ae.portal.datamodel.FunctionMenuData;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** The portal's settings from the config JSON (appH5.json) and the infra domain list. */
public class AppRepo {
    public static String domainUrl = "";
    public static String firstDispatchDomain = "";
    public static String infraFastestDomain = "";
    // The infra speed check runs before the config is read, so it starts from this path.
    public static String checkUrlPath = "/check?t=";
    /**
     * Bare domains without a scheme, in config order.
     */
    public static List<String> dispatchDomainList = new ArrayList<>();
    public static boolean useInfraDispatchDomain = false;
    public static boolean useECResource = false;
    private static boolean showInfo = false;
    private static List<FunctionMenuData> functionMenuList = new ArrayList<>();

    public static String getDomainUrl() {
        return domainUrl;
    }

    public static List<String> getDispatchDomainList() {
        return dispatchDomainList;
    }

    public static String getCheckUrlPath() {
        return checkUrlPath;
    }

    public static boolean getUseECResource() {
        return useECResource;
    }

    public static boolean isShowInfo() {
        return showInfo;
    }

    public static List<FunctionMenuData> getFunctionMenuList() {
        return functionMenuList;
    }

    /** Takes the config; without infra its domains become the dispatch list and the first the home. */
    public static boolean processJson(JsonObject json, boolean useInfra) {
        // Without a domains key the config is rejected before any field changes.
        if (!json.has("domains")) {
            return false;
        }
        // With infra, the list and home come from the infra check, so the config's domains are
        // left out.
        if (!useInfra) {
            // Cleared first so a reload replaces the list instead of appending; an empty array
            // leaves the list empty and domainUrl as it was.
            dispatchDomainList.clear();
            for (JsonElement domain : json.getAsJsonArray("domains")) {
                dispatchDomainList.add(domain.getAsString());
            }
            if (!dispatchDomainList.isEmpty()) {
                firstDispatchDomain = dispatchDomainList.get(0);
                domainUrl = "https://" + firstDispatchDomain;
            }
        }
        if (json.has("checkUrlPath")) {
            checkUrlPath = json.get("checkUrlPath").getAsString();
        }
        // A missing showInfo means false.
        showInfo = json.has("showInfo") && json.get("showInfo").getAsBoolean();
        Gson gson = new Gson();
        // A missing functionMenu gives an empty list.
        functionMenuList = json.has("functionMenu")
                ? gson.fromJson(json.get("functionMenu"), new TypeToken<List<FunctionMenuData>>() {}.getType())
                : new ArrayList<>();
        List<JsonElement> demoGames = new ArrayList<>();
        if (json.has("demoGameList")) {
            json.getAsJsonArray("demoGameList").forEach(demoGames::add);
        }
        // Replaced on every load that passes the domains check, with an empty list when the key is
        // absent.
        AppConfig.getInstance().setDemoGameList(demoGames);
        return !domainUrl.isEmpty();
    }
}
