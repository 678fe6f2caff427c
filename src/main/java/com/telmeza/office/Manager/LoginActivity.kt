/*
 * Signs a user in with email and password through FirebaseAuth, or skips the form when a session
 * already exists. Both paths go through openMain, which starts MainActivity and finishes this
 * screen.
 */
package com.telmeza.office.Manager

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

/**
 * The layout is set only when nobody is signed in, so the early return never inflates the form.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A user who is already signed in goes straight to the map.
        if (FirebaseAuth.getInstance().currentUser != null) {
            openMain()
            return
        }
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.signin).setOnClickListener {
            // Only the email is trimmed; the password is used exactly as typed, so surrounding
            // spaces count.
            val email = findViewById<EditText>(R.id.email).text.toString().trim()
            val password = findViewById<EditText>(R.id.password).text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Enter your email and password", Toast.LENGTH_SHORT).show()
            } else {
                // The result arrives later in the completion listener, and only a successful task
                // leaves this screen.
                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        openMain()
                    } else {
                        Toast.makeText(this, "Sign in failed, check your email and password", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from the map does not
        // return here.
        finish()
    }
}
