/*
 * Saves whatever is typed, blank included, when Save is pressed, then closes.
 */
package eu.dranovo.sisabler

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_password_config.*

/**
 * Stores the password that locks the list as "key.pass" in the "pass.pref" preferences, which
 * ApkListActivity reads; a blank one means no lock.
 */
class PasswordConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_config)

        btnSave.setOnClickListener {
            // apply() writes to disk later but updates the in-memory preferences at once, so a
            // reader straight after sees the new value.
            getSharedPreferences("pass.pref", Context.MODE_PRIVATE).edit()
                .putString("key.pass", etPassword.text.toString()).apply()
            finish()
        }
    }
}
