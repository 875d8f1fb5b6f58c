/*
 * Checks that the status screen picks its title and text by the status extra, falling back to a
 * generic error.
 */
package com.garbezo.iptvapp

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusActivityTest {
    private fun shown(status: String?): List<CharSequence> {
        val intent = Intent(RuntimeEnvironment.getApplication(), StatusActivity::class.java)
        // setup takes the activity through create, start and resume, so both texts are filled
        // before they are read.
        val activity = Robolectric.buildActivity(StatusActivity::class.java, intent.putExtra("status", status)).setup().get()
        return listOf(activity.findViewById<TextView>(R.id.title).text, activity.findViewById<TextView>(R.id.text).text)
    }

    @Test
    fun matchingTextOrGenericError() {
        assertEquals(listOf("Servicio vencido", "Tu suscripción ha expirado.\nContacta a tu proveedor."), shown("expired"))
        // Matching is case-sensitive: upper-case EXPIRED falls to the generic error.
        assertEquals(listOf("Error", "Ocurrió un problema inesperado."), shown("EXPIRED"))
    }
}
