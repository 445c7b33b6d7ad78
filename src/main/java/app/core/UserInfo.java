/*
 * Holds one signed-in user's profile and converts it to and from JSON, Google Sign-In accounts and
 * Facebook profile JSON. The profile is saved as the AuthenticatedUserInfo setting through
 * SettingManager. The constructor turns null arguments into "" and lower-cases the provider, so
 * every field is non-null after construction. Each factory returns null without an id, and
 * fromJson also needs a provider; isAuthenticated requires both, so saveToSettings writes JSON
 * only for a complete identity.
 */
package app.core;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;

public class UserInfo {

    /**
     * Stored lower-cased, so a provider of "Google" and one of "google" produce the same
     * uniqueUserId.
     */
    String provider = "";
    String fullName = "";
    String firstName = "";
    String lastName = "";
    String email = "";
    String uuid = "";
    String photoPath = "";
    /**
     * Not read by fromJson; loadFromSettings fills it from the separate FCMInstanceID setting.
     */
    String fcmToken = "";

    public UserInfo(
        String providerName,
        String completeName,
        String first,
        String last,
        String emailAddr,
        String userId,
        String photoUrl
    ) {
        super();
        provider = ((providerName == null) ? "" : providerName.toLowerCase());
        fullName = ((completeName == null) ? "" : completeName);
        firstName = ((first == null) ? "" : first);
        lastName = ((last == null) ? "" : last);
        email = ((emailAddr == null) ? "" : emailAddr);
        uuid = ((userId == null) ? "" : userId);
        photoPath = ((photoUrl == null) ? "" : photoUrl);
    }

    /**
     * Returns null without a context, when nothing is stored or when the stored profile is unreadable. The token comes from its own
     * setting, because fromJson does not read fcmToken.
     */
    public static UserInfo loadFromSettings(Context appContext) {
        if(appContext != null) {
            SettingManager settings = SettingManager.getInstance(appContext);
            String authInfo = settings.getString("AuthenticatedUserInfo", "");
            String token = settings.getString("FCMInstanceID", "");
            if(authInfo.length() > 0) {
                UserInfo loaded = UserInfo.fromJson(authInfo);
                if(loaded != null) {
                    loaded.setFcmToken(token);
                }
                return loaded;
            }
        }
        return null;
    }

    /**
     * A null id throws inside the try, is logged and gives null; an empty id also gives null.
     */
    public static UserInfo fromGoogleAccount(GoogleSignInAccount account) {
        if(account == null) {
            return null;
        }
        try {
            String display = account.getDisplayName();
            String first = account.getGivenName();
            String last = account.getFamilyName();
            String email = account.getEmail();
            String id = account.getId();
            // The photo URL is optional and becomes "" when the account has none.
            String photo = (account.getPhotoUrl() == null) ? "" : account.getPhotoUrl().toString();
            if(id.length() > 0) {
                return new UserInfo("google", display, first, last, email, id, photo);
            }
        } catch(Exception e) { AppUtils.logException(e); }
        return null;
    }

    public static UserInfo fromJson(String rawInfo) {
        if(rawInfo == null) {
            return null;
        }
        try {
            JSONObject data = new JSONObject(rawInfo);
            // Missing fields default to "", and extra keys written by toJson, such as uniqueUserId
            // and fcmToken, are ignored.
            String provider = data.optString("provider", "");
            String display = data.optString("fullName", "");
            String first = data.optString("firstName", "");
            String last = data.optString("lastName", "");
            String email = data.optString("email", "");
            String id = data.optString("uuid", "");
            String photo = data.optString("photoPath", "");
            // Both provider and uuid are needed; otherwise null, the same result as unparsable
            // text.
            if(provider.length() > 0 && id.length() > 0) {
                return new UserInfo(provider, display, first, last, email, id, photo);
            }
        } catch(Exception e) { AppUtils.logException(e); }
        return null;
    }

    public static UserInfo fromFacebookJson(JSONObject fbData) {
        if(fbData == null) {
            return null;
        }
        try {
            String display = fbData.optString("name", "");
            String first = fbData.optString("first_name", "");
            String last = fbData.optString("last_name", "");
            String email = fbData.optString("email", "");
            String id = fbData.optString("id", "");
            // The picture address is built from the id alone; it is only used when the id is
            // non-empty.
            String photo = "https://graph.facebook.com/" + id + "/picture?type=normal";
            if(id.length() > 0) {
                return new UserInfo("facebook", display, first, last, email, id, photo);
            }
        } catch(Exception e) { AppUtils.logException(e); }
        return null;
    }

    /**
     * Uses fullName when it is set. Otherwise it joins the first and last names with a space only
     * when both exist: first "F" and last "L" give "F L", and first "F" alone gives "F".
     */
    public String getDisplayName() {
        if(fullName.length() == 0 && (getFirstName().length() > 0 || getLastName().length() > 0)) {
            String result = getFirstName();
            if(getFirstName().length() > 0 && getLastName().length() > 0) {
                result += " ";
            }
            result += getLastName();
            return result;
        }
        return fullName;
    }

    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("provider", provider);
            result.put("fullName", fullName);
            result.put("firstName", firstName);
            result.put("lastName", lastName);
            result.put("email", email);
            result.put("uuid", uuid);
            result.put("photoPath", photoPath);
            // Derived from provider and uuid, for example "google_123"; it is written out but
            // never read back.
            result.put("uniqueUserId", getUniqueUserId());
            result.put("fcmToken", fcmToken);
        } catch(Exception e) {
            AppUtils.logException(e);
            result = null;
        }
        return result;
    }

    /**
     * Returns "" when toJson fails, which saveToSettings would store as an empty profile.
     */
    public String toJsonString() {
        JSONObject data = toJson();
        String result = "";
        if(data != null && data.length() > 0) {
            result = data.toString();
        }
        return result;
    }

    /**
     * Only resets this object; saveToSettings must be called to clear the stored profile.
     */
    public void clear() {
        provider = "";
        fullName = "";
        firstName = "";
        lastName = "";
        email = "";
        uuid = "";
        photoPath = "";
        fcmToken = "";
    }

    public void saveToSettings(Context appContext) {
        if(appContext != null) {
            // Not authenticated when either uuid or provider is empty, for example after clear.
            if(isAuthenticated()) {
                SettingManager.getInstance(appContext).putString("AuthenticatedUserInfo", toJsonString());
            } else {
                // An empty value is read back as "", so loadFromSettings then returns null.
                SettingManager.getInstance(appContext).putString("AuthenticatedUserInfo", "");
            }
        }
    }

    private String getUuid() {
        return uuid;
    }
    public String getEmail() {
        return email;
    }
    public String getFirstName() {
        return firstName;
    }
    public String getLastName() {
        return lastName;
    }
    public String getProvider() {
        return provider;
    }
    public String getUniqueUserId() {
        // Always contains the underscore, so an empty profile yields "_".
        return getProvider() + "_" + getUuid();
    }

    /**
     * Needs both a non-empty uuid and a non-empty provider; the other fields do not matter.
     */
    public boolean isAuthenticated() {
        return (getUuid().length() > 0 && getProvider().length() > 0);
    }
    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
