/*
 * Timer task that posts update to handler, so it runs on the handler's thread.
 */
package com.galdemex.kits.galdemex

import android.os.Handler
import java.util.TimerTask

class UpdatePageTask(
        private val handler: Handler,
        private val update: Runnable
):TimerTask(){

    override fun run() {
        handler.post(update)
    }

}
