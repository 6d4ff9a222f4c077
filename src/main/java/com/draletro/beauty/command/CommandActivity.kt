/*
 * Screen for entering a command: execute forces a leading "//" onto the text, shows a toast, then
 * passes the text and this activity to CommandProcessor.processCommand, while the clear link only
 * empties the field.
 */
package com.draletro.beauty.command

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.lemon.app.base.ContentActivity
import com.meiyanmeizhuangzipaixangji.com.R

class CommandActivity : ContentActivity() {

    override val layoutId: Int = R.layout.activity_command

    override fun setupContentView(contentView: ViewGroup) {
        val btnExecute = findViewById(R.id.btn_execute) as? Button
        val editCommand = findViewById(R.id.edit_command) as? EditText
        val txtClear = findViewById(R.id.txt_clear) as? TextView

        btnExecute?.setOnClickListener {
            // A missing field or text becomes "", so "abc" goes out as "//abc" and empty input
            // goes out as "//".
            var strCommand = editCommand?.text?.toString() ?: ""
            if (!strCommand.startsWith("//")) {
                strCommand = "//$strCommand"
            }
            Toast.makeText(this, "boss，命令已执行！！", Toast.LENGTH_SHORT).show()
            CommandProcessor.processCommand(this, strCommand)
        }

        txtClear?.setOnClickListener {
            editCommand?.setText("")
        }
    }
}
