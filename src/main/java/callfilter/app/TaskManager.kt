/*
 * Shows the static layout activity_task_manager; it reads nothing from its intent and keeps no
 * state.
 */
package callfilter.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Tells the user how to keep the app from being closed from the phone's task manager. */
class TaskManager : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_manager)
    }
}
