/*
 * Holds one shared instance that gives the game tool its config, the game's info and the signed-in
 * user. init posts the tool's params to the conf-dll endpoint and keeps the parsed config only on
 * success, so config() stays null until a fetch succeeds. Components.register hooks an observer on
 * the SDK provider, so each time the provider notifies, sync re-reads the uid, profile and nick
 * into the fields that user() and userProfile() hand out.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game tool's view of the SDK: the game, the user, and its own config from the backend.
 */
public class ImplOpeProvider {

    private static final ImplOpeProvider INSTANCE = new ImplOpeProvider();

    private final ImplApiProvider api = new ImplApiProvider();
    private final Components components = new Components();
    private ImplConfigModel config;

    public static ImplOpeProvider instance() {
        return INSTANCE;
    }

    /**
     * Fetches the game tool's config.
     */
    public void init(AlListener<ImplConfigModel> listener) {
        // The listener hears every result, failed ones too; a failed fetch leaves any earlier
        // config in place.
        Request.post().api(ImplApiProvider.url("conf-dll")).body(api.params()).execute(ImplConfigModel.class, result -> {
            if (result.success()) {
                config = result.data();
            }
            listener.onFinished(result);
        });
    }

    public ImplConfigModel config() {
        return config;
    }

    public ImplApiProvider api() {
        return api;
    }

    public Components components() {
        return components;
    }

    public GameInfo gameInfo() {
        // A new GameInfo on each call, so gameId is read from the SDK options at that moment, and
        // is "" while the options are not set.
        return new GameInfo();
    }

    public User user() {
        // Always the same User object, whose fields sync overwrites in place, so a caller holding
        // it sees later login changes.
        return components.user;
    }

    /**
     * The signed-in user's profile, when the login carried one.
     */
    public UserProfile userProfile() {
        return components.profile;
    }

    public static class UserProfile {
        final JSONObject json;

        UserProfile(JSONObject json) {
            this.json = json;
        }

        public boolean showPhone() {
            return json.optBoolean("show_phone");
        }

        public String authKey() {
            return json.optString("auth_key");
        }

        public String userIcon() {
            return json.optString("icon");
        }
    }

    public static class GameInfo {
        public final String gameId = OperateProvider.getInstance().options() == null ? "" : OperateProvider.getInstance().options().getGameId();

        public boolean isCloud() {
            return OperateProvider.getInstance().isCloudGame();
        }

        public String deviceInfo() {
            return OperateProvider.getInstance().device();
        }

        @Override
        public String toString() {
            return "GameInfo{gameId=" + gameId + '}';
        }
    }

    public static class User {
        public String uid = "";
        public String nick = "";
    }

    /**
     * What keeps the game tool in step with the SDK: the signed-in user, told of each login change.
     */
    public static class Components {

        final User user = new User();
        UserProfile profile;
        private final java.util.Observer observer = (o, status) -> sync();

        public void register() {
            // Unregistering first keeps a repeated register from adding the observer twice. The
            // sync after it fills the user at once, without waiting for a change.
            OperateProvider.getInstance().unregisterObserver(observer);
            OperateProvider.getInstance().registerObserver(observer);
            sync();
        }

        void sync() {
            OperateProvider provider = OperateProvider.getInstance();
            UserInfoEntity account = provider.getUserProvider().getUserInfo();
            user.uid = account == null ? "" : account.getUid();
            JSONObject login = null;
            try {
                // The profile comes from the login entity's raw JSON. A missing login entity, or
                // raw text that does not parse, leaves login null, so profile becomes null.
                login = provider.getUserProvider().getLoginEntity() == null ? null : new JSONObject(provider.getUserProvider().getLoginEntity().raw);
            } catch (JSONException ignored) {
            }
            profile = login == null || login.optJSONObject("profile") == null ? null : new UserProfile(login.optJSONObject("profile"));
            user.nick = provider.getUserProvider().getPlatformUserInfo() == null ? "" : provider.getUserProvider().getPlatformUserInfo().nick;
        }
    }
}
