/*
 * JsonTask pointed at the settings path for a key. When the task hands over its parsed object,
 * processJson stores it in SettingsStore under that key, or under the default key when the key is
 * null.
 */
package settings;

import kotlinx.serialization.json.JsonObject;

import storage.JsonTask;

public final class JsonSettingsSaver extends JsonTask {
    private final String key;

    public JsonSettingsSaver(String key) {
        super(SettingsPaths.INSTANCE.getPath(key));
        this.key = key;
    }

    @Override
    protected void processJson(JsonObject data) {
        String key = this.key;
        // Falls back to the default key when none was given.
        if (key == null) {
            key = SettingsPaths.INSTANCE.getDefaultKey();
        }
        // A null object is thrown as an IllegalStateException and is never stored.
        if (data == null) {
            throw new IllegalStateException("Required value was null.");
        }
        SettingsStore.INSTANCE.put(key, data);
    }
}
