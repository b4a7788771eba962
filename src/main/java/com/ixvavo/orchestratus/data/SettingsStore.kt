/*
 * Persists app settings in a single Preferences DataStore and gives each setting a suspend getter
 * and setter. Getters read the current data with first(), replace a read error with empty
 * preferences, then apply a per-key default. Each setter runs one edit transaction. read() is the
 * only getter that also writes: it creates and stores a random client id when none is present.
 * Keys holds every fixed key name, and per-session draft keys are built at runtime from a prefix.
 */
package com.ixvavo.orchestratus.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import org.json.JSONArray

/**
 * Every method goes through this one store, so fixed key names and the dynamic draft_ keys share a
 * namespace and must not collide.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "orchestratus")

@Singleton
class SettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // Builds Settings from one snapshot, with missing strings read as empty. The client id is the
    // one exception: if it is absent, a fresh UUID is stored and returned, so later calls see the
    // same id.
    suspend fun read(): Settings {
        // catch sits before first(), so a failed read yields empty preferences and default values
        // instead of an exception.
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        // takeIf treats a stored empty string as missing, so that string is replaced too.
        val clientId = p[Keys.clientId]?.takeIf { it.isNotEmpty() } ?: run {
            val fresh = UUID.randomUUID().toString()
            context.settingsDataStore.edit { it[Keys.clientId] = fresh }
            fresh
        }
        return Settings(
            address = p[Keys.address].orEmpty(),
            token = p[Keys.token].orEmpty(),
            clientId = clientId,
            wiki = p[Keys.wiki].orEmpty(),
            rules = p[Keys.rules].orEmpty(),
        )
    }

    // All three pairing values change in one transaction. Wiki and client id are left untouched.
    suspend fun save(address: String, token: String, rules: String) {
        context.settingsDataStore.edit { s ->
            s[Keys.address] = address
            s[Keys.token] = token
            s[Keys.rules] = rules
        }
    }

    // The wiki address is saved separately from the pairing credentials.
    suspend fun saveWiki(wiki: String) {
        context.settingsDataStore.edit { it[Keys.wiki] = wiki }
    }

    // A default-constructed Filters supplies the fallback for each flag, field by field, so the
    // defaults are defined in one place.
    suspend fun filters(): Filters {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        val d = Filters()
        return Filters(
            favoritesUp = p[Keys.favoritesUp] ?: d.favoritesUp,
            showArchive = p[Keys.showArchive] ?: d.showArchive,
            showTime = p[Keys.showTime] ?: d.showTime,
        )
    }

    // All three flags are written, even those equal to the defaults, so later default changes no
    // longer affect them.
    suspend fun saveFilters(f: Filters) {
        context.settingsDataStore.edit { s ->
            s[Keys.favoritesUp] = f.favoritesUp
            s[Keys.showArchive] = f.showArchive
            s[Keys.showTime] = f.showTime
        }
    }

    // The unsent prompt for one session, keyed by sessionId alone.
    suspend fun draft(sessionId: String): String {
        // This matches saveDraft, which never stores a key for an empty id.
        if (sessionId.isEmpty()) return ""
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        return p[draftKey(sessionId)] ?: ""
    }

    suspend fun saveDraft(sessionId: String, text: String) {
        if (sessionId.isEmpty()) return                    // no session → nothing to persist against
        context.settingsDataStore.edit { it[draftKey(sessionId)] = text }
    }

    // For example, sessionId "s1" gives the key name "draft_s1". drafts() reverses this by
    // stripping the same prefix.
    private fun draftKey(sessionId: String): Preferences.Key<String> =
        stringPreferencesKey(DRAFT_PREFIX + sessionId)

    // Every session id that currently has a stored draft, derived by scanning the DataStore keys
    // for the `draft_` prefix (there is no separate index). Emptied drafts are still present as
    // ""-valued keys, so callers must filter on content.
    suspend fun drafts(): Set<String> {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        // Example: keys draft_a, draft_ and theme_light give {a}. theme_light fails the prefix
        // test, and draft_ strips to "" and is dropped.
        return p.asMap().keys.map { it.name }
            .filter { it.startsWith(DRAFT_PREFIX) }
            .map { it.removePrefix(DRAFT_PREFIX) }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    // Group headers the user collapsed in the session drawer, stored as one newline-joined string.
    suspend fun collapsedGroups(): Set<String> {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        val raw = p[Keys.collapsedGroups].orEmpty()
        // The empty case is needed because "".split gives [""], which would produce a group named
        // "".
        return if (raw.isEmpty()) emptySet() else raw.split('\n').toSet()
    }

    suspend fun saveCollapsedGroups(names: Set<String>) {
        // Read-back splits on '\n', so a name containing a newline would come back as several
        // names.
        context.settingsDataStore.edit { it[Keys.collapsedGroups] = names.joinToString("\n") }
    }

    // The user's chosen order of group headers in the session drawer, persisted as a JSON array
    // string. Empty when unset or unparsable.
    suspend fun groupOrder(): List<String> {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        val raw = p[Keys.groupOrder].orEmpty()
        if (raw.isEmpty()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            // optString converts each element to text rather than throwing, so for example ["a",1]
            // reads back as ["a","1"].
            List(arr.length()) { arr.optString(it) }
        }.getOrDefault(emptyList())
    }

    suspend fun saveGroupOrder(names: List<String>) {
        context.settingsDataStore.edit { it[Keys.groupOrder] = JSONArray(names).toString() }
    }

    // The chat screen's adjustable prompt-box height. Returns 0f when unset.
    suspend fun promptHeight(): Float {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        // A stored 0f and a missing key look the same to callers.
        return p[Keys.promptHeight] ?: 0f
    }

    suspend fun savePromptHeight(value: Float) {
        context.settingsDataStore.edit { it[Keys.promptHeight] = value }
    }

    // What the send button does while a turn is streaming: "queue" | "steer" | "abort".
    // Unknown stored values fall back to the default.
    suspend fun sendMode(): String {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        // Trimming lets " queue " count as queue. Anything else, including an empty value, becomes
        // steer. saveSendMode stores values unchecked, so validation happens only here.
        val v = p[Keys.sendMode].orEmpty().trim()
        return if (v in SEND_MODES) v else DEFAULT_SEND_MODE
    }

    suspend fun saveSendMode(value: String) {
        context.settingsDataStore.edit { it[Keys.sendMode] = value }
    }

    // Preset indexes for the two appearance schemes.
    suspend fun themeLight(): Int = readInt(Keys.themeLight, DEFAULT_THEME_LIGHT)
    // The index is stored unchecked. The companion defaults apply only while the key is missing.
    suspend fun saveThemeLight(value: Int) {
        context.settingsDataStore.edit { it[Keys.themeLight] = value }
    }
    suspend fun themeDark(): Int = readInt(Keys.themeDark, DEFAULT_THEME_DARK)
    suspend fun saveThemeDark(value: Int) {
        context.settingsDataStore.edit { it[Keys.themeDark] = value }
    }

    // The global chat pattern serves as the fallback for the per-mode backgrounds.
    suspend fun chatPattern(): Int = readInt(Keys.chatPattern, 0)
    suspend fun saveChatPattern(value: Int) {
        context.settingsDataStore.edit { it[Keys.chatPattern] = value }
    }
    // The fallback readInt is evaluated eagerly as an argument, so this makes two reads. For
    // example, with no light background and chat_pattern 3 this returns 3, and with both unset it
    // returns 0. The dark variant follows the same chain.
    suspend fun chatBackgroundLight(): Int = readInt(
        Keys.chatBackgroundLight,
        readInt(Keys.chatPattern, 0),
    )
    suspend fun saveChatBackgroundLight(value: Int) {
        context.settingsDataStore.edit { it[Keys.chatBackgroundLight] = value }
    }
    suspend fun chatBackgroundDark(): Int = readInt(
        Keys.chatBackgroundDark,
        readInt(Keys.chatPattern, 0),
    )
    suspend fun saveChatBackgroundDark(value: Int) {
        context.settingsDataStore.edit { it[Keys.chatBackgroundDark] = value }
    }
    suspend fun chatPatternMode(): Int = readInt(Keys.chatPatternMode, 0)
    suspend fun saveChatPatternMode(value: Int) {
        context.settingsDataStore.edit { it[Keys.chatPatternMode] = value }
    }
    // Whether the chat body is inverted, per mode; the dark value falls back to the legacy
    // global setting.
    suspend fun chatInvertLight(): Boolean {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        // Unlike the dark variant, this has no legacy fallback.
        return p[Keys.chatInvertLight] ?: false
    }
    suspend fun saveChatInvertLight(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.chatInvertLight] = value }
    }
    suspend fun chatInvertDark(): Boolean {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        // The first present key wins: chat_invert_dark, then chat_invert, then false. For example,
        // if only chat_invert=true is stored, the result is true. After saveChatInvertDark, the
        // legacy key no longer matters.
        return p[Keys.chatInvertDark] ?: p[Keys.chatInvert] ?: false
    }
    suspend fun saveChatInvertDark(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.chatInvertDark] = value }
    }

    suspend fun promptAuto(): Boolean {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        // This defaults to true, whereas the invert getters default to false.
        return p[Keys.promptAuto] ?: true
    }
    suspend fun savePromptAuto(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.promptAuto] = value }
    }

    // Shared Int reader. The caller's fallback may itself come from another stored key.
    private suspend fun readInt(key: Preferences.Key<Int>, fallback: Int): Int {
        val p = context.settingsDataStore.data.catch { emit(emptyPreferences()) }.first()
        return p[key] ?: fallback
    }

    // Internal visibility lets the Save*Edit classes use the same keys. Renaming a key string
    // orphans values already stored under the old name.
    internal object Keys {
        val address = stringPreferencesKey("server_address")
        val token = stringPreferencesKey("pair_token")
        val rules = stringPreferencesKey("rules_name")
        val clientId = stringPreferencesKey("client_id")
        val wiki = stringPreferencesKey("wiki_address")
        val collapsedGroups = stringPreferencesKey("collapsed_groups")
        val groupOrder = stringPreferencesKey("group_order")
        val promptHeight = floatPreferencesKey("prompt_height")
        val favoritesUp = booleanPreferencesKey("filter_favorites")
        val showArchive = booleanPreferencesKey("filter_archive")
        val showTime = booleanPreferencesKey("filter_time")
        val sendMode = stringPreferencesKey("send_mode")
        val themeLight = intPreferencesKey("theme_light")
        val themeDark = intPreferencesKey("theme_dark")
        val chatPattern = intPreferencesKey("chat_pattern")
        val chatPatternMode = intPreferencesKey("chat_pattern_mode")
        val chatInvert = booleanPreferencesKey("chat_invert") // legacy global fallback
        val chatInvertLight = booleanPreferencesKey("chat_invert_light")
        val chatInvertDark = booleanPreferencesKey("chat_invert_dark")
        val chatBackgroundLight = intPreferencesKey("chat_background_light")
        val chatBackgroundDark = intPreferencesKey("chat_background_dark")
        val promptAuto = booleanPreferencesKey("prompt_auto")
    }

    private companion object {
        /**
         * No fixed key name starts with this prefix. If one did, drafts() would report it as a
         * session id.
         */
        const val DRAFT_PREFIX = "draft_"
        const val DEFAULT_SEND_MODE = "steer"
        const val DEFAULT_THEME_LIGHT = 1
        const val DEFAULT_THEME_DARK = 21
        val SEND_MODES = setOf("queue", "steer", "abort")
    }
}
