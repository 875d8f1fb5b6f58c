/*
 * Shows a full-screen message chosen by the "status" intent extra. The values expired, disabled
 * and update_required each get a fixed Spanish title and text. Any other value, including a
 * missing extra, gets a generic error message.
 */
package com.garbezo.iptvapp

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity

class StatusActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)

        val status = intent.getStringExtra("status")

        val title = findViewById<TextView>(R.id.title)
        val text = findViewById<TextView>(R.id.text)

        // A missing extra gives null, which matches none of the literals, so it falls to else.
        when (status) {

            "expired" -> {
                title.text = "Servicio vencido"
                text.text = "Tu suscripción ha expirado.\nContacta a tu proveedor."
            }

            "disabled" -> {
                title.text = "Servicio desactivado"
                text.text = "Tu servicio está desactivado.\nContacta a soporte."
            }

            "update_required" -> {
                title.text = "Actualización requerida"
                text.text = "Debes actualizar la aplicación para continuar."
            }

            else -> {
                title.text = "Error"
                text.text = "Ocurrió un problema inesperado."
            }
        }
    }
}
