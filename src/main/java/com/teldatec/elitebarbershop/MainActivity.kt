/*
 * Starts the app by handing an activity-scoped AppViewModel to the BarberApp composable, drawn
 * edge to edge inside the app theme.
 */
package com.teldatec.elitebarbershop

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.teldatec.elitebarbershop.ui.theme.EliteBarbershopTheme

class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate keeps this instance across configuration changes such as rotation,
     * so state survives recreation.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            EliteBarbershopTheme {
                BarberApp(vm)
            }
        }
    }
}
