package com.example.surusraporu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * Uygulamanın giriş noktası olan ana aktivite.
 */
class MainActivity : ComponentActivity() {
    /**
     * Aktivite ilk kez oluşturulduğunda çağrılan yaşam döngüsü metodudur.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first composition is already laid out edge to edge.
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}
