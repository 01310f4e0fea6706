package app.shared.model

import com.qualaro.robin.kotlin.data.preference.PreferenceStore

/** The signed-in user, as stored in the preferences. */
class User(val email: String, val name: String) {
    companion object {
        fun getCurrentUser() = User(PreferenceStore.get("EMAIL", "").toString(), PreferenceStore.get("NAME", "").toString())
    }
}
